/*
 * Moves activity instances through their lifecycle (activate, save or leave, complete, cancel,
 * abort), decides whether the current user may see an instance, and checks whether one activity
 * type may follow another. Each operation first resolves the instance's Activity model through
 * bpManager from its activity type. It then delegates to collaborators taken from the shared
 * ExecutionContext: the status handler for state checks and changes, the distributor for
 * assignment and policies, the rollback handler, the scheduler for pending jobs, and the linked
 * process handler. Most transitions also delete the instance's Notification objects and report the
 * change to the user notifier, and every database call goes through the context's persistence
 * session.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This helper class contains methods to manage the activity and process
 * instances.
 * 
 */
public class ActivityHandler extends BPHelper {

	/**
	 * Shared per-execution state: it supplies the service, the session and local contexts, the
	 * persistence session and each collaborator handler used below.
	 */
	private final ExecutionContext executionCtx;

	protected ActivityHandler(ExecutionContext executionCtx)
			throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Activates the specified activity instance.
	 * 
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void activateActivityInstance(Object activityInstance)
			throws RTXException {
		if (logDebugEnabled()) {
			logDebug("Activating activity instance: " + activityInstance);
		}
		String activityInstanceOid = BeanHelper
				.asString(getActivityInstanceOid(activityInstance));

		// The start/resume check comes before any change to the instance, its status or its
		// notifications.
		executionCtx.getStatusHandler().assertCanStartOrResume(
				activityInstance);
		Object activityType = getActivityType(activityInstance);
		Activity activityModel = bpManager
				.getActivityTypeModel(activityType);

		// Service-executed activities take a shorter path. They are marked active and their
		// rollback flag is updated, but their notifications are kept, no user notification is
		// sent, and only a start event is handed to the distributor.
		if (activityModel.isServiceExecution()) {
			executionCtx.getStatusHandler().setActivityInstanceStatus(
					activityInstance, "active");
			executionCtx.getRollbackHandler().updateActivityRollbackFlag(
					activityModel, activityInstance);

			// Flushing here writes the status and rollback changes before a start event is
			// assigned.
			executionCtx.hbSession.flush();
			// Must distribute not executed start event
			if ("startevent".equals(activityModel.getType())) {
				executionCtx.getActivityDistributor().assignActivity(
						activityModel, activityInstance);
			}
			return;
		}

		// For user-executed activities the existing notifications are removed before the instance
		// is assigned again.
		deleteNotifications(activityInstance);

		// Assign the activity and update the activity status
		executionCtx.getActivityDistributor().assignActivity(activityModel,
				activityInstance);
		if (logDebugEnabled()) {
			logDebug("Start/Resume activity:'"
					+ getLogName(activityModel, activityInstanceOid) + "' User:'"
					+ getUserOid(executionCtx.sessionCtx) + "' Group:'"
					+ getGroupOid(executionCtx.sessionCtx) + "'");
		}
		// The status is set after assignment, and the instance is passed to update before the
		// rollback flag is computed and everything is flushed.
		executionCtx.getStatusHandler().setActivityInstanceStatus(
				activityInstance, "active");
		executionCtx.hbSession.update(activityInstance);
		executionCtx.getRollbackHandler().updateActivityRollbackFlag(
				activityModel, activityInstance);

		executionCtx.hbSession.flush();

		// The notifier runs only after the flush, once the new status and assignment are written.
		bpManager.getUserNotifier().activityInstanceChanged(activityModel,
				activityInstance);
	}

	/**
	 * Verifies if the specified activity instance is visible by the current
	 * user.
	 * 
	 * @param activityModel
	 * @param activityInstance
	 * @return boolean
	 * @throws RTXException
	 */
	public boolean isVisibleByCurrentUser(Activity activityModel,
			Object activityInstance) throws RTXException {
		// The checks go from the strongest rule down, and the first one that applies decides. A
		// service session sees everything, a non-distributable instance is hidden, and an instance
		// bound to another user is hidden. After that, a non-empty candidate list decides alone,
		// then the instance's own group, and finally the groups configured on the activity type.
		if (isServiceSession(executionCtx.sessionCtx)) {
			return true;
		}
		if (!executionCtx.getActivityDistributor().isDistributableActivity(
				activityModel, activityInstance)) {
			return false;
		}
		Object user = getUser(executionCtx.sessionCtx,
				executionCtx.hbSession);
		Object activityUser = getConnectedObject(activityInstance,
				"activityInstance2User");
		if (activityUser != null && !activityUser.equals(user)) {
			return false;
		}
		// Example: with no assigned user and candidates [u1, u2], user u3 gets false here even if
		// u3 belongs to the instance's group, because the group checks are never reached.
		Collection candidateUsers = getConnectedObjects(activityInstance,
				"activityInstance2CandidateUsers");
		if (!candidateUsers.isEmpty()) {
			return candidateUsers.contains(user);
		}
		Collection userGroups = getUserGroups(user);
		Object activityGroup = getConnectedObject(activityInstance,
				"activityInstance2Group");
		if (activityGroup != null) {
			return userGroups.contains(activityGroup);
		}
		Object activityType = getActivityType(activityInstance);
		Collection activityGroups = getConnectedObjects(activityType,
				"activityType2Groups");
		// The activity type's groups are consulted only when the instance has no user, no
		// candidates and no group of its own; any group the distributor matches makes the instance
		// visible.
		if (executionCtx.getActivityDistributor().getMatchingGroup(user,
				activityGroups) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Either leaves or saves the specified activity instance.
	 * 
	 * @param activityInstance
	 * @param save
	 * @throws RTXException
	 */
	public void leaveActivityInstance(Object activityInstance, boolean save)
			throws RTXException {
		if (logDebugEnabled()) {
			logDebug((save ? "Saving" : "Leaving")
					+ " activity instance: " + activityInstance);
		}
		Activity activityModel = bpManager
				.getActivityTypeModel(getActivityType(activityInstance));

		// Here the notifier is called before the save or leave policy runs, whereas activation
		// notifies last.
		bpManager.getUserNotifier().activityInstanceChanged(activityModel,
				activityInstance);
		// Saving marks the instance as worked and applies the save policy; leaving applies only
		// the leave policy. Both paths end with a flush.
		if (save) {
			executionCtx.getStatusHandler().worked(activityInstance);
			executionCtx.getActivityDistributor().applySavePolicy(activityModel,
					activityInstance);
			executionCtx.hbSession.flush();
			return;
		}
		executionCtx.getActivityDistributor().applyLeavePolicy(activityModel,
				activityInstance);
		executionCtx.hbSession.flush();
	}

	/**
	 * Completes the specified activity instance.
	 * 
	 * @param activityInstance
	 * @param completeLinkedActivities
	 * @throws RTXException
	 */
	public void completeActivityInstance(Object activityInstance,
			boolean completeLinkedActivities) throws RTXException {
		if (logDebugEnabled()) {
			logDebug("Completing activity instance: " + activityInstance);
		}
		executionCtx.getStatusHandler().assertCanComplete(activityInstance);
		Activity activityModel = bpManager
				.getActivityTypeModel(getActivityType(activityInstance));

		// The scheduled jobs of the instance are cancelled after the completion check and before
		// its status changes.
		executionCtx.getScheduler().cancelActivityJobs(activityModel,
				activityInstance);

		executionCtx.getStatusHandler().setActivityInstanceCompleted(activityInstance);

		deleteNotifications(activityInstance);

		// Update the rollback flag
		executionCtx.getRollbackHandler().updateActivityRollbackFlag(
				activityModel, activityInstance);

		// Linked processes are completed only when the caller asks for it and the model is a
		// linked-process activity. The handler takes a list, so the single instance is wrapped in
		// one.
		if (completeLinkedActivities && activityModel.isLinkedProcessActivity()) {
			List linkedProcessActivityInstances = new ArrayList();
			linkedProcessActivityInstances.add(activityInstance);
			executionCtx.getLinkedProcessHandler().completeLinkedProcesses(
					linkedProcessActivityInstances);
		}
	}

	/**
	 * Cancels the specified activity instance.
	 * 
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void cancelActivityInstance(Object activityInstance)
			throws RTXException {
		if (logDebugEnabled()) {
			logDebug("Cancelling activity instance: " + activityInstance);
		}
		executionCtx.getStatusHandler().assertCanCancel(activityInstance);
		Activity activityModel = bpManager
				.getActivityTypeModel(getActivityType(activityInstance));

		executionCtx.getScheduler().cancelActivityJobs(activityModel,
				activityInstance);

		executionCtx.getStatusHandler().setActivityInstanceCancelled(activityInstance);

		deleteNotifications(activityInstance);
		bpManager.getUserNotifier().activityInstanceChanged(activityModel,
				activityInstance);
		// Cancellation always propagates to linked processes when the model is a linked-process
		// activity; there is no caller flag as there is for completion.
		if (activityModel.isLinkedProcessActivity()) {
			List linkedProcessActivityInstances = new ArrayList();
			linkedProcessActivityInstances.add(activityInstance);
			executionCtx.getLinkedProcessHandler().cancelLinkedProcesses(
					linkedProcessActivityInstances);
		}
	}

	/**
	 * Aborts the specified activity instance.
	 * 
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void abortActivityInstance(Object activityInstance)
			throws RTXException {
		// Aborts with no error message and no exception.
		abortActivityInstance(activityInstance, null, null);
	}

	/**
	 * Abort the specified activity instance.
	 * 
	 * @param activityInstance
	 * @param errorMessage
	 * @param exception
	 * @throws RTXException
	 */
	public void abortActivityInstance(Object activityInstance,
			String errorMessage, Throwable exception) throws RTXException {
		if (logDebugEnabled()) {
			logDebug("Aborting activity instance: " + activityInstance);
		}
		Activity activityModel = bpManager
				.getActivityTypeModel(getActivityType(activityInstance));

		// Follows the same order as cancel: stop scheduled jobs, record the aborted status with
		// the given message and exception (both null from the one-argument overload), remove
		// notifications, notify, then abort linked processes.
		executionCtx.getScheduler().cancelActivityJobs(activityModel,
				activityInstance);

		executionCtx.getStatusHandler().setActivityInstanceAborted(
				activityInstance, errorMessage, exception);

		deleteNotifications(activityInstance);
		bpManager.getUserNotifier().activityInstanceChanged(activityModel,
				activityInstance);
		if (activityModel.isLinkedProcessActivity()) {
			List linkedProcessActivityInstances = new ArrayList();
			linkedProcessActivityInstances.add(activityInstance);
			executionCtx.getLinkedProcessHandler().abortLinkedProcesses(
					linkedProcessActivityInstances);
		}
	}

	/**
	 * Deletes every Notification connected to the instance, using the same persistence session and
	 * local context as the calling operation.
	 */
	private void deleteNotifications(Object activityInstance)
			throws RTXException {
		Collection notifications = getConnectedObjects(activityInstance,
				"activityInstance2Notifications");
		PersistentEntityHelper entityHelper = new PersistentEntityHelper(
				executionCtx.service);
		entityHelper.deleteObjects("Notification", notifications, executionCtx.hbSession,
				executionCtx.localCtx);
	}

	/**
	 * Throws when nextActivityType is not among the next types listed for the instance's own
	 * activity type, and returns normally otherwise.
	 */
	public void validateNextActivity(Object activityInstance,
			Activity activityModel, Object nextActivityType)
			throws RTXException {
		Object activityType = getActivityType(activityInstance);
		List nextActivityTypes = getNextActivityTypes(activityType, true);
		if (!nextActivityTypes.contains(nextActivityType)) {
			Activity nextActivityModel = bpManager
					.getActivityTypeModel(nextActivityType);
			// For a boundary event the message names the activity the event is attached to instead
			// of the event itself; this reassignment only affects the message.
			if (activityModel instanceof BoundaryEvent) {
				activityModel = ((BoundaryEvent) activityModel).getActivity();
			}
			throw new RTXException("The activity type '" + nextActivityModel
					+ "[typeOid:" + getActivityTypeId(nextActivityType)
					+ "]' cannot be the next activity of the activity '"
					+ getLogName(activityModel,
							getActivityInstanceOid(activityInstance)) + "'");
		}
	}
}
