/*
 * Builds the result bean that a collector unit returns when a module run ends. Configured
 * parameters are read from the local context into a ModuleResultBean, which is tagged with the
 * result code and the collector id. When jumping back is enabled, the bean is routed to the module
 * instance that opened the module. Within one model it is left in the local context under
 * "<lastId>.RESULT_BEAN". Otherwise it is attached to the session's redirect info. isAccessible
 * follows the result-code link from the collector, or from its enclosing module, to decide whether
 * the user may reach the target.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.RTXAccessAware;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.actions.RedirectAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CollectorUnitService extends AbstractService implements
		RTXOperationUnitService, RTXCachedContentUnitService, RTXAccessAware {
	public static final String COLLECTOR_ID_PROPERTY = "collectorId";
	private boolean jumpToModuleInstance;
	private List parameters;
	private String resultCode;
	/**
	 * One configured input. id is the element text and the local-context key that is read. name
	 * defaults to the id when there is no name attribute. value is a fallback used when the input
	 * is missing, and an empty value attribute is stored as null.
	 */
	private static class Parameter {
		public final String id, name, value;
		public Parameter(Element el) {
			this.id = el.getText();
			this.name = StringUtils.defaultIfEmpty(el.valueOf("@name"), el
					.getText());
			this.value = StringUtils.defaultIfEmpty(el.valueOf("@value"), null);
		}
		public String toString() {
			return new StringBuffer().append(name).append("[id:").append(id)
					.append("][value:").append(value).append("]").toString();
		}
	}
	private String collectorType;
	

	public CollectorUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// Type is required. In isAccessible it decides whether links are looked up on this
		// collector (FAKE or INPUT) or on the enclosing module instance.
		this.collectorType = DescriptorHelper.getChildValue(descr, "Type", true, this);
		this.resultCode = DescriptorHelper.getChildValue(descr, "ResultCode", false, this);
		// An absent or empty ResultCode becomes "success". The same code is used for the link
		// lookup in isAccessible.
		this.resultCode = StringUtils.defaultIfEmpty(resultCode, "success");
		// Any value other than exactly "true" leaves jumping back off.
		this.jumpToModuleInstance = "true".equals(DescriptorHelper.getChildValue(descr, "JumpToModuleInstance", false, this));
		this.parameters = new ArrayList();
		for (Iterator it = DescriptorHelper.getChildren(descr, "Parameter",
				false, this).iterator(); it.hasNext();) {
			parameters.add(new Parameter((Element) it.next()));
		}
	}

	
	public Object computeParameterValue(String outputParamName,
			Map localContext, Map sessionContext) throws RTXException {
		Object result = getUnitBean(localContext, sessionContext);
		return BeanHelper.getBeanProperty(result, outputParamName, this);
	}

	
	public Object execute(Map localContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}
	
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		// Within an operation the bean is rebuilt on every call and not cached, so each execution
		// sees the current inputs. Otherwise the first bean is kept under "_" plus the unit id.
		if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
			return createUnitBean(localContext, sessionContext);
		}
		Object res = localContext.get(new StringBuffer().append('_').append(getId()).toString());
		if (res == null) {
			res = createUnitBean(localContext, sessionContext);
			localContext.put(new StringBuffer().append('_').append(getId()).toString(), res);
		}
		return res;
	}

	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		ModuleResultBean inputBean = new ModuleResultBean();
		for (Iterator it = parameters.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			Object input = localContext.get(p.id);
			// The fallback applies when the input is null or an empty string. For example, a
			// parameter with value "x" whose key is absent stores "x".
			if (p.value != null && BeanHelper.isNullOrEmptyString(input)) {
				input = p.value;
			}
			// The input is stored under both id and name so the bean can be read by either. When
			// there is no name attribute, both puts hit the same key.
			inputBean.put(p.id, input);
			inputBean.put(p.name, input);
			if (getLog().isDebugEnabled()) {
				logDebug(new StringBuffer().append(p.toString()).append("=").append(ArrayUtils.toString(BeanHelper.asStringArray(input))).toString());
			}
		}
		inputBean.setResultCode(resultCode);
		inputBean.put(COLLECTOR_ID_PROPERTY, getId());
		if (jumpToModuleInstance) {
			ModuleContext mc = getModuleContext(localContext);
			// Without a module context, the only way back is the redirect info that the session
			// holds under the id found in "orig".
			if (mc == null || mc.isEmpty()) {
				String originalURLid = BeanHelper.asString(localContext.get("orig"));
				if (!StringUtils.isBlank(originalURLid)) {
					RedirectAction.RedirectInfo redirectInfo = (RedirectAction.RedirectInfo)sessionContext.get(originalURLid);
					// Without stored redirect info, the bean is returned with its plain result
					// code.
					if (redirectInfo == null) {
						return inputBean;
					}
					String targetId = new StringBuffer().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString();
					Map parameters = new HashMap();
					// The key uses the last dot segment of the redirect's origin.
					// ModuleInstanceUnitService builds that origin as model id plus its unit id,
					// so the key matches the "<unit id>.RESULT_BEAN" it reads on return.
					parameters.put(new StringBuffer().append(StringUtils.substringAfterLast(redirectInfo.getFrom(), ".")).append(".RESULT_BEAN").toString(), inputBean);
					redirectInfo.jumpBack(targetId, parameters);
					localContext.put("com.cyderex.rtx.REDIRECT_INFO", redirectInfo);
					inputBean.setResultCode("forward.wr_redirect");
					inputBean.setResultCollectorCode(resultCode, getId());
				}
			} else {
				// The result code forwards to the innermost module instance. The bean is left
				// where that instance's createUnitBean removes it to finish the module.
				inputBean.setResultCode(new StringBuffer().append("forward.").append(mc.lastId()).toString());
				inputBean.setResultCollectorCode(resultCode, getId());
				localContext.put(new StringBuffer().append(mc.lastId()).append(".RESULT_BEAN").toString(), inputBean);
			}
		}
		return inputBean;
	}

	public void dispose() {
	}

	/**
	 * The "mc" value of the context, or null. A non-ModuleContext value is rebuilt from its string
	 * form.
	 */
	private ModuleContext getModuleContext(Map localContext) {
		Object contextValue = localContext.get("mc");
		if (contextValue instanceof ModuleContext) {
			return (ModuleContext)contextValue;
		} else if (contextValue != null) {
			return ModuleContext.provideNew(contextValue.toString(), getManager());
		}
		return null;
	}
	
	public boolean isAccessible(Map localContext, Map sessionContext) throws RTXException {
		RTXManager rtx = getManager();
		String targetId = null;
		RTXLinkService link = null;
		RTXOperationContextService targetService = null;
		ModuleContext mc = getModuleContext(localContext);
		// FAKE and INPUT collectors follow their own outgoing link. Other types follow the link of
		// the module instance named last in the module context.
		if ("FAKE".equals(collectorType) || "INPUT".equals(collectorType)) {
			targetService = rtx.getOperationContextService(getId());
		} else {
			if (mc != null && mc.lastId() != null) {
				targetService = rtx.getOperationContextService(mc.lastId());
			}
		}
		// No service, or no link for the result code, means there is nothing to guard, so access
		// is allowed.
		if (targetService == null) {
			return true;
		}
		String linkId = targetService.getPrimaryOutgoingLink(resultCode);
		if (linkId == null) {
			return true;
		}
		boolean isProtected = false;
		String protectedModuleId = null;
		link = rtx.getLinkService(linkId);
		targetId = link.getLinkInfo().getTargetId();
		RTXService rs = rtx.getService(targetId);
		if (rs instanceof RTXPageService) {
			isProtected = rtx.getPageService(targetId).isProtected();
			protectedModuleId = rtx.getPageService(targetId).getProtectedModuleId();
		} else if (rs instanceof RTXOperationUnitService) {
			isProtected = rtx.getOperationContextService(targetId).isProtected();
			protectedModuleId = rtx.getOperationContextService(targetId).getProtectedModuleId();
		}
		if (isProtected) {
			// A target without its own protected module id falls back to the one held by the
			// module context.
			if (protectedModuleId == null && mc != null) {
				protectedModuleId = mc.getProtectedModuleId();
			}
			String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
			String allowed = rtx.getAccessService().getValidGroupOid(userOid, protectedModuleId, localContext, sessionContext);
			// A null group oid means the user in "UserCtxParam" belongs to no group allowed for
			// the protected module.
			if (allowed == null) {
				return false;
			}
		}
		return true;
	}
}
