package com.calvodex.servicedesk.v3api.utils;

public class APICodes {
	public enum CodeEnum {
		PERMISSION_DENIED(4002, "sdp.api.permission.denied"),
		INVALID_OPERATION(4007, "sdp.api.invalid.operation"),
		INPUT_MISSING(4012, "sdp.api.input.missing"),
		ATTACHMENT_PATH_NOT_AVAILABLE(4060, "sdp.admin.attachment.path.notavailable"),
		OLD_ATTACHMENT_PATH_NOT_AVAILABLE(4061, "sdp.admin.attachment.oldpath.notavailable");

		private final int code;
		private final String messageKey;

		CodeEnum(int code, String messageKey) {
			this.code = code;
			this.messageKey = messageKey;
		}

		public int getCode() {
			return code;
		}
	}

	public static String getMessage(int code) {
		for (CodeEnum codeEnum : CodeEnum.values()) {
			if (codeEnum.code == code) {
				return SDPAPIUtil.getI18NString(codeEnum.messageKey);
			}
		}
		return null;
	}
}
