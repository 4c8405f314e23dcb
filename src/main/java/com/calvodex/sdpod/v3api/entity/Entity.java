/*
 * Names the API entity; the name is the JSON key of its data.
 */
package com.calvodex.sdpod.v3api.entity;

public class Entity {
	private final String name;

	public Entity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
