/*
 * Creates persistent entity objects from operation-context parameters, as a descriptor element
 * configures, and reports their BLOB and key values. The constructor reads the entity, the flags,
 * and the Field and Association entries, and gathers every context key the unit reads into
 * parameters. execute either joins an existing transaction session or opens its own, and can
 * delete all rows of the entity first. It then calls createObject once, or once per object through
 * bulkCreateObjects, which slices array parameters into one context per object. createObject fills
 * a new bean, links associations found by HQL queries, saves it, and appends its BLOB and key
 * values to a multi-value output map; the LOB persisters collected along the way are post-updated
 * before the final flush and have their streams closed at the end.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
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
import org.hibernate.Query;
import org.hibernate.Session;

public class CreateUnitService extends AbstractDBService implements
		RTXOperationUnitService, RTXTransactionAware {

	/**
	 * Hibernate service for the database that holds the configured entity; it also supplies the
	 * BLOB and CLOB persisters.
	 */
	private HibernateService hbService;

	private Class entityClass;

	/**
	 * Every context key this unit reads: the entity-beans key, each field parameter, a '_name' key
	 * for each BLOB field and each association query input. bulkCreateObjects uses it both to
	 * count objects and to build each per-object context.
	 */
	protected Set parameters;

	/**
	 * Descriptors parsed from the Field and Association child elements, in document order.
	 */
	private List fields, associations;

	private boolean bulk;

	private String entityId;

	/**
	 * Key attribute ids of the entity; createObject reports each one's value in the output map.
	 */
	private List keyAttributeIds;

	/**
	 * When true, an object is skipped if none of its notBlank fields got a non-blank value; if no
	 * field is marked notBlank, every object is skipped.
	 */
	private boolean skipBlankRecords;

	private boolean deleteAllBefore;

	public CreateUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		ModelService ms = mgr.getModelService();
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		// Each flag is true only for the exact text "true"; any other text gives false.
		deleteAllBefore = "true".equals(descr.valueOf("DeleteAllBefore"));
		hbService = HibernateService.get(getManager().getModelService()
				.getDatabaseId(entityId), this);
		bulk = "true".equals(descr.valueOf("BulkInsert"));
		skipBlankRecords = "true".equals(descr.valueOf("SkipBlankRecords"));

		entityClass = ms.getEntityClass(entityId);
		keyAttributeIds = ms.getKeyAttributeIds(entityId);

		parameters = new HashSet();
		// The entity-beans key is always a parameter, so its array length also counts in
		// bulkCreateObjects.
		parameters.add(getId() + ".entityBeans");

		fields = new ArrayList();
		Iterator iter = descr.selectNodes("Field").iterator();
		while (iter.hasNext()) {
			DescriptorBeans.AttributeDescr field = new DescriptorBeans.AttributeDescr((Element) iter
					.next(), ms);
			fields.add(field);
			parameters.add(field.parameter);
			if (field.blob) {
				// BLOB fields also read an optional file name from the parameter plus '_name'.
				parameters.add(field.parameter + "_name");
			}
		}

		associations = new ArrayList();
		Iterator associationIter = descr.selectNodes("Association").iterator();
		while (associationIter.hasNext()) {
			DescriptorBeans.RelationshipDescr associationConfig = new DescriptorBeans.RelationshipDescr(
					(Element) associationIter.next(), ms);
			associations.add(associationConfig);
			Iterator iterator = associationConfig.queryInputs.iterator();
			while (iterator.hasNext()) {
				DescriptorBeans.QueryInput queryInput = (DescriptorBeans.QueryInput) iterator.next();
				parameters.add(queryInput.parameter);
			}
		}
	}

	/**
	 * Stores a DB transaction for this unit's Hibernate service and a file transaction in the
	 * operation context, each only if none is there yet.
	 */
	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
		DBTransaction tr = AbstractDBService.locateDBTransaction(hbService,
				operationContext);
		if (tr == null) {
			AbstractDBService.createAndStoreDBTransaction(hbService,
					operationContext);
		}
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		if (ft == null) {
			BLOBHelper.createAndStoreFileTransaction(operationContext, getManager());
		}
	}
	
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean output = null;
		boolean inTransaction = false;
        Session hbSession = null;
		Set lobPersisterSet = new HashSet();
		try {
			try {
				// A session already found in the operation context counts as an outer transaction,
				// and every commit, rollback and close below is passed !inTransaction.
				hbSession = locateTransactionSession(hbService, operationContext);
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession = openSession(hbService, operationContext, sessionContext);
				}
				if (deleteAllBefore) {
					// With its own session, the deletion is committed at once and a new
					// transaction is begun for the inserts; inside an outer transaction the
					// deletion stays part of that transaction.
					new HQLPersistentEntityHelper(this).deleteAll(entityId,
							hbSession, operationContext);
					if (!inTransaction) {
						commit(hbSession, true);
						hbSession.beginTransaction();
					}
				}
				Map outputMap = new MultiValueMap();
				List createdObjects = new ArrayList();
				if (bulk) {
					createdObjects.addAll(bulkCreateObjects(hbSession,
							operationContext, outputMap, lobPersisterSet));
				} else {
					// Single mode uses only the first input entity bean, written straight into the
					// operation context.
					Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext.get(
							 getId() + ".entityBeans"));
					if (!ArrayUtils.isEmpty(inputEntityBeans)) {
						convertToContextParameters(inputEntityBeans[0], operationContext);
					}
					Object newObj = createObject(hbSession, operationContext,
							outputMap, lobPersisterSet);
					if (newObj != null) {
						createdObjects.add(newObj);
					}
				}
				logOIDs("", createdObjects, entityId, operationContext, this);
				// Persisters are post-updated only after all objects exist, and before the final
				// flush.
				Iterator lobIter = lobPersisterSet.iterator();
				while (lobIter.hasNext()) {
					RTXLobPersister lobPersister = (RTXLobPersister) lobIter.next();
					lobPersister.postUpdateField(hbSession, this);
				}
				flushAndClear(hbSession, !inTransaction);
				output = new ExtendedOperationUnitBean();
				Iterator fieldIter = fields.iterator();
				while (fieldIter.hasNext()) {
					DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr) fieldIter.next();
					// Each field's input is echoed back, sized to the number of created objects by
					// computeOutputValue.
					output.put(field.attrId+"Array", 
							computeOutputValue(operationContext.get(field.parameter), createdObjects.size()));
				}
				Iterator outputKeyIter = outputMap.keySet().iterator();
				while (outputKeyIter.hasNext()) {
					String attrId = (String) outputKeyIter.next();
					// Since outputMap is a MultiValueMap, each attrId holds one value for each
					// created object.
					output.put(attrId+"Array", ((Collection) outputMap.get(attrId)).toArray());
				}
				commit(hbSession, !inTransaction);
			} catch (Throwable e) {
				rollback(hbSession, !inTransaction);
				logError("Could not execute service", e);
				output = new ExtendedOperationUnitBean(false);
			}
		} finally {
			close(hbSession, !inTransaction);
			// LOB streams are closed whether or not the work succeeded.
			Iterator lobIter = lobPersisterSet.iterator();
			while (lobIter.hasNext()) {
				RTXLobPersister lobPersister = (RTXLobPersister) lobIter.next();
				lobPersister.closeStreams();
			}
		}
		return output;
	}

	/**
	 * Spreads one value over size slots when size is not 1. For example, "x" with size 3 gives [x,
	 * x, x], and a one-element array is unwrapped first. A longer array is returned as it is, an
	 * empty array gives null, and a size of 0 gives an empty array. A null value or a size of 1
	 * returns the value unchanged.
	 */
	private static Object computeOutputValue(Object value, int size) {
		Object[] values;
		if (value != null && size != 1) {
			if (value.getClass().isArray()) {
				if  (((Object[]) value).length == 0) {
					return null;
				} 
				if  (((Object[]) value).length > 1) {
					return value;
				} 
				value = ((Object[]) value)[0];
			}
			values = new Object[size];
			for (int i = 0; i < values.length; i++) {
				values[i] = value;
			}
			return values;
		}
		return value;
	}

	protected List bulkCreateObjects(Session hbSession, Map operationContext,
			Map outputMap, Set lobPersisterSet) throws RTXException {
		Object[] inputEntityBeans = BeanHelper.asObjectArray(operationContext
				.get(getId() + ".entityBeans"));
		// This first pass finds the object count. A scalar or null value counts as 1, a
		// one-element array is shared by all objects, an empty array is ignored, and all longer
		// arrays must share one length. For example, lengths 3 and 1 plus a scalar give 3, while
		// lengths 3 and 2 throw whichever is read first.
		Iterator iter = parameters.iterator();
		int objectCount = 0;
		while (iter.hasNext()) {
			String parameter = (String) iter.next();
			Object value = operationContext.get(parameter);
			if (value != null && value.getClass().isArray()) {
				int length = BeanHelper.getLengthAsArray(value);
				if (length == 1) {
					objectCount = Math.max(objectCount, 1);
				} else if (length == 0 || objectCount > 1) {
					if (length != 0 && length != objectCount) {
						throw new RTXException(
								"Lengths of input arrays differ (parameter: "
										+ parameter + " " + length + "!="
										+ objectCount + ")");
					}
				} else {
					objectCount = length;
				}
			} else {
				if (objectCount == 0) {
					objectCount = 1;
				}
			}
		}
		// Each object's context gets the operation's file transaction, found by its type.
		Map fileTransactions = new HashMap();
		Iterator ctxIter = operationContext.entrySet().iterator();
		while (ctxIter.hasNext()) {
			Map.Entry ctxEntry = (Map.Entry) ctxIter.next();
			if (ctxEntry.getValue() instanceof FileTransaction) {
				fileTransactions.put(ctxEntry.getKey(), ctxEntry.getValue());
			}
		}
		List createdObjects = new ArrayList();
		for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
			// A fresh map per object, so values set for one object never carry over to the next.
			Map objContext = new HashMap(fileTransactions);
			iter = parameters.iterator();
			while (iter.hasNext()) {
				String parameter = (String) iter.next();
				Object value = operationContext.get(parameter);
				// An array longer than one gives its element at objectIndex, a one-element array
				// gives its element to every object, and an empty array leaves the key unset. A
				// non-array value, including null, is copied as it is.
				if (value != null && value.getClass().isArray()) {
					int length = Array.getLength(value);
					if (length > 1) {
						objContext.put(parameter, Array.get(value, objectIndex));
					} else if (length == 1) {
						objContext.put(parameter, Array.get(value, 0));
					}
				} else {
					objContext.put(parameter, value);
				}
			}
			if (!ArrayUtils.isEmpty(inputEntityBeans)) {
				convertToContextParameters(inputEntityBeans.length > 1
						? inputEntityBeans[objectIndex] : inputEntityBeans[0], objContext);
			}
			Object newObj = createObject(hbSession, objContext, outputMap,
					lobPersisterSet);
			// Virtual files that createObject registered in the per-object context are merged back
			// into the operation context.
			BLOBHelper.mergeVirtualFiles(objContext, operationContext);
			if (newObj != null) {
				createdObjects.add(newObj);
			}
		}
		return createdObjects;
	}

	protected Object createObject(Session hbSession, Map operationContext,
			Map outputMap, Set lobPersisterSet) throws RTXException {
		ModelService ms = getManager().getModelService();
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		RTXBLOBService blobService = getManager().getBLOBService();
		Object newObject = BeanHelper.newInstance(entityClass, this);
		boolean allFieldsBlank = true;
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr) fieldIter.next();
			Object value = BeanHelper.asObject(operationContext.get(field.parameter));
			// A null value or the "$$NULL$$" marker leaves the bean property unset.
			if (value == null || "$$NULL$$".equals(value)) {
				continue;
			}
			if (field.blob) {
				RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value,
						getManager());
				if (BLOBHelper.isEmpty(blobData)) {
					continue;
				}
				blobData.setTransaction(operationContext);
				String storageType = ms.getAttributeProperty(field.attrId,
						"storageType");
				String refFieldName = ms.getBLOBRefFieldName(field.attrId);
				String blobName = BLOBHelper.getBLOBName(operationContext.get(field.parameter
						+ "_name"));
				// The name falls back from the '_name' parameter to the BLOB data's own name, then
				// to a default for the attribute.
				blobName = BLOBHelper.getDefaultBLOBNameIfEmpty(StringUtils.defaultIfEmpty(
						blobName, blobData.getName()), field.attrId, this);
				// Database storage writes the bytes into the binary field through a persister and
				// puts the name in the reference field. Any other storage type writes a file and
				// stores its relative path in the reference field instead.
				if ("database".equals(storageType)) {
					if (StringUtils.isBlank(blobName)) {
						blobName = StringUtils.defaultIfEmpty(
								ms.getAttributeProperty(field.attrId, "name"),
								field.attrId);
					}
					RTXLobPersister blobPersister = hbService.createBlobPersister();
					blobPersister.updateField(newObject,
							ms.getBLOBBinaryFieldName(field.attrId), blobData,
							hbSession, this);
					// Kept so that execute can post-update it once all objects exist and close its
					// streams at the end.
					lobPersisterSet.add(blobPersister);
					if (getLog().isTraceEnabled()) {
						logTrace("Setting bean property '" + field + "' value to '"
								+ refFieldName + "'");
					}
					BeanHelper.setBeanProperty(newObject, refFieldName, blobName, this);
				} else {
					File targetFile = blobService
							.getNewFile(blobName, field.attrId);
					// Under the "overwrite" upload policy, the current target file is backed up in
					// the file transaction before it is written.
					if (ft != null && "overwrite".equals(ms.getAttributeProperty(field.attrId, "uploadPolicy"))) {
						ft.backupFile(targetFile);
					}
					if (hbService.isVolatileDatabase()) {
						// For a volatile database the file is registered as virtual; the flag says
						// whether the entity's duration is "volatileApplication".
						BLOBHelper.registerVirtualFile(operationContext, targetFile,
								"volatileApplication".equals(ms.getEntityProperty(entityId, "duration")));
					}
					blobService.writeBLOB(blobData, targetFile);
					String path = blobService.getRelativePath(targetFile);
					if (getLog().isTraceEnabled()) {
						logTrace("Setting bean property '" + field + "' value to '"
								+ refFieldName + "'");
					}
					BeanHelper.setBeanProperty(newObject, refFieldName, path, this);
					if (ft != null) {
						ft.addAddedFile(path);
					}
				}
				// Only fields marked notBlank can make the record count as non-blank.
				if (field.notBlank) {
					allFieldsBlank = false;
				}
			} else if (field.type.equals("text") && field.clob) {
				RTXLobPersister clobPersister = hbService.createClobPersister();
				clobPersister.updateField(newObject,
						ms.getCLOBFieldName(field.attrId), value, hbSession, this);
				lobPersisterSet.add(clobPersister);
				if (!BeanHelper.isNullOrEmptyString(value) && field.notBlank) {
					allFieldsBlank = false;
				}
			} else {
				String stringValue = BeanHelper.asString(value);
				// A password value is encrypted with the attribute's cryptAlgorithm before
				// conversion; with no algorithm, or none returned by CryptHelper, the text is kept
				// as given.
				if (field.type.equals("password")) {
					String algorithm = ms.getAttributeProperty(field.attrId,"cryptAlgorithm");
					if (!StringUtils.isBlank(algorithm)) {
						CryptAlgorithm crypter = CryptHelper.getCryptAlgorithm(algorithm);
						if (crypter != null) {
							stringValue = crypter.encrypt(stringValue);							
						}
					}
				}
				Object typedValue = ConvertUtils.convert(stringValue, field.javaClass);
				if (getLog().isTraceEnabled()) {
					logTrace("Setting bean property '" + field + "' value to '"
							+ value + "'");
				}
				BeanHelper.setBeanProperty(newObject, field.name, typedValue, this);
				if (!BeanHelper.isNullOrEmptyString(typedValue) && field.notBlank) {
					allFieldsBlank = false;
				}
			}
		}
		if (allFieldsBlank && skipBlankRecords) {
			return null;
		}
		int targetCount = 0;
		Set objectsToUpdate = new HashSet();
		Iterator associationIter = associations.iterator();
		while (associationIter.hasNext()) {
			DescriptorBeans.RelationshipDescr association = (DescriptorBeans.RelationshipDescr) associationIter
					.next();
			// Maps each query input id to its typed value array; this local hides the parameters
			// field.
			Map parameters = new HashMap();
			boolean allParamsSet = true;
			Iterator queryInputIter = association.queryInputs.iterator();
			while (queryInputIter.hasNext()) {
				DescriptorBeans.QueryInput queryInput = (DescriptorBeans.QueryInput) queryInputIter.next();
				String[] values = BeanHelper.asStringArray(operationContext.get(
						queryInput.parameter));
				// An empty or missing input skips this whole association.
				if (ArrayUtils.isEmpty(values)) {
					allParamsSet = false;
					break;
				}
				Object[] typedValues = (Object[]) ConvertUtils.convert(
						values, queryInput.javaClass);
				parameters.put(queryInput.id, typedValues);
				// targetCount takes the last input's length, and every other input array must be
				// at least that long because each one is indexed by targetIndex.
				targetCount = typedValues.length;
				if (getLog().isTraceEnabled()) {
					logTrace("Setting parameter " + queryInput.id + "="
							+ ArrayUtils.toString(typedValues));
				}
			}
			if (allParamsSet) {
				// execute query and build relationship
				Query query = hbSession.createQuery(association.queryString);
				// One query runs per target index, and each is expected to return at most one
				// object.
				for (int targetIndex = 0; targetIndex < targetCount; targetIndex++) {
					Iterator entryIter = parameters.entrySet().iterator();
					while (entryIter.hasNext()) {
						Map.Entry entry = (Map.Entry) entryIter.next();
						query.setParameter((String) entry.getKey(), 
								((Object[]) entry.getValue())[targetIndex]);
					}
					Object assocObject = query.uniqueResult();
					if (assocObject != null) {
						if (getLog().isTraceEnabled()) {
							logTrace("Retrieved object: " + assocObject);
						}
						if (association.isDirect) {
							// For one-to-one, the object currently linked to the target through
							// its inverse role is unlinked and updated first, so the target ends
							// up linked only to the new object.
							if (association.isOneToOne) {
								String inverseRoleName = association.inverseName;
								Object brother = BeanHelper.getBeanProperty(
										assocObject, inverseRoleName, this);
								if (brother != null) {
									BeanHelper.setBeanProperty(brother,
											association.name, null, this);
									hbSession.update(brother);
								}
							}
							// A many-valued role adds the target to the existing Set property; a
							// property of any other type is left as it is.
							if (association.isMaxCardMany) {
								Object connectedObjects = BeanHelper.getBeanProperty(
										newObject, association.name, this);
								if (connectedObjects instanceof Set) {
									((Set) connectedObjects).add(assocObject);
								}
							} else {
								BeanHelper.setBeanProperty(newObject, association.name,
										assocObject, this);
							}
						} else {
							// Links on the inverse side need the new object saved first, so they
							// are deferred until after the save.
							objectsToUpdate.add(new Pair(assocObject, association.inverseName));
						}
						// A single-valued role stops at the first target found; a null result
						// moves on to the next index.
						if (!association.isMaxCardMany) {
							break;
						}
					}
				}
			}
		}
		// The save is flushed before the deferred links, so the new object's row is written before
		// other objects are updated to refer to it.
		hbSession.save(newObject);
		hbSession.flush();
		if (!objectsToUpdate.isEmpty()) {
			Iterator pairIter = objectsToUpdate.iterator();
			while (pairIter.hasNext()) {
				Pair pair = (Pair) pairIter.next();
				// Each deferred target gets the new object added to its Set role or set as its
				// single value, and is then updated.
				if (pair.first != null) {
					Object connectedObjects = BeanHelper.getBeanProperty(
							pair.first, (String) pair.second, this);
					if (connectedObjects instanceof Set) {
						((Set) connectedObjects).add(newObject);
					} else {
						BeanHelper.setBeanProperty(pair.first, (String) pair.second,
								newObject, this);
					}
					hbSession.update(pair.first);
				}
			}
			hbSession.flush();
		}
		// Clearing the session detaches the new object; the output values below are read from the
		// detached bean.
		hbSession.clear();
		BeanHelper.updateBLOBData(entityId, newObject, this);
		Iterator blobFieldIter = fields.iterator();
		while (blobFieldIter.hasNext()) {
			DescriptorBeans.AttributeDescr field = (DescriptorBeans.AttributeDescr) blobFieldIter.next();
			if (field.blob) {
				// Values are appended for each object, since outputMap is a MultiValueMap.
				outputMap.put(field.attrId,
						BeanHelper.getBeanProperty(newObject, field.name, this));
			}
		}
		for (int keyIndex = 0; keyIndex < keyAttributeIds.size(); keyIndex++) {
			String attrId = (String) keyAttributeIds.get(keyIndex);
			String fieldName = ms.getAttributeFieldName(attrId);
			outputMap.put(attrId, BeanHelper.getBeanProperty(newObject, fieldName, this));
		}
		return newObject;
	}

	/**
	 * Writes the entity bean's values into the given context as parameters, so that createObject
	 * reads them like ordinary inputs.
	 */
	private void convertToContextParameters(Object entityBean, Map operationContext) throws RTXException {
        EntityBeanConverter entityBeanConverter = new EntityBeanConverter(entityId, this);
        entityBeanConverter.setConvertEmptyRelKeyToNullParameter(true);
        entityBeanConverter.setConvertKeyAttributes(true);
        entityBeanConverter.setForceReadableFlag(true);
        entityBeanConverter.convertToContextParameters(entityBean, operationContext);
	}

	/**
	 * Nothing to release here, because the LOB persister streams are closed at the end of each
	 * execute.
	 */
	public void dispose() {
	}

}
