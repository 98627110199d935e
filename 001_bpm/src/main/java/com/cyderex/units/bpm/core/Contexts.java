package com.cyderex.units.bpm.core;

import com.cyderex.rtx.core.ContextFactory;

import java.util.Map;

/**
 * The contexts in which the engine runs process commands of its own (jobs, signals, services).
 */
public final class Contexts {

	private Contexts() {
	}

	public static Map newLocalContext() {
		return ContextFactory.createNewLocalContext();
	}

	/** A new local context holding the entries of parent: what is put into it stays out of parent. */
	public static Map newLocalContext(Map parent) {
		return ContextFactory.createNewLocalContext(parent);
	}

	/** A session context of the engine itself, marked as a service session. */
	public static Map newServiceSessionContext() {
		Map sessionContext = ContextFactory.createNewSessionContext();
		sessionContext.put("com.cyderex.bpm.SERVICE_SESSION", Boolean.TRUE);
		return sessionContext;
	}
}
