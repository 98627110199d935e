package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Stand-in for the runtime host's model service, served as "_model" and by
 * RTXManager.getModelService(): what the units ask of the application's model.
 */
public class ModelService extends AbstractService {

	private final Collection linkPreservedParameters = new LinkedHashSet();

	public ModelService(RTXManager manager) {
		super("_model", manager, null);
	}

	/** The application's model id (setting modelId). */
	public String getModelId() {
		return getManager().getConfiguration().getStringProperty("modelId");
	}

	/** Names a context parameter that the links carry on from one request to the next. */
	public void addLinkPreservedParameter(String name, boolean shared) {
		linkPreservedParameters.add(name);
	}

	public Collection getLinkPreservedParameters() {
		return linkPreservedParameters;
	}

	/** Whether SOAP faults that web services answer are logged (setting logSOAPFault). */
	public boolean isLogSOAPFault() {
		return "true".equals(getManager().getConfiguration().getStringProperty("logSOAPFault"));
	}
}
