package com.cyderex.rtx;

import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's job manager (service "_job.manager"). Of it the units call so
 * far the notice that a session's user logs out, given while the session still holds the
 * user and group: the manager logs it.
 */
public class RTXJobManagerService extends AbstractService {

	public RTXJobManagerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	public void userAboutToLogout(Map sessionContext) {
		logInfo("User " + sessionContext.get("UserCtxParam") + " of group " + sessionContext.get("GroupCtxParam")
				+ " logs out");
	}
}
