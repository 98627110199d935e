package com.cyderex.units.bpm.model;

/**
 * Couples a parameter (or a constant value) to a parameter of a linked process or activity.
 * Indexed couplings hand on one element of an array value per subprocess instance.
 */
public class Coupling {

	public final Parameter source;
	public final Parameter target;
	public final String sourceValue;
	public final boolean indexed;

	public Coupling(Parameter source, Parameter target, boolean indexed) {
		this.source = source;
		this.target = target;
		this.sourceValue = null;
		this.indexed = indexed;
	}

	public Coupling(String sourceValue, Parameter target) {
		this.source = null;
		this.target = target;
		this.sourceValue = sourceValue;
		this.indexed = false;
	}
}
