package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's link information: where a link leads.
 */
public class RTXLinkInfo {

	private final String targetId;

	public RTXLinkInfo(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetId() {
		return targetId;
	}
}
