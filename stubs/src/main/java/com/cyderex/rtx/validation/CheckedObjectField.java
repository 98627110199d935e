package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * Stand-in for the runtime host's field of the objects checked in a form unit (its
 * "&lt;unitId&gt;Checked" property).
 */
public class CheckedObjectField implements RTXFormUnitField {

	private final RTXFormUnitService unitService;

	public CheckedObjectField(RTXFormUnitService unitService) {
		this.unitService = unitService;
	}
}
