/*
 * Creates new instances of one entity from context parameters, either a single object or, in bulk
 * mode, one per element of the input arrays, and links each to targets of the entity's outgoing
 * roles. The constructor gathers every parameter name the unit reads. execute can first delete all
 * existing instances, then calls bulkCreateObjects or createObject, and puts the echoed inputs
 * plus the created keys and BLOB values into the result bean. createObject fills a new bean field
 * by field, writes BLOB contents to files, saves and links the bean, and records its outputs in a
 * multi-value map that execute reads afterwards.
 */
package com.cyderex.units.operation.rtx.vdb;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.units.operation.rtx.beans.DescriptorBeans;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CreateUnitService extends AbstractVDBService implements RTXOperationUnitService {
    private Class entityClass;

    protected Set parameters;

    private List fields;
    
    private boolean bulk;
    
    private String entityId;
    
    private List keyAttributeIds;
    
    private boolean skipBlankRecords;
    
    private boolean deleteAllBefore;
    
    protected final ModelService ms;

    public CreateUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
        super(id, manager, descriptor);
        this.ms = manager.getModelService();
        // Each flag is on only when the child element's text is exactly "true", so a missing
        // element gives false.
        bulk = "true".equals(descriptor.valueOf("BulkInsert"));
        skipBlankRecords = "true".equals(descriptor.valueOf("SkipBlankRecords"));
        deleteAllBefore = "true".equals(descriptor.valueOf("DeleteAllBefore"));
        entityId = DescriptorHelper.getChildValue(descriptor, "Entity", true, this);
        entityClass = ms.getEntityClass(entityId);
        keyAttributeIds = this.ms.getKeyAttributeIds(entityId);
        parameters = new HashSet();
        parameters.add(new StringBuffer(String.valueOf(getId())).append(".").append("entityBeans").toString());
        fields = new ArrayList();
        for (Iterator iter = descriptor.selectNodes("Field").iterator(); iter.hasNext();) {
            DescriptorBeans.AttributeDescr field = new DescriptorBeans.AttributeDescr((Element)iter.next(), this);
            fields.add(field);
            parameters.add(field.parameter);
            if (field.blob) {
                parameters.add(new StringBuffer(String.valueOf(field.parameter)).append("_name").toString());
            }
        }
        // Role parameters are listed so bulk mode splits them per object; they carry the target
        // keys that createObject looks up to link the new object.
        for (Iterator i = ms.getOutgoingRoleIds(entityId).iterator(); i.hasNext();) {
            String roleId = (String)i.next();
            String targetEntityId = ms.getRoleProperty(roleId, "target");
            for (Iterator j = ms.getKeyAttributeIds(targetEntityId).iterator(); j.hasNext();) {
                String attrId = (String)j.next();
                parameters.add(new StringBuffer(String.valueOf(getId())).append('.').append(roleId).append('.').append(attrId).toString());
            }
        }
    }

    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        try {
            // MultiValueMap keeps every value put under an attribute id, so after a bulk run each
            // key or BLOB attribute maps to a collection with one value per saved object.
            Map outputMap = new MultiValueMap();
            List createdObjects = new ArrayList();
            if(deleteAllBefore) {
                VirtualEntityHelper entityHelper = new VirtualEntityHelper(this);
                entityHelper.deleteAll(entityId, sessionContext);
            }
            VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, this);
            if (bulk) {
                createdObjects.addAll(bulkCreateObjects(operationContext, sessionContext, outputMap, table));
            } else {
                // Outside bulk mode only the first entity bean is used, and its converted values
                // are written straight into the operation context.
                Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext.get(new StringBuffer(String.valueOf(getId())).append(".entityBeans").toString()));
                if (!ArrayUtils.isEmpty(inputEntityBeans)) {
                    convertToContextParameters(inputEntityBeans[0], operationContext);
                }
                Object newObj = createObject(operationContext, sessionContext, outputMap, table);
                if (newObj != null) {
                    createdObjects.add(newObj);
                }
            }
            logOIDs("", createdObjects, entityId, operationContext, this);
            ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
            // Each field's input is echoed back as "<attrId>Array", stretched to the number of
            // created objects by computeOutputValue.
            for (Iterator iter = fields.iterator(); iter.hasNext();) {
                DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr)iter.next();
                bean.put(new StringBuffer(String.valueOf(field.attrId)).append("Array").toString(), computeOutputValue(operationContext.get(field.parameter), createdObjects.size()));
            }
            // These are put after the echoed inputs under the same "<attrId>Array" keys, so for
            // key and BLOB attributes they are the last value put.
            for (Iterator outputIter = outputMap.keySet().iterator(); outputIter.hasNext(); ) {
                String attrId = (String)outputIter.next();
                bean.put(new StringBuffer(String.valueOf(attrId)).append("Array").toString(),  ((Collection)outputMap.get(attrId)).toArray());
            }
            return bean;
        } catch (Throwable e) {
            logError("Could not execute service", e);
            return new ExtendedOperationUnitBean(false);
        }
    }

    /**
     * Turns one input into one value per created object. Null, or a size of 0 or 1, returns the
     * input unchanged; an empty array gives null, an array of two or more comes back as is, and a
     * one-element array is unwrapped. So "x" with size 3 yields ["x","x","x"], and ["a"] with size
     * 2 yields ["a","a"].
     */
    private static Object computeOutputValue(Object value, int size) {
        if (value != null && size > 1) {
            if (value.getClass().isArray()) {
                if (((Object[])value).length == 0) {
                    return null;
                }
                if (((Object[])value).length > 1) {
                    return value;
                }
                value = ((Object[])value)[0];
            }
            Object[] values = new Object[size];
            for (int i = 0; i < values.length; i++) {
                values[i] = value;
            }
            return values;
        } else {
            return value;
        }
    }

    protected List bulkCreateObjects(Map operationContext, Map sessionContext, Map outputMap, VirtualEntityTable table)
            throws RTXException {
        Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext.get(new StringBuffer(String.valueOf(getId())).append(".entityBeans").toString()));
        int objectCount = 0;
        for (Iterator i = parameters.iterator(); i.hasNext();) {
            String parameter = (String)i.next();
            Object value = operationContext.get(parameter);
            // A one-element array raises the count to at least 1. A longer array sets the count
            // while it is 0 or 1 and must match it once it is above 1. Empty arrays are ignored,
            // and a non-array or null value raises a count of 0 to 1. With A=[a1,a2,a3], B="x" and
            // C=[c1] the count is 3 whatever order the set yields, while arrays of lengths 3 and 2
            // throw.
            if (value != null && value.getClass().isArray()) {
                int length = BeanHelper.getLengthAsArray(value);
                if (length == 1) {
                    objectCount = Math.max(objectCount, 1);
                } else if (length == 0 || objectCount > 1) {
                    if (length != 0 && length != objectCount) {
                        throw new RTXException(new StringBuffer("Lengths of input arrays differ (parameter: ").append(parameter).append(" ").append(length).append("!=").append(objectCount).append(")").toString());
                    }
                } else {
                    objectCount = length;
                }
            } else if (objectCount == 0) {
                objectCount = 1;
            }
        }
        List createdObjects = new ArrayList();
        for (int index = 0; index < objectCount; index++) {
            Map objContext = new HashMap();
            for (Iterator paramIter = parameters.iterator(); paramIter.hasNext();) {
                String parameter = (String)paramIter.next();
                Object value = operationContext.get(parameter);
                // For each object, a longer array gives its element at index, a one-element array
                // gives that same element every time, an empty array gives nothing, and any other
                // value is copied unchanged.
                if (value != null && value.getClass().isArray()) {
                    int length = Array.getLength(value);
                    if (length > 1) {
                        objContext.put(parameter, Array.get(value, index));
                    } else {
                        if (length == 1) {
                            objContext.put(parameter, Array.get(value, 0));
                        }
                    }
                } else {
                    objContext.put(parameter, value);
                }
            }
            // Entity beans are taken by index when there are several, else the first is reused.
            // Conversion runs after the parameter copy, so the values it writes land on top of the
            // copied ones.
            if (!ArrayUtils.isEmpty(inputEntityBeans)) {
                convertToContextParameters(inputEntityBeans[inputEntityBeans.length > 1 ? index : 0], objContext);
            }
            Object newObj = createObject(objContext, sessionContext, outputMap, table);
            // createObject registers BLOB files on objContext, which is dropped after this
            // iteration, so they are merged with the operation context here.
            BLOBHelper.mergeVirtualFiles(objContext, operationContext);
            if (newObj != null) {
                createdObjects.add(newObj);
            }
        }
        return createdObjects;
    }
    
    /**
     * Returns the saved object, or null when the record was skipped as blank. In bulk mode
     * operationContext is the per-object map.
     */
    protected Object createObject(Map operationContext, Map sessionContext, Map outputMap, VirtualEntityTable table) throws RTXException {
        RTXBLOBService  blobService = getManager().getBLOBService();
        // Entities whose duration is volatileApplication register their BLOB files at application
        // scope.
        boolean applicationScope = "volatileApplication".equals(ms.getEntityProperty(entityId, "duration"));
        Object newObject = BeanHelper.newInstance(entityClass, this);
        // Property map of the empty bean; a field whose name is missing from it is read but never
        // set.
        Map descrBean = BeanHelper.describeBean(newObject, this);
        // Only fields marked notBlank can clear this flag, so with skipBlankRecords set and no
        // notBlank field, every record is skipped.
        boolean allFieldsBlanks = true;
        for (Iterator i = fields.iterator(); i.hasNext();) {
            DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr)i.next();
            boolean notBlank = field.notBlank;
            String fieldName = field.name;
            Object value = BeanHelper.asObject(operationContext.get(field.parameter));
            if (value != null && !"$$NULL$$".equals(value)) {
                if (field.blob) {
                    RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, getManager());
                    // An empty upload is skipped entirely: no file is written, no property is set,
                    // and it does not count as a non-blank field.
                    if (BLOBHelper.isEmpty(blobData)) {
                        continue;
                    }
                    blobData.setTransaction(operationContext);
                    String blobName = BLOBHelper.getBLOBName(operationContext.get(new StringBuffer(String.valueOf(field.parameter)).append("_name").toString()));
                    blobName = BLOBHelper.getDefaultBLOBNameIfEmpty(StringUtils.defaultIfEmpty(blobName, blobData.getName()), field.attrId, this);
                    File targetFile = blobService.getNewFile(blobName, field.attrId);
                    blobService.writeBLOB(blobData, targetFile);
                    BLOBHelper.registerVirtualFile(operationContext, targetFile, applicationScope);
                    String path = blobService.getRelativePath(targetFile);
                    // The property gets BLOB data rebuilt from the stored relative path, while the
                    // reference field holds the path string itself.
                    blobData = BLOBHelper.getRTXBLOBData(path, getManager());
                    if (BeanHelper.describeBean(newObject, this).containsKey(fieldName)) {
                        BeanHelper.setBeanProperty(newObject, ms.getBLOBRefFieldName(field.attrId), path, this);
                        BeanHelper.setBeanProperty(newObject, fieldName, blobData, this);
                        if (notBlank) {
                            allFieldsBlanks = false;
                        }
                    }
                } else {
                    String stringValue = BeanHelper.asString(value);
                    // For a key field, a null conversion result from a non-blank string stops the
                    // whole create with an exception.
                    Object typedValue = ConvertUtils.convert(stringValue, field.javaClass);
                    if (field.key && typedValue == null && !StringUtils.isBlank(stringValue)) {
                        throw new RTXException(new StringBuffer("The provided key attribute value '").append(stringValue).append("' is not of type ").append(field.javaClass.getName()).toString());
                    }
                    if (descrBean.containsKey(fieldName)) {
                        BeanHelper.setBeanProperty(newObject, fieldName, typedValue, this);
                        if (notBlank && !BeanHelper.isNullOrEmptyString(typedValue)) {
                            allFieldsBlanks = false;
                        }
                    }
                }
            }
        }
        // The bean is saved and linked unless it is blank and blank records are being skipped.
        if (!(allFieldsBlanks && skipBlankRecords)) {
            table.save(newObject);
            // Target key values come from the "<id>.<roleId>.<attrId>" inputs. Each key
            // combination is looked up in the target entity and every match is linked, or only the
            // first when maxCard is "1"; combinations with no match are ignored.
            for (Iterator roleIter = ms.getOutgoingRoleIds(entityId).iterator(); roleIter.hasNext();) {
                String roleId = (String)roleIter.next();
                String targetEntityId = ms.getRoleProperty(roleId, "target");
                EntityKey keyValues = new EntityKey(targetEntityId, this);
                for (Iterator j = keyValues.getKeyAttributeIds().iterator(); j.hasNext();) {
                    String attrId = (String)j.next();
                    keyValues.setKeyAttributeValues(attrId, BeanHelper.asStringArray(operationContext.get(new StringBuffer(String.valueOf(getId())).append('.').append(roleId).append('.').append(attrId).toString())));
                }
                boolean isSingleCard = "1".equals(ms.getRoleProperty(roleId, "maxCard"));
                VirtualEntityTable targetTable = new VirtualEntityTable(targetEntityId, sessionContext, this);
                for (Iterator iterator = keyValues.keyValuesIterator(false); iterator.hasNext();) {
                    Object targetObject = targetTable.findByKey((Map)iterator.next());
                    if (targetObject != null) {
                        table.connect(newObject, targetObject, roleId);
                        if (isSingleCard)
                            break;
                    }
                }
            }
            // Outputs are read from the bean after it is saved and linked: BLOB field values, then
            // every key attribute, added to outputMap under the attribute id.
            BeanHelper.updateBLOBData(entityId, newObject, this);
            for (Iterator blobIter = fields.iterator(); blobIter.hasNext();) {
                DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr)blobIter.next();
                if (field.blob) {
                    outputMap.put(field.attrId, BeanHelper.getBeanProperty(newObject, field.name, this));
                }
            }
            for(int k=0; k<keyAttributeIds.size(); k++) {
                String attrId = (String)keyAttributeIds.get(k);
                String fieldName = ms.getAttributeFieldName(attrId);
                outputMap.put(attrId, BeanHelper.getBeanProperty(newObject, fieldName, this));
            }
            return newObject;
        }
        return null;
    }

    /**
     * Converts the entity bean into context parameters in the given map, with the converter's
     * empty-relationship-key, key-attribute and forced-readable options switched on.
     */
    private void convertToContextParameters(Object entityBean, Map operationContext) throws RTXException {
        EntityBeanConverter entityBeanConverter = new EntityBeanConverter(entityId, this);
        entityBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
        entityBeanConverter.setConvertKeyAttributes(true);
        entityBeanConverter.setForceReadableFlag(true);
        entityBeanConverter.convertToContextParameters(entityBean, operationContext);
    }

    public void dispose() {
    }
}
