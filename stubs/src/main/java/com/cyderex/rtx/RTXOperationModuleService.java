package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's operation module: an operation chain run inline by a module
 * instance unit.
 */
public interface RTXOperationModuleService extends RTXOperationUnitService {

	String getName();

	/** The context key that the module's input parameter of this name is read from. */
	String getInputParameterId(String name);
}
