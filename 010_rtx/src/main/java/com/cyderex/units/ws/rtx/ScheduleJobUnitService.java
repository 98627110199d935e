package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXJobModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CronExpressionBuilder;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ScheduleJobUnitService extends AbstractService implements
		RTXOperationUnitService {

	private String schedulePolicy;
	private RTXJobManagerService jobManager;
	private RTXJobModel jobModel;
	private List<String> inputParamNames;

	public ScheduleJobUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.schedulePolicy = DescriptorHelper.getChildValue(descr, "SchedulePolicy", true,
				this);
		this.jobManager = (RTXJobManagerService) mgr
				.getService("_job.manager");
		this.jobModel = jobManager.getJobModel(DescriptorHelper.getChildValue(
				descr, "Job", true, this));
		this.inputParamNames = DescriptorHelper.getChildValues(descr, "JobInputParameter",
				false, this);
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		try {
			logDebug("Starting execution of Schedule Job Unit service id="
					+ getId());
			CronExpressionBuilder cronExpressionBuilder = new CronExpressionBuilder() {
				protected String getSchedulePolicy() {
					return schedulePolicy;
				}

				// Policy parameters resolve against this unit's own context keys, so parameter
				// "hour" is read from "<id>.hour" and converted to a string.
				protected String getParameterValue(String parameter) {
					return BeanHelper
							.asString(operationContext.get(ScheduleJobUnitService.this.getId() + "."
									+ parameter));
				}
			};
			String cronExpression = cronExpressionBuilder.getCronExpression();
			// A null cron expression is treated as an invalid schedule policy.
			if (cronExpression != null) {
				try {
					Map inputParams = new HashMap();
					for (Iterator inputParamNameIterator = inputParamNames
							.iterator(); inputParamNameIterator.hasNext();) {
						String inputParamName = (String) inputParamNameIterator
								.next();
						Object value = operationContext.get(getId() + '.'
								+ inputParamName);
						// Only non-null values are passed, so the job receives no entry for a
						// parameter that is absent from the context.
						if (value != null) {
							inputParams.put(inputParamName, value);
						}
					}
					if (getLog().isDebugEnabled()) {
						logDebug("Scheduling job " + jobModel
								+ " with Cron expression=" + cronExpression);
						Map.Entry entry;
						// The update clause logs each entry after the body assigns it, with the
						// value passed through computeLogMessage using the limit 300; this runs
						// only when debug logging is on.
						for (Iterator inputParamEntryIterator = inputParams
								.entrySet().iterator(); inputParamEntryIterator
								.hasNext(); logDebug(entry.getKey() + "="
								+ computeLogMessage(entry.getValue(), 300)))
							entry = (Map.Entry) inputParamEntryIterator.next();

					}
					
					String jobInstanceId = jobManager.scheduleRuntimeJob(
							jobModel, cronExpression, inputParams);
					
					logDebug("Job scheduled with name=" + jobInstanceId);
					// The scheduled instance id is returned to callers in the bean under
					// "jobInstanceId".
					bean.put("jobInstanceId", jobInstanceId);
					bean.setResultCode("success");
				} catch (RTXException e) {
					logError("Error scheduling job: " + jobModel, e);
					bean.setResultCode("error");
				}
			} else {
				logError("Invalid schedule policy: " + schedulePolicy, null);
				bean.setResultCode("error");
			}
		} catch (IllegalArgumentException e) {
			logError("Could not execute service", e);
			bean.setResultCode("error");
		}

		return bean;
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	public void dispose() {
	}
}
