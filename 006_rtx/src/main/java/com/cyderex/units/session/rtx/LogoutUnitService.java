/*
 * Logs the current user out. It notifies the job manager, resets the user and group context
 * parameters to "0", drops the accessible-module registry and then picks the next destination. A
 * SiteView holding a dot after its first character is reached through a registered redirect, which
 * carries the session flags as request parameters. Any other SiteView gets those flags put into
 * the operation context and is reached by a plain "forward.<siteView>" result code.
 */
package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.actions.RedirectAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LogoutUnitService extends AbstractService implements RTXOperationUnitService {
	private String siteView;
	private boolean invalidateSession;
	

	public LogoutUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.siteView = DescriptorHelper.getChildValue(descr, "SiteView", true, this);
		if(StringUtils.isBlank(siteView)) {
			// A blank target is rejected when the unit is built, so execute can rely on siteView
			// being non-blank.
			throw new RTXException("Invalid target siteview id specified '"+siteView+"'");
		}
		// Only the exact text "true" turns invalidation on; a missing or different value selects
		// renew-and-clear instead.
		this.invalidateSession = "true".equals(DescriptorHelper.getChildValue(descr, "InvalidateSession", false, this));
	}

	public void dispose() {
		// Nothing to do
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		BasicOperationUnitBean bean = new BasicOperationUnitBean();

		RTXJobManagerService jService = (RTXJobManagerService) getManager()
				.getService("_job.manager");
		// The job manager is called before the context parameters are overwritten, so it still
		// sees the session as it was.
		jService.userAboutToLogout(sessionContext);
		sessionContext.put("UserCtxParam", "0");
		sessionContext.put("GroupCtxParam", "0");
		AccessibleModules.invalidate(sessionContext);
		
		String primaryLink = null;
		boolean cont = true;
		// For example, "m2.sv3" takes the redirect path, while "sv3" or ".sv3" (dot at index 0)
		// forward locally.
		if(siteView.indexOf(".") > 0) {			
			Map requestParameters = new HashMap();
			if(invalidateSession) {
				requestParameters.put("INVALIDATE_SESSION", Boolean.TRUE);
			} else {
				requestParameters.put("RENEW_SESSION", getManager().getConfiguration().getBooleanProperty("enableSessionRenewal"));
				requestParameters.put("CLEAR_SESSION", Boolean.TRUE);
			}
			// The redirect source is "<modelId>.<unitId>".
			String from = new StringBuffer().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString();
			RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(from, siteView, requestParameters, operationContext);
			redirectInfo.register(operationContext, sessionContext);
			primaryLink = "forward.wr_redirect";
			cont = false;
		}
		
		if(cont) {
			if(invalidateSession) {
				operationContext.put("INVALIDATE_SESSION", Boolean.TRUE);
			} else {
				operationContext.put("RENEW_SESSION", getManager().getConfiguration().getBooleanProperty("enableSessionRenewal"));
				operationContext.put("CLEAR_SESSION", Boolean.TRUE);
			}
			// The blank check cannot fail here because of the constructor, so only an existing
			// "mc" entry decides whether the module context is emptied.
			if(!StringUtils.isBlank(siteView) && operationContext.get("mc")!=null) {
				operationContext.put("mc", ModuleContext.provideEmpty());
			}			
			primaryLink = "forward." + siteView;
		}		
		bean.setResultCode(primaryLink);
		return bean;
	}
}
