/*
 * Creates new process and activity instances, links each to its definition, saves it and flushes
 * the session before returning it.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;

public class ProcessObjectsFactory extends BPHelper {

	private final ExecutionContext executionCtx;

	protected ProcessObjectsFactory(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * An index of -1 stores no subprocess index; any other value is saved as
	 * processInstanceSubProcessIndex.
	 */
	public Object createNewProcessInstance(Object process, int index) throws RTXException {
		if (logDebugEnabled()) {
			logDebug(new StringBuffer("Create a new process instance: ").append(process).toString());
		}
		Class clazz = ms.getEntityClass("ProcessInstance");
		Object processInstance = BeanHelper.newInstance(clazz, service);
		connect(processInstance, process, "processInstance2Process");
		if (index != -1) {
			setAttributeValue(processInstance, "processInstanceSubProcessIndex", new Integer(index));
		}
		executionCtx.hbSession.save(processInstance);
		executionCtx.hbSession.flush();
		return processInstance;
	}

	public Object createActivityInstance(Object activityType, Object processInstance) throws RTXException {
		if (logDebugEnabled()) {
			logDebug(new StringBuffer("Create a new activity instance:'").append(activityType).append("' for process '")
					.append(getProcessByProcessInstance(processInstance)).append("'").toString());
		}
		Class clazz = ms.getEntityClass("ActivityInstance");
		Object activityInstance = BeanHelper.newInstance(clazz, service);
		// Both links are set before the save, and the flush follows the save.
		connect(activityInstance, activityType, "activityInstance2ActivityType");
		connect(activityInstance, processInstance, "activityInstance2ProcessInstance", true);
		executionCtx.hbSession.save(activityInstance);
		executionCtx.hbSession.flush();
		return activityInstance;
	}
}
