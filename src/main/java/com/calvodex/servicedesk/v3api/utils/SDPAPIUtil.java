package com.calvodex.servicedesk.v3api.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SDPAPIUtil {
	public static String getI18NString(String key) {
		return ResourceBundle.getBundle("ApplicationResources").getString(key);
	}

	public static String getI18NString(String key, Object[] args) {
		return MessageFormat.format(getI18NString(key), args);
	}
}
