package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

/**
 * Stand-in for the runtime host's log helper.
 */
public final class LogHelper {

	private LogHelper() {
	}

	/** The prefix of log messages: the service the thread works for, as "[id] ", or "". */
	public static String getQualifier() {
		String service = ThreadLocalContext.getService();
		return service == null ? "" : "[" + service + "] ";
	}

	/** Logs a value at trace level, under the service's id. */
	public static void logTrace(String prefix, Object value, RTXService service) {
		service.getLog().trace("[" + service.getId() + "] " + prefix + value);
	}
}
