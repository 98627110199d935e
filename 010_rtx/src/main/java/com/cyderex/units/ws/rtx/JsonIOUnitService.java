/*
 * Moves instances of one configured entity between beans and JSON documents. It works inside a
 * Hibernate session when a Query element configures a DataProvider, and against virtual entity
 * tables otherwise. The constructor reads the descriptor once into settings and a tree of
 * relationship role nodes. execute then runs export or import according to Mode and wraps the work
 * in commit, rollback and close. Import can first delete all rows of every entity the descriptor
 * names, and both import paths put the key values of the resulting beans into the result bean.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.json.JsonRelationshipRoleNode;
import com.cyderex.json.digesters.JsonDocumentDigester;
import com.cyderex.json.digesters.JsonObjectDigester;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.SQLPersistentEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.units.json.objects.JsonEntity;
import com.cyderex.units.xsd.objects.EntityBeanComparator;
import com.cyderex.units.xsd.objects.EntityPersister;
import com.cyderex.units.xsd.objects.XsdEntity;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.json.digesters.XsdObjectDigester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * inTransaction creates and stores a DB transaction in the operation context only when a
 * DataProvider exists and none is stored there yet.
 */
public class JsonIOUnitService extends AbstractDBService implements
		RTXOperationUnitService,RTXTransactionAware {

	/**
	 * Only "export" and "import" trigger work in execute; any other value does nothing and still
	 * yields result code "success".
	 */
	private final String mode;

	private final String entityId;

	/**
	 * True only when the DeleteAllBefore child holds exactly "true"; it makes both import paths
	 * clear the tables of every id in entities before reading any document.
	 */
	private final boolean deleteAllBefore;

	/**
	 * Null when the descriptor has no Query element; then execute opens no session, hbSession
	 * stays null, and fetching, deleting and connecting all go through virtual entity tables.
	 */
	private final DataProvider dataProvider;

	private final ModelService ms;

	/**
	 * Chooses the SQL helper over the HQL helper in deleteAllBefore; set only when the project
	 * property xsd.useSqlToDelete is exactly "true".
	 */
	private final boolean useSqlToDelete;

	private final Set attributes;

	private final boolean useXsd;

	/**
	 * Top-level relationship role nodes in descriptor order, each holding its nested Node
	 * children.
	 */
	private List nodes = new ArrayList();

	/**
	 * Raw KeyAttributes tokens passed to the JSON digester; unlike the per-node key attributes,
	 * they are not mapped to field names.
	 */
	private Set keyAttributes;

	/**
	 * Ids of the main entity and of the entity of every Node at any depth; being a set, repeated
	 * ids are deleted only once by deleteAllBefore.
	 */
	private Set entities = new HashSet();

	/**
	 * Falls back to 100 when xsd.batchSize is absent or not an integer, e.g. "abc" gives 100.
	 */
	private final int batchSize;

	public JsonIOUnitService(final String id, final RTXManager mgr, final Element descr) throws RTXException {
		super(id, mgr, descr);
		mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		entities.add(entityId);
		deleteAllBefore = "true".equals(DescriptorHelper.getChildValue(descr, "DeleteAllBefore", false, this));
		ms = getManager().getModelService();
		useSqlToDelete = "true".equals(ms.getProjectProperty("xsd.useSqlToDelete"));
		batchSize = NumberUtils.toInt(ms.getProjectProperty("xsd.batchSize"),100);
		final Element queryElement = (Element) descr.selectSingleNode("Query");
		dataProvider = queryElement!=null ? new DataProvider(queryElement,this) : null;

		// An absent Attributes value becomes "", which splits into one empty token, and runs of
		// spaces yield empty tokens too ("a  b" gives "a", "", "b"); the emptiness check below
		// drops them.
		final String[] attributeTokens = StringUtils.defaultString(DescriptorHelper.getChildValue(descr, "Attributes", false, this)).split(" ");
		attributes = new HashSet();
		keyAttributes = new HashSet();
		for (int i = 0; i < attributeTokens.length; i++) {
			if (!StringUtils.isEmpty(attributeTokens[i])) {
				attributes.add(attributeTokens[i]);
			}
		}
		// A missing KeyAttributes child gives an empty token array, so keyAttributes stays empty.
		final String[] keyAttributesTokens = DescriptorHelper.getChildValue(descr, "KeyAttributes", false, this)!=null ?
				DescriptorHelper.getChildValue(descr, "KeyAttributes", false, this).split(" ") : new String[] {};
		for (int i = 0; i < keyAttributesTokens.length; i++) {
			if (!StringUtils.isEmpty(keyAttributesTokens[i])) {
				keyAttributes.add(keyAttributesTokens[i]);
			}
		}
		// Each Node child is expanded recursively, which also adds its entity and those of its
		// descendants to entities.
		final Iterator it = descr.selectNodes("Node").iterator();
		while (it.hasNext()) {
			final Element element = (Element) it.next();
			populateRelationshipRoleNodes(element, nodes, ms);
		}
		// without explicit attributes or nodes the XSD mapping is used
		useXsd = attributes.isEmpty() && nodes.isEmpty();
	}

	/**
	 * Failures do not propagate: any exception rolls the session back and returns the bean with
	 * result code "error", the message and the exception. An existing transaction session is
	 * reused before a new one is opened, and the session is committed and closed either way.
	 */
	public Object execute(final Map operationContext, final Map sessionContext)
			throws RTXException {
		final ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		Session hbSession = null;
		try {
			if (dataProvider!=null) {
				hbSession = dataProvider.getHibernateService().locateTransactionSession(operationContext);
				if (hbSession == null) {
					hbSession = dataProvider.getHibernateService().openSession(operationContext, sessionContext);
				}
			}
			if ("export".equals(mode)) {
				doExport(bean, operationContext, sessionContext, hbSession);
			} else if ("import".equals(mode)) {
				if(useXsd) {
					doImportWithXsd(bean, operationContext, sessionContext, hbSession);
				} else {
					doImport(bean, operationContext, sessionContext, hbSession);
				}
			}
			// The result code is set before the commit, so if the commit throws, the catch block
			// replaces it with "error" and rolls back.
			bean.setResultCode("success");
			if (dataProvider!=null && hbSession != null) {
				dataProvider.getHibernateService().commit(hbSession, operationContext);
			}
		} catch (final Exception e) {
			if (dataProvider!=null && hbSession != null) {
				dataProvider.getHibernateService().rollback(hbSession, operationContext);
			}
			bean.setErrorMessage(e.getMessage());
			bean.setException(e);
			logError("Unable to execute JSON I/O Unit service", e);
			bean.setResultCode("error");
			return bean;
		} finally {
			if (dataProvider!=null && hbSession != null) {
				dataProvider.getHibernateService().close(hbSession, operationContext);
			}
		}
		return bean;
	}

	/**
	 * Sorts a copy with EntityBeanComparator, so the fetched list itself is not reordered and
	 * export order follows the comparator.
	 */
	private void doExport(final ExtendedOperationUnitBean bean, final Map operationContext, final Map sessionContext, final Session hbSession)throws Exception {
		List entityObjects = fetchEntityObjects(entityId, getId(), operationContext, sessionContext, hbSession);
		entityObjects = new ArrayList(entityObjects);
		Collections.sort(entityObjects, new EntityBeanComparator(entityId, ms));
		final List jsonEntityInstances = new ArrayList();
		// Stays "" in XSD mode when nothing was fetched; otherwise XSD mode yields an Object[]
		// with one digested document per entity, and the other mode yields a single digest over
		// all entities.
		Object outputObj = "";
		if(useXsd) {
			if(!entityObjects.isEmpty()) {
				final List outputDocs = new ArrayList();
				final Iterator it = entityObjects.iterator();
				while (it.hasNext()) {
					final Object entityObject = it.next();
					EntityPersister entityPersister = new EntityPersister(hbSession, operationContext, sessionContext, this);
					if (getLog().isTraceEnabled()) {
						logTrace("Exporting Entity Data:\n" + entityObject);
					}
					XsdEntity jsonEntity = new XsdEntity(entityId, entityObject, entityPersister, this);
					jsonEntityInstances.add(jsonEntity);
					XsdObjectDigester digester = new XsdObjectDigester(jsonEntity,false);
					outputDocs.add(digester.digest());
				}
				outputObj = outputDocs.toArray();
			}
		} else {
			if (!entityObjects.isEmpty()) {
				final Iterator it = entityObjects.iterator();
				while (it.hasNext()) {
					final Object entityObject = it.next();
					EntityPersister entityPersister = new EntityPersister(hbSession, operationContext, sessionContext, this);
					if (getLog().isTraceEnabled()) {
						logTrace("Exporting Entity Data:\n" + entityObject);
					}
					JsonEntity jsonEntity = new JsonEntity(entityId, entityObject, entityPersister, this);
					jsonEntityInstances.add(jsonEntity);
				}
			}
			// putSimpleValue is overridden so each simple property is written under its mapping
			// name with the XsdBaseType derived from its WebML type.
			JsonObjectDigester digester = new JsonObjectDigester(jsonEntityInstances, attributes,nodes) {
				protected void putSimpleValue(final ObjectNode node, final IJsonValueProperty property) throws Exception {
					final XsdBaseType baseType = XsdBaseType.getByWebMlType(property.getType());
					JsonDocumentUtils.setValue(node, property.getMappingName(), baseType, property.getValue());
				}
			};
			outputObj = digester.digest();
		}
		if (getLog().isTraceEnabled()) {
		   logTrace("Json Document:\n"+outputObj);
		}
		// The caller reads the export result from the "jsonDocument" entry of the result bean.
		bean.put("jsonDocument", outputObj);
	}

	/**
	 * Parses each string under "<unit id>.jsonDocument" into one ArrayNode. An object document
	 * gives one bean and an array document gives one bean per element; other JSON values give
	 * none. For example, {"a":1} plus an array of two objects gives three beans.
	 */
	private void doImport(final ExtendedOperationUnitBean bean, final Map operationContext, final Map sessionContext, final Session hbSession) throws Exception {
		if (deleteAllBefore) {
			deleteAllBefore(operationContext, sessionContext, hbSession);
		}
		String[] inputDocs = BeanHelper.asStringArray(operationContext.get(this.getId() + ".jsonDocument"));
		ObjectMapper mapper = new ObjectMapper();

		ArrayNode array = JsonNodeFactory.instance.arrayNode();
		for (int i = 0; i < inputDocs.length; i++) {
			array.add(mapper.readTree(inputDocs[i]));
		}

		List resultEntityObjects = new ArrayList();
		// One persister with the configured batch size is shared by all documents of this import.
		EntityPersister entityPersister = new EntityPersister(hbSession, operationContext, sessionContext, this);
		entityPersister.setBatchSize(batchSize);
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).isObject()) {
				// The entity starts without a bean, so the digester supplies the bean that is
				// collected.
				IJsonObject jsonEntity = new JsonEntity(entityId, null, entityPersister, this);
				JsonDocumentDigester digester = new JsonDocumentDigester(array.get(i), jsonEntity, entityId, nodes, attributes, keyAttributes);
				resultEntityObjects.add(digester.digest());
			} else if (array.get(i).isArray()) {
				for (int j = 0;j < array.get(i).size();j++) {
					IJsonObject jsonEntity = new JsonEntity(entityId, null, entityPersister, this);
					JsonDocumentDigester digester = new JsonDocumentDigester(array.get(i).get(j), jsonEntity, entityId, nodes, attributes, keyAttributes);
					resultEntityObjects.add(digester.digest());
				}
			}
		}

		// toArrays yields one value array per key attribute field; they are paired by index with
		// getKeyAttributeIds, so both lists must come in the same order.
		List keyValuesList = BeanHelper.toArrays(ms.getKeyAttributeFieldNames(entityId),resultEntityObjects.toArray(), this);
		List keyAttributeIds = ms.getKeyAttributeIds(entityId);
		for(int i = 0; i < keyAttributeIds.size(); i++) {
			bean.put(keyAttributeIds.get(i), keyValuesList.get(i));
		}
	}

	/**
	 * Documents may be strings or already parsed JsonNodes. Deletion runs before the emptiness
	 * check, so an empty input still clears tables but returns no key values. The i-th document
	 * updates the i-th fetched bean; e.g. with three documents and two fetched beans, the third
	 * starts from a null bean.
	 */
	private void doImportWithXsd(final ExtendedOperationUnitBean bean, final Map operationContext, final Map sessionContext, final Session hbSession) throws Exception {
		if (deleteAllBefore) {
			deleteAllBefore(operationContext, sessionContext, hbSession);
		}
		final Object[] docObjs = BeanHelper.asObjectArray(operationContext.get(this.getId() + ".jsonDocument"));
		if (ArrayUtils.isEmpty(docObjs)) {
			logDebug("Found no document(s) to import");
			return;
		}
		long time = System.currentTimeMillis();
		logDebug("Found " + docObjs.length + " document(s) to import");
		final List entityObjects =  fetchEntityObjects(entityId, getId(), operationContext, sessionContext, hbSession);
		final List resultEntityObjects = new ArrayList();
		for(int i = 0; i < docObjs.length; i++) {
			JsonNode rootNode = null;
			// Any element that is neither a String nor a JsonNode fails the cast, and execute
			// reports it as an error.
			if(docObjs[i] instanceof String) {
				ObjectMapper mapper = new ObjectMapper();
				rootNode = mapper.readTree((String)docObjs[i]);
			} else {
				rootNode = (JsonNode)docObjs[i];
			}
			if (getLog().isTraceEnabled()) {
				logTrace("Importing Document:\n"+rootNode.toString());
			}
			Object entityBean = !entityObjects.isEmpty() && i < entityObjects.size() ? entityObjects.get(i) : null;
			if (getLog().isTraceEnabled()) {
				logTrace("Updating Entity Bean:\n"+entityBean);
			}
			final XsdService xsdService = (XsdService) getManager().getService("_xsd");
			final EntityPersister entityPersister = new EntityPersister(hbSession, operationContext, sessionContext, this);
			entityPersister.setBatchSize(batchSize);
			// Every element of an array document is digested against this single XsdEntity and the
			// bean it was created with.
			final XsdEntity xsdEntity = new XsdEntity(entityId, entityBean, entityPersister, xsdService);

			// Roots that are neither objects nor arrays, such as a bare string, add nothing to the
			// results.
			if (rootNode instanceof ObjectNode) {
				com.cyderex.xsd.json.digesters.JsonDocumentDigester digester = new com.cyderex.xsd.json.digesters.JsonDocumentDigester(rootNode,xsdEntity);
				entityBean = digester.digest();
				resultEntityObjects.add(entityBean);
			} else if(rootNode instanceof ArrayNode) {
				for (int j = 0;j < rootNode.size();j++) {
					com.cyderex.xsd.json.digesters.JsonDocumentDigester digester = new com.cyderex.xsd.json.digesters.JsonDocumentDigester(((ArrayNode)rootNode).get(j),xsdEntity);
					entityBean = digester.digest();
					resultEntityObjects.add(entityBean);
				}
			}
		}
		if (getLog().isDebugEnabled()) {
			logDebug("Import done (" + (System.currentTimeMillis() - time) + " ms)");
		}

		// Connects the imported beans along every outgoing role of the entity. Targets are looked
		// up from "<unit id>.<role id>.<attribute>" parameters. Without a session, each result
		// bean is connected to each target, so two results and three targets give six connect
		// calls per role.
		if(hbSession != null) {
			PersistentEntityHelper persistentEntityHelper = new PersistentEntityHelper(this);
			for (final Iterator iterator = ms.getOutgoingRoleIds(entityId).iterator();iterator.hasNext();) {
				String roleId = (String) iterator.next();
				// The target entity id comes from the role's "target" property.
				List targetObjects = fetchTargetEntityObjects(ms.getRoleProperty(roleId, "target"), roleId, operationContext, sessionContext, hbSession);
				PersistentProperty.RoleProperty roleProperty = PersistentProperty.RoleProperty.createRoleProperty(roleId, this);
				persistentEntityHelper.connect(roleProperty, resultEntityObjects, targetObjects, hbSession);
			}
		} else {
			VirtualEntityTable virtualEntityTable = new VirtualEntityTable(entityId, sessionContext, this);
			for (final Iterator iterator = ms.getOutgoingRoleIds(entityId).iterator();iterator.hasNext();) {
				String roleId = (String) iterator.next();
				List targetObjects = fetchTargetEntityObjects(ms.getRoleProperty(roleId, "target"), roleId, operationContext, sessionContext, hbSession);
				for (final Iterator iterator1 = targetObjects.iterator();iterator1.hasNext();) {
					Object targetEntityBean = iterator1.next();
					for (final Iterator iterator2 = resultEntityObjects.iterator();iterator2.hasNext();) {
						Object entityBean = iterator2.next();
						if (getLog().isTraceEnabled()) {
							logTrace("Connecting '"+entityBean+"' to '"+targetEntityBean+"' on role '"+roleId+"'");
						}
						virtualEntityTable.connect(entityBean, targetEntityBean, roleId);
					}
				}
			}
		}

		// Reports keys of all imported beans the same way as doImport.
		List keyValues = BeanHelper.toArrays(ms.getKeyAttributeFieldNames(entityId),resultEntityObjects.toArray(), this);
		List keyAttributeIds = ms.getKeyAttributeIds(entityId);
		for(int i = 0; i < keyAttributeIds.size(); i++) {
			bean.put(keyAttributeIds.get(i), keyValues.get(i));
		}
	}

	/**
	 * Clears every entity in entities with a helper whose cascade rule is widened: a role cascades
	 * if the base helper says so or the XSD service knows an XSD path for it. Failed persistent
	 * deletes are collected and reported together only after all entities were tried; the virtual
	 * helper's outcome is not checked.
	 */
	private void deleteAllBefore(final Map operationContext, final Map sessionContext, final Session hbSession) throws RTXException {
		final XsdService xsdService = XsdService.get(getManager());
		long time = System.currentTimeMillis();
		Set entityErrors = new HashSet();
		for (final Iterator it = entities.iterator();it.hasNext();) {
			// Shadows the entityId field with the id currently being cleared.
			String entityId = (String) it.next();
			if(hbSession != null) {
				if (getLog().isDebugEnabled()) {
					logDebug("Deleting all rows of persistent entity table '"+entityId+"' and all related entities recursively.");
				}
				if (useSqlToDelete) {
					// A non-null hbSession implies dataProvider is set, since execute opens
					// sessions only through it.
					SQLPersistentEntityHelper helper = new SQLPersistentEntityHelper(dataProvider.getHibernateService(),this) {
						public boolean isCascadeDeleteRole(String roleId) {
							if(!super.isCascadeDeleteRole(roleId) && xsdService.getRoleXsdPath(roleId) == null) {
								return false;
							}
							return true;
						}
					};
					if(!helper.deleteAll(entityId, hbSession, operationContext)) {
						entityErrors.add(entityId);
					}
				} else {
					HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(this) {
						public boolean isCascadeDeleteRole(String roleId) {
							if(!super.isCascadeDeleteRole(roleId) && xsdService.getRoleXsdPath(roleId) == null) {
								return false;
							}
							return true;
						}
					};
					if(!helper.deleteAll(entityId, hbSession, operationContext)) {
						entityErrors.add(entityId);
					}
				}
			} else {
				if (getLog().isDebugEnabled()) {
					logDebug("Deleting all rows of virtual entity table '"+entityId+"' and all related entities recursively.");
				}
				VirtualEntityHelper helper = new VirtualEntityHelper(this) {
					public boolean isCascadeDeleteRole(String roleId) {
						if(!super.isCascadeDeleteRole(roleId) && xsdService.getRoleXsdPath(roleId) == null) {
							return false;
						}
						return true;
					}
				};
				helper.deleteAll(entityId, sessionContext);
			}
		}
		if (getLog().isDebugEnabled()) {
			logDebug("Deletion done (" + (System.currentTimeMillis() - time) + " ms)");
		}
		// Thrown as RTXException, which execute catches, so the whole import is rolled back.
		if(!entityErrors.isEmpty()) {
			throw new RTXException("Unable to delete all rows of the following entities: " + StringUtils.join(entityErrors, ", "));
		}
	}

	public void dispose() {

	}

	/**
	 * Beans given under "<unit id>.entityBeans" win when non-empty. Otherwise the key is built
	 * from "<paramQualifier>.<attribute>" parameters, and an empty key returns an empty list
	 * without querying.
	 */
	private List fetchEntityObjects(final String entityId, final String paramQualifier, final Map operationContext, final Map sessionContext, final Session hbSession) throws RTXException {
		Object[] entityBeans = BeanHelper.asObjectArray(operationContext.get(getId() + ".entityBeans"));
		if(!ArrayUtils.isEmpty(entityBeans)) {
			if (getLog().isTraceEnabled()) {
				logTrace("Found " + entityBeans.length + " entityBeans");
			}
			return Arrays.asList(entityBeans);
		} else {
			EntityKey key = new EntityKey(entityId, ms);
			for (final Iterator iterator = key.getKeyAttributeIds().iterator(); iterator.hasNext();) {
				final String attrId = (String) iterator.next();
				final String[] keyValues = BeanHelper.asStringArray(operationContext.get(paramQualifier + "." + attrId));
				if (getLog().isTraceEnabled()) {
					logTrace("Entity beans fetching key condition: " + (attrId + "=" + ArrayUtils.toString(keyValues)));
				}
				key.setKeyAttributeValues(attrId, keyValues);
			}
			final List result = new ArrayList();
			if (key.isEmpty()) {
				return result;
			}
			if (dataProvider!=null) {
				// Key values are written into a copy under "<unit id>.<attribute>", so the Query
				// sees them and the caller's operation context is left unchanged.
				final Map tempContext = new HashMap(operationContext);
				for (final Iterator iterator1 = key.getKeyAttributeIds().iterator();iterator1.hasNext();) {
					final String attrId = (String) iterator1.next();
					tempContext.put(getId() + "." + attrId, key.getKeyAttributeValues(attrId));
				}
				for (final Iterator iter = dataProvider.beanIterate(hbSession, tempContext, sessionContext);iter.hasNext();) {
					result.add(iter.next());
				}
				return result;
			} else {
				final VirtualEntityTable virtualEntityTable = new VirtualEntityTable(entityId, sessionContext, this);
				// Without a DataProvider, each key value combination is looked up in the virtual
				// table and the result is added as returned.
				for (final Iterator iterator1 = key.keyValuesIterator(false);iterator1.hasNext();) {
					result.add(virtualEntityTable.findByKey((Map) iterator1.next()));
				}
				return result;
			}
		}
	}

	/**
	 * Target keys come from "<unit id>.<role id>.<attribute>", e.g. unit "u1", role "r2" and
	 * attribute "oid" give "u1.r2.oid". An empty key returns an empty list; with a session the HQL
	 * helper queries, otherwise the virtual table is searched per key combination.
	 */
	private List fetchTargetEntityObjects(final String entityId, final String roleId, final Map operationContext, final Map sessionContext,final Session hbSession) throws RTXException {
		EntityKey key = new EntityKey(entityId, ms);
		for (final Iterator iterator = key.getKeyAttributeIds().iterator();iterator.hasNext();) {
			final String attrId = (String) iterator.next();
			final String[] keyValues = BeanHelper.asStringArray(operationContext.get(getId() + "." + roleId + "." + attrId));
			if (getLog().isTraceEnabled()) {
				logTrace("Target entity beans fetching key condition: "+(attrId + "=" + ArrayUtils.toString(keyValues)));
			}
			key.setKeyAttributeValues(attrId, keyValues);
		}
		List result = new ArrayList();
		if (key.isEmpty()) {
			return result;
		}
		if (hbSession != null) {
			return new HQLPersistentEntityHelper(this).fetchEntityObjects(key,hbSession);
		} else {
			VirtualEntityTable virtualEntityTable = new VirtualEntityTable(entityId, sessionContext, this);
			for (final Iterator iterator1 = key.keyValuesIterator(false);iterator1.hasNext();) {
				result.add(virtualEntityTable.findByKey((Map) iterator1.next()));
			}
		}
		return result;
	}

	public void inTransaction(Map operationContext, Map sessionContext)
			throws RTXException {
		if(dataProvider != null && dataProvider.getHibernateService().locateDBTransaction(operationContext) == null) {
			dataProvider.getHibernateService().createAndStoreDBTransaction(operationContext);
		}
	}

	/**
	 * Builds one JsonRelationshipRoleNode from a Node element, whose name, entity and role
	 * attributes are required, and adds its entity to entities. Whitespace-only tokens, such as a
	 * tab, are dropped here, and key attribute tokens are mapped to field names.
	 */
	private void populateRelationshipRoleNodes(final Element descr,final List nodes, final ModelService ms) throws RTXException {
		final String nodeName = DescriptorHelper.getAttribute(descr, "name",true, this);
		final String entityId = DescriptorHelper.getAttribute(descr, "entity", true,this);
		entities.add(entityId);
		final String roleId = DescriptorHelper.getAttribute(descr, "role",true, this);

		final String[] attributeTokens = StringUtils.defaultString(DescriptorHelper.getAttribute(descr, "attributes", false,this)).split(" ");
		final Set attributesToShow = new HashSet();
		for (int i = 0; i < attributeTokens.length; i++) {
			if (!StringUtils.isBlank(attributeTokens[i])) {
				attributesToShow.add(attributeTokens[i]);
			}
		}

		final String[] keyAttributesTokens = StringUtils.defaultString(DescriptorHelper.getAttribute(descr, "keyAttributes", false, this)).split(" ");
		final Set keyAttributes = new HashSet();
		for (int i = 0; i < keyAttributesTokens.length; i++) {
			if (!StringUtils.isBlank(keyAttributesTokens[i])) {
				keyAttributes.add(ms.getAttributeFieldName(keyAttributesTokens[i]));
			}
		}
		final JsonRelationshipRoleNode jsonRelNode = new JsonRelationshipRoleNode(nodeName, entityId, roleId, attributesToShow, keyAttributes);
		for (final Iterator childrenIt = descr.selectNodes("Node").iterator();childrenIt.hasNext();) {
			populateRelationshipRoleNodes((Element) childrenIt.next(),jsonRelNode.getChildren(), ms);
		}
		// Children are built before the node is appended, so each list receives complete subtrees
		// in descriptor order.
		nodes.add(jsonRelNode);
	}


}
