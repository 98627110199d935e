/*
 * Starts a new process instance when a start timer job fires. The part of the job name before the
 * first '_' is taken as the start event's activity type oid and converted to its typed form by
 * BPHelper. It is passed in a start-process transition to a new process controller with fresh
 * contexts. Failures are logged with that oid and not rethrown.
 */
package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * {@link Job} implementation to manage start timer events as triggers to start a process
 */
public class StartProcessJob extends AbstractBPMJob {

    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        String startEventOid = null;
        try {
            RTXJobManagerService jobMgr = (RTXJobManagerService) jobContext.getScheduler().getContext().get("_job.manager");
            BPManager bpManager = (BPManager) jobMgr.getManager().getService("_bpm");
            BPHelper bpHelper = new BPHelper(bpManager);
            startEventOid = jobContext.getJobDetail().getKey().getName();
            // For a name like '17_daily' this yields '17'; a name with no '_' is used whole.
            startEventOid = StringUtils.substringBefore(startEventOid, "_");
            Object activityTypeOid = bpHelper.getTypedValue(startEventOid, "activityTypeOid");
            ProcessTransition transition = ProcessTransition.createStartProcessTransition(activityTypeOid, null);
            bpManager.createProcessController(jobMgr).handleProcessTransition(transition, Contexts.newLocalContext(), Contexts.newServiceSessionContext());
        } catch (Throwable e) {
            logger.error(new StringBuffer("An error occurred starting process from event '")
                .append(startEventOid).append("'").toString(), e);
        }
    }
}
