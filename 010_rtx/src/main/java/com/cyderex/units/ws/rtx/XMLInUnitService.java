/*
 * Imports entity instances and relationships from an XML document into Hibernate-backed databases
 * or into virtual entity tables held in the session context, as directed by an XMLInUnit
 * descriptor. The constructor reads the InEntity and InRelationship descriptor nodes and collects
 * the Hibernate services they need, and inTransaction makes sure each of those services has a
 * database transaction in the operation context. execute imports every entity before any
 * relationship: each entity import updates matching objects or creates new ones and returns the
 * key values of what it touched. Those keys are gathered per entity id and per ancestor id, and
 * relationship imports use them to find their endpoint objects. Failures are caught in execute and
 * reported through the result bean instead of being thrown.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

public class XMLInUnitService extends AbstractDBService implements RTXOperationUnitService, RTXTransactionAware {

	/**
	 * InEntity descriptor nodes; execute processes them in document order.
	 */
	private List entities;
	/**
	 * InRelationship descriptor nodes; execute processes them only after all entities have been
	 * imported.
	 */
	private List relationships;
	/**
	 * When true, input elements use lowercase or hyphenated names (instance, relationship,
	 * source-oid, blob-name), and every check of the useNames option treats it as false.
	 */
	private boolean oldDocStyle;
	/**
	 * Hibernate services for the databases named by any entity or relationship; being a Set, a
	 * service shared by several descriptor nodes is held once.
	 */
	private Set hbServices;
	private ModelService ms = getManager().getModelService();
	private RTXBLOBService blobService = getManager().getBLOBService();

	public XMLInUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		Element unit = DescriptorHelper.getChild(descr, "XMLInUnit", true,
				this);
		this.entities = unit.selectNodes("InEntity");
		this.relationships = unit.selectNodes("InRelationship");
		this.oldDocStyle = "true".equals(unit
				.valueOf("@oldDocStyle"));

		// Services for DB transactions
		hbServices = new HashSet();
		ModelService ms = getManager().getModelService();
		Iterator entityIter = entities.iterator();
		while (entityIter.hasNext()) {
			Element entity = (Element) entityIter.next();
			// A blank database id adds no service, so that entity plays no part in the
			// transactions opened by inTransaction.
			String db = ms.getDatabaseId(entity.attributeValue("entity"));
			if (!StringUtils.isBlank(db)) {
				hbServices.add(getManager().getService(
						db + ".hibernate", HibernateService.class));
			}
		}
		Iterator relIter = relationships.iterator();
		while (relIter.hasNext()) {
			Element rel = (Element) relIter.next();
			String db = ms.getDatabaseId(rel.attributeValue("rel"));
			if (!StringUtils.isBlank(db)) {
				hbServices.add(getManager().getService(
						db + ".hibernate", HibernateService.class));
			}
		}
	}

	/**
	 * For each collected Hibernate service, creates and stores a database transaction in the
	 * operation context unless one is already found there. A transaction that already exists is
	 * left untouched.
	 */
	public void inTransaction(Map operationContext, Map sessionContext)
			throws RTXException {
		Iterator hbServiceIter = hbServices.iterator();
		while (hbServiceIter.hasNext()) {
			HibernateService hbService = (HibernateService) hbServiceIter
					.next();
			DBTransaction tr = locateDBTransaction(hbService,
					operationContext);
			if (tr == null) {
				createAndStoreDBTransaction(hbService, operationContext);
			}
		}
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		try {
			// The input document is read from the operation context under this unit's id plus
			// ".input"; for an id of "load" the key is "load.input".
			Document doc = (Document) BeanHelper.asObject(operationContext
					.get(getId() + ".input"));
			// A missing input counts as success: the bean gets no key arrays and nothing is
			// imported.
			if (doc == null) {
				bean.setResultCode("success");
				return bean;
			}
			Element root = doc.getRootElement();
			if (root == null) {
				throw new RTXException("Missing document root element");
			}

			if (getLog().isTraceEnabled()) {
				logTrace("Input document: " + SystemUtils.LINE_SEPARATOR
						+ XMLUtils.toString(doc));
			}

			// Import entities
			Map entityKeyMap = new HashMap();
			logDebug("Importing entities");
			Iterator entityIter = entities.iterator();
			while (entityIter.hasNext()) {
				Element entity = (Element) entityIter.next();
				Map keyMap = null;
				// Only a duration of exactly "volatile" selects the virtual-table path; any other
				// value, or no value at all, goes to the database path.
				if ("volatile".equals(entity.valueOf("@duration"))) {
					keyMap = importVolatileEntity(root, entity, operationContext,
							sessionContext);
				} else {
					keyMap = importPersistentEntity(root, entity,
							operationContext, sessionContext);
				}
				fillKeys(bean, keyMap);
				
				// Save keys for each hierarchy
				if (!keyMap.isEmpty()) {
					String entId = entity.valueOf("@entity");
					List genList = ms.getAncestorEntityIdsAndSelf(entId);
					Iterator genIter = genList.iterator();
					while(genIter.hasNext()) {
						Object key = genIter.next();
						Map map = (Map)entityKeyMap.get(key);
						if (map != null) {
							// Merging with putAll means that when two entities share an ancestor
							// and produce the same instance key, the later entity's key list
							// replaces the earlier one under that ancestor.
							map.putAll(keyMap);
						} else {
							entityKeyMap.put(key, new HashMap(keyMap));
						}
					}
				}
			}

			// Import relationships
			logDebug("Importing relationships");
			// Relationships must follow entity import because both relationship paths resolve
			// endpoint objects through entityKeyMap.
			Iterator relIter = relationships.iterator();
			while (relIter.hasNext()) {
				Element rel = (Element) relIter.next();
				if ("volatile".equals(rel.valueOf("@duration"))) {
					importVolatileRelationship(root, rel, operationContext,
							sessionContext, entityKeyMap);
				} else {
					importPersistentRelationship(root, rel,
							operationContext, sessionContext, entityKeyMap);
				}
			}

			// Set result code
			bean.setResultCode("success");
		} catch (Throwable e) {
			fail("An exception occurred importing elements", e, bean);
		}
		return bean;
	}

	/**
	 * Flattens an entity's key map into one array per key attribute. For each attribute id the
	 * bean receives an entry named id plus "Array". For example, instance key maps {code=A} and
	 * {code=B} yield "codeArray" = [A, B]. The order of the values follows HashMap iteration over
	 * the instance keys, not document order.
	 */
	private void fillKeys(ExtendedOperationUnitBean bean, Map keyMap) {
		MultiMap valuesByKeys = new MultiValueMap();
		Iterator keyMapIter = keyMap.values().iterator();
		while(keyMapIter.hasNext()) {
			List objectKeysList = (List)keyMapIter.next();
			Iterator objectKeysIter = objectKeysList.iterator();
			while(objectKeysIter.hasNext()) {
				valuesByKeys.putAll((Map)objectKeysIter.next());
			}
		}
		Iterator attrIter = valuesByKeys.keySet().iterator();
		while(attrIter.hasNext()) {
			String attrId = (String)attrIter.next();
			Object[] values = ((Collection)valuesByKeys.get(attrId)).toArray();
			bean.put(attrId + "Array", values);
		}
	}

	/**
	 * Import persistent entity.
	 *
	 * @throws RTXException
	 *             if something goes wrong
	 */
	protected Map importPersistentEntity(Element root, Element entity,
			Map operationContext, Map sessionContext) throws RTXException {
		Map keyMap = new HashMap();
		// DeleteAllBefore is read as the text of a child element, whereas useNames and
		// updatePolicy are read as attributes.
		boolean deleteAllBefore = "true"
				.equals(entity.valueOf("DeleteAllBefore"));
		boolean useNames = "true".equals(entity.valueOf("@useNames"))
				&& !oldDocStyle;
		// KeyAttributes is optional and holds a "|"-separated list, so "code|year" gives ["code",
		// "year"]. When it is absent the array is empty or null, and every instance then creates a
		// new object.
		String[] keyAttributes = StringUtils.split(DescriptorHelper
				.getChildValue(entity, "KeyAttributes", false, this), "|");

		// Look for instance nodes
		String entityId = entity.valueOf("@entity");
		Class entityClass = ms.getEntityClass(entityId);
		// With useNames the instances are found under an element named after the short class name,
		// such as "Customer/Instance". Otherwise they are found under any element whose id
		// attribute equals the entity id, such as "*[@id = 'cust']/Instance".
		String entityXPath = useNames ? ClassUtils
				.getShortClassName(entityClass)
				: "*[@id = '" + entityId + "']";
		entityXPath += oldDocStyle ? "/instance" : "/Instance";
		List instances = root.selectNodes(entityXPath);
		logDebug("Found " + instances.size() + " instance(s) using xpath:"
				+ entityXPath);
		// Returns before any session is obtained, so DeleteAllBefore has no effect when the
		// document holds no instances of this entity.
		if (instances.isEmpty()) {
			return new HashMap();
		}

		// Prepare for processing
		String updatePolicy = entity.valueOf("@updatePolicy");
		String dbId = getManager().getModelService().getDatabaseId(entityId);
		HibernateService hbService = null;
		Session hbSession = null;
		boolean inTransaction = false;
		Set lobPersisterSet = new HashSet();

		try {
			// Open session and possibly transaction
			hbService = (HibernateService) getManager().getService(
					dbId + ".hibernate", HibernateService.class);
			hbSession = locateTransactionSession(hbService, operationContext);
			// Records whether the session was borrowed from the operation's transaction (true) or
			// opened here (false). The negated flag is passed to every flush, commit, rollback and
			// close helper below.
			inTransaction = hbSession != null;
			if (hbSession == null) {
				hbSession = openSession(hbService, operationContext,
						sessionContext);
			}

			// Delete previous istances, if necessary
			if (deleteAllBefore && hbService.isVolatileDatabase()) {
				new HQLPersistentEntityHelper(this).deleteAll(entityId,
						hbSession, operationContext);
			}

			// Process instances
			List entityObjects = new ArrayList();
			Iterator instanceIter = instances.iterator();
			while (instanceIter.hasNext()) {
				Element instance = (Element) instanceIter.next();
				String instanceKey = getOIDKey(entity, instance);
				// With key attributes configured, existing objects whose key fields equal the
				// instance's key values are updated in place instead of creating a new object.
				// More than one object may match, and all of them are updated.
				if (!ArrayUtils.isEmpty(keyAttributes)) {
					// Search for object with keys
					Map values = getValues(entity, keyAttributes, instance);
					List objects = getObjects(hbSession, entityId, values);
					if (!objects.isEmpty()) {
						// Update objects
						entityObjects.addAll(objects);
						List objectKeysList = new ArrayList();
						Iterator objectIter = objects.iterator();
						while(objectIter.hasNext()) {
							Object object = objectIter.next();
							// "noAction" leaves matched objects unchanged but still records their
							// keys. "overwrite" sets preserveNull, so fields missing from the
							// instance are written as null. Any other policy skips missing fields.
							// Key fields are never rewritten on update.
							if (!"noAction".equals(updatePolicy)) {
								updateObject(object, instance, entity, "overwrite".equals(updatePolicy), 
										true, operationContext, 
										hbService, hbSession, lobPersisterSet);
								// Each updated object is flushed at once, so a database error
								// surfaces at the offending instance.
								hbSession.update(object);
								hbSession.flush();
							}
							objectKeysList.add(getKeys(entity, object));
						}
						keyMap.put(instanceKey, objectKeysList);
						continue;
					}
				}

				// Create new object
				Object newObject = BeanHelper.newInstance(entityClass, this);
				entityObjects.add(newObject);
				updateObject(newObject, instance, entity, true, false, operationContext, hbService, hbSession, lobPersisterSet);
				hbSession.save(newObject);
				List objectKeysList = new ArrayList();
				objectKeysList.add(getKeys(entity, newObject));
				keyMap.put(instanceKey, objectKeysList);
				hbSession.flush();
			}
			
			// Post update fields
			Iterator lobIter = lobPersisterSet.iterator();
			while(lobIter.hasNext()) {
				RTXLobPersister lobPersister = (RTXLobPersister)lobIter.next();
				lobPersister.postUpdateField(hbSession, this);
			}

			// Logging result
			logOIDs("ENTITY=" + entityId, entityObjects, entityId,
							operationContext, this);

			// Commit
			flushAndClear(hbSession, !inTransaction);
			commit(hbSession, !inTransaction);
	
		} catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			throw new RTXException("An exception occurred processing data for '"
					+ entityId + "'", e);
		} finally {
			// Runs on both success and failure, so every collected LOB persister has its streams
			// closed even after an exception.
			close(hbSession, !inTransaction);
			Iterator lobIter = lobPersisterSet.iterator();
			while(lobIter.hasNext()) {
				((RTXLobPersister)lobIter.next()).closeStreams();
			}
		}

		// Return key map
		return keyMap;
	}

	/**
	 * Import volatile entity.
	 *
	 * @throws RTXException
	 *             if something goes wrong
	 */
	protected Map importVolatileEntity(Element root, Element entity,
			Map operationContext, Map sessionContext) throws RTXException {
		// Mirrors the persistent import but works on the VirtualEntityTable for this entity in the
		// session context. It uses no Hibernate session or LOB persisters.
		Map keyMap = new HashMap();
		boolean useNames = "true".equals(entity
				.valueOf("@useNames"))
				&& !oldDocStyle;
		boolean deleteAllBefore = "true".equals(entity
				.valueOf("DeleteAllBefore"));
		String[] keyAttributes = StringUtils.split(DescriptorHelper
				.getChildValue(entity, "KeyAttributes", false, this), "|");
		String entityId = entity.valueOf("@entity");
		String updatePolicy = entity.valueOf("@updatePolicy");

		// Look for instance nodes
		Class entityClass = ms.getEntityClass(entityId);
		String entityXPath = useNames ? ClassUtils
				.getShortClassName(entityClass)
				: "*[@id = '" + entityId + "']";
		entityXPath += oldDocStyle ? "/instance" : "/Instance";
		List instances = root.selectNodes(entityXPath);
		logDebug("Found " + instances.size() + " instance(s) using xpath:"
				+ entityXPath);

		// Prepare for processing
		VirtualEntityTable table = new VirtualEntityTable(entityId,
				sessionContext, this);
		// There is no early return when no instances are found, so DeleteAllBefore empties the
		// virtual table even for an empty document.
		if (deleteAllBefore) {
			new VirtualEntityHelper(this).deleteAll(entityId,
					sessionContext);
		}
		
		// Process instances
		List entityObjects = new ArrayList();
		Iterator instanceIter = instances.iterator();
		while (instanceIter.hasNext()) {
			Element instance = (Element) instanceIter.next();
			String instanceKey = getOIDKey(entity, instance);
			if (!ArrayUtils.isEmpty(keyAttributes)) {
				// Search for object with keys
				Map values = getValues(entity, keyAttributes, instance);
				List objects = getObjects(table, values);
				if (!objects.isEmpty()) {
					// Update objects
					entityObjects.addAll(objects);
					List objectKeysList = new ArrayList();
					Iterator objectIter = objects.iterator();
					while(objectIter.hasNext()) {
						Object object = objectIter.next();
						// Matched objects are changed in place without calling table.save; only
						// new objects are saved into the table.
						if (!"noAction".equals(updatePolicy)) {
							updateObject(object, instance, entity, "overwrite"
									.equals(updatePolicy), true, operationContext, 
									null, null, null);
						}
						objectKeysList.add(getKeys(entity, object));
						keyMap.put(instanceKey, objectKeysList);
					}
					continue;
				}
			}

			// Create new object
			Object newObject = BeanHelper.newInstance(entityClass, this);
			entityObjects.add(newObject);
			// Passes null for the Hibernate service, session and persister set. The file-storage
			// blob path avoids the service for volatile entities because isVolatile short-circuits
			// the check before it.
			updateObject(newObject, instance, entity, true, false, operationContext, null, null, null);
			table.save(newObject);
			List objectKeysList = new ArrayList();
			objectKeysList.add(getKeys(entity, newObject));
			keyMap.put(instanceKey, objectKeysList);
		}

		// Logging result
		logOIDs("ENTITY=" + entityId, entityObjects, entityId,
						operationContext, this);

		// Return key map
		return keyMap;
	}

	/**
	 * Copies one instance's field values onto a bean, one descriptor Field at a time. Blob fields
	 * go to file storage or to database LOB storage, CLOB text goes through a LOB persister, and
	 * all other fields are converted from text to the type's Java class. LOB persisters are added
	 * to lobPersisterSet so the caller can post-update them and close their streams.
	 */
	private void updateObject(Object object, Element instance, Element entity,
			boolean preserveNull, boolean ignoreKeys, Map operationContext, 
			HibernateService hbService, Session hbSession, Set lobPersisterSet) throws RTXException {
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		boolean useNames = "true".equals(entity.valueOf("@useNames"))
				&& !oldDocStyle;
		boolean isVolatile = "volatile".equals(entity.valueOf("@duration"));
		boolean applicationScope = "volatileApplication".equals(ms.getEntityProperty(
				entity.valueOf("@entity"), "duration"));
		List fields = entity.selectNodes("Field");
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			Element field = (Element) fieldIter.next();
			// When ignoreKeys is set, key fields are skipped, so an update never changes the
			// values used to find the object.
			if ("true".equals(field.valueOf("@key"))
					&& ignoreKeys) {
				continue;
			}
			String attrId = field.valueOf("@attribute");
			// The text content of the Field element is the bean property name. With useNames it is
			// also the name of the child element read from the instance.
			String fieldName = field.valueOf(".");
			String type = field.valueOf("@type");
			String attrXPath = useNames ? fieldName : "*[@id = '" + attrId
					+ "']";
			Element attrElem = (Element) instance.selectSingleNode(attrXPath);
			// A missing element is skipped unless preserveNull is set. In that case processing
			// goes on with a null element, which clears the field; a blob field instead gets null
			// blob data.
			if (attrElem == null && !preserveNull) {
				continue;
			} else if ("blob".equalsIgnoreCase(type)) {
				String storageType = ms.getAttributeProperty(attrId,
						"storageType");
				RTXBLOBData blobData = getBLOBData(attrElem);
				String refFieldName = ms.getBLOBRefFieldName(attrId);
				
				// Set transaction property
				if (blobData != null) {
					blobData.setTransaction(operationContext);
				}
				
				// Database storage
				if ("database".equals(storageType)) {
					// Database storage writes the binary field through a new blob persister and
					// stores the blob's name, or null, in the reference field.
					RTXLobPersister blobPersister = hbService.createBlobPersister();
					blobPersister.updateField(object, ms
							.getBLOBBinaryFieldName(attrId),
							blobData, hbSession, this);
					lobPersisterSet.add(blobPersister);
					String blobName = blobData != null ? blobData.getName() : null;
					BeanHelper.setBeanProperty(object, refFieldName, blobName, this);
					
				} else {
					// File storage
					if (blobData != null) {
						File targetFile = blobService.getNewFile(
								blobData.getName(), attrId);
						// A file about to be replaced is backed up only for persistent entities,
						// only inside a file transaction, and only when the attribute's
						// uploadPolicy is "overwrite".
						if (!isVolatile 
								&& ft != null
								&& "overwrite".equals(ms.getAttributeProperty(
								attrId, "uploadPolicy"))) {
							ft.backupFile(targetFile);
						}
						blobService.writeBLOB(blobData, targetFile);
						String path = blobService.getRelativePath(targetFile);
						BeanHelper.setBeanProperty(object, refFieldName, path,
								this);
						// The file is registered as virtual for volatile entities and for volatile
						// databases. applicationScope is true when the entity's model duration is
						// "volatileApplication".
						if (isVolatile || hbService.isVolatileDatabase()) {
							BLOBHelper.registerVirtualFile(operationContext,
									targetFile, applicationScope);	
						}
						// A volatile entity also gets the blob data itself, loaded again from the
						// stored relative path, in its field property.
						if (isVolatile) {
							blobData = BLOBHelper.getRTXBLOBData(path, getManager());
							BeanHelper.setBeanProperty(object, fieldName, blobData, this);
						}
						// A persistent import inside a file transaction records the new file in
						// that transaction.
						if (!isVolatile && ft != null) {
							ft.addAddedFile(path);
						}
					} else if ("delete".equals(ms.getAttributeProperty(attrId,
							"deletePolicy"))) {
						// With no blob data and a deletePolicy of "delete", the old file is found
						// through the current reference path. It is queued for removal in the file
						// transaction, or deleted at once for volatile entities and when there is
						// no transaction. With any other deletePolicy the field is left unchanged.
						String path = BeanHelper.asString(BeanHelper
								.getBeanProperty(object, refFieldName, this));
						if (!isVolatile && ft != null) {
							ft.addFileToRemove(path);
						} else {
							File file = blobService.getFile(path);
							if (file != null && file.exists()) {
								file.delete();
							}
						}
						BeanHelper.setBeanProperty(object, fieldName, null, this);
					}
				}
			} else if (type.equals("text")
					&& "true".equals(ms.getAttributeProperty(attrId, "clob"))) {
				String value = attrElem != null ? attrElem.getText() : null;
				RTXLobPersister clobPersister = hbService.createClobPersister();
				clobPersister.updateField(object, ms
						.getCLOBFieldName(attrId),
						value, hbSession, this);
				lobPersisterSet.add(clobPersister);
				
			} else {
				String value = attrElem != null ? attrElem.getText() : null;
				Class javaClass = BeanHelper.getJavaClass(type);
				// The element text is converted to the Java class for the field's type through
				// BeanUtils ConvertUtils. A missing element leaves the value null rather than
				// converting an empty string.
				Object typedValue = value != null ? ConvertUtils.convert(value, javaClass) : null;
				BeanHelper.setBeanProperty(object, fieldName, typedValue, this);
			}
		}
	}

	/**
	 * Import a relationship
	 *
	 * @throws RTXException
	 *             if something goes wrong
	 */
	protected void importPersistentRelationship(Element root, Element rel,
			Map operationContext, Map sessionContext, Map entityKeyMap) throws RTXException {
		// Links database objects for one relationship. The objects at each end are found through
		// the keys recorded during entity import or by matching attribute values. The role
		// property is then set on one side, and each instance is flushed in turn.
		String relId = rel.valueOf("@rel");

		// Look for instance nodes
		String relXPath = (oldDocStyle ? "relationship" : "Relationship")
				+ "[@id = '" + relId + "']/*";
		List instances = root.selectNodes(relXPath);
		logDebug("Found " + instances.size() + " instance(s) using xpath:"
				+ relXPath);
		if (instances.isEmpty()) {
			return;
		}

		// Prepare for processing
		String sourceId = DescriptorHelper.getChildValue(rel,
				"Source", false, this);
		String targetId = DescriptorHelper.getChildValue(rel,
				"Target", false, this);
		String dbId = getManager().getModelService().getDatabaseId(relId);
		// The direct attribute is required. When it is not "true", the inverse role is used, and
		// later the source and target lists are swapped so the property set belongs to the far
		// side.
		boolean directRole = "true".equals(DescriptorHelper.getAttribute(rel,
				"direct", true, this));
		String roleId = directRole ? relId : ms.getInverseRoleId(relId);
		String inverseRoleId = ms.getInverseRoleId(roleId);
		String roleName = ms.getRoleFieldName(roleId);
		String inverseRoleName = ms.getRoleFieldName(inverseRoleId);
		// A one-to-one link needs a maxCard of "1" on both roles. Any role maxCard other than "1"
		// is treated as many-valued.
		boolean isOneToOne = "1".equals(ms.getRoleProperty(roleId, "maxCard"))
				&& "1"
						.equals(ms.getRoleProperty(inverseRoleId, "maxCard"));
		boolean maxCardMany = !"1".equalsIgnoreCase(ms.getRoleProperty(roleId,
				"maxCard"));
		Map sourceKeyMap = (Map)entityKeyMap.get(sourceId);
		Map targetKeyMap = (Map)entityKeyMap.get(targetId);
		HibernateService hbService = null;
		Session hbSession = null;
		boolean inTransaction = false;

		try {
			// Open session and possibly transaction
			hbService = (HibernateService) getManager().getService(
					dbId + ".hibernate", HibernateService.class);
			hbSession = locateTransactionSession(hbService, operationContext);
			inTransaction = hbSession != null;
			if (hbSession == null) {
				hbSession = openSession(hbService, operationContext,
						sessionContext);
			}

			// Process instances
			Iterator instanceIter = instances.iterator();
			while (instanceIter.hasNext()) {

				// Get objects
				Element instance = (Element) instanceIter.next();
				String sourceOIDKey = getOIDKey(instance, true);
				String targetOIDKey = getOIDKey(instance, false);
				List sourceObjects = new ArrayList();
				List targetObjects = new ArrayList();
				// Keys from entity import take precedence when both the source entity's key map
				// and a non-blank OID key exist. A missing key list then yields no objects and is
				// not retried by attribute search. Otherwise the SourceAttribute values are used
				// as query filters.
				if (sourceKeyMap != null && !StringUtils.isBlank(sourceOIDKey)) {
					List keyList = (List)sourceKeyMap.get(sourceOIDKey);
					if (keyList != null) {
						Iterator keyIter = keyList.iterator();
						while(keyIter.hasNext()) {
							sourceObjects.addAll(getObjects(hbSession, sourceId, 
							(Map)keyIter.next()));
						}
					}
				} else {
					// Search for object with keys
					Map values = getValues(instance, true);
					sourceObjects.addAll(getObjects(hbSession, sourceId, values));
				}
				if (targetKeyMap != null && !StringUtils.isBlank(targetOIDKey)) {
					List keyList = (List)targetKeyMap.get(targetOIDKey);
					if (keyList != null) {
						Iterator keyIter = keyList.iterator();
						while(keyIter.hasNext()) {
							targetObjects.addAll(getObjects(hbSession, targetId, 
							(Map)keyIter.next()));
						}
					}
				} else {
					// Search for object with keys
					Map values = getValues(instance, false);
					targetObjects.addAll(getObjects(hbSession, targetId, values));
				}

				// If objects found, create relationships
				if (!sourceObjects.isEmpty() && !targetObjects.isEmpty()) {
					if (!directRole) {
						List temp = sourceObjects;
						sourceObjects = targetObjects;
						targetObjects = temp;
					}
					Iterator sourceIter = sourceObjects.iterator();
					while(sourceIter.hasNext()) {
						Object sourceObj = sourceIter.next();
						// For a many-valued role, targets are added to the existing collection
						// only when the property holds a Set. Otherwise the property is left
						// unchanged, although the source is still updated.
						if (maxCardMany) {
							Object connectedObjects = BeanHelper.getBeanProperty(
									sourceObj, roleName, this);
							if (connectedObjects instanceof Set) {
								((Set) connectedObjects).addAll(targetObjects);
							}
						} else {
							// A single-valued role takes only the first target and ignores any
							// others.
							Object firstTarget = targetObjects.get(0);
							// Check if we have an existing brother. If so delete the
							// connection with it
							if (isOneToOne && directRole) {
								Object brother = BeanHelper.getBeanProperty(
										firstTarget, inverseRoleName, this);
								if (brother != null) {
									BeanHelper.setBeanProperty(brother, roleName,
											null, this);
									hbSession.update(brother);
								}
							}
							BeanHelper.setBeanProperty(sourceObj, roleName,
									firstTarget, this);
						}
						hbSession.update(sourceObj);
					}
					// Flushes and clears after each instance, so the next instance starts with a
					// cleared session.
					flushAndClear(hbSession, !inTransaction);
				} else {
					if (getLog().isTraceEnabled()) {
						logTrace("No objects found to connect for '"
								+ relId + "'" + "\n"
								+ XMLUtils.toString(instance));
					}
				}
			}

			// Commit
			commit(hbSession, !inTransaction);

		} catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			throw new RTXException(
					"An exception occurred processing data for '" + relId + "'",
					e);
		} finally {
			close(hbSession, !inTransaction);
		}

	}

	/**
	 * Import a relationship
	 *
	 * @throws RTXException
	 *             if something goes wrong
	 */
	protected void importVolatileRelationship(Element root, Element rel,
			Map operationContext, Map sessionContext, Map entityKeyMap) throws RTXException {
		// The volatile variant ignores role direction and cardinality. It asks the source table to
		// connect the relationship id for each pairing.
		String relId = rel.valueOf("@rel");

		// Look for instance nodes
		String relXPath = (oldDocStyle ? "relationship" : "Relationship")
				+ "[@id = '" + relId + "']/*";
		List instances = root.selectNodes(relXPath);
		logDebug("Found " + instances.size() + " instance(s) using xpath:"
				+ relXPath);
		if (instances.isEmpty()) {
			return;
		}

		// Prepare for processing
		String sourceId = DescriptorHelper.getChildValue(rel,
				"Source", false, this);
		String targetId = DescriptorHelper.getChildValue(rel,
				"Target", false, this);
		Map sourceKeyMap = (Map)entityKeyMap.get(sourceId);
		Map targetKeyMap = (Map)entityKeyMap.get(targetId);
		VirtualEntityTable sourceTable = new VirtualEntityTable(sourceId,
				sessionContext, this);
		VirtualEntityTable targetTable = new VirtualEntityTable(targetId,
				sessionContext, this);

		// Process instances
		Iterator instanceIter = instances.iterator();
		while (instanceIter.hasNext()) {
			// Get objects
			Element instance = (Element) instanceIter.next();
			String sourceOIDKey = getOIDKey(instance, true);
			String targetOIDKey = getOIDKey(instance, false);
			List sourceObjects = new ArrayList();
			List targetObjects = new ArrayList();
			if (sourceKeyMap != null && !StringUtils.isBlank(sourceOIDKey)) {
				List keyList = (List)sourceKeyMap.get(sourceOIDKey);
				if (keyList != null) {
					Iterator keyIter = keyList.iterator();
					while(keyIter.hasNext()) {
						sourceObjects.addAll(getObjects(sourceTable, 
						(Map)keyIter.next()));
					}
				}
			} else {
				// Search for object with keys
				Map values = getValues(instance, true);
				sourceObjects.addAll(getObjects(sourceTable, values));
			}
			if (targetKeyMap != null && !StringUtils.isBlank(targetOIDKey)) {
				List keyList = (List)targetKeyMap.get(targetOIDKey);
				if (keyList != null) {
					Iterator keyIter = keyList.iterator();
					while(keyIter.hasNext()) {
						targetObjects.addAll(getObjects(targetTable, 
						(Map)keyIter.next()));
					}
				}
			} else {
				// Search for object with keys
				Map values = getValues(instance, false);
				targetObjects.addAll(getObjects(targetTable, values));
			}

			// If objects found, create relationships
			if (!sourceObjects.isEmpty() && !targetObjects.isEmpty()) {
				Iterator sourceIter = sourceObjects.iterator();
				while(sourceIter.hasNext()) {
					Object sourceObj = sourceIter.next();
					Iterator targetIter = targetObjects.iterator();
					while(targetIter.hasNext()) {
						Object targetObject = targetIter.next();
						// Connects every source to every target: 2 sources and 3 targets give 6
						// connect calls.
						sourceTable.connect(sourceObj, targetObject, relId);
					}
				}
			} else {
				if (getLog().isTraceEnabled()) {
					logTrace("No objects found to connect for '"
							+ relId + "'" + "\n"
							+ XMLUtils.toString(instance));
				}
			}
		}
	}

	/**
	 * Builds an HQL query that ANDs equality tests on the mapped field of each attribute. For
	 * {code, year} on Customer it builds "from Customer _t where (_t.code = :code and _t.year =
	 * :year)", using the full class name. Attribute ids serve as parameter names. Null or empty
	 * values give an empty list and never match all rows.
	 */
	private List getObjects(Session hbSession, String entityId, Map values) throws RTXException {
		if (values != null && !values.isEmpty()) {
			StringBuffer buf = new StringBuffer("from ");
			buf.append(ms.getEntityClass(entityId).getName());
			buf.append(" _t where (");
			Iterator keyIter = values.keySet().iterator();
			while(keyIter.hasNext()) {
				String attrId = (String)keyIter.next();
				buf.append("_t.").append(ms.getAttributeFieldName(attrId)).append(" = :").append(attrId);
				if (keyIter.hasNext()) {
					buf.append(" and ");
				}
			}
			buf.append(')');
			Query query = hbSession.createQuery(buf.toString());
			Iterator valueIter = values.keySet().iterator();
			while (valueIter.hasNext()) {
				String attrId = (String) valueIter.next();
				Class javaClass = BeanHelper.getJavaClass(ms
						.getAttributeProperty(attrId, "type"));
				// Every value is turned into a string and then converted to the attribute's model
				// type, so the parameter types match the mapped fields.
				Object typedValue = ConvertUtils.convert(values.get(attrId).toString(), javaClass);
				query.setParameter(attrId, typedValue);
			}

			// Execute query
			List result = query.list();
			// Returns the shared ListUtils.EMPTY_LIST, which is unmodifiable, when nothing
			// matches; callers here only iterate or addAll.
			return result != null && !result.isEmpty() ? result : ListUtils.EMPTY_LIST;

		} else {
			return ListUtils.EMPTY_LIST;
		}
	}

	/**
	 * The virtual-table lookup keys its filters by field name, not attribute id, and keeps null
	 * values as null filters.
	 */
	private List getObjects(VirtualEntityTable table, Map values) throws RTXException {
		if (values != null && !values.isEmpty()) {
			Map fieldMap = new HashMap();
			Iterator keyIter = values.keySet().iterator();
			while(keyIter.hasNext()) {
				String attrId = (String)keyIter.next();
				Object value = values.get(attrId);
				Class javaClass = BeanHelper.getJavaClass(ms
						.getAttributeProperty(attrId, "type"));
				Object typedValue = value != null ? ConvertUtils.convert(value.toString(), javaClass) : null;
				fieldMap.put(ms.getAttributeFieldName(attrId), typedValue);
			}

			// Execute query
			List result = table.findByFields(fieldMap);
			return !result.isEmpty() ? result : ListUtils.EMPTY_LIST;

		} else {
			return ListUtils.EMPTY_LIST;
		}
	}

	/**
	 * Reads each key attribute's value from the instance, found by the attribute's mapped field
	 * name or by its id. A missing element yields an empty string through dom4j valueOf, so every
	 * key is present in the result, blank or not.
	 */
	private Map getValues(Element entity, String[] attributes, Element instance) throws RTXException {
		boolean useNames = "true".equals(entity.valueOf("@useNames"))
				&& !oldDocStyle;
		Map result = new HashMap();
		for(int i=0; i<attributes.length; i++) {
			String attrId = attributes[i];
			String fieldName = ms.getAttributeFieldName(attrId);
			String attrXPath = useNames ? fieldName : "*[@id = '" +
					attrId + "']";
			String value = instance.valueOf(attrXPath);
			result.put(attrId, value);
		}
		return result;
	}

	/**
	 * Reads key field values back from the bean after it has been updated or saved. The result
	 * maps attribute id to value and later serves as a query filter for relationship endpoints.
	 */
	private Map getKeys(Element entity, Object object) throws RTXException {
		Map keyMap = new HashMap();
		List fields = entity.selectNodes("Field");
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			Element field = (Element) fieldIter.next();
			if ("true".equals(field.valueOf("@key"))) {
				String attrId = field.valueOf("@attribute");
				String fieldName = field.valueOf(".");
				Object value = BeanHelper.getBeanProperty(object, fieldName, this);
				keyMap.put(attrId, value);
			}
		}
		return keyMap;
	}
	
	/**
	 * Builds the instance's lookup key from its non-blank key field values, sorted without regard
	 * to case and joined with "|". For example, values "b" and "A" give "A|b".
	 */
	private String getOIDKey(Element entity, Element instance) {
		boolean useNames = "true".equals(entity.valueOf("@useNames"))
				&& !oldDocStyle;
		List keys = new ArrayList();
		List fields = entity.selectNodes("Field");
		Iterator fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			Element field = (Element) fieldIter.next();
			if (!"true".equals(field.valueOf("@key"))) {
				continue;
			}
			String attrId = field.valueOf("@attribute");
			String attrXPath = useNames ? field.valueOf(".") : 
				"*[@id = '" + attrId + "']"; 
			String value = instance.valueOf(attrXPath);
			if (!StringUtils.isBlank(value)) {
				keys.add(value);
			}
		}
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		// With no key values, the element's hash code is used, so the instance still gets its own
		// entry in the key map.
		if (keys.isEmpty()) {
			keys.add(Integer.toString(instance.hashCode()));
		}
		return StringUtils.join(keys, "|");
	}
	
	/**
	 * Joins all Source (or Target) child texts, sorted without regard to case, in the same form as
	 * the entity key, so "b" and "A" again give "A|b". With no such children it returns an empty
	 * string, which sends the caller to attribute search.
	 */
	private String getOIDKey(Element relInstance, boolean source) {
		String xPath = oldDocStyle ? source ? "source-oid" : "target-oid" 
				: source ? "Source" : "Target";
		List keyList = new ArrayList();
		Iterator elemIter = relInstance.selectNodes(xPath).iterator();
		while(elemIter.hasNext()) {
			Element elem = (Element)elemIter.next();
			keyList.add(elem.valueOf("."));
		}
		Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);
		return StringUtils.join(keyList, "|");
	}
	
	/**
	 * Maps each SourceAttribute (or TargetAttribute) id to its text. The id is required, and a
	 * repeated id keeps its last value.
	 */
	private Map getValues(Element relInstance, boolean source) throws RTXException {
		Map values = new HashMap();
		String xPath = oldDocStyle ? source ? "source-attribute" : "target-attribute"
				: source ? "SourceAttribute" : "TargetAttribute";
		Iterator attrIter = relInstance.selectNodes(xPath).iterator();
		while(attrIter.hasNext()) {
			Element attr = (Element)attrIter.next();
			String id = attr.valueOf("@id");
			if (StringUtils.isBlank(id)) {
				throw new RTXException("Attribute 'id' is mandatory for " + attr.getName());
			}
			values.put(id, attr.getText());
		}
		return values;
	}

	/**
	 * Returns null when the element or its blob reference attribute is missing or blank. An
	 * element with no text refers to an existing blob by name. Text content is turned into bytes
	 * by BLOBHelper and named from the reference.
	 */
	private RTXBLOBData getBLOBData(Element element) throws RTXException {
		if (element == null) {
			return null;
		}
		String blobRef = element.valueOf("@" + (oldDocStyle ? "blob-name"
				: "blob"));
		if (StringUtils.isBlank(blobRef)) {
			return null;
		} else if (StringUtils.isBlank(element.getText())) {
			return BLOBHelper.getRTXBLOBData(blobRef, getManager());
		} else {
			return new ByteArrayBLOBData(BLOBHelper.getBLOBName(blobRef), BLOBHelper
					.getBytes(element.getText()));
		}
	}

	/**
	 * Marks the result as failed. The message is prefixed with this unit's id in brackets, and the
	 * exception is stored on the bean after being logged.
	 */
	private void fail(String msg, Throwable t,
			ExtendedOperationUnitBean resultBean) {
		logError(msg, t);
		resultBean.setErrorMessage("[" + getId() + "] " + msg);
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}

	/**
	 * Releases the descriptor nodes and services collected by the constructor.
	 */
	public void dispose() {
		hbServices = null;
		relationships = null;
		entities = null;
	}

}
