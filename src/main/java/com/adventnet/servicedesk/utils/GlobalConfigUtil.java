/*
 * Reads and writes single values of the GlobalConfig table, each found by a category and parameter
 * pair. Reads go through DataAccessUtil and take the first matching row. Writes go through
 * ResourcesUtil as an update query, so they change only rows that already exist and never insert
 * one.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class GlobalConfigUtil {
	private static GlobalConfigUtil instance;

	public static synchronized GlobalConfigUtil getInstance() {
		if (instance == null) {
			instance = new GlobalConfigUtil();
		}
		return instance;
	}

	public String getGlobalConfigValue(String parameter, String category) {
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria(parameter, category));
		// If several rows match, only the first is read; if none match, the answer is null.
		Row row = dataObject.getFirstRow("GlobalConfig");
		return row == null ? null : row.getString("PARAMVALUE");
	}

	/**
	 * Example: with no stored row, asking for ("X", "Y", "5") answers "5"; a stored value always
	 * wins over the default.
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) {
		String value = getGlobalConfigValue(parameter, category);
		return value == null ? defaultValue : value;
	}

	/** Answers the number of rows changed: 0 when no such value is stored. */
	public int updateGlobalConfigValue(String parameter, String category, String value) {
		UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
		query.setCriteria(criteria(parameter, category));
		query.setUpdateColumn("PARAMVALUE", value);
		return ResourcesUtil.getInstance().update(query);
	}

	private Criteria criteria(String parameter, String category) {
		// The two conditions are joined with and, so a row must match the category and the
		// parameter together.
		return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
	}
}
