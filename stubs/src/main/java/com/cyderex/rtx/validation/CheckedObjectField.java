package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * Stand-in for the runtime host's field of the objects checked in a form unit (its
 * "&lt;unitId&gt;Checked" property, the keys of the checked objects).
 */
public class CheckedObjectField implements RTXFormUnitField {

	private final RTXFormUnitService unitService;

	public CheckedObjectField(RTXFormUnitService unitService) {
		this.unitService = unitService;
	}

	public String getId() {
		return unitService.getId() + "Checked";
	}

	public String getName() {
		return getId();
	}

	public String getType() {
		return "string";
	}

	public boolean isLocalized() {
		return false;
	}

	public String getIndexedListProperty() {
		return null;
	}

	public RTXFormUnitService getUnitService() {
		return unitService;
	}
}
