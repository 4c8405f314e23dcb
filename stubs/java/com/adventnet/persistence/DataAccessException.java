// Stand-in for the product's persistence framework (outside code): an error of the in-memory store.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private final int errorCode;
    private final String errorString;

    public DataAccessException(String message, int errorCode, String errorString) {
        super(message);
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
