package com.calvodex.servicedesk.framework.util;

import java.util.Map;

/**
 * Request parameters given as a Map, for utilities that read a posted form.
 */
public class SDRequestWrapper {

    private final Map parameters;

    public SDRequestWrapper(Map parameters) {
        this.parameters = parameters;
    }

    public String getParameter(String name) {
        Object value = parameters.get(name);
        return value == null ? null : value.toString();
    }
}
