/*
 * Modifies existing instances of one configured entity and reports their key values. The
 * constructor reads the descriptor's bulk flag, entity and selector. It also builds the property
 * list from the entity's attributes and outgoing roles, and collects every context parameter name
 * the unit consumes. execute either runs one selector-driven modify on the operation context, or,
 * in bulk mode, splits multi-valued parameters into one context per object and modifies each in
 * turn. Key values of all modified objects accumulate in a shared output map, which is returned as
 * a result bean.
 */
package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.vdb.VirtualProperty;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class ModifyUnitService extends AbstractVDBService implements RTXOperationUnitService {
    protected String entityId;

    protected boolean bulk;

    protected Selector selector;

    protected List keyAttributeIds;

    private VirtualProperty[] properties;

    protected Set parameters;

    protected final ModelService ms;

    public ModifyUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);

        ms = mgr.getModelService();

        // Bulk mode is on only when BulkUpdate is exactly "true"; a missing or differently spelled
        // value selects single mode.
        bulk = "true".equals(descr.valueOf("BulkUpdate"));
        entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);

        selector = new Selector(descr.element("Selector"), entityId, this);
        keyAttributeIds = getManager().getModelService().getKeyAttributeIds(entityId);

        // Names the selector reads, plus the entity-bean array, each attribute, each blob's extra
        // "_name" value and each role target key as "id.role.key". Bulk mode uses this set to
        // decide which context entries are split per object; being a set, a name appearing twice
        // is only handled once.
        parameters = new HashSet(selector.getParameters());
        parameters.add(getId() + ".entityBeans");

        List propertyList = new ArrayList();
        for (Iterator iterator = ms.getAttributeIds(entityId).iterator(); iterator.hasNext();) {
            VirtualProperty.AttributeProperty attrProp = VirtualProperty.createAttributeProperty(
                    (String) iterator.next(), this);
            propertyList.add(attrProp);
            parameters.add(getId() + "." + attrProp.id);
            if (attrProp.blob) parameters.add(getId() + "." + attrProp.id + "_name");
        }

        for (Iterator roleIterator = ms.getOutgoingRoleIds(entityId).iterator(); roleIterator.hasNext();) {
		String roleId = (String) roleIterator.next();
		VirtualProperty.RoleProperty roleProp = VirtualProperty.createRoleProperty(roleId, this);
		for (Iterator targetKeyIterator = roleProp.getTargetKeyProperties().iterator(); targetKeyIterator.hasNext();)
			parameters.add(getId() + "." + roleProp.id + "."
					+ ((VirtualProperty.AttributeProperty) targetKeyIterator.next()).id);

		propertyList.add(roleProp);
	}
        // This array is passed unchanged to every entityHelper.modify call, so attributes and
        // roles are written in this order.
        properties = (VirtualProperty[]) propertyList.toArray(new VirtualProperty[] {});
    }

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		try {
			Map outputMap = new HashMap();
			List modifiedObjects = new ArrayList();

			VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, this);
			if (bulk) {
				modifiedObjects.addAll(executeBulkModify(operationContext, sessionContext, outputMap, table));
			} else {
				// Only the first bean is converted in single mode, and its values are written
				// straight into the caller's operationContext, overwriting entries of the same
				// name.
				Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext.get(getId() + ".entityBeans"));
			    if (!ArrayUtils.isEmpty(inputEntityBeans)) convertToContextParameters(inputEntityBeans[0], operationContext);
				modifiedObjects.addAll(executeModify(operationContext, sessionContext, outputMap, table));
			}

			logOIDs("", modifiedObjects, entityId, operationContext, this);		

			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			// outputMap holds one list per key attribute, e.g. key "oid" with two modified objects
			// becomes bean property oidArray holding two strings.
			for (Iterator iter = outputMap.keySet().iterator(); iter.hasNext();) {
				String attrId = (String) iter.next();
				Object[] values = ((List)outputMap.get(attrId)).toArray();
				BeanHelper.setBeanProperty(bean, attrId + "Array", values, this);
			}
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			return new ExtendedOperationUnitBean(false);
		}
	}

    protected List executeBulkModify(Map operationContext, Map sessionContext, Map outputMap, VirtualEntityTable table) throws RTXException {
    	Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext.get(getId()+".entityBeans"));
        // number of objects to modify: the common length of the multi-valued input arrays
        int objectCount = 0;
        for (Iterator parameterIterator = parameters.iterator(); parameterIterator.hasNext();) {
            String parameter = (String) parameterIterator.next();
            Object value = operationContext.get(parameter);
            if (value == null || !value.getClass().isArray()) {
                if (objectCount == 0) objectCount = 1;
            } else {
                int length = BeanHelper.getLengthAsArray(value);
                if (length == 1)
                    objectCount = Math.max(objectCount, 1);
                else if (length == 0 || objectCount > 1) {
                    if (length != 0 && length != objectCount)
                        throw new RTXException("Lengths of input arrays differ (parameter: " + parameter + " "
                                + length + "!=" + objectCount + ")");
                } else
                    objectCount = length;
            }
        }

        List modifiedObjects = new ArrayList();
        for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
            Map objContext = new HashMap();

            for (Iterator contextParameterIterator = parameters.iterator(); contextParameterIterator.hasNext();) {
                String parameter = (String) contextParameterIterator.next();

                Object value = operationContext.get(parameter);
                // Scalars are copied as is, length-1 arrays are broadcast to every object, longer
                // arrays give their objectIndex element, and empty arrays are left out of
                // objContext.
                if (value == null || !value.getClass().isArray()) {
                    objContext.put(parameter, value);
                } else {
                    int length = Array.getLength(value);
                    if (length > 1)
                        objContext.put(parameter, Array.get(value, objectIndex));
                    else if (length == 1)
                        objContext.put(parameter, Array.get(value, 0));
                }
            }
            
            // Like other parameters, a single entity bean applies to every object; otherwise the
            // bean at objectIndex is used.
            if (!ArrayUtils.isEmpty(inputEntityBeans)) convertToContextParameters(inputEntityBeans[inputEntityBeans.length > 1 ? objectIndex : 0], objContext);
            
            modifiedObjects.addAll(executeModify(objContext, sessionContext, outputMap, table));
            // Runs after each object's modify so BLOBHelper can merge virtual-file entries from
            // the per-object context back into the outer operationContext.
            BLOBHelper.mergeVirtualFiles(objContext, operationContext);
        }
        return modifiedObjects;
    }

    protected List executeModify(Map operationContext, Map sessionContext, Map outputMap, VirtualEntityTable table) throws RTXException {
        // Every object the selector matches is modified; no match returns the shared empty list
        // and adds nothing to outputMap.
        List result = selector.evaluate(operationContext, sessionContext, -1, this);
        if (result.isEmpty()) return ListUtils.EMPTY_LIST;
        VirtualEntityHelper entityHelper = new VirtualEntityHelper(this);
        List modifiedObjects = new ArrayList();

        ModelService ms = getManager().getModelService();
        for (Iterator i = result.iterator(); i.hasNext();) {
            Object obj = i.next();
            entityHelper.modify(table, obj, properties, operationContext, sessionContext);
			
            // Each key attribute list gains one string per object, so index i in every list refers
            // to the same object; in bulk mode the lists keep growing across calls.
            for (int k = 0; k < keyAttributeIds.size(); k++) {
            	String attrId = (String) keyAttributeIds.get(k);
            	List values = outputMap.containsKey(attrId) ? (List) outputMap.get(attrId) : new ArrayList();
                
                values.add(BeanHelper.asString(BeanHelper.getBeanProperty(obj, ms.getAttributeFieldName(attrId), this)));
                outputMap.put(attrId, values);
            }
            modifiedObjects.add(obj);
        }
        return modifiedObjects;
    }

    /**
     * The converter writes empty relationship keys as null parameters and leaves key attributes
     * unconverted, so the selector's key values in the context are not overwritten by the bean.
     */
    private void convertToContextParameters(Object
             entityBean, Map operationContext) throws RTXException {
    	EntityBeanConverter entityBeanConverter = new EntityBeanConverter(entityId, this);
    	entityBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
    	entityBeanConverter.setConvertKeyAttributes(false);
    	entityBeanConverter.convertToContextParameters(entityBean, operationContext);
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    public void dispose() {}
}
