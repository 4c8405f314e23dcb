package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.APICodes;

public class SDPAPIException extends Exception {
	private final int code;
	private final String field;

	public SDPAPIException(String message, int code, String field) {
		super(message);
		this.code = code;
		this.field = field;
	}

	public SDPAPIException(String message, int code) {
		this(message, code, null);
	}

	public SDPAPIException(int code) {
		this(APICodes.getMessage(code), code, null);
	}

	public int getCode() {
		return code;
	}

	public String getField() {
		return field;
	}
}
