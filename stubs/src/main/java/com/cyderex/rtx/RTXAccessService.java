package com.cyderex.rtx;

import com.cyderex.rtx.core.AccessibleModules;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's access service: which group lets a user reach a protected
 * module, from the modules registered as accessible in the session.
 */
public class RTXAccessService {

	private final RTXManager manager;

	public RTXAccessService(RTXManager manager) {
		this.manager = manager;
	}

	/** The domain of this application's modules: its model id. */
	public String getModuleDomainName() {
		return manager.getModelService().getModelId();
	}

	/** The group through which the user may reach the module, or null. */
	public String getValidGroupOid(String userOid, String moduleId, Map localContext, Map sessionContext) {
		if (StringUtils.isBlank(userOid)) {
			return null;
		}
		return AccessibleModules.locate(sessionContext).getGroupOid(getModuleDomainName(), moduleId);
	}
}
