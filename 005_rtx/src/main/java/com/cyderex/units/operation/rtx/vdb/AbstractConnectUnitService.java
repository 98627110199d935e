/*
 * Connects and disconnects instances of one relationship role between source objects and target
 * objects, each picked by a selector built from an XML descriptor. The constructor reads the role,
 * the source and target selectors and an optional disconnect-target selector. execute evaluates
 * the selectors against the operation and session contexts, removes old links first and then adds
 * new ones, and returns the key values of both sides. doDisconnect and doConnect are protected and
 * get their table from getSourceEntityTable, so a subclass can change what each step does.
 */
package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public abstract class AbstractConnectUnitService extends AbstractVDBService implements RTXOperationUnitService {
    protected String roleId;

    protected Selector sourceSelector;

    protected Selector targetSelector;

    protected Selector dtargetSelector;

    protected ModelService modelService;

    /**
     * Set only when the automaticInputs attribute of DisconnectTargetSelector is exactly "true";
     * execute then puts the source key values into the context before it evaluates the disconnect
     * selector.
     */
    private boolean automaticDisconnect;
    
    /**
     * Entity ids of the Source and Target elements, used to look up key attributes for the
     * automatic inputs, the trace logging and the result bean.
     */
    private String sourceId;

    private String targetId;


    public AbstractConnectUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
        super(id, manager, descriptor);
        this.modelService = manager.getModelService();
        roleId = DescriptorHelper.getChildValue(descriptor, "Role", true, this);
        Element sourceElem = DescriptorHelper.getChild(descriptor, "Source", true, this);
        Element targetElem = DescriptorHelper.getChild(descriptor, "Target", true, this);
        Element disconnectElem = DescriptorHelper.getChild(descriptor, "DisconnectTarget", false, this);
        sourceId = sourceElem.valueOf("@id");
        targetId = targetElem.valueOf("@id");
        // The disconnect selector is built on the role's target entity, like the target selector,
        // so a different entity id is rejected when the unit is built rather than when it runs.
        if(disconnectElem!=null && !targetId.equals(disconnectElem.valueOf("@id")))
            throw new RTXException("Target and Disconnect Target entities must be the same.");
        sourceSelector = new Selector(sourceElem.element("SourceSelector"), modelService.getRoleProperty(roleId, "source"), this);
        targetSelector = new Selector(targetElem.element("TargetSelector"), modelService.getRoleProperty(roleId, "target"), this);
        if (disconnectElem != null) {
            dtargetSelector = new Selector(disconnectElem.element("DisconnectTargetSelector"), modelService.getRoleProperty(roleId, "target"), this);
            automaticDisconnect = "true".equals(DescriptorHelper.getAttribute(disconnectElem.element("DisconnectTargetSelector"), "automaticInputs", false, this));
        } else {
            dtargetSelector = null;
            automaticDisconnect = false;
        }
    }


    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        // Nothing runs unless both selectors carry conditions; otherwise an empty bean is returned
        // and no result code is set.
        if (sourceSelector.hasConditions() && targetSelector.hasConditions()) {
            try {
                List sourceObjects = getEntityObjects(sourceSelector, operationContext, sessionContext);
                List targetObjects = getEntityObjects(targetSelector, operationContext, sessionContext);
                // getEntityObjects returns null when a selector's empty policy applies; treating
                // that as an empty list keeps the size and isEmpty calls below from failing.
                if (sourceObjects == null) sourceObjects = Collections.EMPTY_LIST;
                if (targetObjects == null) targetObjects = Collections.EMPTY_LIST;
                // One array per source key attribute goes into the context under "<unit
                // id>.autodts.rcond.<attrId>", before the disconnect selector is evaluated on the
                // next step. For two sources whose key oid is 4 and 7, the entry for oid holds [4,
                // 7].
                if(automaticDisconnect) {
                    List keyAtts = modelService.getKeyAttributeIds(sourceId);
                    List valueArrays = BeanHelper.toArrays(modelService.toFieldNames(keyAtts), sourceObjects.toArray(), this);
                    for (int i = 0; i < keyAtts.size(); i++) {
                        String attrId = (String)keyAtts.get(i);
                        Object[] values = (Object[])valueArrays.get(i);
                        operationContext.put(new StringBuffer(String.valueOf(getId())).append(".autodts.rcond.").append(attrId).toString(), values);
                    }
                } 
                // Null when no DisconnectTarget was configured or when its empty policy applies.
                List dtargetObjects = getEntityObjects(dtargetSelector, operationContext, sessionContext);
                if(getLog().isTraceEnabled()) {
                    logTrace(new StringBuffer("Found ").append(sourceObjects.size()).append(" source objects").toString());
                    if(dtargetObjects != null) 
                        logTrace(new StringBuffer("Found ").append(dtargetObjects.size()).append(" disconnect target objects").toString());
                    logTrace(new StringBuffer("Found ").append(targetObjects.size()).append(" target objects").toString());
                    logOIDs("SOURCE", sourceObjects, sourceId, operationContext, this);
                    if(dtargetObjects != null) 
                        logOIDs("DISCONNECTTARGET", dtargetObjects, targetId, operationContext, this);
                    logOIDs("TARGET", targetObjects, targetId, operationContext, this);
                }
                // With no sources, nothing is unlinked or linked. Without a disconnect selector,
                // each source is unlinked from every selected target before being relinked; with
                // one, it is unlinked only from the objects that selector found, and not at all if
                // it found none.
                if (!sourceObjects.isEmpty()) {
                    if (dtargetSelector == null) {
                        this.doDisconnect(sourceObjects, targetObjects, sessionContext);
                    } else if (dtargetObjects != null && !dtargetObjects.isEmpty()) {
                        this.doDisconnect(sourceObjects, dtargetObjects, sessionContext);
                    }
                    if (!targetObjects.isEmpty()) {
                        this.doConnect(sourceObjects, targetObjects, sessionContext);                        
                    }
                }
                
                // The result carries the key values of the selected sources and targets even when
                // nothing was linked: "source<attrId>" and "target<attrId>" each hold one array,
                // in the order of the object lists.
                ModelService ms = getManager().getModelService();
                List sourceKeyAttributes = ms.getKeyAttributeIds(sourceId);
                List targetKeyAttributes = ms.getKeyAttributeIds(targetId);                
                List sourceArrays = BeanHelper.toArrays(ms.toFieldNames(sourceKeyAttributes), sourceObjects.toArray(), this);
                List targetArrays = BeanHelper.toArrays(ms.toFieldNames(targetKeyAttributes), targetObjects.toArray(), this); 
                for (int i = 0; i < sourceKeyAttributes.size(); i++) {
                    String attrId = (String)sourceKeyAttributes.get(i);
                    Object[] values = (Object[])sourceArrays.get(i);
                    bean.put(new StringBuffer("source").append(attrId).toString(), values);
                }
                for (int i = 0; i < targetKeyAttributes.size(); i++) {
                    String attrId = (String)targetKeyAttributes.get(i);
                    Object[] values = (Object[])targetArrays.get(i);
                    bean.put(new StringBuffer("target").append(attrId).toString(), values);
                }
            } catch (Throwable t) {
                logError("Unable to execute the (dis)connect unit service", t);
                bean.setResultCode("error");
            }
        } else {
            logDebug("No source or target conditions found: no actions performed");
        }
        return bean;
    }

    /**
     * Unlinks every source from every target through the table of the role's source entity: 2
     * sources and 3 targets give 6 disconnect calls.
     */
    protected void doDisconnect(List sourceObjects, List targetObjects, Map sessionContext) throws RTXException {
        VirtualEntityTable table = getSourceEntityTable(sessionContext);
        for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
            Object object = i.next();
            for (Iterator j = targetObjects.iterator(); j.hasNext();) {
                table.disconnect(object, j.next(), roleId);
            }
        }
    }
    
    /**
     * The same cross product as doDisconnect, calling connect for each pair.
     */
    protected void doConnect(List sourceObjects, List targetObjects, Map sessionContext) throws RTXException {
        VirtualEntityTable table = getSourceEntityTable(sessionContext);
        for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
            Object object = i.next();
            for (Iterator j = targetObjects.iterator(); j.hasNext();) {
                table.connect(object, j.next(), roleId);
            }
        }
    }
    
    /**
     * A new table is built on each call, over the entity named by the role's source property.
     */
    protected VirtualEntityTable getSourceEntityTable(Map sessionContext) throws RTXException {
        return new VirtualEntityTable(modelService.getRoleProperty(roleId, "source"), sessionContext, this);
    }
    
    /**
     * Returns null, not an empty list, when the selector is null or its empty policy applies, so
     * callers must check for null.
     */
    protected List getEntityObjects(Selector selector, Map operationContext, Map sessionContext) throws RTXException {
        if (selector != null && !selector.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return selector.evaluate(operationContext, sessionContext, -1, this);
        }
        return null;
    }


    public void dispose() {
    }
}
