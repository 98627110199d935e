/*
 * Runs a module instance unit, which either executes an operation module directly or enters a page
 * module and later takes back its result. Operation modules run in a local context chosen by
 * project and operation state. Selected entries are copied in and out, and the sub-context chain
 * state is restored afterwards. Page modules are entered by opening a sub-context and forwarding
 * to the input collector, or, for another project, by registering a redirect. On a later call, the
 * ModuleResultBean left by CollectorUnitService becomes the result code that leaves the module and
 * closes the sub-context.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationModuleService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXSubContextAwareService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.struts.Requests;
import com.cyderex.struts.actions.RedirectAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ModuleInstanceUnitService extends AbstractService 
implements RTXOperationUnitService, RTXCachedContentUnitService, RTXSubContextAwareService {
	/**
	 * Local-context keys whose current values survive when a returning redirect restores the
	 * original local context.
	 */
	private static final List PASSED_PARAMETERS;
	private List inputParameters;
	/**
	 * Set only when the module id has a prefix before ":". For example, "p1:m" gives "p1", while
	 * an id starting with ":" gives none.
	 */
	private String moduleProjectId;
	private String moduleId;
	private String inputCollectorId;
	private boolean singleLayout;
	/**
	 * Chooses between direct execution and the page-module flow in createUnitBean.
	 */
	private boolean operationModule;

static {
		List l = new ArrayList();
		l.add("ajax");
		PASSED_PARAMETERS = Collections.unmodifiableList(l);
	}

	public ModuleInstanceUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		Element module = DescriptorHelper.getChild(descr, "Module", false, this);
		// Without a Module element, the module id stays null and createUnitBean just returns a
		// "success" bean.
		if (module != null) {
			this.moduleId = module.getText();
			if (moduleId.indexOf(":") > 0) {
				this.moduleProjectId = StringUtils.substringBefore(moduleId, ":");
			}
			this.operationModule = "true".equals(module.attributeValue("operation"));
			this.singleLayout = "true".equals(module.attributeValue("singleLayout"));
			this.inputCollectorId = DescriptorHelper.getChildValue(descr, "InputCollectorId", false, this);
			this.inputParameters = DescriptorHelper.getChildValues(descr, "InputParameter", false, this);
		}
	}

	public final String getModuleId() {
		return moduleId;
	}

	public final boolean isSingleLayoutModule() {
		return singleLayout;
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
		Object beanResult = localContext.get(new StringBuffer().append('_').append(getId()).toString());
		// Unlike the collector, this stores the bean under "_" plus the unit id even when it is
		// rebuilt during an operation, so later parameter reads see the latest result.
		if (beanResult == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
			beanResult = createUnitBean(localContext, sessionContext);
		}
		localContext.put(new StringBuffer().append('_').append(getId()).toString(), beanResult);
		return beanResult;
	}

	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		if (!StringUtils.isBlank(moduleId)) {
			if (operationModule) {
				RTXManager mgr = getManager();
				SubContextManagerService subContextManager = (SubContextManagerService)mgr.getService("_subContextManager", SubContextManagerService.class);
				Map execContext = localContext;
				// A module from another project runs in a fresh local context. Outside an
				// operation, a new context built from the current one is used. Inside an
				// operation, the current map is shared.
				if (!StringUtils.isBlank(moduleProjectId)) {
					execContext = ContextFactory.createNewLocalContext();
				} else if (!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
					execContext = ContextFactory.createNewLocalContext(localContext);
				}
				// The chain state is restored in the finally block, so the sub-context chain is
				// put back even if the module throws.
				Map chainState = subContextManager.saveChainState(localContext);
				try {
					RTXOperationUnitService moduleOperation = (RTXOperationModuleService)
						getManager().getService(moduleId);
					propagateCrossProjectOperationContext(localContext, execContext);
					for (Iterator it = inputParameters.iterator(); it.hasNext(); ) {
						String parId = (String)it.next();
						execContext.put(parId, localContext.get(new StringBuffer().append(getId()).append(".").append(parId).toString()));
					}
					long time = System.currentTimeMillis();
					Object result = moduleOperation.execute(execContext, sessionContext);
					if (moduleOperation.getLog().isInfoEnabled()) {
						moduleOperation.logInfo(new StringBuffer().append("[").append(moduleOperation.getId()).append("] Execution done in ")
								.append(System.currentTimeMillis() - time).append(" ms").toString());
					}
					// Entries such as transactions and link-preserved parameters are copied back
					// only when the module ran in a separate map.
					if (execContext != localContext) {
						propagateCrossProjectOperationContext(execContext, localContext);
					}
					return result;
				} finally {
					subContextManager.restoreChainState(chainState, localContext);
				}
			} else {
				if (inputCollectorId != null) {
					BasicOperationUnitBean inputBean = new BasicOperationUnitBean();
					// A result bean left by CollectorUnitService is removed, not just read, so it
					// is consumed once.
					ModuleResultBean beanResult = (ModuleResultBean)localContext.remove(new StringBuffer().append(getId()).append(".RESULT_BEAN").toString());
					String originalURLid = BeanHelper.asString(localContext.get("orig"));
					if (!StringUtils.isBlank(originalURLid)) {
						RedirectAction.RedirectInfo redirectInfo = (RedirectAction.RedirectInfo)sessionContext.get(originalURLid);
						// Only a redirect that targets this unit, as model id plus unit id, is
						// consumed. It is then dropped from the session and from "orig" so it is
						// not replayed.
						if (redirectInfo != null && redirectInfo.getTo().equals(new StringBuffer().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString())) {
							sessionContext.remove(originalURLid);
							localContext.remove("orig");
							beanResult = (ModuleResultBean)redirectInfo.getCrossContextParameters().get(new StringBuffer().append(getId()).append(".RESULT_BEAN").toString());
							HttpServletRequest req = (HttpServletRequest)localContext.get("HTTP_SERVLET_REQUEST");
							Map passedContext = new HashMap();
							// Current values of the passed parameters are captured before the
							// origin context is copied in and put back afterwards, so the current
							// request's values win.
							for (Iterator it = PASSED_PARAMETERS.iterator(); it.hasNext();) {
								String name = (String)it.next();
								passedContext.put(name, localContext.get(name));
							}
							for (Iterator it = redirectInfo.getOriginLocalContext().entrySet().iterator(); it.hasNext();) {
								Map.Entry entry = (Map.Entry)it.next();
								// The origin's multi-page state is not restored. The key is only
								// made present, with a null value, when the current context lacks
								// it.
								if (!"com.cyderex.rtx.MULTI_PAGE_STATE_KEY".equals(entry.getKey())) {
									localContext.put(entry.getKey(), entry.getValue());
								}
							}
							if (!localContext.containsKey("com.cyderex.rtx.MULTI_PAGE_STATE_KEY")) {
								localContext.put("com.cyderex.rtx.MULTI_PAGE_STATE_KEY", null);
							}
							localContext.putAll(passedContext);
							// Origin request attributes are set first and the redirect's own
							// attributes after, so the latter win on shared names.
							Requests.setAttributes(req, redirectInfo.getOriginRequestAttributes());
							Requests.setAttributes(req, redirectInfo.getRequestAttributes());
							if (beanResult == null) {
								inputBean.setResultCode("success");
								return inputBean;
							}
						} else if (redirectInfo == null) {
							localContext.remove("orig");
						}
					}
					// This second lookup catches a result bean that may have arrived with the
					// restored origin context.
					if (beanResult == null) {
						beanResult = (ModuleResultBean)localContext.remove(new StringBuffer().append(getId()).append(".RESULT_BEAN").toString());
					}
					if (beanResult != null) {
						String resultCollectorCode = beanResult.getResultCollectorCode();
						// A code with a dot after its first character is first matched whole
						// against this unit's links, then by the part before the first dot; for
						// example "done.x" falls back to "done". A matching link means the module
						// is being left, so its sub-context is closed.
						if (resultCollectorCode != null && resultCollectorCode.indexOf(".") > 0) {
							String link = getManager().getOperationContextService(getId()).getPrimaryOutgoingLink(resultCollectorCode);
							if (link == null) {
								resultCollectorCode = StringUtils.substringBefore(resultCollectorCode, ".");
								link = getManager().getOperationContextService(getId()).getPrimaryOutgoingLink(resultCollectorCode);
							}
							if (link != null) {
								closeSubContext(localContext, sessionContext);
							}
						}
						// A code without such a dot, or null, is passed on unchanged and the
						// sub-context stays open.
						beanResult.setResultCode(resultCollectorCode);
						return beanResult;
					}
					openSubContext(localContext, sessionContext);
					if (inputParameters != null) {
						for (Iterator it = inputParameters.iterator(); it.hasNext(); ) {
							String parId = (String)it.next();
							localContext.put(parId, localContext.get(new StringBuffer().append(getId()).append(".").append(parId).toString()));
						}
					}
					if (!StringUtils.isBlank(moduleProjectId)) {
						try {
							Map parameters = new HashMap();
							for (Iterator it = inputParameters.iterator(); it.hasNext(); ) {
								String parId = (String)it.next();
								parameters.put(parId, localContext.get(new StringBuffer().append(getId()).append(".").append(parId).toString()));
							}
							String from = new StringBuffer().append(getManager().getModelService().getModelId()).append(".").append(getId()).toString();
							// The redirect goes from this unit to the other project's input
							// collector, carrying the inputs and the current local context.
							// CollectorUnitService later returns the result against the same
							// origin.
							String to = new StringBuffer(moduleProjectId).append(".").append(inputCollectorId).toString();
							RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(from, to, parameters, localContext);
							redirectInfo.register(localContext, sessionContext);
							localContext.remove("sp");
							localContext.remove("so");
							inputBean.setResultCode("forward.wr_redirect");
						} catch (Exception e) {
							logError(new StringBuffer().append("Unable to compute the redirect URL for module '").append(moduleId).append("'").toString(), e);
							inputBean.setResultCode("error");
						}
					} else {
						// Within this project, the request forwards straight to the input
						// collector.
						inputBean.setResultCode(new StringBuffer().append("forward.").append(inputCollectorId).toString());
					}
					return inputBean;
				}
			}
		} else {
			BasicOperationUnitBean inputBean = new BasicOperationUnitBean();
			inputBean.setResultCode("success");
			return inputBean;
		}
		// Reached only for a page module with no InputCollectorId, which yields no bean.
		return null;
	}

	public void openSubContext(Map localContext, Map sessionContext) throws RTXException {
		RTXManager mgr = getManager();
		SubContextManagerService subContextManager = (SubContextManagerService)mgr.getService("_subContextManager", SubContextManagerService.class);
		MultiPageManagerService multiPageManager = (MultiPageManagerService)mgr.getService("_multiPageManager", MultiPageManagerService.class);
		ModuleContext mc = (ModuleContext)localContext.get("mc");
		ModuleContext newModuleContext = ModuleContext.provideNew(mc, this);
		localContext.put("mc", newModuleContext);
		String newContextValue = StringUtils.defaultString(newModuleContext.getContextValue("."), "");
		String oldContextValue = mc != null ? StringUtils.defaultString(mc.getContextValue("."), "") : null;
		// If the new "." value does not extend the old one, the new module is not nested in the
		// current one. All compatible sub-contexts for this class are closed first.
		if (oldContextValue != null && !newContextValue.startsWith(oldContextValue)) {
			subContextManager.closeAllCompatibleSubContexts(ModuleInstanceUnitService.class, localContext, sessionContext);
		}
		// A shell and a sub-context are opened only when the value changed. With no previous
		// module context the old value is null, so they are always opened.
		if (!newContextValue.equals(oldContextValue)) {
			multiPageManager.pushShell(ScopedId.of(new StringBuffer().append("shell:").append(getId()).toString(), mc), localContext, sessionContext);
			subContextManager.openSubContext(ScopedId.of(getId()), null, localContext, sessionContext);
		}
		ThreadLocalContext.setValue("mc", newModuleContext);
	}
	
	public void closeSubContext(Map localContext, Map sessionContext) throws RTXException {
		ModuleContext mc = (ModuleContext)localContext.get("mc");
		if (mc != null && !mc.isEmpty()) {
			RTXManager mgr = getManager();
			SubContextManagerService subContextManager = (SubContextManagerService)mgr.getService("_subContextManager", SubContextManagerService.class);
			MultiPageManagerService multiPageManager = (MultiPageManagerService)mgr.getService("_multiPageManager", MultiPageManagerService.class);
			// The parent context is the current "." value minus its last segment. For example,
			// "a.b.c" gives "a.b.", and a value with no dot gives an empty context.
			String lastSegment = StringUtils.substringAfterLast(mc.getContextValue("."), ".");
			ModuleContext parentModuleContext = ModuleContext.provideNew(StringUtils.isEmpty(lastSegment) 
					? "" 
					: StringUtils.removeEnd(mc.getContextValue("."), lastSegment), getManager());
			// The shell is popped while the context is still complete, before removeLast trims it.
			// Then this unit's sub-context is closed.
			multiPageManager.popShell(ScopedId.of(new StringBuffer().append("shell:").append(getId()).toString(), parentModuleContext), 
					ScopedId.of(getId()), mc, localContext, sessionContext);
			mc.removeLast();
			subContextManager.closeSubContext(ScopedId.of(getId()), localContext, sessionContext);
		}
	}

	private void propagateCrossProjectOperationContext(Map from, Map to) throws RTXException {
		// Sharing one map leaves nothing to copy.
		if (from == to) {
			return;
		}
		// These fixed entries, and any transaction values, are copied only into keys the target
		// lacks, so existing target values are kept.
		propagateContextEntry("com.cyderex.rtx.IN_OPERATION", from, to, false);
		propagateContextEntry("HTTP_SERVLET_REQUEST", from, to, false);
		propagateContextEntry("HTTP_SERVLET_RESPONSE", from, to, false);
		propagateContextEntry("mc", from, to, false);
		propagateContextEntry("sp", from, to, false);
		propagateContextEntry("link", from, to, false);
		propagateContextEntry("USER_PREFERRED_LOCALES", from, to, false);
		propagateContextEntry("com.cyderex.rtx.REMOTE_ADDRESS", from, to, false);
		for (Iterator it = from.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			if (entry.getValue() instanceof RTXTransaction) {
				propagateContextEntry(entry.getKey(), from, to, false);
			}
		}
		// Link-preserved parameters are mirrored exactly, including removal when the source lacks
		// them.
		for (Iterator it = getManager().getModelService().getLinkPreservedParameters().iterator(); it.hasNext();) {
			propagateContextEntry(it.next(), from, to, true);
		}
		BLOBHelper.mergeVirtualFiles(from, to);
	}
	/**
	 * With overwrite, the target ends up matching the source for the key, including its absence.
	 * Without overwrite, only a missing target key is filled, and only from a key the source has.
	 */
	private void propagateContextEntry(Object key, Map from, Map to, boolean overwrite) {
		if (overwrite) {
			if (from.containsKey(key)) {
				to.put(key, from.get(key));
			} else {
				to.remove(key);
			}
		} else {
			if (!to.containsKey(key) && from.containsKey(key)) {
				to.put(key, from.get(key));
			}
		}
	}
	
	public void dispose() {
	}

}
