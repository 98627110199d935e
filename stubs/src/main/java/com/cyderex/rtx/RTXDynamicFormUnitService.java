package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's type of a unit that may or may not be a form unit, as its
 * descriptor says.
 */
public interface RTXDynamicFormUnitService extends RTXFormUnitService {
}
