/*
 * Works out and carries out the rollback of activity instances in a process engine. The flag logic
 * walks backwards from live activity instances through previous-instance links to the nearest
 * user-executed activities that have a rollback policy, and marks each one rollbackable when every
 * status that reaches it counts as ready. The rollback itself walks forward links from the target,
 * undoes each reached instance and deletes or keeps it, then resets the target. All steps share
 * the Hibernate session, contexts, status handler and scheduler held by the execution context, and
 * flags are recomputed after every rollback.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessCommand;
import com.cyderex.units.bpm.model.Activity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * This class provides methods for executing the rollback of an activity
 * instance.
 */
public class RollbackHandler extends BPHelper {
	/**
	 * Supplies the Hibernate session, session and local contexts, status handler and scheduler
	 * that every method here uses.
	 */
	private final ExecutionContext executionCtx;

	private final PersistentEntityHelper entityHelper;

	protected RollbackHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		// Used for every deletion of process, activity and parameter instances; the anonymous
		// subclass overrides includeTopClass to return true.
		this.entityHelper = new PersistentEntityHelper(service) {
			protected boolean includeTopClass() {
				return true;
			}
		};
	}

	/**
	 * Makes the necessary updates to the activity instance contained in the
	 * process instance activity instances and computes the rollback flags for
	 * the user activities
	 * 
	 * @param processInstance
	 *            The process instance
	 * @throws RTXException
	 */
	public void updateProcessRollbackFlags(Object processInstance) throws RTXException {
		// Returns early for processes whose model is not rollbackable, leaving any stored flags as
		// they are.
		if (!bpManager.getProcessModel(getProcessByProcessInstance(processInstance)).isRollbackable()) {
			return;
		}
		if (logDebugEnabled()) {
			logDebug("Updating process rollback flags");
		}

		// Maps each reached user activity instance to the statuses of the instances whose backward
		// walk reached it; MultiValueMap keeps every put, so one key collects one status per path.
		MultiValueMap affectedActivities = new MultiValueMap();
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		// Only alive instances start a backward walk; finished ones add no statuses.
		for (Iterator i = getConnectedObjects(processInstance, "processInstance2ActivityInstances").iterator(); i
				.hasNext();) {
			Object activityInstance = i.next();
			boolean activityAlive = statusHandler.isActivityInstanceAlive(activityInstance);
			if (activityAlive) {
				computeAffectedActivities(activityInstance, affectedActivities);
			}
		}

		// Only instances reached by some walk are updated here; user activities never reached keep
		// their current flag.
		for (Iterator i = affectedActivities.keySet().iterator(); i.hasNext();) {
			Object userActivityInstance = i.next();
			Activity activityModel = bpManager.getActivityTypeModel(getActivityType(userActivityInstance));
			// Without a rollback policy the flag is forced to false whatever the collected
			// statuses are.
			if (!StringUtils.isBlank(activityModel.getRollbackPolicy())) {
				setRollbackable(userActivityInstance, computeRollbackFlag(affectedActivities
						.getCollection(userActivityInstance)));
			}
			else {
				setRollbackable(userActivityInstance, false);
			}
			// The flag is only an attribute change, so the session update is needed to persist it.
			executionCtx.hbSession.update(userActivityInstance);
		}
	}

	/**
	 * Compute the status of the affected activities
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param statusMap
	 *            the status map
	 * @throws RTXException
	 */
	private void computeAffectedActivities(Object activityInstance, Map statusMap) throws RTXException {
		// Each reached user activity is walked again with its own status, so ancestors inherit the
		// status of the nearest activity after them. Example: live C is active, its previous user
		// activity B is completed, and B's previous user activity A; B receives "active" and A
		// receives "completed", so both end up not rollbackable.
		Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
		String status = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));

		// An active subprocess is treated as ready, so it does not block rollback of the user
		// activities before it.
		if ("active".equals(status) && "subprocess".equals(activityModel.getType())) {
			status = "ready";
		}

		// Each call starts with a new visited set, so paths through different affected activities
		// are walked independently.
		for (Iterator i = findAffectedActivities(activityInstance, new HashSet()).iterator(); i.hasNext();) {
			Object affectedActivity = i.next();

			statusMap.put(affectedActivity, status);
			computeAffectedActivities(affectedActivity, statusMap);
		}
	}

	/**
	 * Computes the rollbackable flag of a user activity
	 * 
	 * @param statuses
	 *            the statuses of the affected activities
	 * @return false if any affected activity has a status other than ready
	 */
	private boolean computeRollbackFlag(Collection statuses) {
		// Null statuses are ignored and an empty collection yields true. Example: {"ready", null}
		// gives true, {"ready", "completed"} gives false.
		for (Iterator i = statuses.iterator(); i.hasNext();) {
			Object status = i.next();

			if (status != null && !"ready".equals(status)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Updates the rollbackable flag of an activity instance
	 * 
	 * @param activityModel
	 *            the activity model
	 * @param activityInstance
	 *            the activity instance
	 * @throws RTXException
	 */
	public void updateActivityRollbackFlag(Activity activityModel, Object activityInstance) throws RTXException {
		// The rollbackable check here uses the process taken from the activity model instead of
		// looking it up from the process instance.
		if (!activityModel.getProcess().isRollbackable()) {
			return;
		}
		if (logDebugEnabled()) {
			logDebug("Updating activity rollback flags");
		}

		// A non-ready instance blocks rollback of every user activity before it, while a ready one
		// triggers a full recomputation.
		String status = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));
		if (!"ready".equals(status)) {
			// An active user activity is itself rollbackable exactly when it has a rollback
			// policy; any other non-ready status makes it not rollbackable.
			if ("active".equals(status) && activityModel.isUserExecution()) {
				setRollbackable(activityInstance, !StringUtils.isBlank(activityModel.getRollbackPolicy()));
			}
			else {
				setRollbackable(activityInstance, false);
			}

			// Every user activity found backwards from this instance is cleared and persisted,
			// since something after it has moved past ready.
			for (Iterator i = findAffectedActivities(activityInstance, new HashSet()).iterator(); i.hasNext();) {
				Object userActivity = i.next();
				setRollbackable(userActivity, false);
				executionCtx.hbSession.update(userActivity);
			}
		}
		else {
			// A ready instance is never rollbackable itself, but becoming ready can unblock
			// earlier user activities, so the whole process is recomputed.
			setRollbackable(activityInstance, false);
			updateProcessRollbackFlags(getProcessInstance(activityInstance));
		}
	}

	/**
	 * Updates the rollbackable flag of an activity instance
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param rollbackable
	 *            the flag value
	 * @throws RTXException
	 */
	private void setRollbackable(Object activityInstance, boolean rollbackable) throws RTXException {
		setAttributeValue(activityInstance, "activityInstanceRollbackable", rollbackable);
	}

	/**
	 * Find all the affected activities iterating the previous activity
	 * instances of the activity instance
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param visitedActivities
	 *            the set of visited activity instances
	 * @return the set of affected activities
	 * @throws RTXException
	 */
	private Set findAffectedActivities(Object activityInstance, Set visitedActivities) throws RTXException {
		// The visited set is shared down the recursion so each previous instance is handled once
		// per top-level call.
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		Object processInstance = getProcessInstance(activityInstance);
		Set result = new HashSet();
		for (Iterator i = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances")
				.iterator(); i.hasNext();) {
			Object prevActivityInstance = i.next();
			if (visitedActivities.contains(prevActivityInstance)) {
				continue;
			}
			Object prevProcessInstance = getProcessInstance(prevActivityInstance);
			// When the previous instance belongs to another process instance, every alive instance
			// of that process is walked too, so statuses cross process boundaries.
			if (!prevProcessInstance.equals(processInstance)) {
				for (Iterator j = getConnectedObjects(prevProcessInstance, "processInstance2ActivityInstances")
						.iterator(); j.hasNext();) {
					Object processActivityInstance = j.next();
					boolean activityAlive = statusHandler.isActivityInstanceAlive(processActivityInstance);
					if (activityAlive) {
						result.addAll(this.findAffectedActivities(processActivityInstance, visitedActivities));
					}
				}
			}
			// Marked visited only after the cross-process walk, which therefore may still reach
			// this instance through another link.
			visitedActivities.add(prevActivityInstance);
			Activity prevActivityModel = bpManager.getActivityTypeModel(getActivityType(prevActivityInstance));
			// A previous activity without a rollback policy is skipped and the walk does not
			// continue past it.
			if (StringUtils.isBlank(prevActivityModel.getRollbackPolicy())) {
				continue;
			}
			// The walk stops at the first user activity on each path; activities with a policy
			// that are not user-executed are passed through.
			if (prevActivityModel.isUserExecution()) {
				result.add(prevActivityInstance);
			}
			else {
				result.addAll(this.findAffectedActivities(prevActivityInstance, visitedActivities));
			}
		}
		return result;
	}

	/**
	 * Executes the rollback of an activity instance, rolling back the activity
	 * instances reachable from it, restoring the stored parameter values and
	 * executing the custom rollback module if present.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance oid
	 * @param command
	 *            the process command
	 * @throws RTXException
	 */
	public void rollbackActivityInstance(Object activityInstanceOid, ProcessCommand command) throws RTXException {
		// An oid that resolves to no instance makes the rollback a silent no-op.
		Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
		if (activityInstance == null) {
			return;
		}

		Object activityType = getActivityType(activityInstance);
		Activity activityModel = bpManager.getActivityTypeModel(activityType);
		// Rollback needs a rollbackable process, a non-blank policy on the activity and a stored
		// flag exactly equal to Boolean.TRUE; a null flag also fails.
		if (!activityModel.getProcess().isRollbackable() || StringUtils.isBlank(activityModel.getRollbackPolicy())
				|| !Boolean.TRUE.equals(getAttributeValue(activityInstance, "activityInstanceRollbackable"))) {
			throw new RTXException(new StringBuffer("The activity instance '").append(
					getLogName(activityModel, activityInstanceOid)).append("' is not roolbackable").toString());
		}

		if (logDebugEnabled()) {
			logDebug(new StringBuffer("Rollback activity instance ").append("'").append(
					getLogName(activityModel, activityInstanceOid)).append("'").toString());
		}

		// Returned with the farthest instances first, so later work is undone before the work it
		// came from.
		List nextActivityInstances = collectNextActivityInstance(activityInstance, new HashSet());

		for (Iterator i = nextActivityInstances.iterator(); i.hasNext();) {
			Object nextActivityInstance = i.next();

			Activity nextActivityModel = bpManager.getActivityTypeModel(getActivityType(nextActivityInstance));

			// Only alive instances still have scheduled jobs to cancel.
			if (executionCtx.getStatusHandler().isActivityInstanceAlive(nextActivityInstance)) {
				executionCtx.getScheduler().cancelActivityJobs(nextActivityModel, nextActivityInstance);
			}
			// The custom module runs before parameters and status are reset, so it still sees the
			// state the instance produced.
			executeRollbackModule(nextActivityModel, nextActivityInstance);
			restoreProcessParameters(nextActivityModel, nextActivityInstance);
			restoreActivityStatus(nextActivityModel, nextActivityInstance);

			// An instance with exactly one previous link is deleted (its whole process instance if
			// it is a start event); any other count keeps the reset instance and only reports a
			// change.
			if (getConnectedObjects(nextActivityInstance, "nextActivityInstance2PreviousActivityInstances").size() == 1) {
				if (nextActivityModel.isStartEvent()) {
					entityHelper.deleteObject("ProcessInstance", getProcessInstance(nextActivityInstance),
							executionCtx.hbSession, executionCtx.sessionCtx);
				}
				else {
					entityHelper.deleteObject("ActivityInstance", nextActivityInstance, executionCtx.hbSession,
							executionCtx.sessionCtx);
				}
				bpManager.getUserNotifier().activityInstanceRemoved(nextActivityModel, nextActivityInstance);
			}
			else {
				bpManager.getUserNotifier().activityInstanceChanged(nextActivityModel, nextActivityInstance);
			}
		}
		// The target is reset but never deleted, its session update persists the change, and flags
		// are recomputed before its schedule operations are added to the command.
		executeRollbackModule(activityModel, activityInstance);
		restoreProcessParameters(activityModel, activityInstance);
		restoreActivityStatus(activityModel, activityInstance);
		executionCtx.hbSession.update(activityInstance);
		updateProcessRollbackFlags(getProcessInstance(activityInstance));
		command.addScheduleOperations(executionCtx.getScheduler().getScheduleTriggerCommands(activityModel,
				activityInstance));

		bpManager.getUserNotifier().activityInstanceChanged(activityModel, activityInstance);
	}

	/**
	 * Collect the activity instances reachabe from the passed activity
	 * instance. Traverses the activity instance following the forward
	 * transitions
	 * 
	 * @param activityInstance
	 *            the activity instance
	 * @param visitedActivities
	 *            the set of visited activity instances
	 * @return the list of next activity instances
	 * @throws RTXException
	 */
	private List collectNextActivityInstance(Object activityInstance, Set visitedActivities) throws RTXException {
		// For each unvisited next instance, the instance is put at the front and its own
		// descendants are then put before it. Example: A→B→C gives [C, B] for A.
		List result = new ArrayList();
		for (Iterator i = getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances")
				.iterator(); i.hasNext();) {
			Object nextActivityInstance = i.next();
			if (!visitedActivities.contains(nextActivityInstance)) {
				visitedActivities.add(nextActivityInstance);
				result.add(0, nextActivityInstance);
				result.addAll(0, collectNextActivityInstance(nextActivityInstance, visitedActivities));
			}
		}
		return result;
	}

	/**
	 * Execute the custom rollback module if configured
	 * 
	 * @param activityModel
	 *            the activity model
	 * @param activityInstance
	 *            the activity instance
	 * @throws RTXException
	 */
	private void executeRollbackModule(Activity activityModel, Object activityInstance) throws RTXException {
		// Only the "custom" policy runs a module; other policies only restore parameters and
		// status.
		if (!"custom".equals(activityModel.getRollbackPolicy())) {
			return;
		}
		String moduleId = activityModel.getRollbackModuleId();
		if (logDebugEnabled()) {
			logDebug(new StringBuffer("Executing custom rollback module '").append(moduleId).append("'").toString());
		}

		// A custom policy without a module id logs an error and returns, so the rollback goes on
		// without it.
		if (StringUtils.isBlank(moduleId)) {
			this.logError(new StringBuffer("Missing rollback module for activity '").append(activityModel).append("'")
					.toString());
			return;
		}
		RTXManager moduleRtx = rtx;
		// An id such as "x.y" resolves service "y" in the runtime manager of application "x"; for
		// "x.y.z" the service is "y.z". A leading dot is not treated as a prefix, since indexOf
		// must be above zero.
		if (moduleId.indexOf(".") > 0) {
			moduleRtx = moduleRtx.getApplication().getRuntimeManager(StringUtils.substringBefore(moduleId, "."));
			moduleId = StringUtils.substringAfter(moduleId, ".");
		}
		Object resultCode = null;
		try {
			OperationModuleService opModule = (OperationModuleService) moduleRtx.getService(moduleId);
			// The module gets a new local context built from the execution's one, with the
			// activity instance oid under "task.oid".
			Map localCtx = Contexts.newLocalContext(executionCtx.localCtx);
			localCtx.put("task.oid", getActivityInstanceOid(activityInstance));
			Object resultBean = opModule.execute(localCtx, executionCtx.sessionCtx);
			resultCode = BeanHelper.getBeanProperty(resultBean, "resultCode", service);
		}
		catch (Exception e) {
			throw new RTXException(new StringBuffer("An error occurred executing the rollback module '").append(moduleId)
					.append("'").toString(), e);
		}
		// A returned result code of "error" fails the rollback just like an exception.
		if ("error".equals(resultCode)) {
			throw new RTXException(new StringBuffer("An error occurred executing the rollback module '").append(
					moduleId).append("'").toString());
		}
	}

	/**
	 * Defines which are the preview current parameters values deleting the
	 * parameter instances generated by the activity instance
	 * 
	 * @param activityModel
	 *            the activity model
	 * @param activityInstance
	 *            the activity instance
	 * @throws RTXException
	 */
	private void restoreProcessParameters(Activity activityModel, Object activityInstance) throws RTXException {
		// Deletes every parameter instance this activity instance created, then marks the latest
		// remaining instance of each affected parameter type in the process instance as current.
		// Example: type P has instances at t1, t2 and t3 and t3 came from this activity; t3 is
		// deleted and t2 becomes current.
		Collection parameters = getConnectedObjects(activityInstance, "activityInstance2ParameterInstances");
		// With no linked parameters there are no types to restore and no query is run.
		if (parameters.isEmpty()) {
			return;
		}
		Set parameterTypeOids = new HashSet();
		for (Iterator i = parameters.iterator(); i.hasNext();) {
			Object parameter = i.next();
			parameterTypeOids.add(getAttributeValue(getConnectedObject(parameter, "parameterInstance2ParameterType"),
					"parameterTypeOid"));
			entityHelper.deleteObject("ParameterInstance", parameter, executionCtx.hbSession, executionCtx.sessionCtx);
		}

		Object processInstance = getProcessInstance(activityInstance);
		Query query = bpManager.getParameterInstancesQuery(executionCtx.hbSession, parameterTypeOids.toArray(),
				getProcessInstanceOid(processInstance));
		MultiValueMap parameterMap = new MultiValueMap();
		// Groups the remaining instances by parameter type oid; a type with nothing left gets no
		// entry, so nothing is marked current for it.
		for (Iterator i = query.iterate(); i.hasNext();) {
			Object parameterInstance = i.next();
			parameterMap.put(getAttributeValue(
					getConnectedObject(parameterInstance, "parameterInstance2ParameterType"), "parameterTypeOid"),
					parameterInstance);
		}
		// Orders by parameter instance timestamp, ascending; a missing timestamp leads to an
		// exception that is rethrown below as an RTXException.
		Comparator paramInstanceComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				try {
					Timestamp t1 = (Timestamp) getAttributeValue(o1, "parameterInstanceTimestamp");
					Timestamp t2 = (Timestamp) getAttributeValue(o2, "parameterInstanceTimestamp");
					if (t1 != null && t2 != null) {
						int compare = t1.compareTo(t2);
						if (compare == 0) {
							return compare;
						}
					}
					return ((Comparable) getAttributeValue(o1, "parameterInstanceTimestamp"))
							.compareTo(getAttributeValue(o2, "parameterInstanceTimestamp"));
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};

		for (Iterator i = parameterMap.keySet().iterator(); i.hasNext();) {
			List parameterInstances = (List) parameterMap.getCollection(i.next());
			try {
				Collections.sort(parameterInstances, paramInstanceComparator);
			}
			catch (RuntimeException e) {
				throw new RTXException("Unable to restore the latest parameter instances", e.getCause());
			}

			// After the ascending sort the last element is the most recent instance.
			Object firstParamInstance = parameterInstances.get(parameterInstances.size() - 1);
			setAttributeValue(firstParamInstance, "parameterInstanceCurrent", Boolean.TRUE);
			executionCtx.hbSession.update(firstParamInstance);
		}
	}

	/**
	 * Sets all the properties of the activity instance to their initial value
	 * 
	 * @param activityModel
	 *            the activity model
	 * @param activityInstance
	 *            the activity instance
	 * @throws RTXException
	 */
	private void restoreActivityStatus(Activity activityModel, Object activityInstance) throws RTXException {
		// Clears the "BES" entry of the activity instance context and stores the context before
		// the attributes are reset.
		ActivityInstanceContext ctx = new ActivityInstanceContext(activityInstance, bpManager);
		ctx.set("BES", null);
		ctx.store();
		// A user activity keeps its ready timestamp and goes back to "ready" through the status
		// handler with its flag cleared; other activities lose the ready timestamp as well and
		// keep a null status.
		if (activityModel.isUserExecution()) {
			setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceLastTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceStatus", null);
			executionCtx.getStatusHandler().setActivityInstanceStatus(activityInstance, "ready");
			setRollbackable(activityInstance, false);
		}
		else {
			setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceReadyTimestamp", null);
			setAttributeValue(activityInstance, "activityInstanceStatus", null);
		}

		// Undoing an end event reopens the process instance by setting it active and clearing its
		// completion timestamp.
		if (activityModel.isEndEvent()) {
			Object processInstance = getProcessInstance(activityInstance);
			setAttributeValue(processInstance, "processInstanceStatus", "active");
			setAttributeValue(processInstance, "processInstanceCompletedTimestamp", null);
		}
	}
}
