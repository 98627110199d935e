package com.cyderex.rtx;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's application: the models (projects) it runs. This host runs
 * one model, and the modules of each model carry its model id as their domain name (see
 * RTXAccessService.getModuleDomainName), so a module domain names its model.
 */
public class RTXApplication {

	private final RTXManager manager;

	public RTXApplication(RTXManager manager) {
		this.manager = manager;
	}

	/** The ids of the models (projects) that the application runs: this one. */
	public Collection getModelIds() {
		return Collections.singletonList(manager.getModelService().getModelId());
	}

	/** The manager of the model of this id, or null when the application does not run it. */
	public RTXManager getRuntimeManager(String modelId) {
		return manager.getModelService().getModelId().equals(modelId) ? manager : null;
	}

	/** The manager of the application's (this) model. */
	public RTXManager getRuntimeManager() {
		return manager;
	}

	/** The id of the model whose modules carry the domain name; a blank one is this model's. */
	public String getModelId(String moduleDomainName) {
		return StringUtils.isBlank(moduleDomainName) ? manager.getModelService().getModelId() : moduleDomainName;
	}
}
