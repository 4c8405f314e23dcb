/*
 * Reads paging and search input from a list_info object: start_index defaults to 1, row_count to
 * 10, and search_criteria is null when absent.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public int getStartIndex() {
		return listInfo.optInt("start_index", 1);
	}

	public int getRowCount() {
		return listInfo.optInt("row_count", 10);
	}

	public JSONArray getSearchRule() {
		return listInfo.optJSONArray("search_criteria");
	}
}
