/*
 * Describes one requested move in a process's execution: a type constant plus only the fields that
 * type uses. The constructor is private, so instances come only from the static factories. Each
 * factory sets the type and its fields, and copies any parameter map into a new ProcessParameters
 * with keys passed through BeanHelper.asString. Error text and the exception are kept in the
 * inherited BasicOperationUnitBean properties, which the error and abort factories fill.
 * ProcessCommand collects these objects from its operations and passes each one to the controller
 * to build the next command.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class ProcessTransition extends BasicOperationUnitBean {

    public static final String START_PROCESS = "startProcess";
    public static final String NORMAL_FLOW = "normalFlow";
    public static final String BOUNDARY_EVENT_FLOW = "boundaryEventFlow";
    public static final String RESUME_ACTIVITY = "resumeActivity";
    public static final String SAVE_ACTIVITY = "saveActivity";
    public static final String LEAVE_ACTIVITY = "leaveActivity";
    public static final String ERROR = "error";
    public static final String ABORT = "abort";
    public static final String CANCEL = "cancel";
    public static final String ROLLBACK = "rollback";

    private final String type;
    /**
     * Set only by the abort and cancel factories.
     */
    private Object processInstanceOid;
    /**
     * A start transition carries either this model or startEventTypeOid, depending on which
     * factory made it. The other stays null.
     */
    private Activity startEventModel;
    private Object startEventTypeOid;
    /**
     * Set by the normal-flow, boundary-event, resume, leave, save, error and rollback factories.
     */
    private Object activityInstanceOid;
    /**
     * Normal flow only. The caller's array is stored and returned by reference.
     */
    private Object[] activityTypeOids;
    /**
     * Boundary-event flow only.
     */
    private String eventId;
    /**
     * Stays null when a factory gets no map or takes none. An empty map still gives an empty
     * ProcessParameters object, so null and empty mean different things.
     */
    private ProcessParameters parameters;

    private ProcessTransition(String type) {
        this.type = type;
    }

    /**
     * Keys are converted with BeanHelper.asString. Values are passed to ProcessParameters as they
     * are.
     */
    public static ProcessTransition createStartProcessTransition(
        Activity startEventModel,
        Map parameters) {
        ProcessTransition transition = new ProcessTransition(START_PROCESS);
        transition.startEventModel = startEventModel;
        if (parameters != null) {
            transition.parameters = ProcessParameters.createNew();
            for (Iterator iterator = parameters.entrySet().iterator();
                iterator.hasNext();
                ) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                transition.parameters.set(
                    BeanHelper.asString(entry.getKey()),
                    entry.getValue());
            }
        }
        return transition;
    }

    public static ProcessTransition createStartProcessTransition(
        Object startEventTypeOid,
        Map parameters) {
        ProcessTransition transition = new ProcessTransition(START_PROCESS);
        transition.startEventTypeOid = startEventTypeOid;
        if (parameters != null) {
            transition.parameters = ProcessParameters.createNew();
            for (Iterator iterator = parameters.entrySet().iterator();
                iterator.hasNext();
                ) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                transition.parameters.set(
                    BeanHelper.asString(entry.getKey()),
                    entry.getValue());
            }
        }
        return transition;
    }

    /**
     * Delegates with a null map, so the transition's parameters stay null.
     */
    public static ProcessTransition createNormalFlowTransition(
        Object activityInstanceOid,
        Object[] activityTypeOids) {
        return createNormalFlowTransition(activityInstanceOid, activityTypeOids, null);
    }

    public static ProcessTransition createNormalFlowTransition(
        Object activityInstanceOid,
        Object[] activityTypeOids,
        Map parameters) {
        ProcessTransition transition = new ProcessTransition(NORMAL_FLOW);
        transition.activityInstanceOid = activityInstanceOid;
        transition.activityTypeOids = activityTypeOids;
        if (parameters != null) {
            transition.parameters = ProcessParameters.createNew();
            for (Iterator iterator = parameters.entrySet().iterator();
                iterator.hasNext();
                ) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                transition.parameters.set(
                    BeanHelper.asString(entry.getKey()),
                    entry.getValue());
            }
        }
        return transition;
    }

    /**
     * Identifies the boundary event by eventId on the activity instance. Unlike the normal flow,
     * it carries no target type oids.
     */
    public static ProcessTransition createBoundaryEventFlowTransition(
            Object activityInstanceOid,
            String eventId,
            Map parameters) {
            ProcessTransition transition = new ProcessTransition(
                BOUNDARY_EVENT_FLOW);
            transition.activityInstanceOid = activityInstanceOid;
            transition.eventId = eventId;
            if (parameters != null) {
                transition.parameters = ProcessParameters.createNew();
                for (Iterator iterator = parameters.entrySet().iterator();
                    iterator.hasNext();
                    ) {
                    java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                    transition.parameters.set(
                        BeanHelper.asString(entry.getKey()),
                        entry.getValue());
                }
            }
            return transition;
        }

    public static ProcessTransition createResumeActivityTransition(
        Object activityInstanceOid,
        Map parameters) {
        ProcessTransition transition = new ProcessTransition(RESUME_ACTIVITY);
        transition.activityInstanceOid = activityInstanceOid;
        if (parameters != null) {
            transition.parameters = ProcessParameters.createNew();
            for (Iterator iterator = parameters.entrySet().iterator();
                iterator.hasNext();
                ) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                transition.parameters.set(
                    BeanHelper.asString(entry.getKey()),
                    entry.getValue());
            }
        }
        return transition;
    }

    /**
     * Leave, save and rollback transitions carry only the activity instance oid, with no
     * parameters.
     */
    public static ProcessTransition createLeaveActivityTransition(Object activityInstanceOid) {
        ProcessTransition transition = new ProcessTransition(LEAVE_ACTIVITY);
        transition.activityInstanceOid = activityInstanceOid;
        return transition;
    }
    
    public static ProcessTransition createSaveActivityTransition(Object activityInstanceOid) {
        ProcessTransition transition = new ProcessTransition(SAVE_ACTIVITY);
        transition.activityInstanceOid = activityInstanceOid;
        return transition;
    }

    /**
     * An error is tied to an activity instance, while abort and cancel are tied to the whole
     * process instance. For abort, the reason is stored as the error message.
     */
    public static ProcessTransition createErrorTransition(
        Object activityInstanceOid,
        String errorMessage,
        Throwable exception) {
        ProcessTransition transition = new ProcessTransition(ERROR);
        transition.activityInstanceOid = activityInstanceOid;
        transition.setErrorMessage(errorMessage);
        transition.setException(exception);
        return transition;
    }

    public static ProcessTransition createAbortTransition(
        Object processInstanceOid,
        String reason,
        Throwable exception) {
        ProcessTransition transition = new ProcessTransition(ABORT);
        transition.processInstanceOid = processInstanceOid;
        transition.setErrorMessage(reason);
        transition.setException(exception);
        return transition;
    }

    public static ProcessTransition createCancelTransition(
        Object processInstanceOid) {
        ProcessTransition transition = new ProcessTransition(CANCEL);
        transition.processInstanceOid = processInstanceOid;
        return transition;
    }

    public static ProcessTransition createRollbackActivityTransition(Object activityInstanceOid) {
        ProcessTransition transition = new ProcessTransition(ROLLBACK);
        transition.activityInstanceOid = activityInstanceOid;
        return transition;
    }

    /**
     * @return the type (startProcess | normalFlow | boundaryEventFlow | resumeActivity | leaveActivity | saveActivity | cancel | error | abort | rollback)
     */
    public String getType() {
        return type;
    }

    /**
     * @return the process instance oid
     */
    public Object getProcessInstanceOid() {
        return processInstanceOid;
    }

    /**
     * @return the start event model
     */
    public Activity getStartEventModel() {
        return startEventModel;
    }

    /**
     * @return the start event type oid
     */
    public Object getStartEventOid() {
        // Returns the type oid set by the second start factory. It is null when the start
        // transition was built from a model.
        return startEventTypeOid;
    }

    /**
     * @return the process parameters
     */
    public ProcessParameters getParameters() {
        return parameters;
    }

    /**
     * @return the activity instance oid
     */
    public Object getActivityInstanceOid() {
        return activityInstanceOid;
    }

    /**
     * @return the array of activity type oids
     */
    public Object[] getActivityTypeOids() {
        return activityTypeOids;
    }

    /**
     * @return the eventId 
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * Appends only fields that are set. A normal flow with oid 12 and type oids {3,4} prints
     * "normalFlow[activityInstanceOid:12][activityTypeOids:{3,4}]". The process instance oid and
     * start event model are never printed, so abort and cancel show only the type plus any reason
     * or exception.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(type);
        if (startEventTypeOid != null) buf.append(new StringBuffer("[startActivityTypeOid:").append(startEventTypeOid).append("]").toString());
        if (parameters != null) buf.append(new StringBuffer("[parameters:").append(parameters).append("]").toString());
        if (activityInstanceOid != null) buf.append(new StringBuffer("[activityInstanceOid:").append(activityInstanceOid).append("]").toString());
        if (!ArrayUtils.isEmpty(activityTypeOids)) buf.append(new StringBuffer("[activityTypeOids:").append(ArrayUtils.toString(activityTypeOids)).append("]").toString());
        if (!StringUtils.isBlank(eventId)) buf.append(new StringBuffer("[getEventId:").append(eventId).append("]").toString());
        if (!StringUtils.isBlank(getErrorMessage())) buf.append(new StringBuffer("[reason:").append(getErrorMessage()).append("]").toString());
        if (getException() != null) buf.append(new StringBuffer("[exception:").append(getException()).append("]").toString());
        return buf.toString();
    }
}
