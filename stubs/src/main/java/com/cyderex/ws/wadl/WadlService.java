package com.cyderex.ws.wadl;

/**
 * Stand-in for the host library's WADL-described service: the description that it comes from.
 */
public class WadlService {

	private final WadlDescription description;

	public WadlService(WadlDescription description) {
		this.description = description;
	}

	public WadlDescription getDescription() {
		return description;
	}
}
