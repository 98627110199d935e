/*
 * Runs a deferred service activity when its Quartz job fires. The job name is split at its last
 * '#' into the activity model's node id and the activity instance oid, and BPHelper converts the
 * oid to its typed form. A ServiceActivityOperation then executes the activity's module with a
 * fresh local and session context. A process controller handles the returned transition only when
 * it is non-null, and it is given those same two maps. Any exception is logged with the activity
 * and the oid, and it is not rethrown.
 */
package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.operations.ServiceActivityOperation;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * {@link Job} implementation managing the execution of asynchronous service activities
 */
public class AsynchronousServiceTaskJob extends AbstractBPMJob {
    
    @SuppressWarnings("unchecked")
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
        Activity activityModel = null;
        Object activityInstanceOid = null;
        try {
            // The job manager is read from the scheduler context under '_job.manager', and the BPM
            // manager is looked up from it as the service '_bpm'; the other job classes resolve
            // them the same way.
            RTXJobManagerService jobMgr = (RTXJobManagerService) jobContext.getScheduler().getContext().get("_job.manager");
            BPManager bpManager = (BPManager) jobMgr.getManager().getService("_bpm");
            BPHelper bpHelper = new BPHelper(bpManager);
            String jobName = jobContext.getJobDetail().getKey().getName();
            // For a name such as 'n1#42' the node id is 'n1' and the oid string is '42'; with no
            // '#' the whole name is taken as the node id and the oid string is empty.
            activityModel = (Activity) bpManager.getBPModel().getBPMNode(StringUtils.substringBeforeLast(jobName, "#"));
            activityInstanceOid = BeanHelper.asString(StringUtils.substringAfterLast(jobName, "#"));
            activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");

            // The same two maps are passed to both executeModule and handleProcessTransition.
            Map localContext = Contexts.newLocalContext();
            Map sessionContext = Contexts.newServiceSessionContext();

            ServiceActivityOperation op = new ServiceActivityOperation(activityModel, activityInstanceOid);
            
            // launch business transaction:
            // - delegate the execution to the work unit...
            // - ...and in case of success let the business process continue, else rollback
            ProcessTransition processTransition = op.executeModule(activityModel, activityInstanceOid, localContext, sessionContext, jobMgr, logger);
            
            // ...and after the transaction is committed correctly and only in this case, make
            // the process 'flow'
            if( processTransition != null ) {
                bpManager.createProcessController(jobMgr).handleProcessTransition(processTransition, localContext, sessionContext);
            }
        } catch (Exception e) {
            // If the failure happens before the job name is parsed, activityModel and the oid are
            // still null and appear as 'null' in the message.
            logger.error(new StringBuffer("An error occurred executing process branch starting from '")
                            .append(activityModel).append("'[activityInstanceOid:")
                            .append(activityInstanceOid).append("]").toString(), e);
        }
    }

}
