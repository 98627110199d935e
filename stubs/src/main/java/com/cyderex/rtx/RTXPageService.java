package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's page: its name, whether it is protected, and by which module.
 */
public interface RTXPageService extends RTXService {

	String getName();

	boolean isProtected();

	String getProtectedModuleId();
}
