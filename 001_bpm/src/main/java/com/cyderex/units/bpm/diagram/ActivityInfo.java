/*
 * Holds what a diagram needs to draw and label one activity of a process model. The constructor
 * reads only the model and finds the linked parent processes and the linked sub process. The
 * protected setters are filled in later from a process instance: parameter overrides, the run-time
 * status and timestamp, the user, the caller and linked process instances, and the pixel box.
 * Until a setter runs, the fields it sets stay null or zero. Every instance lookup goes through
 * the helpers of the ExecutionContext passed to that setter.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.outputs.ProcessInstanceName;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.hibernate.Hibernate;

public class ActivityInfo {

	private final Object activityType;

	private final Activity activityModel;

	/**
	 * LinkedProcessInfo entries, one per process whose linked source event targets this activity
	 * or one of its catch-message boundary events; stays null, not empty, when there are none.
	 */
	private Object[] parentProcesses;

	/**
	 * Holds at most one LinkedProcessInfo, for the target process of this activity's own link;
	 * null when the activity has no link.
	 */
	private Object[] subProcesses;

	private Object user;

	private String userName;

	private Object processInstance;

	/**
	 * Set only when setProcessInstanceData receives a non-null instance; the array then holds only
	 * the overrides that were found, so it may be shorter than the parameter list or empty.
	 */
	private Object[] parameterOverrides;

	private Object activityInstance;

	private String status;

	private Timestamp timestamp;

	/**
	 * Read from the activity instance context under "BES"; DiagramHelper records a user only when
	 * this list is empty.
	 */
	private List eventShortIds;

	private Object activityInstanceOid;

	private Object parentActivityInstanceOid;

	private Object parentProcessInstanceOid;

	private String parentProcessInstanceName;

	/**
	 * Oids of process instances reached from this activity instance that belong to another process
	 * instance; null for activity types that getLinkedProcessInstanceOids does not handle.
	 */
	private Object[] subProcessInstanceOids;

	/**
	 * Parallel to subProcessInstanceOids: index i holds the display name computed for oid i.
	 */
	private String[] subProcessInstanceNames;

	/**
	 * Top-left corner; x2 and y2 below are the bottom-right corner, all set by setCoords.
	 */
	private int x;

	private int y;

	private int x2;

	private int y2;

	/**
	 * The box as "x,y,x2,y2"; for example x=10, y=20, width=100, height=40 gives "10,20,110,60".
	 */
	private String coords;

	public ActivityInfo(
		Object activityType,
		Activity model) {
		this.activityType = activityType;
		this.activityModel = model;
		List linkedProcessInfos = new ArrayList();
		// A set, so an equal LinkedProcess reached from both the activity and a boundary event is
		// listed only once.
		Set incomingLinkedProcesses = new HashSet();
		if (activityModel.getIncomingLinkedProcesses() != null) {
			incomingLinkedProcesses.addAll(activityModel.getIncomingLinkedProcesses());
		}
		for (Iterator iterator = activityModel.getBoundaryEvents().iterator(); iterator.hasNext();) {
			BoundaryEvent boundaryEvent = (BoundaryEvent) iterator.next();
			// Only catch-message boundary events add links; other boundary event types are ignored
			// even if they carry incoming links.
			if ("catchmessage".equals(boundaryEvent.getType()) && boundaryEvent.getIncomingLinkedProcesses() != null) {
				incomingLinkedProcesses.addAll(boundaryEvent.getIncomingLinkedProcesses());
			}
		}
		for (Iterator iterator = incomingLinkedProcesses.iterator(); iterator.hasNext();) {
			LinkedProcess linkedProcess = (LinkedProcess) iterator.next();
			// The parent is the process that owns the link's source event, not the process the
			// link targets.
			Process parentProcessModel = linkedProcess.getSourceEvent().getProcess();
			LinkedProcessInfo linkedProcessInfo = new LinkedProcessInfo();
			linkedProcessInfo.processModel = parentProcessModel;
			linkedProcessInfos.add(linkedProcessInfo);
		}
		// An empty list leaves parentProcesses null, so callers test for null rather than for
		// length zero.
		if (!linkedProcessInfos.isEmpty()) {
			parentProcesses = linkedProcessInfos.toArray();
		}
		linkedProcessInfos = new ArrayList();
		if (activityModel.getLinkedProcessModel() != null) {
			LinkedProcess linkedProcess = activityModel.getLinkedProcessModel();
			LinkedProcessInfo linkedProcessInfo = new LinkedProcessInfo();
			linkedProcessInfo.processModel = linkedProcess.getTargetProcess();
			linkedProcessInfos.add(linkedProcessInfo);
		}
		if (!linkedProcessInfos.isEmpty()) {
			subProcesses = linkedProcessInfos.toArray();
		}
	}

	public Object getActivityType() {
		return activityType;
	}

	public Activity getModel() {
		return activityModel;
	}

	public String getUuid() {
		return activityModel.getUUID();
	}

	public Object[] getParentProcesses() {
		return parentProcesses;
	}

	public Object[] getSubProcesses() {
		return subProcesses;
	}

	protected void setUser(Object user, ExecutionContext executionCtx) throws RTXException {
		this.user = user;
		// The display name is read as the "userName" attribute of the user object and converted to
		// a String.
		this.userName = BeanHelper.asString(executionCtx.getHelper().getAttributeValue(user, "userName"));
	}

	public Object getUser() {
		return user;
	}

	public String getUserName() {
		return userName;
	}

	protected void setProcessInstanceData(Object processInstance, ExecutionContext executionCtx) throws RTXException {
		this.processInstance = processInstance;
		// A null instance is still stored, but parameterOverrides then stays null.
		if (processInstance != null) {
			Object process = executionCtx.getHelper().getProcessByProcessInstance(processInstance);
			Object processOid = executionCtx.getHelper().getProcessOid(process);
			List paramOvrList = new ArrayList();
			ParametersHandler parameterHandler = executionCtx.getParametersHandler();
			for (Iterator iterator = activityModel.getProcess().getParameters().iterator(); iterator.hasNext();) {
				Parameter parameter = (Parameter) iterator.next();
				// Each parameter declared on the model's process is looked up by name within this
				// process oid, and the first query result is used as its type.
				Object parameterType = executionCtx.getHelper().firstResult(executionCtx.bpManager.getParameterTypeQuery(executionCtx.hbSession, parameter.getName(), processOid));
				Object parameterOverride = parameterHandler.getParameterOverride(processInstance, activityType, parameterType, parameter);
				if (parameterOverride != null) {
					// Loads the override's data while the Hibernate session is still open, so it
					// can be read after the diagram is built.
					Hibernate.initialize(parameterOverride);
					paramOvrList.add(parameterOverride);
				}
			}
			this.parameterOverrides = paramOvrList.toArray();
		}
	}

	protected void setActivityInstanceData(Object activityInstance, ExecutionContext executionCtx) throws RTXException {
		this.activityInstance = activityInstance;
		this.activityInstanceOid = executionCtx.getHelper().getActivityInstanceOid(activityInstance);
		this.status = (String) executionCtx.getHelper().getAttributeValue(activityInstance, "activityInstanceStatus");
		// Must run after status is read, because the timestamp is looked up for that status.
		this.timestamp = executionCtx.getStatusHandler().getActivityInstanceStatusTimestamp(activityInstance, status);
		ActivityInstanceContext ctx = new ActivityInstanceContext(activityInstance, executionCtx.bpManager);
		this.eventShortIds = ctx.getListValue("BES");
		Locale locale = (Locale) executionCtx.localCtx.get("com.cyderex.struts.LOCALE");
		// When another activity instance started this one, the caller's activity and process
		// instance oids are recorded, along with the caller process instance's display name in the
		// request locale.
		Object callerActivityInstance = executionCtx.getLinkedProcessHandler().getCallerActivityInstance(activityInstance);
		if (callerActivityInstance != null) {
			parentActivityInstanceOid = executionCtx.getHelper().getActivityInstanceOid(callerActivityInstance);
			parentProcessInstanceOid = executionCtx.getHelper().getProcessInstanceOid(executionCtx.getHelper().getProcessInstance(callerActivityInstance));
			parentProcessInstanceName = ProcessInstanceName.computeValue(parentProcessInstanceOid, null, locale, true, executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession, executionCtx.bpManager.getManager());
		}
		subProcessInstanceOids = getLinkedProcessInstanceOids(activityModel, activityInstance, executionCtx);
		if (subProcessInstanceOids != null) {
			subProcessInstanceNames = new String[subProcessInstanceOids.length];
			for (int i = 0; i < subProcessInstanceNames.length; i++) {
				subProcessInstanceNames[i] = ProcessInstanceName.computeValue(subProcessInstanceOids[i], null, locale, true, executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession, executionCtx.bpManager.getManager());
			}
		}
	}

	/**
	 * For subprocess activities and message or signal throw and end activities, collects the
	 * process instance oid of every next activity instance that lies in a different process
	 * instance. Example: one next instance in the same process and two in a child instance give
	 * two entries; duplicates are kept. Any other type returns null, not an empty array.
	 */
	private static Object[] getLinkedProcessInstanceOids(Activity activityModel, Object activityInstance, ExecutionContext executionCtx) throws RTXException {
		String type = activityModel.getType();
		if ("subprocess".equals(type) || "throwmessage".equals(type) || "endmessage".equals(type) || "throwsignal".equals(type) || "endsignal".equals(type)) {
			List result = new ArrayList();
			Object processInstance = executionCtx.getHelper().getProcessInstance(activityInstance);
			Collection nextActivityInstances = executionCtx.getHelper().getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances");
			for (Iterator iterator = nextActivityInstances.iterator(); iterator.hasNext();) {
				Object nextActivityInstance = iterator.next();
				Object nextProcessInstance = executionCtx.getHelper().getProcessInstance(nextActivityInstance);
				// Next instances in the same process instance are ordinary flow, not a link to
				// another process.
				if (!processInstance.equals(nextProcessInstance)) {
					result.add(executionCtx.getHelper().getProcessInstanceOid(nextProcessInstance));
				}
			}
			return result.toArray();
		}
		return null;
	}

	/**
	 * DiagramHelper uses this to mark a placeholder activity as completed without any activity
	 * instance data.
	 */
	protected void setStatus(String status) {
		this.status = status;
	}

	public Object getActivityInstanceOid() {
		return activityInstanceOid;
	}

	public Object getActivityInstance() {
		return activityInstance;
	}

	public Object getParentProcessInstanceOid() {
		return parentProcessInstanceOid;
	}

	public String getParentProcessInstanceName() {
		return parentProcessInstanceName;
	}

	public Object getParentActivityInstanceOid() {
		return parentActivityInstanceOid;
	}

	public Object[] getSubProcessInstanceOids() {
		return subProcessInstanceOids;
	}

	public String[] getSubProcessInstanceNames() {
		return subProcessInstanceNames;
	}

	public List getEventShortIds() {
		return eventShortIds;
	}

	public String getStatus() {
		return status;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Object getProcessInstance() {
		return processInstance;
	}

	public Object[] getParameterOverrides() {
		return parameterOverrides;
	}

	protected void setCoords(int x, int y, int width, int height) {
		this.x = x;
		this.x2 = x + width;
		this.y = y;
		this.y2 = y + height;
		// The string is built from the computed corners, so it matches getX2 and getY2.
		this.coords = new StringBuffer().append(x).append(",").append(y).append(",").append(x2).append(",").append(y2).toString();
	}

	public int getX() {
		return x;
	}

	public int getX2() {
		return x2;
	}

	public int getY() {
		return y;
	}

	public int getY2() {
		return y2;
	}

	public String getCoords() {
		return coords;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(activityModel.toString());
		if (activityInstance != null) {
			// The oid is appended only after setActivityInstanceData has run.
			sb.append(new StringBuffer("[activityInstanceOid:").append(activityInstanceOid).append("]").toString());
		}
		return sb.toString();
	}

	/**
	 * Wraps one linked process model for display; the enclosing constructor assigns processModel
	 * right after creating it.
	 */
	public class LinkedProcessInfo {

		Process processModel;

		public Object getUuid() {
			return processModel.getUUID();
		}

		public Object getModel() {
			return processModel;
		}

		public String getName() {
			return processModel.getName();
		}
	}
}
