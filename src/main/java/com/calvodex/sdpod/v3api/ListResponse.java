/*
 * A response that carries one page of a list; its JSON puts the list under the entity name and
 * adds list_info.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResponse extends EntityOrRelationshipResponse {
	private final JSONArray list;
	private final ListInfo listInfo;
	private final int rowCount;
	private final boolean hasMoreRows;

	public ListResponse(String name, JSONArray list, ListInfo listInfo, EntityMessages em, int rowCount, boolean hasMoreRows) {
		super(name);
		this.list = list;
		this.listInfo = listInfo;
		this.rowCount = rowCount;
		this.hasMoreRows = hasMoreRows;
		addMessages(em);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		// Replaces any single data object that super.toJSON wrote under the same name.
		json.put(name, list);
		JSONObject info = new JSONObject();
		info.put("start_index", listInfo.getStartIndex());
		// Echoes the start index that was asked for, but the row count and more-rows flag given by
		// the caller, for example start 11, 10 rows, true.
		info.put("row_count", rowCount);
		info.put("has_more_rows", hasMoreRows);
		json.put("list_info", info);
		return json;
	}
}
