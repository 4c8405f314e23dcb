/*
 * Message kinds, written in lower case as the type of each message.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	WARNING, FAILED
}
