/*
 * Wraps the response a handler produces; the servlet reads it and writes it out as JSON.
 */
package com.calvodex.sdpod.v3api;

public class APIResult {
	private final EntityOrRelationshipResponse response;

	public APIResult(EntityOrRelationshipResponse response) {
		this.response = response;
	}

	public EntityOrRelationshipResponse getResponse() {
		return response;
	}
}
