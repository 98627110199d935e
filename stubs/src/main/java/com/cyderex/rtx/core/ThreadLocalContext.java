package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the runtime host's per-thread request values: the services the thread works for,
 * the manager and the session context of the request it serves, and other named values.
 */
public final class ThreadLocalContext {

	private static final ThreadLocal VALUES = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	private ThreadLocalContext() {
	}

	private static final ThreadLocal SERVICES = new ThreadLocal() {
		protected Object initialValue() {
			return new LinkedList();
		}
	};

	/** Notes that the thread works for the service of this id (until the matching pop). */
	public static void pushService(String serviceId) {
		((LinkedList) SERVICES.get()).addFirst(serviceId);
	}

	public static void popService() {
		((LinkedList) SERVICES.get()).removeFirst();
	}

	/** The id of the service the thread works for, or null. */
	public static String getService() {
		LinkedList services = (LinkedList) SERVICES.get();
		return services.isEmpty() ? null : (String) services.getFirst();
	}

	public static void setValue(String name, Object value) {
		((Map) VALUES.get()).put(name, value);
	}

	public static void setRTXManager(RTXManager manager) {
		setValue("com.cyderex.rtx.RTX_MANAGER", manager);
	}

	/** The session context of the request that the thread serves. */
	public static void setSessionContext(Map sessionContext) {
		setValue("com.cyderex.rtx.SESSION_CONTEXT", sessionContext);
	}

	public static Map getSessionContext() {
		return (Map) ((Map) VALUES.get()).get("com.cyderex.rtx.SESSION_CONTEXT");
	}

	/** The id of the HTTP session of the request that the thread serves (value "com.cyderex.rtx.SESSION_ID"), or null. */
	public static String getSessionId() {
		return (String) ((Map) VALUES.get()).get("com.cyderex.rtx.SESSION_ID");
	}
}
