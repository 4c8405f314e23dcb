package com.adventnet.servicedesk.utils;

/**
 * The customer account the current request works for in a multi-account install. This install
 * keeps a single account and sets none, so settings are read without an account (null).
 */
public class MSPThreadLocal {
    private static final ThreadLocal<Long> accountId = new ThreadLocal<>();

    public static Long getAccountId() {
        return accountId.get();
    }
}
