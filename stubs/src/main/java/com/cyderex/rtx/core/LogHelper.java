package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

/**
 * Stand-in for the runtime host's log helper.
 */
public final class LogHelper {

	private LogHelper() {
	}

	/** Logs a value at trace level, under the service's id. */
	public static void logTrace(String prefix, Object value, RTXService service) {
		service.getLog().trace("[" + service.getId() + "] " + prefix + value);
	}
}
