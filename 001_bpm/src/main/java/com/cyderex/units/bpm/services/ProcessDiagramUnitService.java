/*
 * Builds the unit bean for a process diagram view. It works out which process or process instance
 * to draw from request values keyed by the unit id, renders the diagram as a PNG into a temporary
 * file stored in the HTTP session, and returns the diagram's size, identifiers, name and one row
 * per activity. A Hibernate session is borrowed from the current transaction when one exists;
 * otherwise it is opened and closed here. Activity rows come from createData, which adds a
 * rollbackableByUser flag. Failures inside an operation become an "error" result through
 * handleError.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.units.bpm.diagram.ActivityInfo;
import com.cyderex.units.bpm.diagram.DiagramHelper;
import com.cyderex.units.bpm.diagram.ProcessDiagram;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.outputs.ProcessInstanceName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class ProcessDiagramUnitService extends AbstractBPUnitService {

	public ProcessDiagramUnitService(String id, RTXManager manager,
			Element descr) throws RTXException {
		super(id, manager, descr);
	}

	/**
	 * Inputs are read under keys prefixed with the unit id. An instance oid takes precedence over
	 * a UUID, and a UUID over a plain process oid. When none of them yields a diagram, the bean is
	 * returned empty.
	 */
	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		String processUUID = BeanHelper.asString(localContext.get(getId()
				+ ".processUUID"));
		String processOid = BeanHelper.asString(localContext.get(getId() + ".processOid"));
		String processInstanceOid = BeanHelper.asString(localContext.get(getId()
				+ ".processInstanceOid"));
		String contextProcessInstanceOid = BeanHelper.asString(localContext.get(getId()
				+ ".contextProcessInstanceOid"));
		Locale locale = (Locale) localContext
				.get("com.cyderex.struts.LOCALE");

		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		Session hbSession = null;
		// Records whether the session belongs to an enclosing transaction, so that the finally
		// block closes only a session opened here.
		boolean inTransaction = false;
		ProcessDiagram processDiagram = null;
		try {
			hbSession = this.hbService.locateTransactionSession(localContext);
			if (hbSession != null)
				inTransaction = true;
			else {
				hbSession = this.hbService.getSessionFactory().openSession();
			}
			
			
			
			// A context instance that belongs to the requested process becomes the instance to
			// draw, and the context value is cleared. The process is matched by UUID first, then
			// by oid. Example: with processUUID "A" and a context instance of process "A",
			// processInstanceOid takes the context oid.
			if (!StringUtils.isBlank(contextProcessInstanceOid)){
				Object lastProcessInstance = this.bpManager.getProcessInstanceByOid(hbSession, contextProcessInstanceOid);
				Object lastProcess = this.bpHelper.getProcessByProcessInstance(lastProcessInstance);
				
				
				if (!StringUtils.isBlank(processUUID)){
					if (processUUID.equals(this.bpHelper.getAttributeValue(lastProcess, "processUUID"))){
						processInstanceOid = contextProcessInstanceOid;
						contextProcessInstanceOid = null;
					}
				}else if (!StringUtils.isBlank(processOid)){
					if (processOid.equals(this.bpHelper.getAttributeValue(lastProcess, "processOid"))){
						processInstanceOid = contextProcessInstanceOid;
						contextProcessInstanceOid = null;
					}
				}
			}
			
			// Whenever an instance is drawn, the context oid reported in the bean equals it.
			if (!StringUtils.isBlank(processInstanceOid)){
				contextProcessInstanceOid = processInstanceOid;
			}

			if (!StringUtils.isBlank(processInstanceOid))
				processDiagram = DiagramHelper.createProcessInstanceDiagram(
						processInstanceOid, localContext, sessionContext,
						hbSession, getManager());
			else if (!StringUtils.isBlank(processUUID))
				processDiagram = DiagramHelper.createProcessDiagramByUUID(
						processUUID, localContext, sessionContext, hbSession,
						getManager());
			else if (!StringUtils.isBlank(processOid)) {
				processDiagram = DiagramHelper.createProcessDiagramByOid(
						processOid, localContext, sessionContext, hbSession,
						getManager());
			}
			
			// No identifier produced a diagram, so the bean carries neither diagramFile nor
			// dataSize.
			if (processDiagram == null)
				return unitBean;

			// The file name combines the session id and the instance oid. The file is registered
			// as a virtual file and stored as a session attribute under its own name, and the bean
			// exposes that name as diagramFile.
			File diagramFile = File.createTempFile(
					ThreadLocalContext.getSessionId() + "_"
							+ processInstanceOid, ".png");
			BLOBHelper.registerVirtualFile(localContext, diagramFile);
			HttpSession httpSession = ((HttpServletRequest) localContext
					.get("HTTP_SERVLET_REQUEST")).getSession();
			
			httpSession.setAttribute(diagramFile.getName(), diagramFile);

			unitBean.put("diagramFile", diagramFile.getName());
			unitBean.put("width", new Integer(processDiagram.getWidth()));
			unitBean.put("height", new Integer(processDiagram.getHeight()));
			unitBean.put("processModel", processDiagram.getProcessModel());
			unitBean.put("processOid", processDiagram.getProcessOid());
			unitBean.put("processInstanceOid", processInstanceOid);
			unitBean.put("contextProcessInstanceOid", contextProcessInstanceOid);
			// The boolean passed is whether the instance oid is non-null, so a blank oid still
			// counts as present here.
			unitBean.put("processName", ProcessInstanceName.computeValue(
					processInstanceOid, null, locale,
					processInstanceOid != null, localContext, sessionContext,
					hbSession, getManager()));
			// Instance details are requested only when the instance oid is non-blank.
			unitBean.put("data", createData(
					processDiagram.getActivityInfoList(),
					!StringUtils.isBlank(processInstanceOid), hbSession,
					localContext, sessionContext).toArray());

			// The image is written after the bean is filled, and closeQuietly runs even if
			// computeImage throws.
			OutputStream output = null;
			try {
				output = new FileOutputStream(diagramFile);
				processDiagram.computeImage(output, "png");
			} finally {
				IOUtils.closeQuietly(output);
			}

			// dataSize is set only once the PNG has been written, so any earlier failure leaves it
			// unset.
			unitBean.put("dataSize", new Integer(1));
		} catch (Exception e) {
			// Inside an operation, errors turn into an "error" result code. Elsewhere they
			// propagate as RTXException.
			if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))
				return handleError(unitBean, localContext, sessionContext, e);

			throw new RTXException("Unable to compute diagram", e);
		} finally {
			if ((hbSession != null) && (!inTransaction)) {
				try {
					hbSession.close();
				} catch (Throwable e) {
					logError("Could not close the Hibernate session", e);
				}
			}
		}

		return unitBean;
	}

	/**
	 * Turns each ActivityInfo into a map of its bean properties plus rollbackableByUser. The user
	 * counts as an admin when the access service returns a non-blank group oid for the
	 * administration site view. A non-admin may roll back a rollbackable activity instance only if
	 * the instance has no connected user or that user's oid matches theirs. Rows without an
	 * instance, or calls without a user, get false.
	 */
	private List createData(List activityInfoList, boolean showInstance,
			Session session, Map localContext, Map sessionContext)
			throws Exception {
		Object user = this.bpHelper.getUser(sessionContext, session);
		String userOid = null;
		boolean isAdmin = false;
		if (user != null) {
			userOid = BeanHelper.asString(this.bpHelper.getAttributeValue(user, "userOID"));
			String adminSvId = BeanHelper.asString(this.bpManager
					.getAdministrationSiteViewId());
			String group = getManager().getAccessService().getValidGroupOid(
					userOid, adminSvId, localContext, sessionContext);
			isAdmin = !StringUtils.isBlank(group);
		}

		List result = new ArrayList();
		for (Iterator i = activityInfoList.iterator(); i.hasNext();) {
			ActivityInfo activityInfo = (ActivityInfo) i.next();
			// The described properties are copied into a HashMap so the extra key can be added.
			Map row = new HashMap(PropertyUtils.describe(activityInfo));
			if ((activityInfo.getActivityInstance() != null) && (user != null)) {
				boolean rollbackableByUser = Boolean
						.TRUE
						.equals(this.bpHelper
								.getAttributeValue(activityInfo
										.getActivityInstance(),
										"activityInstanceRollbackable"));
				if (rollbackableByUser && !isAdmin) {
					Object activityUser = this.bpHelper.getConnectedObject(
							activityInfo.getActivityInstance(),
							"activityInstance2User");
					if (activityUser != null) {
						String ownerUserOid = BeanHelper.asString(this.bpHelper
								.getAttributeValue(activityUser, "userOID"));
						// Example: owner oid "7" and current user "7" gives true, while current
						// user "8" gives false.
						rollbackableByUser = ownerUserOid.equals(userOid);
					}
				}

				row.put("rollbackableByUser", rollbackableByUser);
			} else {
				row.put("rollbackableByUser", Boolean.FALSE);
			}

			result.add(row);
		}

		return result;
	}

	/**
	 * Sets the result code to "error". Stores the message, the exception and, for permission
	 * exceptions, their properties in a page-scoped SessionBean. The bean is named "error" plus
	 * the current time in milliseconds and is placed under errorInfo.
	 */
	private Object handleError(ExtendedOperationUnitBean bean, Map localContext,
			Map sessionContext, Exception error) {
		bean.setResultCode("error");
		SessionBean session = new SessionBean("error"
				+ System.currentTimeMillis(), sessionContext);
		session.setPageDuration(true);
		session.put("errorMessage", error.getMessage());
		session.put("exception", error);
		if (error instanceof BPPermissionException) {
			session.putAll(((BPPermissionException) error).getProperties());
		}
		bean.put("errorInfo", session);

		return bean;
	}
}
