package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitService;

/**
 * Stand-in for the runtime host's validation support of a form unit, through which the host
 * validates the unit's fields.
 */
public class ValidationSupport {

	private final RTXFormUnitService unit;

	public ValidationSupport(RTXFormUnitService unit) {
		this.unit = unit;
	}
}
