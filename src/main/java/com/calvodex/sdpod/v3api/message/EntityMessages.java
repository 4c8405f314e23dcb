/*
 * Collects the messages of one API response as a JSON array, with a sticky failed flag that
 * toResponseStatus turns into status_code 4000 and "failed", and otherwise 2000 and "success".
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {
	private final JSONArray messages = new JSONArray();
	private boolean failed;

	public void addLocalizedMesasge(MessageType type, String key) {
		// Code 0 means the message is written without a status_code.
		add(type, 0, SDPAPIUtil.getI18NString(key), null);
	}

	public void addFailure(Exception e) {
		failed = true;
		if (e instanceof SDPAPIException) {
			SDPAPIException se = (SDPAPIException) e;
			add(MessageType.FAILED, se.getCode(), se.getMessage(), se.getField());
		} else {
			// Exceptions other than SDPAPIException are reported with code 4000 and their own
			// message.
			add(MessageType.FAILED, 4000, e.getMessage(), null);
		}
	}

	public void addAll(EntityMessages em) {
		em.messages.forEach(messages::put);
		// Once either side has failed, the merged set stays failed.
		failed |= em.failed;
	}

	public boolean isFailed() {
		return failed;
	}

	public JSONObject toResponseStatus() {
		JSONObject status = new JSONObject();
		status.put("status_code", failed ? 4000 : 2000);
		status.put("status", failed ? "failed" : "success");
		if (!messages.isEmpty()) {
			status.put("messages", messages);
		}
		return status;
	}

	private void add(MessageType type, int code, String message, String field) {
		JSONObject msg = new JSONObject();
		msg.put("type", type.name().toLowerCase());
		if (code != 0) {
			msg.put("status_code", code);
		}
		msg.put("message", message);
		// A null field leaves the key out, since org.json's put removes a key that is given null.
		msg.put("field", field);
		messages.put(msg);
	}
}
