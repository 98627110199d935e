package com.cyderex.rtx.application;

import com.cyderex.rtx.core.ModelService;

/**
 * Stand-in for the runtime host's data model of an application, as the model service serves it.
 */
public class RTXDataModel {

	private final ModelService modelService;

	public RTXDataModel(ModelService modelService) {
		this.modelService = modelService;
	}

	public String getEntityClassName(String entityId) {
		return modelService.getEntityClassName(entityId);
	}

	public String getAttributeFieldName(String attrId) {
		return modelService.getAttributeFieldName(attrId);
	}

	public boolean isAttribute(String id) {
		return modelService.isAttribute(id);
	}
}
