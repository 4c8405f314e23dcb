package com.adventnet.servicedesk;

/**
 * An application error with a code such as "ER_PASSWORD_ENCRYPT_FAILED", which the pages map to a message.
 */
public class ServiceDeskException extends Exception {
    private final String errorCode;

    public ServiceDeskException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
