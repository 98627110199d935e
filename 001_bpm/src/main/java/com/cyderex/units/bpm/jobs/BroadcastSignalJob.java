/*
 * Resumes a waiting activity instance when a signal job fires. The instance oid and an optional
 * boundary event id are read from the job data map, and BPHelper converts the oid to its typed
 * form. A process transition is built from them and handed to a new process controller with fresh
 * local and session contexts. Errors of any kind are logged and not rethrown.
 */
package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * {@link Job} implementation to manage multiple boundary events and for catching broadcast signals after an intermediate event 
 */
public class BroadcastSignalJob extends AbstractBPMJob {

    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        Object activityInstanceOid = null;
        try {
            RTXJobManagerService jobMgr = (RTXJobManagerService) jobContext.getScheduler().getContext().get("_job.manager");
            BPManager bpManager = (BPManager) jobMgr.getManager().getService("_bpm");
            BPHelper bpHelper = new BPHelper(bpManager);
            JobDetail jobDetail = jobContext.getJobDetail();
            activityInstanceOid = BeanHelper.asString(jobDetail.getJobDataMap().get("activityInstanceOid"));
            activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
            String eventId = BeanHelper.asString(jobDetail.getJobDataMap().get("boundaryEventId"));
            ProcessTransition transition = null;
            // A blank or missing boundaryEventId means the instance continues along its normal
            // outgoing flow, with an empty string array passed in; otherwise the flow leaves
            // through the named boundary event.
            if (StringUtils.isBlank(eventId)) {
                transition = ProcessTransition.createNormalFlowTransition(activityInstanceOid, ArrayUtils.EMPTY_STRING_ARRAY);
            } else {
                transition = ProcessTransition.createBoundaryEventFlowTransition(activityInstanceOid, eventId, null);
            }
            bpManager.createProcessController(jobMgr).handleProcessTransition(transition, Contexts.newLocalContext(), Contexts.newServiceSessionContext());
        } catch (Throwable e) {
            logger.error(new StringBuffer("An error occurred executing brodcasting signal to activity instance '").append(
                activityInstanceOid).append("'").toString(), e);
        }
    }
}
