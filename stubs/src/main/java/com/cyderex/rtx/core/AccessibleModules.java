package com.cyderex.rtx.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's accessible modules: the protected modules the session's user
 * may reach, each with the group through which it may, kept in the session.
 */
public class AccessibleModules implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY = "com.cyderex.rtx.ACCESSIBLE_MODULES";

	private final Map groups = new HashMap();

	public static AccessibleModules locate(Map sessionContext) {
		AccessibleModules modules = (AccessibleModules) sessionContext.get(KEY);
		if (modules == null) {
			modules = new AccessibleModules();
			sessionContext.put(KEY, modules);
		}
		return modules;
	}

	/** Forgets the session's accessible modules. */
	public static void invalidate(Map sessionContext) {
		sessionContext.remove(KEY);
	}

	public void registerAccessibleModule(String domain, String moduleId, String groupOid) {
		groups.put(domain + ":" + moduleId, groupOid);
	}

	/** The group through which the module may be reached, or null. */
	public String getGroupOid(String domain, String moduleId) {
		return (String) groups.get(domain + ":" + moduleId);
	}
}
