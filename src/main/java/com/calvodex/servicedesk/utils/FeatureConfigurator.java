package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Features a deployment turns on or off in its settings.
 */
public class FeatureConfigurator {
    /** Mail servers may be reached through the configured proxy (setting email.proxy.option). */
    public static final boolean IS_EMAIL_PROXY_OPTION_ENABLED = Boolean.parseBoolean(ServiceDeskUtil.getSetting("email.proxy.option"));
}
