package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's page: whether it is protected, and by which module.
 */
public interface RTXPageService extends RTXService {

	boolean isProtected();

	String getProtectedModuleId();
}
