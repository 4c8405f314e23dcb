package com.zoho.servicedesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDPHAUtil {
	private static SDPHAUtil instance;

	public static synchronized SDPHAUtil getInstance() {
		if (instance == null) {
			instance = new SDPHAUtil();
		}
		return instance;
	}

	public String getHAConfigValue(String parameter) {
		return "HAMODE".equals(parameter) ? ServiceDeskUtil.getSetting("ha.mode") : null;
	}
}
