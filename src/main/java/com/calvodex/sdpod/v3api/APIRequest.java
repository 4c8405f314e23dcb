/*
 * Turns one API call's entity, parsed input and uploaded files into the request that handlers
 * read, and creates the response object they fill.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

import org.json.JSONObject;

public class APIRequest {
	public final Entity entity;
	public final InputData inputData;
	public final EntityOrRelationshipResponse er;
	public String convenienceOperationName;

	public APIRequest(Entity entity, JSONObject input, List<UploadedFileItem> fileList) {
		this.entity = entity;
		JSONObject entityInput = input.optJSONObject(entity.getName());
		// Input may wrap its fields under the entity's name: {"attachment_settings":{...}} is
		// unwrapped, and any other input is used whole.
		this.inputData = new InputData(entityInput != null ? entityInput : input, fileList);
		this.er = new EntityOrRelationshipResponse(entity.getName());
	}

	public static class InputData {
		public final ListInfo listInfoObj;
		private final JSONObject inputJSON;
		private final List<UploadedFileItem> fileList;

		InputData(JSONObject inputJSON, List<UploadedFileItem> fileList) {
			this.inputJSON = inputJSON;
			this.fileList = fileList;
			JSONObject listInfo = inputJSON.optJSONObject("list_info");
			// Null when the input has no list_info object, so readers of listInfoObj can get null.
			this.listInfoObj = listInfo != null ? new ListInfo(listInfo) : null;
		}

		public JSONObject getInputJSON() {
			return inputJSON;
		}

		public List<UploadedFileItem> getFileList() {
			return fileList;
		}
	}
}
