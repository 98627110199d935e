package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

/**
 * Stand-in for the runtime host's model service, served as "_model" and by
 * RTXManager.getModelService(): what the units ask of the application's model.
 */
public class ModelService {

	private final RTXManager manager;

	public ModelService(RTXManager manager) {
		this.manager = manager;
	}
}
