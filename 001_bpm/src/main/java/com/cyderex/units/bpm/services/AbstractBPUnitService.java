/*
 * Base for BPM units that build a per-request bean, expose its properties as parameters and turn a
 * "forward." result code into a local forward or a cross-model redirect. The constructor wires the
 * Process Hibernate service and the "_bpm" manager. getUnitBean caches the bean in the request
 * context and asks subclasses for a new one through createUnitBean. Helpers keep the task oid and
 * the managed process OIDs in that same context map, and inTransaction makes sure a DB transaction
 * for hbService is stored there. The form-unit methods return empty results, so these units are
 * not form based.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.struts.actions.RedirectAction;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public abstract class AbstractBPUnitService extends AbstractDBService
		implements RTXCachedContentUnitService, RTXOperationUnitService, RTXTransactionAware, RTXFormUnitService, RTXDynamicFormUnitService {

	protected static final String MANAGED_PROCESS_OIDS_PROPERTY_NAME = "managedProcessOids";
	protected static final String MANAGED_PROCESS_UUIDS_PROPERTY_NAME = "managedProcessUUIDs";

	protected HibernateService hbService;
	protected BPManager bpManager;

	protected ModelService ms;
    /**
     * Initialized after the superclass constructor returns but before the constructor body runs,
     * so ms, hbService and bpManager are still null at that point.
     */
    protected BPHelper bpHelper = new BPHelper(this);

    public AbstractBPUnitService(String siteId, RTXManager manager, Element config) throws RTXException {
        super(siteId, manager, config);
        ms = manager.getModelService();
        // Registers "task.oid", the key getTaskOid and setTaskOid use, as a link-preserved
        // parameter on the runtime model service.
        manager.getApplication().getRuntimeManager().getModelService().addLinkPreservedParameter("task.oid", true);
        String procId = manager.getModelService().getDatabaseId("Process");
        // The service id is the Process database id plus ".hibernate"; for example, a database id
        // of "bp" looks up "bp.hibernate".
        this.hbService = (HibernateService) manager.getService(procId + ".hibernate", HibernateService.class);
        this.bpManager = (BPManager) manager.getService("_bpm");
    }

	@Override
	public void dispose() {
		// Nothing to do
	}

	@Override
	public Object getFieldValue(RTXFormBean formBean, String fieldId) throws RTXException {
		return null;
	}

	@Override
	public void localizeFields(RTXFormBean formBean, Locale locale, Map context) throws RTXException {
		// Nothing to do
	}

	@Override
	public void populateFields(RTXFormBean formBean, Map requestFields, String prefix) throws RTXException {
		// Nothing to do
	}

	@Override
	public Map extractRequestedServerFormValues(Map context) {
		return Collections.EMPTY_MAP;
	}

	@Override
	public Map extractCurrentServerFormValues(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}

	@Override
	public Object computeParameterValue(String paramId, Map context, Map userEnv) throws RTXException {
		Object beanObj = getUnitBean(context, userEnv);
		// Yields null when there is no bean, no paramId, or an indexed id such as "items[]"; any
		// other id is read as a bean property path.
		return beanObj == null || paramId == null || paramId.indexOf("[]") > -1 ? null
				: BeanHelper.getBeanProperty(beanObj, paramId, this);
	}

	@Override
	public Object execute(Map context, Map userEnv) throws RTXException {
		Object beanObj = getUnitBean(context, userEnv);
        String result = (String) BeanHelper.getBeanProperty(beanObj, "resultCode", this);
        // For example, "forward.other.page" whose model "other" is known and differs from this
        // model registers a redirect and becomes "forward.wr_redirect". "forward.mine.page" in
        // model "mine" becomes "forward.page". "forward.done" and unknown models stay unchanged.
        if (result != null && result.startsWith("forward.")) {
            String forwardPath = StringUtils.removeStart(result, "forward.");
            // A dot at index 0 or no dot means there is no model prefix, so the code is left
            // alone.
            if (forwardPath.indexOf('.') > 0) {
                String forwardModelId = StringUtils.substringBefore(forwardPath, ".");
                if (getManager().getApplication().getRuntimeManager(forwardModelId) != null) {
                    // forwards into another model go through a redirect
                    if (!forwardModelId.equals(getManager().getModelService().getModelId())) {
                        RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(null, forwardPath, null, context);
                        redirectInfo.register(context, userEnv);
                        result = "forward.wr_redirect";
                    } else {
                        result = "forward." + StringUtils.substringAfter(forwardPath, ".");
                    }
                    // The bean is written back only when the target model exists, so its
                    // resultCode matches what the caller forwards to.
                    BeanHelper.setBeanProperty(beanObj, "resultCode", result, this);
                }
            }
        }
		return beanObj;
	}

	protected Object getUnitBean(Map context, Map userEnv) throws RTXException {
		// Each unit keeps its bean under '_' plus its id, for example "_tasks", so units sharing a
		// context don't collide.
		String beanKey = '_' + getId();
		Object retval = context.get(beanKey);
		// While the context flags an operation in progress, a new bean is built even if one is
		// already cached.
		if (retval == null || Boolean.TRUE.equals(context.get("com.cyderex.rtx.IN_OPERATION"))) {
			retval = createUnitBean(context, userEnv);
		}
		// The bean is stored back even when it came from the cache.
		context.put(beanKey, retval);
		return retval;
	}

	public abstract Object createUnitBean(Map ctx, Map userEnv) throws RTXException;

	protected Object getProcessInstance(Object activityInstance) throws RTXException {
		String procInstRole = bpHelper.getRoleFieldName("activityInstance2ProcessInstance");
		return BeanHelper.getBeanProperty(activityInstance, procInstRole, this);
	}

	protected Object getProcessInstanceOid(Object activityInstance) throws RTXException {
		Object procInst = getProcessInstance(activityInstance);
		String procInstOidAttr = bpHelper.getAttributeFieldName("processInstanceOid");
		return BeanHelper.getBeanProperty(procInst, procInstOidAttr, this);
	}

	protected String getTaskOid(Map context, boolean required) throws RTXException {
		// When the value is not required, "" becomes null, while whitespace-only text is returned
		// as is.
		String retval = BeanHelper.asString(context.get("task.oid"));
		if (required && StringUtils.isBlank(retval)) {
			throw new RTXException("Unable to recognize the current activity instance");
		}
		return StringUtils.defaultIfEmpty(retval, null);
	}

	protected void setTaskOid(Object taskOid, Map ctx) {
		String taskOidStr = BeanHelper.asString(taskOid);
		logDebug("Set preserved task oid parameter: " + taskOidStr);
		// A null oid removes the key instead of storing null.
		if (taskOidStr != null) {
			ctx.put("task.oid", taskOidStr);
		} else {
			ctx.remove("task.oid");
		}
	}

	protected Object[] getManagedProcessOIDs(Map context, Map userEnv) throws RTXException {
		Object[] managedProcOIDs = (Object[]) context.get("com.cyderex.bpm.MANAGED_PROCESS_OIDS");
		// An empty cached array counts as missing, so with no managed processes the manager is
		// asked again on every call.
		if (ArrayUtils.isEmpty(managedProcOIDs)) {
			managedProcOIDs = BeanHelper.asObjectArray(bpManager.getManagedProcessOIDs(context));
			context.put("com.cyderex.bpm.MANAGED_PROCESS_OIDS", managedProcOIDs);
		}
		return managedProcOIDs;
	}

	protected Object[] getManagedProcessUUIDs() throws RTXException {
		// Not cached; each call reads the UUIDs from the BP model.
		return bpManager.getBPModel().getProcessUUIDs().toArray();
	}

	protected Object[] getManagedProcessOIDs(Session session, Map context, Map userEnv) throws RTXException {
		Object[] managedProcOIDs = (Object[]) context.get("com.cyderex.bpm.MANAGED_PROCESS_OIDS");
		// Unlike the context-only variant, this one also reloads while an operation is in progress
		// and passes the given session to the manager.
		if (ArrayUtils.isEmpty(managedProcOIDs) || Boolean.TRUE.equals(context.get("com.cyderex.rtx.IN_OPERATION"))) {
			managedProcOIDs = BeanHelper.asObjectArray(bpManager.getManagedProcessOIDs(session));
			context.put("com.cyderex.bpm.MANAGED_PROCESS_OIDS", managedProcOIDs);
		}
		return managedProcOIDs;
	}

	@Override
	public void inTransaction(Map ctx, Map userEnv) throws RTXException {
		DBTransaction tr = locateDBTransaction(hbService, ctx);
		// A transaction is created only when none is found, so repeated calls reuse the one
		// already stored in ctx.
		if (tr == null) {
			createAndStoreDBTransaction(hbService, ctx);
		}
	}

	@Override
	public ValidationSupport getValidationSupport() {
		return null;
	}

	@Override
	public List getFields() {
		return null;
	}

	@Override
	public RTXFormUnitField getFieldById(String fieldId) {
		return null;
	}

	@Override
	public boolean isFormBased() {
		return false;
	}

	@Override
	public boolean isFormBasedParameter(String paramId) {
		return false;
	}

}
