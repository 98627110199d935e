/*
 * Runs a service activity. It marks the instance "ready", then either schedules
 * AsynchronousServiceTaskJob and returns null, or runs executeModule inline. executeModule marks
 * the instance "active", runs the activity's operation module on a context derived from the local
 * one, and turns the result into a ProcessTransition. Failures inside the module run become an
 * error transition rather than an exception. setStatus writes each status through
 * getHibernateSession, so when it owns the session the change is committed before the module
 * starts.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationModuleService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.jobs.AsynchronousServiceTaskJob;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ServiceActivityOperation  extends AbstractProcessOperation {

	public final Activity activityModel;
	public final Object activityInstanceOid;

	public ServiceActivityOperation(Activity activityModel, Object activityInstanceOid) {
		this.activityModel = activityModel;
		this.activityInstanceOid = activityInstanceOid;
	}

	public ProcessTransition execute(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		setStatus(activityInstanceOid, "ready", localContext, sessionContext, applicationService);
		// handle asynchronous
		if(activityModel.isAsynchronousExecution()){
			// The asynchronous path never sets "active" here; the status stays "ready" when this
			// returns.
			asyncExec(applicationService);
			return null;
		}
		return executeModule(activityModel, activityInstanceOid, localContext, sessionContext, applicationService, logger);
	}

	private void asyncExec(final RTXService applicationService) throws RTXException {
		try{
			// The job name joins the activity UUID and the oid, for example "u1#42", and the job
			// is scheduled immediately in the "BP_SERVICES_GROUP" group.
			String jobName = activityModel.getUUID() + "#" + BeanHelper.asString(activityInstanceOid);
			RTXJobManagerService jobManagerService = (RTXJobManagerService)applicationService.getManager().getService("_job.manager");
			jobManagerService.scheduleRuntimeJob(jobName, "BP_SERVICES_GROUP", AsynchronousServiceTaskJob.class, "NOW", null);
		} catch (Exception e) {
			throw new RTXException("Unable to schedule job for asynchronous service task '" 
										+ activityModel + "'[activityInstanceOid:" + activityInstanceOid +"]", e);
		}
	}

	/**
	 * Works only from its parameters, not the instance fields. The "active" update runs before the
	 * try, so a failure there throws instead of producing an error transition.
	 */
	public ProcessTransition executeModule(Activity activityModel, Object activityInstanceOid, Map localContext, Map sessionContext, RTXService applicationService, Logger logger) throws RTXException{
		if(logger.isDebugEnabled()){
			logger.debug("Executing activity:" + activityModel + "'[activityInstanceOid:" + activityInstanceOid + "]");
		}
		setStatus(activityInstanceOid, "active", localContext, sessionContext, applicationService);
		// The puts and removes below go to the map returned here, not to the caller's map.
		localContext = Contexts.newLocalContext(localContext);
		try{
			String moduleId = activityModel.getActivityModuleId();
			// In server mode, a blank module id ends the activity with no transition.
			if(StringUtils.isBlank(moduleId) && BPManager.get(applicationService).isServerMode()){
				return null;
			}
			if(logger.isDebugEnabled()){
				logger.debug("Executing module '" + moduleId + "' for activity '" + BPHelper.getLogName(activityModel, activityInstanceOid) + "'");
			}
			// A null oid removes any task.oid inherited from the outer context, so the module
			// cannot read a stale task.
			if(activityInstanceOid == null){
				localContext.remove("task.oid");
			} else {
				localContext.put("task.oid", BeanHelper.asString(activityInstanceOid));
			}
			// Flags the module's context as running inside a service activity module.
			localContext.put("com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE", Boolean.TRUE);
			RTXManager manager = applicationService.getManager();
			// Uses the same "runtime.module" split as the notification modules: a dot after the
			// first character selects another runtime manager.
			if(moduleId.indexOf(".") > 0){
				manager = manager.getApplication().getRuntimeManager(StringUtils.substringBefore(moduleId, "."));
				moduleId = StringUtils.substringAfter(moduleId, ".");
			}
			RTXOperationModuleService opService = (RTXOperationModuleService)manager.getService(moduleId);
			long time = 0;
			if(logger.isDebugEnabled()) {
				time = System.currentTimeMillis();
			}
			Object result = opService.execute(localContext, sessionContext);
			Object resultCode = BeanHelper.getBeanProperty(result, "resultCode", applicationService);
			if(logger.isDebugEnabled()){
				logger.debug("Activity '" + activityModel + "' executed (resultcode:'" + resultCode + "') in " + (System.currentTimeMillis() - time) + "ms");
			}
			// A "error" result code becomes an exception, which the catch below turns into an
			// error transition.
			if ("error".equals(resultCode)) {
				throw new RTXException("Code 'error' returned by module '" + moduleId + "'");
			}
			
			// Any result that is not a ProcessTransition, including null, gives no transition.
			if(!(result instanceof ProcessTransition)){
				return null;
			}
			return (ProcessTransition)result;
		} catch(Throwable thr){
			logger.error("An error occurred executing activity:'" + BPHelper.getLogName(activityModel, activityInstanceOid) + "'", thr);
			return ProcessTransition.createErrorTransition(activityInstanceOid, thr.getMessage(), thr);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return activityModel + "[instanceOid:" + activityInstanceOid + "]"; 
	}

	/**
	 * Loads the instance through the execution context's helper and sets the status through its
	 * status handler. On failure it rolls back and rethrows as RTXException naming the status.
	 */
	private void setStatus(Object activityInstanceOid, String status, Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		HibernateSession hibernateSession = null;
		try {
			hibernateSession = getHibernateSession(localContext, applicationService);
			ExecutionContext executionContext = new ExecutionContext(localContext,sessionContext,hibernateSession.session,applicationService);
			Object activityInstance = executionContext.getHelper().getActivityInstanceByOid(activityInstanceOid,executionContext.hbSession);
			executionContext.getStatusHandler().setActivityInstanceStatus(activityInstance,status);
			hibernateSession.commit();
		} catch (Throwable e) {
			if(hibernateSession != null){
				hibernateSession.rollback();
			}
			throw new RTXException("Unable to update the activity instance status to '" + status + "'", e);
		} finally {
			if (hibernateSession != null){
				hibernateSession.close();
			}
		}
	}
}
