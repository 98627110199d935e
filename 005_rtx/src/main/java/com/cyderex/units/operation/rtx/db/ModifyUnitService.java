/*
 * Updates stored objects of one configured entity, either by loading them through a DataProvider
 * query and setting their properties or by running HQL updates against a list of key values. The
 * constructor reads the descriptor into the array of properties to change and the set of context
 * parameter names the unit reads. execute picks a session (the enclosing transaction's or a newly
 * opened one), runs a single or bulk modification, lets LOB persisters finish, flushes, and
 * returns the keys of the changed objects in a result bean. Bulk mode splits array-valued
 * parameters into one context per object and runs the single modification for each. inTransaction
 * registers a database and a file transaction in the operation context when none are there yet.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.QueryHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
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
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class ModifyUnitService extends AbstractDBService implements
    RTXOperationUnitService, RTXTransactionAware {
    /**
     * Resolved from the database id the model gives for entityId.
     */
    protected HibernateService hbService;
    protected DataProvider dataProvider;
    protected String entityId;
    /**
     * Set only when the BulkUpdate text is exactly "true"; any other text leaves bulk mode off.
     */
    protected boolean bulk;
    /**
     * Order matters: in HQL mode the j-th value of each key row is paired with the j-th id here.
     */
    protected List keyAttributeIds;
    /**
     * Non-derived modified attributes first, then modified roles, in descriptor order.
     */
    protected PersistentProperty[] properties;
    /**
     * Context keys this unit reads; bulk mode walks this set to size and split its input.
     */
    protected Set parameters;
    protected boolean useHQL;
    /**
     * Prefix of the context parameters "<keyCondition>.<attrId>" that supply key values when no
     * Query element is given.
     */
    protected String keyCondition;

    public ModifyUnitService(final String id, final RTXManager mgr, final Element descr)
	    throws RTXException {
	super(id, mgr, descr);
	ModelService ms = mgr.getModelService();
	this.bulk = "true".equals(descr.valueOf("BulkUpdate"));
	this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true,
		this);
	this.hbService = HibernateService.get(
		ms.getDatabaseId(this.entityId), this);
	this.keyAttributeIds = getManager().getModelService()
		.getKeyAttributeIds(this.entityId);
	Element fetchMode = DescriptorHelper.getChild(descr, "FetchMode", true,
		this);
	// Only the text "HQL" selects the HQL update path; anything else loads and modifies entity
	// objects.
	this.useHQL = "HQL".equals(fetchMode.getText());
	this.keyCondition = fetchMode.attributeValue("keyCondition", null);
	this.parameters = new HashSet();
	this.parameters.add(getId() + ".entityBeans");
	List propertyList = new ArrayList();
	// ModifiedAttributes is a "|"-separated list, so "a|b" yields two attribute ids.
	String[] modifiedAttributes = StringUtils.split(DescriptorHelper
		.getChildValue(descr, "ModifiedAttributes", true, this), "|");
	for (int i = 0; i < modifiedAttributes.length; i++) {
	    // Attributes whose model property "derived" is "true" get neither a property nor a
	    // parameter.
	    if (!"true".equals(ms.getAttributeProperty(modifiedAttributes[i],
		    "derived"))) {
		PersistentProperty.AttributeProperty attrProp = PersistentProperty
			.createAttributeProperty(modifiedAttributes[i], this);
		propertyList.add(attrProp);
		this.parameters.add(getId() + "." + attrProp.id);
		// BLOB attributes also read "<id>.<attrId>_name", which onModify uses to pick the LOB
		// persister.
		if (attrProp.blob) {
		    this.parameters.add(getId() + "." + attrProp.id + "_name");
		}
	    }
	}
	String[] modifiedRoles = StringUtils.split(DescriptorHelper
		.getChildValue(descr, "ModifiedRoles", true, this), "|");
	for (int i = 0; i < modifiedRoles.length; i++) {
	    PersistentProperty.RoleProperty roleProp = PersistentProperty
		    .createRoleProperty(modifiedRoles[i], this);
	    Iterator j = roleProp.getTargetKeyProperties().iterator();
	    while (j.hasNext()) {
		// One parameter per target key attribute, e.g. "<id>.<roleId>.<keyAttrId>".
		this.parameters.add(getId() + "." + roleProp.id + "."
			+ ((PersistentProperty.AttributeProperty) j.next()).id);
	    }
	    propertyList.add(roleProp);
	}
	this.properties = (PersistentProperty[]) propertyList
		.toArray(new PersistentProperty[0]);
	Element queryElem = DescriptorHelper.getChild(descr, "Query", false,
		this);
	// A Query element supplies both the objects to modify and extra parameters; without one, key
	// parameters are added only in HQL mode with a keyCondition, for getKeyValues to read.
	if (queryElem != null) {
	    this.dataProvider = new DataProvider(queryElem, this);
	    this.parameters.addAll(this.dataProvider.getParameters());
	} else {
	    if (!this.useHQL || this.keyCondition == null) {
		return;
	    }
	    Iterator iter = this.keyAttributeIds.iterator();
	    while (iter.hasNext()) {
		Object attr = iter.next();
		this.parameters.add(new StringBuilder(String.valueOf(this.keyCondition)).append(".").append(attr)
			.toString());
	    }
	    return;
	}
    }

    @Override
    public void inTransaction(final Map operationContext,
	    final Map sessionContext) throws RTXException {
	// Creating only when absent lets several units in one operation share the same database and
	// file transaction.
	DBTransaction tr = locateDBTransaction(this.hbService,
		operationContext);
	if (tr == null) {
	    createAndStoreDBTransaction(this.hbService, operationContext);
	}
	FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
	if (ft == null) {
	    BLOBHelper.createAndStoreFileTransaction(operationContext,
		    getManager());
	}
    }

    @Override
    public Object execute(final Map operationContext,
	    final Map sessionContext) throws RTXException {
	boolean inTransaction = false;
	Session hbSession = null;
	Set lobPersisterSet = new HashSet();
	try {
	    hbSession = locateTransactionSession(this.hbService,
		    operationContext);
	    // inTransaction records whether the session came from an enclosing transaction; its
	    // negation is the flag passed to flushAndClear, commit, rollback and close.
	    if (hbSession != null) {
		inTransaction = true;
	    } else {
		hbSession = openSession(this.hbService, operationContext,
			sessionContext);
	    }
	    MultiValueMap outputMap = new MultiValueMap();
	    if (this.bulk) {
		executeBulkModify(hbSession, operationContext,
			sessionContext, outputMap, lobPersisterSet);
	    } else {
		Object[] inputEntityBeans = BeanHelper
			.asObjectArray(operationContext.get(getId()
				+ ".entityBeans"));
		// Outside bulk mode only the first input entity bean is turned into context parameters;
		// further beans are ignored.
		if (!ArrayUtils.isEmpty(inputEntityBeans)) {
		    convertToContextParameters(inputEntityBeans[0], operationContext);
		}
		executeModify(hbSession, operationContext, sessionContext,
			outputMap, lobPersisterSet);
	    }
	    // Persisters finish their fields after every modification and before the flush.
	    Iterator persisterIter = lobPersisterSet.iterator();
	    while (persisterIter.hasNext()) {
		RTXLobPersister lobPersister = (RTXLobPersister) persisterIter.next();
		lobPersister.postUpdateField(hbSession, this);
	    }
	    flushAndClear(hbSession, !inTransaction);
	    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
	    Iterator keyIter = outputMap.keySet().iterator();
	    // Each key attribute becomes a property "<attrId>Array" holding the string keys of all
	    // modified objects, e.g. key "oid" gives "oidArray".
	    while (keyIter.hasNext()) {
		String attrId = (String) keyIter.next();
		BeanHelper.setBeanProperty(bean, attrId + "Array",
			outputMap.getCollection(attrId).toArray(), this);
	    }
	    commit(hbSession, !inTransaction);
	    return bean;
	} catch (Throwable ex) {
	    rollback(hbSession, !inTransaction);
	    logError("Could not execute service", ex);
	    return new ExtendedOperationUnitBean(false);
	} finally {
	    close(hbSession, !inTransaction);
	    // Streams are closed in finally, so they are released on failure as well as success.
	    Iterator streamIter = lobPersisterSet.iterator();
	    while (streamIter.hasNext()) {
		((RTXLobPersister) streamIter.next()).closeStreams();
	    }
	}
    }

    protected void executeBulkModify(final Session hbSession,
	    final Map operationContext, final Map sessionContext,
	    final MultiValueMap outputMap, final Set lobPersisterSet)
	    throws RTXException {
	Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext
		.get(getId() + ".entityBeans"));
	// single values and one-element arrays apply to every object
	int objectCount = 0;
	// Example: a scalar, a one-element array and a three-element array give objectCount 3; a later
	// two-element array then throws. Empty arrays are ignored, so if every value is an empty
	// array, or there are no parameters, no object is modified.
	Iterator paramIter = this.parameters.iterator();
	while (paramIter.hasNext()) {
	    String parameter = (String) paramIter.next();
	    Object value = operationContext.get(parameter);
	    if (value == null || !value.getClass().isArray()) {
		if (objectCount == 0) {
		    objectCount = 1;
		}
	    } else {
		int length = BeanHelper.getLengthAsArray(value);
		if (length == 1) {
		    objectCount = Math.max(objectCount, 1);
		} else if (length != 0 && objectCount <= 1) {
		    objectCount = length;
		} else if (length != 0 && length != objectCount) {
		    throw new RTXException(
			    "Lengths of input arrays differ (parameter: " + parameter + " " + length + "!=" + objectCount + ")");
		}
	    }
	}
	for (int i = 0; i < objectCount; i++) {
	    // Each object gets a fresh context: scalars and nulls are copied, multi-element arrays
	    // give element i, one-element arrays give element 0, and empty arrays leave the key
	    // absent.
	    Map objContext = new HashMap();
	    Iterator objParamIter = this.parameters.iterator();
	    while (objParamIter.hasNext()) {
		String parameter = (String) objParamIter.next();
		Object value = operationContext.get(parameter);
		if (value == null || !value.getClass().isArray()) {
		    objContext.put(parameter, value);
		} else {
		    int length = Array.getLength(value);
		    if (length > 1) {
			objContext.put(parameter, Array.get(value, i));
		    } else if (length == 1) {
			objContext.put(parameter, Array.get(value, 0));
		    }
		}
	    }
	    if (!ArrayUtils.isEmpty(inputEntityBeans)) {
		// With several beans the i-th bean goes with object i; a single bean applies to every
		// object.
		convertToContextParameters(inputEntityBeans[inputEntityBeans.length > 1 ? i : 0], objContext);
	    }
	    executeModify(hbSession, objContext, sessionContext, outputMap,
		    lobPersisterSet);
	    // Virtual files registered in the per-object context are merged back into the shared
	    // operation context.
	    BLOBHelper.mergeVirtualFiles(objContext, operationContext);
	}
    }

    protected void executeModify(final Session hbSession,
	    final Map operationContext, final Map sessionContext,
	    final MultiValueMap outputMap, final Set lobPersisterSet)
	    throws RTXException {
	if (this.useHQL) {
	    performModifyUsingHQL(hbSession, operationContext, sessionContext,
		    outputMap, lobPersisterSet);
	} else {
	    performModifyUsingEntities(hbSession, operationContext,
		    sessionContext, outputMap, lobPersisterSet);
	}
    }

    private void performModifyUsingEntities(final Session hbSession,
	    final Map operationContext, final Map sessionContext,
	    final MultiValueMap outputMap, final Set lobPersisterSet)
	    throws RTXException {
	// The query result is the set of objects to modify; each is changed in place through
	// entityHelper.
	List entityBeans = this.dataProvider.list(hbSession, operationContext,
		sessionContext);
	PersistentEntityHelper entityHelper = new PersistentEntityHelper(this) {
	    @Override
	    protected void onModify(final String entityId, final Object entity,
		    final PersistentProperty prop, final Object fieldValue)
		    throws RTXException {
		// For BLOB attributes, the persister is chosen from the "<id>.<attrId>_name" context value. It
		// is kept in lobPersisterSet so it can finish after all modifications and have its streams
		// closed in execute.
		if (prop.isBlob()) {
		    String streamParam = getId() + "." + prop.getAttributeProperty().getId() + "_name";
		    RTXLobPersister lobPersister = BLOBHelper.getLobPersister((String) this.ctx.get(streamParam));
		    if (lobPersister != null) {
			lobPersister.setupSaveUpdateField(this.hbSession, entity, prop,
				streamParam, this.serviceBean);
			lobPersisterSet.add(lobPersister);
		    }
		}
	    }
	};
	ModelService modelService = getManager().getModelService();
	Iterator beanIter = entityBeans.iterator();
	while (beanIter.hasNext()) {
	    Object entityBean = beanIter.next();
	    entityHelper.modify(this.entityId, entityBean, this.properties,
		    operationContext, hbSession);
	    // Key values are read from the object after modification through the model's field name
	    // and stored as strings, one entry per key attribute per object.
	    for (int j = 0; j < this.keyAttributeIds.size(); j++) {
		String attrId = (String) this.keyAttributeIds.get(j);
		String fieldName = modelService.getAttributeFieldName(attrId);
		outputMap.put(attrId, BeanHelper.asString(BeanHelper
			.getBeanProperty(entityBean, fieldName, this)));
	    }
	}
    }

    private void performModifyUsingHQL(final Session hbSession,
	    final Map operationContext, final Map sessionContext,
	    final Map outputMap, final Set lobPersisterSet) throws RTXException {
	List keyValues = null;
	// Keys come from the query when one is configured, otherwise from the keyCondition parameters.
	if (this.dataProvider != null) {
	    keyValues = QueryHelper.list(this.dataProvider.getQuery(hbSession,
		    operationContext, sessionContext), -1);
	} else {
	    keyValues = getKeyValues(operationContext);
	}
	// Nothing to update: the output map stays empty, so the result bean gets no key arrays.
	if (keyValues == null || keyValues.isEmpty()) {
	    logDebug("No objects to modify found");
	    return;
	}
	HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(
		this);
	// A missing or non-numeric configuration value becomes -1 through the toInt default.
	entityHelper.setMaxInCardinality(NumberUtils.toInt(this.hbService.getConfigProperty("cyderex.inClauseMaxCardinality"), -1));
	entityHelper.modifyObjects(this.entityId, keyValues, this.properties,
		operationContext, hbSession);
	Iterator keyIter = keyValues.iterator();
	while (keyIter.hasNext()) {
	    // Each key row is turned into strings, and position j is stored under the j-th key
	    // attribute.
	    String[] values = BeanHelper.asStringArray(keyIter.next());
	    for (int j = 0; j < this.keyAttributeIds.size(); j++) {
		String attrId = (String) this.keyAttributeIds.get(j);
		outputMap.put(attrId, values[j]);
	    }
	}
    }

    /**
     * Transposes per-attribute arrays into key rows: keys a and b with a=[1,2] and b=[x,y] give
     * rows [1,x] and [2,y]. Returns null when any key attribute has no values or the arrays differ
     * in length, which the caller treats as nothing to modify.
     */
    private List getKeyValues(final Map operationContext) throws RTXException {
	List valuesByAttribute = new ArrayList();
	ModelService ms = getManager().getModelService();
	Iterator attrIter = this.keyAttributeIds.iterator();
	while (attrIter.hasNext()) {
	    String attrId = (String) attrIter.next();
	    String[] values = BeanHelper.asStringArray(operationContext
		    .get(this.keyCondition + "." + attrId));
	    if (ArrayUtils.isEmpty(values)) {
		return null;
	    }
	    // Strings are converted to the model's Java type for the attribute so they match the
	    // stored key type.
	    valuesByAttribute.add(ConvertUtils.convert(values, ms
		    .getAttributeJavaType(attrId)));
	}
	int length = BeanHelper.asObjectArray(valuesByAttribute.get(0)).length;
	for (int i = 1; i < valuesByAttribute.size(); i++) {
	    if (BeanHelper.asObjectArray(valuesByAttribute.get(i)).length != length) {
		return null;
	    }
	}
	List keyValues = new ArrayList();
	for (int rowIndex = 0; rowIndex < length; rowIndex++) {
	    List row = new ArrayList();
	    for (int j = 0; j < valuesByAttribute.size(); j++) {
		row.add(BeanHelper.asObjectArray(valuesByAttribute.get(j))[rowIndex]);
	    }
	    keyValues.add(row.toArray());
	}
	return keyValues;
    }

    private void convertToContextParameters(final Object entityBean,
	    final Map operationContext) throws RTXException {
	EntityBeanConverter entityBeanConverter = new EntityBeanConverter(
		this.entityId, this);
	// Empty relation keys become null parameters, and key attributes are not converted, so the
	// bean never sets the key parameters.
	entityBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
	entityBeanConverter.setConvertKeyAttributes(false);
	entityBeanConverter.convertToContextParameters(entityBean,
		operationContext);
    }

    @Override
    public void dispose() {
    }
}
