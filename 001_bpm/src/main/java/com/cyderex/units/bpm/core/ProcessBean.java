package com.cyderex.units.bpm.core;

import java.util.Set;

/**
 * The outcome of a process command: the process instances it dealt with and where the user goes
 * next, as a result code ("forward." and the page or module, else "success").
 */
public class ProcessBean {

	public String resultCode = "success";
	public boolean goToHome;
	public Object nextActivityInstanceOid;
	public Set processInstanceOids;
	/** The user activities reached (pairs of activity model and instance oid), for service sessions. */
	public Set userActivities;

	public ProcessBean(Set processInstanceOids, Set userActivities) {
		this.processInstanceOids = processInstanceOids;
		this.userActivities = userActivities;
	}

	public ProcessBean(String pageOrModuleId, String nextActivityInstanceOid, boolean goToHome, Set processInstanceOids) {
		if (pageOrModuleId != null) {
			this.resultCode = "forward." + pageOrModuleId;
		}
		this.nextActivityInstanceOid = nextActivityInstanceOid;
		this.goToHome = goToHome;
		this.processInstanceOids = processInstanceOids;
	}

	public String toString() {
		return new StringBuffer("[resultCode:").append(resultCode).append("][nextActivityInstanceOid:")
				.append(nextActivityInstanceOid).append("][goToHome:").append(goToHome).append("][processInstanceOids:")
				.append(processInstanceOids).append("]").toString();
	}
}
