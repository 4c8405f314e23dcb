/*
 * Passes system log entries, with their arguments unchanged, to ServiceDeskUtil through a lazily
 * created shared instance.
 */
package com.adventnet.servicedesk.utils;

public class ErrorLogUtil {
	private static ErrorLogUtil instance;

	/**
	 * Synchronized so that two first callers cannot each create an instance.
	 */
	public static synchronized ErrorLogUtil getInstance() {
		if (instance == null) {
			instance = new ErrorLogUtil();
		}
		return instance;
	}

	public void populateCommonSystemLog(String module, String category, String message, String details, int logType, int operation) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog(module, category, message, details, logType, operation);
	}
}
