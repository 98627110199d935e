package com.cyderex.rtx.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's per-thread request values.
 */
public final class ThreadLocalContext {

	private static final ThreadLocal VALUES = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	private ThreadLocalContext() {
	}

	public static void setValue(String name, Object value) {
		((Map) VALUES.get()).put(name, value);
	}
}
