/*
 * Tracks and changes the lifecycle status of activity instances and process instances, held as
 * string attributes and read and written through the inherited attribute accessors. The status
 * setters do nothing when the status is unchanged. Otherwise they write the new status, stamp the
 * matching per-status timestamp attribute, and pass the object to the session's update; activity
 * changes also go to the user notifier. The assert methods guard a transition by checking the
 * activity's own status first and then its owning process's status, throwing a
 * BPPermissionException when either is aborted, cancelled or completed. Two static maps turn
 * status names into timestamp attribute ids, and a status missing from a map raises an
 * RTXException.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class StatusHandler extends BPHelper {
    /**
     * Statuses that isAliveStatus treats as alive; a blank or null status also counts as alive,
     * but that case is handled separately in the method.
     */
    public static final String[] ALIVE_STATUSES = new String[] { "ready", "active" };
    
    /**
     * Maps a process status to the attribute that records when that status was set. "ready" has no
     * entry here, so the process timestamp getter and setter throw for it.
     */
    private static final Map PROCESS_STATUS_TIMESTAMP_ATTRIBUTES; 
    static {
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES = new HashMap();
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("active", "processInstanceActiveTimestamp"); 
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("completed", "processInstanceCompletedTimestamp"); 
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("cancelled", "processInstanceCancelledTimestamp"); 
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("aborted", "processInstanceAbortedTimestamp"); 
    }

    /**
     * Activity counterpart of the process map, which also covers "ready"; any status absent from
     * it makes the activity timestamp getter and setter throw.
     */
    private static final Map ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES; 
    static {
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES = new HashMap();
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("ready", "activityInstanceReadyTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("active", "activityInstanceActiveTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("completed", "activityInstanceCompletedTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("aborted", "activityInstanceAbortedTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("cancelled", "activityInstanceCancelledTimestamp");
    }
    
    /**
     * Provides the session context used for user and group lookups and the session whose update
     * persists each status change.
     */
    private final ExecutionContext executionCtx;

    /**
     * The inherited helper state is built from the context's service, so the context must already
     * hold its service when this runs.
     */
    protected StatusHandler(ExecutionContext executionCtx) throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
    }

    /**
     * Makes no transition check of its own and relies on setActivityInstanceStatus for the save,
     * timestamp and notification; the model lookup for the log runs only when debug is on.
     */
    public void setActivityInstanceCompleted(Object activityInstance)
    throws RTXException {
        setActivityInstanceStatus(activityInstance, "completed");
        if (logDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
    		logDebug(new StringBuffer(
		        "Activity completed: "
		    ).append(
		        getLogName(activityModel, getActivityInstanceOid(activityInstance))
		    ).toString());
        }
    }

    public void setActivityInstanceCancelled(Object activityInstance)
    throws RTXException {
        setActivityInstanceStatus(activityInstance, "cancelled");
        if (logDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
    		logDebug(new StringBuffer(
		        "Activity cancelled: "
		    ).append(
		        getLogName(activityModel, getActivityInstanceOid(activityInstance))
		    ).toString());
        }
    }

    /**
     * The error message and throwable appear only in the debug log and are not stored on the
     * instance; the user and group logged come from the execution context's session context.
     */
    public void setActivityInstanceAborted(Object activityInstance, String errorMessage, Throwable exception)
    throws RTXException {
        setActivityInstanceStatus(activityInstance, "aborted");
        if (logDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
    		logDebug(new StringBuffer(
		        "Abort activity:'"
		    ).append(
		        getLogName(activityModel, getActivityInstanceOid(activityInstance))
		    ).append(
		        "'  User:'"
		    ).append(
		        getUserOid(executionCtx.sessionCtx)
		    ).append(
		        "'  Group:'"
		    ).append(
		        getGroupOid(executionCtx.sessionCtx)
		    ).append(
		        "'"
		    ).toString());
    		// A separate debug entry carries the throwable, so its stack trace is logged next to
    		// the reason.
    		logDebug(new StringBuffer(
    		    "An error has occurred and the activity has been aborted ("
    		).append(errorMessage)
    		.append(")"
    		).toString(), exception);
        }
    }

    /**
     * Target "active" fails when the activity or its owning process is aborted, cancelled or
     * completed. A blank status, "ready" or "active" passes.
     */
    public void assertCanStartOrResume(Object activityInstance) throws RTXException {
		checkActivityStatusTransition(activityInstance, "active");
    }

    public void assertCanComplete(Object activityInstance) throws RTXException {
		checkActivityStatusTransition(activityInstance, "completed");
    }

    public void assertCanCancel(Object activityInstance) throws RTXException {
		checkActivityStatusTransition(activityInstance, "cancelled");
    }

    /**
     * Uses exactly the same check as assertCanStartOrResume.
     */
    public void assertIsAvailable(Object activityInstance) throws RTXException {
		checkActivityStatusTransition(activityInstance, "active");
    }

    /**
     * Works in two stages. First the activity's own status: a differing aborted, cancelled or
     * completed status throws with a matching type, except that completed may move to cancelled.
     * An equal status fails only for completed, so completed to completed is refused. Second, the
     * process status runs through the same differing-status rules, but an equal process status
     * always passes. Example: activity "active" to "active" passes stage one, then a "completed"
     * process throws COMPLETED_ACTIVITY.
     */
    private void checkActivityStatusTransition(Object activityInstance, String nextStatus)
    throws RTXException {
		String curStatus = getActivityInstanceStatus(activityInstance);
		// A blank status means none was ever set, so this stage imposes no restriction.
		if (StringUtils.isBlank(curStatus)) {
		    // skip
		} else if (!curStatus.equals(nextStatus)) {
		    // The user is looked up only to build the exception, using both the session context
		    // and the session.
		    if ("aborted".equals(curStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to change status of the activity '"
			    ).append(act
			    ).append("' from '"
			    ).append(curStatus
			    ).append("' to '"
			    ).append(nextStatus
			    ).append("'"
			    ).toString();
				String type = "ABORTED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
        	} else if ("cancelled".equals(curStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to change status of the activity '"
			    ).append(act
			    ).append("' from '"
			    ).append(curStatus
			    ).append("' to '"
			    ).append(nextStatus
			    ).append("'"
			    ).toString();
				String type = "CANCELLED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
	        } else if ("completed".equals(curStatus) 
	                && !"cancelled".equals(nextStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to change status of the activity '"
			    ).append(act
			    ).append("' from '"
			    ).append(curStatus
			    ).append("' to '"
			    ).append(nextStatus
			    ).append("'"
			    ).toString();
				String type = "COMPLETED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
	       }
		} else if ("completed".equals(curStatus)) {
            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
			String msg = new StringBuffer("Unable to complete activity '"
		    ).append(act
		    ).append("' which has already been completed."
		    ).toString();
			String type = "COMPLETED_ACTIVITY";
            throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
		}
		
		// The process check runs even when the activity check passed, so a dead process blocks
		// work on an activity that still looks alive.
		curStatus = getProcessInstanceStatus(getProcessInstance(activityInstance));
		if (!StringUtils.isBlank(curStatus)
		        && !curStatus.equals(nextStatus)) {
		    if ("aborted".equals(curStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to set status of the activity '"
			    ).append(act
			    ).append("' to '"
			    ).append(nextStatus
			    ).append("' because the owner process has been aborted"
			    ).toString();
				String type = "ABORTED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
        	} else if ("cancelled".equals(curStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to set status of the activity '"
			    ).append(act
			    ).append("' to '"
			    ).append(nextStatus
                ).append("' because the owner process has been cancelled"
			    ).toString();
				String type = "CANCELLED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
	        } else if ("completed".equals(curStatus)
	                && !"cancelled".equals(nextStatus)) {
	            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
	            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
	            String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
				String msg = new StringBuffer("Unable to set status of the activity '"
			    ).append(act
			    ).append("' to '"
			    ).append(nextStatus
                ).append("' because the owner process has been completed"
			    ).toString();
				String type = "COMPLETED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
	       }
		}
    }

    /**
     * The debug line reads the process and instance oid after the status has been written and
     * updated.
     */
    public void setProcessInstanceCompleted(Object processInstance) throws RTXException {
        setProcessInstanceStatus(processInstance, "completed");
        if (logDebugEnabled()) {
            Object process = getProcessByProcessInstance(processInstance);
            logDebug(new StringBuffer(
                "Process instance completed: "
            ).append(process
            ).append("[instanceOid:"
            ).append(getProcessInstanceOid(processInstance)
            ).append("]"
            ).toString());
        }
    }

    public boolean isActivityInstanceAlive(Object activityInstance) throws RTXException {
        return isAliveStatus(getActivityInstanceStatus(activityInstance));
    }

    /**
     * Example: null, "", "ready" and "active" give true; "completed", "aborted" and "cancelled"
     * give false.
     */
    public static boolean isAliveStatus(String status) {
	    if (StringUtils.isBlank(status)
	            || ArrayUtils.contains(ALIVE_STATUSES, status)) {
	        return true;
	    }
	    return false;
	}

    /**
     * Blank, "ready", "active" and "completed" can be cancelled; "aborted" and "cancelled" cannot,
     * and neither can any other value.
     */
    public boolean isActivityCancellable(Object activityInstance) throws RTXException {
        String status = getActivityInstanceStatus(activityInstance);
        if (StringUtils.isBlank(status)
                || "ready".equals(status)
                || "active".equals(status)
                || "completed".equals(status)) {
            return true;
        }
        return false;
    }

    public boolean isActivityInstanceCompleted(Object activityInstance) throws RTXException {
        return "completed".equals(
            getActivityInstanceStatus(activityInstance));
    }

    public boolean isProcessInstanceCompleted(Object processInstance) throws RTXException {
        return "completed".equals(
                getProcessInstanceStatus(processInstance));
    }

    public boolean isProcessInstanceCancelled(Object processInstance) throws RTXException {
        return "cancelled".equals(
                getProcessInstanceStatus(processInstance));
    }

    public boolean isProcessInstanceAlive(Object processInstance) throws RTXException {
        return isAliveStatus(getProcessInstanceStatus(processInstance));
    }

    /**
     * The raw attribute value is converted with BeanHelper.asString, so callers compare plain
     * strings.
     */
    public String getActivityInstanceStatus(Object activityInstance)
    throws RTXException {
        return BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));
    }

    public String getProcessInstanceStatus(Object processInstance)
    throws RTXException {
        return BeanHelper.asString(getAttributeValue(processInstance, "processInstanceStatus"));
    }

    public void setProcessInstanceStatus(Object processInstance, String status)
    throws RTXException {
        if (logDebugEnabled()) {
            logDebug(new StringBuffer("Set status '"
            ).append(status
            ).append("' of the process '"
            ).append(getProcessByProcessInstance(processInstance)
            ).append("[" 
            ).append(getProcessInstanceOid(processInstance)
            ).append("]'"
            ).toString());
        }
        // ObjectUtils.equals treats two nulls as equal, so a repeated status, null included,
        // leaves the timestamps untouched and issues no update.
        String oldStatus = getProcessInstanceStatus(processInstance);
        if (ObjectUtils.equals(status, oldStatus)) {
            return;
        }
        // The status attribute is written before the timestamp lookup. A status with no timestamp
        // entry, such as "ready", throws after that write and before the session update.
        Timestamp ts = now();
        setAttributeValue(processInstance, "processInstanceStatus", status);
        setProcessInstanceStatusTimestamp(processInstance, status, ts);
        executionCtx.hbSession.update(processInstance);
    }

    /**
     * When ts is null the current time is used. Other statuses only add their own timestamp on top
     * of the existing ones.
     */
    public void setActivityInstanceStatus(Object activityInstance, String status, Timestamp ts)
    throws RTXException {
        Object activityType = getActivityType(activityInstance);
        if (logDebugEnabled()) {
            logDebug(new StringBuffer("Set status '"
            ).append(status
            ).append("' of activity '"
            ).append(activityType
            ).append("["
            ).append(getActivityInstanceOid(activityInstance)
            ).append("]'"
            ).toString());
        }
        String oldStatus = getActivityInstanceStatus(activityInstance);
        if (ObjectUtils.equals(status, oldStatus)) {
            return;
        }
        // Moving back to "ready" or "active" clears every later timestamp but keeps the ready one.
        // For "active", its own timestamp is cleared here and then set again below to the new
        // time.
        if ("ready".equals(status)
                || "active".equals(status)) {
            // clear the timestamps of the statuses following "ready"
	        setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
	        setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
	        setAttributeValue(activityInstance, "activityInstanceAbortedTimestamp", null);
	        setAttributeValue(activityInstance, "activityInstanceCancelledTimestamp", null);
        }
        setAttributeValue(activityInstance, "activityInstanceStatus", status);
        setActivityInstanceStatusTimestamp(activityInstance, status, ts != null ? ts : now());
        // The notifier gets the activity type model and is called only after the update has been
        // issued.
        executionCtx.hbSession.update(activityInstance);
        bpManager.getUserNotifier().activityInstanceChanged(bpManager.getActivityTypeModel(activityType), activityInstance);
    }

    /**
     * Equivalent to passing a null timestamp, so the change is stamped with the current time.
     */
    public void setActivityInstanceStatus(Object activityInstance, String status)
    throws RTXException {
        setActivityInstanceStatus(activityInstance, status, null);
    }
    
    /**
     * A blank status returns null instead of throwing, while an unknown non-blank status throws.
     */
    public Timestamp getActivityInstanceStatusTimestamp(Object activityInstance, String status)
    throws RTXException {
        if (StringUtils.isBlank(status)) {
            return null;
        }
        String attributeId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attributeId == null) {
            throw new RTXException(new StringBuffer(
                "Unrecognized status '"
            ).append(status
            ).append("' for activity instance '"
            ).append(activityInstance
            ).append("'"
            ).toString());
        }
        return (Timestamp) getAttributeValue(activityInstance, attributeId);
    }
    
    /**
     * Writes the timestamp for the given status. Unless the manager minimizes status timestamps,
     * it also fills in missing ready and active timestamps with the same time. Example: an
     * activity set straight to "completed" at T with no earlier stamps gets ready=T, active=T and
     * completed=T; for "active" only ready is filled; for "ready" nothing is.
     */
    private void setActivityInstanceStatusTimestamp(Object activityInstance, String status, Timestamp timestamp)
    throws RTXException {
        String attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer(
                "Unrecognized status '"
            ).append(status
            ).append("' for activity instance '"
            ).append(activityInstance
            ).append("'"
            ).toString());
        }
        setAttributeValue(activityInstance, attrId, timestamp);
        if (!bpManager.minimizeStatusTimestamps()) {
	        if (!"ready".equals(status)) {
	            // Only empty slots are filled, so a ready or active time recorded earlier is kept.
	            if (getActivityInstanceStatusTimestamp(activityInstance, "ready") == null) {
	                attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get("ready");
	                setAttributeValue(activityInstance, attrId, timestamp);
	            }
	            if (!"active".equals(status)) {
	                if (getActivityInstanceStatusTimestamp(activityInstance, "active") == null) {
	                    attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get("active");
	                    setAttributeValue(activityInstance, attrId, timestamp);
	                }
	            }
	        }
        }
    }
    
    /**
     * Mirrors the activity getter but uses the process map, so "ready" throws here.
     */
    public Timestamp getProcessInstanceStatusTimestamp(Object processInstance, String status)
    throws RTXException {
        if (StringUtils.isBlank(status)) {
            return null;
        }
        String attrId = (String) PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer(
                "Unrecognized status '"
            ).append(status
            ).append("' for process instance '"
            ).append(processInstance
            ).append("'"
            ).toString());
        }
        return (Timestamp) getAttributeValue(processInstance, attrId);
    }
    
    /**
     * Unlike the activity setter, this never fills in earlier timestamps; it only records the
     * given status's time.
     */
    private void setProcessInstanceStatusTimestamp(Object processInstance, String status, Timestamp timestamp)
    throws RTXException {
        String attrId = (String) PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer(
                "Unrecognized status '"
            ).append(status
            ).append("' for process instance '"
            ).append(processInstance
            ).append("'"
            ).toString());
        }
        setAttributeValue(processInstance, attrId, timestamp);
    }
    
    /**
     * Sets the last-worked time in the attribute only. No session update is issued here, unlike
     * the status setters.
     */
    public void worked(Object activityInstance) throws RTXException {
        Timestamp ts = now();
        setAttributeValue(activityInstance, "activityInstanceLastTimestamp", ts);
        if (logDebugEnabled()) {
            logDebug(new StringBuffer(
                "Worked: '"
            ).append(activityInstance
            ).append("'"
            ).toString());
        }
    }
    
}
