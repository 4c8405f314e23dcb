/*
 * Holds one API response: optional data under the entity name plus the collected messages, which
 * toJSON writes with an always present response_status.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

public class EntityOrRelationshipResponse {
	protected final String name;
	private JSONObject data;
	private final EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void addMessages(EntityMessages em) {
		messages.addAll(em);
	}

	public void merge(EntityOrRelationshipResponse er) {
		if (er.data != null) {
			// Data from the merged response replaces this one's only when it has some; messages
			// always accumulate.
			data = er.data;
		}
		messages.addAll(er.messages);
	}

	public boolean isFailed() {
		return messages.isFailed();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if (data != null) {
			json.put(name, data);
		}
		json.put("response_status", messages.toResponseStatus());
		return json;
	}
}
