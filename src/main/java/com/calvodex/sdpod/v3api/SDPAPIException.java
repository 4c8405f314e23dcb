/*
 * An API error with a numeric code and, optionally, the field it concerns; EntityMessages turns it
 * into a failed message carrying both.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.MissingResourceException;

public class SDPAPIException extends Exception {
	private final int code;
	private final String field;

	public SDPAPIException(String message, int code, String field) {
		super(getText(message));
		this.code = code;
		this.field = field;
	}

	public SDPAPIException(String message, int code) {
		this(message, code, null);
	}

	public SDPAPIException(int code) {
		// With only a code, the default text comes from APICodes and then goes through the same
		// localization.
		this(APICodes.getMessage(code), code, null);
	}

	/** The text of a message that is a key of ApplicationResources; other text as it is. */
	private static String getText(String message) {
		try {
			return message == null ? null : SDPAPIUtil.getI18NString(message);
		} catch (MissingResourceException e) {
			// Text that is not a resource key passes through unchanged.
			return message;
		}
	}

	public int getCode() {
		return code;
	}

	public String getField() {
		return field;
	}
}
