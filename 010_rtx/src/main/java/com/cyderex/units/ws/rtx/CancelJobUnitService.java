package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Operation service implementation to cancel a job.
 */
public class CancelJobUnitService extends AbstractService implements RTXOperationUnitService {
	private RTXJobManagerService jobManager;

	/**
	 * Constructor
	 * 
	 * @param id
	 *            the service id
	 * @param mgr
	 *            the RTXManager reference
	 * @param descr
	 *            the resource element
	 * @throws RTXException
	 *             if the service initialization fails
	 */
	public CancelJobUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// The job manager is looked up once, by the service name "_job.manager".
		this.jobManager = (RTXJobManagerService) mgr.getService("_job.manager");
	}

	@SuppressWarnings("unchecked")
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {

		// retrieve the result bean
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();

		// Retriving current job instance
		String paramName = getId() + ".jobInstanceId";
		String jobInstanceId = BeanHelper.asString(operationContext.get(paramName));

		// Checking for job instance identifier
		if (StringUtils.isBlank(jobInstanceId)) {
			// A missing or blank identifier produces an "error" result without throwing.
			logError("Could not find the Job Instance Identifier input parameter (" + paramName + ") in the operation context", null);
			bean.setResultCode("error");
		} else {
			try {
				// an identifier of the form "group.instance" carries the job group name
				int index = jobInstanceId.indexOf('.');
				// The split is at the first dot only. For example, "g1.job.7" gives group "g1" and
				// instance "job.7". An identifier starting with a dot gives an empty group name.
				if (index != -1) {
					String jobGroupName = jobInstanceId.substring(0, index);
					jobInstanceId = jobInstanceId.substring(index + 1);
					jobManager.cancelRuntimeJob(jobInstanceId, jobGroupName);
				} else {
					jobManager.cancelRuntimeJob(jobInstanceId);
				}
				bean.setResultCode("success");
			} catch (RTXException e) {
				logError("Unable to cancel job", e);
				bean.setResultCode("error");
			}
		}

		return bean;

	}

}
