package com.cyderex.rtx.validation;

/**
 * Stand-in for the runtime host's validation outcome: go on with the field's next rule, or skip
 * the rest.
 */
public enum NextValidationPolicy {
	CONTINUE, SKIP
}
