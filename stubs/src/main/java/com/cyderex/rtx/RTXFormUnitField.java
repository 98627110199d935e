package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's type of a field of a form unit.
 */
public interface RTXFormUnitField {
}
