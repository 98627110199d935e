/*
 * Logs a user in through the authentication service, using credentials read from
 * "<unitId>.username", ".password" and ".rememberCredentials". A blank username fails at once
 * without calling the service. The module id that performLogin returns selects the outcome. Null
 * is a failure that restores the previous session user and group. "___nodefault___" is success
 * with no target. A dotted id redirects to another model, and any other id forwards to that module
 * with its page link and a module-context reset.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.actions.RedirectAction;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Updates the session context with the current User and Group.
 * 
 */
public class LoginUnitService extends AbstractService implements
		RTXOperationUnitService {
	protected RTXAuthenticationService authService;

	protected ModelService modelService;

	public LoginUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		authService = mgr.getAuthenticationService();
		modelService = (ModelService) mgr.getService("_model");
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		LoginUnitBean bean = new LoginUnitBean();
		try {
			// save context params in session
			Object oldUid = sessionContext.get("UserCtxParam");
			Object oldGid = sessionContext.get("GroupCtxParam");

			// retrieve username and password from operation context
			String username = BeanHelper.asString(operationContext.get(getId()+".username"));
			String password = BeanHelper.asString(operationContext.get(getId()+".password"));
			String rememberCredentials = BeanHelper.asString(operationContext.get(getId()+".rememberCredentials"));
			
			if (StringUtils.isBlank(username)) {
				// check auth. data
				bean.setUsername(username);
				bean.setPassword(password);
				bean.setResultCode("error");
				bean.setErrorMessage("Authentication failed due to missing credentials");
				return bean;
			}
			
			String protectedModuleId = authService.performLogin(username, password, operationContext, sessionContext);
			if (protectedModuleId == null) {
				bean.setResultCode("error");
				bean.setErrorMessage("Authentication failed due to wrong credentials");
				
				//restore user and group oid
				sessionContext.put("UserCtxParam", oldUid);
				sessionContext.put("GroupCtxParam", oldGid);
			}
			else if ("___nodefault___".equals(protectedModuleId)) {
				bean.setResultCode("success");
				// Boolean.valueOf is true only for "true" in any case; other non-blank text stores
				// false.
				if (!StringUtils.isBlank(rememberCredentials)) {
					operationContext.put("com.cyderex.rtx.REMEMBER_CREDENTIAL", Boolean.valueOf(rememberCredentials));
				}
			}			
			else {
				// The redirect returns early, so neither the link, the remember-credentials flag
				// nor the username and password on the bean are set.
				if(protectedModuleId.indexOf(".") > 0) {
					String from = new StringBuffer().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString();
					RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(from, protectedModuleId, null, operationContext);
					redirectInfo.register(operationContext, sessionContext);
					bean.setResultCode("forward.wr_redirect");
					return bean;
				}				
				bean.setResultCode("forward."+protectedModuleId);
				
				String page =  modelService.getHomePageBySiteView(protectedModuleId);
				if(page == null) {
					page = modelService.getDefaultPageByArea(protectedModuleId);
				}
				if(page != null) {
					operationContext.put("link", page+".link");
				}
				if (!StringUtils.isBlank(rememberCredentials)) {
					operationContext.put("com.cyderex.rtx.REMEMBER_CREDENTIAL", Boolean.valueOf(rememberCredentials));										
				}
				ModuleContext mc = (ModuleContext)operationContext.get("mc");
				if(mc != null && !StringUtils.isBlank(page)){
					// The module context is emptied only when it reports a change for the service
					// of the chosen page.
					if(!StringUtils.isBlank(page) && mc.contextChanged(getManager().getService(page))) {
						operationContext.put("mc", ModuleContext.provideEmpty());									
					} 
				}
			}

			bean.setUsername(username);
			bean.setPassword(password);
		} catch (Exception e) {
			logError("Could not execute service", e);

			// "error.Internal Error" is used only when the unit defines an outgoing link for it;
			// otherwise the plain "error" code is returned.
			String code = "error" + ".Internal Error";
			RTXOperationContextService parameterService = getManager().getOperationContextService(getId());
			if (org.apache.commons.lang.StringUtils.isBlank(parameterService.getPrimaryOutgoingLink(code))) {
				code = "error";
			}
			bean.setResultCode(code);
			
			bean.setErrorMessage(e.getMessage());

			bean.setException(e);
		}
		return bean;
	}

	public void dispose() {
		// Nothing to do
	}
}
