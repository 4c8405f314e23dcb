package com.calvodex.servicedesk.mailutils;

/**
 * A mail setting that was refused, with the code that tells why (415 Graph client id in use,
 * 416 duplicate address, 417 basic authentication not allowed).
 */
public class MailException extends Exception {
    private final int errorCode;

    public MailException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
