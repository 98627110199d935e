/*
 * Moves an activity instance on when its job fires, building the transition the same way as the
 * broadcast signal job. It also looks up the activity model by the activityUUID in the job data
 * map. That lookup decides whether the activity directly follows an exclusive event gateway, which
 * changes the error handling. In that case a missing-object error for this same instance is
 * dropped silently, while every other failure is logged and not rethrown.
 */
package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.model.Activity;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.ObjectNotFoundException;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * {@link Job} implementation to catch flow of normal jobs
 */
public class NormalFlowJob extends AbstractBPMJob {

    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        Object activityInstanceOid = null;
        // Declared outside the try so the catch can read it; it stays false if the failure happens
        // before the model lookup finishes, so such early failures are always logged.
        boolean eventGatewayEvent = false;
        try {
            RTXJobManagerService jobMgr = (RTXJobManagerService) jobContext.getScheduler().getContext().get("_job.manager");
            BPManager bpManager = (BPManager) jobMgr.getManager().getService("_bpm");
            BPHelper bpHelper = new BPHelper(bpManager);
            JobDetail jobDetail = jobContext.getJobDetail();
            activityInstanceOid = BeanHelper.asString(jobDetail.getJobDataMap().get("activityInstanceOid"));
            activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
            String eventId = BeanHelper.asString(jobDetail.getJobDataMap().get("boundaryEventId"));
            String activityUUID = BeanHelper.asString(jobDetail.getJobDataMap().get("activityUUID"));
            Activity activityModel = (Activity)bpManager.getBPModel().getBPMNode(activityUUID);
            List previousActivities = activityModel.getPreviousActivities();
            // True only when the activity has exactly one predecessor and that predecessor's type
            // is 'exclusiveeventgateway'; with zero or several predecessors it is false.
            eventGatewayEvent = (previousActivities.size() == 1) && ("exclusiveeventgateway".equals(((Activity) previousActivities.get(0)).getType()));
            ProcessTransition transition = null;
            if (StringUtils.isBlank(eventId)) {
                transition = ProcessTransition.createNormalFlowTransition(activityInstanceOid, ArrayUtils.EMPTY_STRING_ARRAY);
            } else {
                transition = ProcessTransition.createBoundaryEventFlowTransition(activityInstanceOid, eventId, null);
            }
            IProcessController processController = bpManager.createProcessController(jobMgr);
            Map localContext = Contexts.newLocalContext();
            Map sessionContext = Contexts.newServiceSessionContext();
            processController.handleProcessTransition(transition, localContext, sessionContext);
        } catch (Throwable e) {
            try {
            	// AS of exclusive event gateway allow only one event at a time and when one of them occur deletes the others activity instances, so if an event gateway instance is not found when an interruptive event is handled 
            	// is safe to ignore it
	            if (eventGatewayEvent && (activityInstanceOid != null)) {
	            	// Searches the whole cause chain of the caught throwable, so a Hibernate
	            	// ObjectNotFoundException wrapped in other exceptions is still found; -1 means
	            	// none is present.
	            	int index = ExceptionUtils.indexOfThrowable(e, ObjectNotFoundException.class);
	            	if (index > -1) {
	            		ObjectNotFoundException hbExc = (ObjectNotFoundException) ExceptionUtils.getThrowables(e)[index];
	            		// The error is ignored only when the missing object's identifier equals
	            		// this job's typed oid, for example oid 42 against identifier 42; a
	            		// different identifier falls through to the log.
	            		if (activityInstanceOid.equals(hbExc.getIdentifier())) return;
	            	}
	            }
            } catch (Exception excHandleErr) {}
            logger.error(
                new StringBuffer("An error occurred normal flow job for activity instance '")
                    .append(activityInstanceOid).append("'").toString(), e);
        }
    }
}
