/*
 * Loads the activity instance by oid inside a Hibernate session, then asks a Scheduler built on
 * the "_bpm" manager to schedule the event's normal flow job for it with the given trigger. It
 * returns null, so no transition follows. On success the session is committed. On failure it is
 * rolled back and the error is rethrown as an RTXException naming the event. The session is closed
 * in all cases.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Trigger;

import java.util.Map;

public class ScheduleOperation  extends AbstractProcessOperation {

	private String activityInstanceOid;
	private Activity eventModel;
	private Trigger triggerModel;

	public ScheduleOperation(Activity eventModel, Trigger triggerModel, Object activityInstanceOid) throws RTXException {
		// The oid is converted to a String once, here, and this conversion can already throw
		// RTXException at construction.
		this.activityInstanceOid = BeanHelper.asString(activityInstanceOid);
		this.eventModel = eventModel;
		this.triggerModel = triggerModel;
	}

	/**
	 * Schedules the normal flow job of the event for the activity instance.
	 */
	public ProcessTransition execute(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		RTXManager rtxManager = applicationService.getManager();
		BPManager bpmManager = (BPManager)rtxManager.getService("_bpm");
		Scheduler scheduler = new Scheduler(bpmManager);
		HibernateSession hibernateSession = null;
		try {
			hibernateSession = getHibernateSession(localContext, applicationService);
			Object activityInstance = new BPHelper(applicationService).getActivityInstanceByOid(activityInstanceOid, hibernateSession.session);
			scheduler.scheduleNormalFlowJob(eventModel, activityInstance, triggerModel);
			hibernateSession.commit();
		} catch (Exception e) {
			if (hibernateSession != null) {
				hibernateSession.rollback();
			}
			throw new RTXException("Unable to schedule job for '" + eventModel + "'", e);
		} finally {
			if (hibernateSession != null) {
				hibernateSession.close();
			}
		}
		return null;
	}

}
