// Stand-in for the security framework's exception that marks an upload it refused (code only).
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {
	private final String errorCode;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
