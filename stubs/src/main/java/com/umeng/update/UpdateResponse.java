/*
 * Stand-in for the update SDK's answer (outside code that can't be had): the newest version.
 */
package com.umeng.update;

public class UpdateResponse {

	public final String version;

	public UpdateResponse(String version) {
		this.version = version;
	}
}
