package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's field of a form unit.
 */
public interface RTXFormUnitField {

	String getId();

	String getName();

	String getType();

	boolean isLocalized();

	String getIndexedListProperty();

	RTXFormUnitService getUnitService();
}
