package com.cyderex.rtx;

import com.cyderex.rtx.log.Log;

/**
 * Stand-in for the runtime host's service type: anything the host creates from a descriptor.
 */
public interface RTXService {

	String getId();

	RTXManager getManager();

	Log getLog();

	void logInfo(String message);
}
