package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitService;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the runtime host's validation support of a form unit: which units of the form
 * the page showed. The form context lists the units it hid under "com.cyderex.rtx.HIDDEN_UNITS".
 */
public class ValidationSupport {

	private final RTXFormUnitService unitService;

	public ValidationSupport(RTXFormUnitService unitService) {
		this.unitService = unitService;
	}

	public boolean isUnitVisible(String unitId, Map formContext) {
		Collection hidden = (Collection) formContext.get("com.cyderex.rtx.HIDDEN_UNITS");
		return hidden == null || !hidden.contains(unitId);
	}
}
