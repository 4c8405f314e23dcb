package com.calvodex.servicedesk.security;

public class SecurityUtil {
    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The host part of a value that may be written as a URL: no scheme, no path, query or fragment. */
    public String removeURLCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("[/?#].*$", "");
    }

    // == email ==

    // == api ==
}
