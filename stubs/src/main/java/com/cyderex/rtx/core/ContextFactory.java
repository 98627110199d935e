package com.cyderex.rtx.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's context factory. A session context keeps a value put under
 * "WR_SHARED.x" in the slot shared by the application's projects, which each project reads as
 * "x"; this host runs one project, whose slot it is.
 */
public final class ContextFactory {

	private static final String SHARED_PREFIX = "WR_SHARED.";

	private ContextFactory() {
	}

	public static Map createNewLocalContext() {
		return new HashMap();
	}

	/** A local context holding the entries of another. */
	public static Map createNewLocalContext(Map from) {
		return new HashMap(from);
	}

	public static Map createNewSessionContext() {
		return new HashMap() {
			private static final long serialVersionUID = 1L;

			public Object put(Object key, Object value) {
				if (key instanceof String && ((String) key).startsWith(SHARED_PREFIX)) {
					key = ((String) key).substring(SHARED_PREFIX.length());
				}
				return super.put(key, value);
			}
		};
	}
}
