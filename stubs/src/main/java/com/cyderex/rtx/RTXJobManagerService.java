package com.cyderex.rtx;

import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's job manager (service "_job.manager"). Of it the units call so
 * far the notice that a session's user logs out, given while the session still holds the
 * user and group: the manager logs it; and the runtime jobs, by id and group. This host runs no
 * scheduler yet: it schedules no job, so it has none to cancel.
 */
public class RTXJobManagerService extends AbstractService {

	public RTXJobManagerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** Schedules the job (id, group) by its cron expression; this host has no scheduler and refuses. */
	public void scheduleRuntimeJob(String id, String group, Class jobClass, String cron, Map data) throws RTXException {
		throw new RTXException("No scheduler in this host: job " + group + "." + id + " (" + cron + ") is not scheduled");
	}

	/** Cancels the job: none is scheduled here. */
	public void cancelRuntimeJob(String id, String group) {
		logDebug("No job " + group + "." + id + " to cancel");
	}

	/** Cancels the jobs of the group: none is scheduled here. */
	public void cancelRuntimeJobs(String group) {
		logDebug("No job of " + group + " to cancel");
	}

	public void userAboutToLogout(Map sessionContext) {
		logInfo("User " + sessionContext.get("UserCtxParam") + " of group " + sessionContext.get("GroupCtxParam")
				+ " logs out");
	}
}
