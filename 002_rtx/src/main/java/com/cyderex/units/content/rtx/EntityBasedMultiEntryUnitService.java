/*
 * Backs a multi-entry form unit whose rows are bound to beans of one model entity. During
 * processing, key values come from page parameters, or from the composite key stored in the form
 * bean on a redirect. The matching entity beans are loaded once, cached in the page context, and
 * copied into the row beans field by field: key, plain, selection and role values. For output,
 * computeResultEntityBeans turns the rows back into new entity beans. It merges in attributes and
 * roles the form did not show from the stored originals. State shared across these steps is the
 * handledProperties map built in the constructor and the form bean property <id>Keys, which
 * populateFields keeps alive between requests.
 */
package com.cyderex.units.content.rtx;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.units.content.rtx.AbstractEntryUnitService.Field.Slot;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean.MultiEntryRowBean;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
 * Row i of the inherited multi-entry data bean is paired by index with the i-th loaded entity
 * bean, and the key field of each row holds that row's composite key.
 */
public class EntityBasedMultiEntryUnitService extends MultiEntryUnitService {

	/**
	 * A field bound either to an entity attribute or to a role of the entity; wherever both ids
	 * are tested below, the attribute is checked first.
	 */
	public static class EntityField extends Field {
		public final String attributeId;
		public final String roleId;

		EntityField(Element fieldElement, RTXFormUnitService service) {
			super(fieldElement, service);

			// defaultIfEmpty turns a missing or empty XML attribute into null, so the rest of the
			// class can use null tests to see whether a field is bound.
			attributeId = StringUtils.defaultIfEmpty(fieldElement
					.valueOf("@attributeId"), null);
			roleId = StringUtils.defaultIfEmpty(fieldElement
					.valueOf("@roleId"), null);
		}
	}
	
	public String getEntityId(){
		return entityId;
	}

	/**
	 * Id of the model entity whose beans fill the rows, read from the Entity child of the
	 * descriptor.
	 */
	private final String entityId;

	/**
	 * Null when the descriptor has no Query element; beans are then looked up through a
	 * VirtualEntityTable instead of a Hibernate query.
	 */
	private final DataProvider dataProvider;

	private final ModelService ms;

	/**
	 * Maps each attribute or role id bound by a field to its bean field name; it limits which
	 * roles are initialised on load and which roles are carried over from originals, and its
	 * values seed createConvertibleEntityBean.
	 */
	private final Map handledProperties;

	public EntityBasedMultiEntryUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);

		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		ms = getManager().getModelService();
		Element queryElement = (Element) descr.selectSingleNode("Query");
		dataProvider = queryElement != null ? new DataProvider(queryElement,
				this) : null;

		// Fields with neither attributeId nor roleId add nothing, so only bound properties count
		// as handled.
		Map fieldNamesById = new HashMap();
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			if (field instanceof EntityField) {
				if (((EntityField) field).attributeId != null) {
					final String attrId = ((EntityField) field).attributeId;
					fieldNamesById.put(attrId, ms.getAttributeFieldName(attrId));
				} else if (((EntityField) field).roleId != null) {
					final String roleId = ((EntityField) field).roleId;
					fieldNamesById.put(roleId, ms.getRoleFieldName(roleId));
				}
			}
		}
		handledProperties = Collections.unmodifiableMap(fieldNamesById);
	}

	/**
	 * Every field of this unit is built as an EntityField; the unchecked casts to EntityField in
	 * processFields and computeResultEntityBeans rely on this.
	 */
	protected Field createField(Element fieldElement) throws RTXException {
		return new EntityField(fieldElement, this);
	}

	/**
	 * Reads the pre-selection parameters <id>.pre.<slot> of every key slot and joins them slot by
	 * slot with VALUES_SEPARATOR. The result goes into the checked property only when some slot
	 * asks for a refresh and no slot carries a redirect value. Returns false on every path.
	 */
	protected boolean processKeys(Object formBean, MultiEntryDataBean data,
			Map pageContext) throws RTXException {
		if (keyField == null) {
			return false;
		}
		boolean refreshPreKeys = false;
		boolean skipPreKeys = false;
		String preKeys[] = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean preKeysAllNullParameters = true;
		for (int i = 0; i < keyField.slots.size(); i++) {
			final Slot slot = (Slot) keyField.slots.get(i);

			refreshPreKeys |= parameterRefreshRequired(getId() + ".pre."
					+ slot.id, pageContext);
			String[] iPreKeys = BeanHelper
					.asStringArray(pageContext.get(getId() + ".pre." + slot.id));
			skipPreKeys |= isRedirectValue(iPreKeys);
			// A null parameter value counts as no selection for that slot; if every slot is null,
			// the checked property is set to null rather than to an empty array.
			if (isNullParameterValue(iPreKeys)) {
				iPreKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				preKeysAllNullParameters = false;
			}

			// The first slot starts the list; later slots are appended with the separator.
			preKeys = i == 0 ? iPreKeys : concat(preKeys, iPreKeys,
					VALUES_SEPARATOR);
		}
		// A redirect value in any slot suppresses the update, so the selection stored in the form
		// bean survives the redirect.
		if (!skipPreKeys && refreshPreKeys) {
			BeanHelper
					.setBeanProperty(formBean, getId() + CHECKED_SUFFIX,
							preKeysAllNullParameters ? null : preKeys, this);
		}
		return false;
	}

	/**
	 * Row keys are written from the loaded beans in processKeyField, so nothing is generated here.
	 */
	protected void generateKeys(MultiEntryDataBean data) {
	}

	/**
	 * Loads the entity beans once and dispatches each field by type. The key field is always
	 * filled from the beans. Plain fields are refreshed only when refreshable and are then
	 * normalised. Selection fields are preselected only when refreshable but always get their
	 * option lists. Fields without an indexed list property are skipped.
	 */
	protected void processFields(Object formBean, MultiEntryDataBean data,
			Map pageContext, Map sessionContext) throws RTXException {
		Object[] entityBeans = getEntityBeans(formBean, pageContext,
				sessionContext);
		for (Iterator iter = fields.iterator(); iter.hasNext();) {
			EntityField field = (EntityField) iter.next();
			if (StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			}
			if (KEY_FIELD_ID.equals(field.id)) {
				processKeyField(data, field, entityBeans, pageContext);
			} else if ("Field".equals(field.fieldType)) {

				if (isFieldRefreshable(field, pageContext)) {
					refreshField(data, field, entityBeans, pageContext);
				}
				normalizeSimpleFieldValues(data, field);
			} else if ("SelectionField".equals(field.fieldType)) {
				if (isFieldRefreshable(field, pageContext)) {
					processSelectionField(data, field, entityBeans, pageContext);
				}
				processMultiValueFieldContent(formBean, field, pageContext);
			}
		}
	}

	/**
	 * An explicit status from getFieldStatus wins. Otherwise, a bound field is refreshable when
	 * some key parameter <id>.<keyAttr> requires a refresh. A redirect value in any key parameter
	 * makes the field not refreshable at once, even if an earlier key asked for a refresh.
	 */
	protected boolean isFieldRefreshable(Field field, Map pageContext) {
		int status = getFieldStatus(field, pageContext);
		if (status == Field.STATUS_REFRESHABLE) {
			return true;
		} else if (status == Field.STATUS_PRESERVED) {
			return false;
		}

		boolean refreshable = false;
		if (field instanceof EntityField
				&& (((EntityField) field).attributeId != null || ((EntityField) field).roleId != null)) {
			for (Iterator iterator = ms.getKeyAttributeIds(entityId).iterator(); iterator
					.hasNext();) {
				final String keyParameter = getId() + "."
						+ iterator.next();
				if (isRedirectValue(pageContext.get(keyParameter))) {
					return false;
				} else if (parameterRefreshRequired(keyParameter, pageContext)) {
					refreshable = true;
				}
			}
		}
		return refreshable;
	}

	/**
	 * A fixed value from the attribute's XSD overrides the value of every row, while a default
	 * value fills only rows whose value is null or empty. For example, fixed "EUR" replaces "USD";
	 * default "0" fills an empty row but leaves "5". Role fields and BLOB fields skip the schema
	 * lookup, so only the base normalisation applies to them.
	 */
	protected void normalizeSimpleFieldValues(MultiEntryDataBean data,
			Field field) throws RTXException {
		String fixedValue = null;
		String defaultValue = null;
		if (field instanceof EntityField
				&& ((EntityField) field).attributeId != null
				&& !field.isBlobField) {
			XsdService xsdService = XsdService.get(this);
			XsdPath xsdPath = xsdService
					.getAttributeXsdPath(((EntityField) field).attributeId);
			if (xsdPath != null && !xsdPath.isEmpty()) {
				XmlSchemaObject xmlSchemaObject = xsdPath.lastSegment;
				fixedValue = XsdHelper.getFixedValue(xmlSchemaObject);
				defaultValue = XsdHelper.getDefaultValue(xmlSchemaObject);
			}
		}

		for (Iterator iterator = data.iterator(); iterator.hasNext();) {
			MultiEntryRowBean bean = (MultiEntryRowBean) iterator.next();
			// The base normalisation runs first, so the fixed and default checks see the
			// normalised value.
			super.normalizeSimpleFieldValue(bean.getMap(), field);
			if (!StringUtils.isBlank(fixedValue)) {
				bean.setValue(field.id, fixedValue);
			} else if (!StringUtils.isBlank(defaultValue)
					&& BeanHelper.isNullOrEmptyString(bean.getValue(field.id))) {
				bean.setValue(field.id, defaultValue);
			}
		}
	}

	/**
	 * Sets each row's key to the key-slot attribute values of its bean joined with
	 * VALUES_SEPARATOR. For example, slots id and ver with values 7 and 2 give 7, separator, 2.
	 * With no beans at all, the key of every existing row is cleared. Rows at or beyond the bean
	 * count, or paired with a null bean, keep their current key.
	 */
	protected void processKeyField(MultiEntryDataBean data, EntityField field,
			Object[] entityBeans, Map pageContext) throws RTXException {
		final int length = Math.max(data.size(), entityBeans.length);
		if (ArrayUtils.isEmpty(entityBeans)) {
			for (int i = 0; i < length; i++) {
				MultiEntryRowBean rowBean = data.getRowAt(i);
				if (rowBean != null) {
					rowBean.setValue(field.id, null);
				}
			}
			return;
		}
		for (int i = 0; i < length; i++) {
			MultiEntryRowBean rowBean = data.getRowAt(i);
			if (i < entityBeans.length && entityBeans[i] != null) {
				final Object entityBean = entityBeans[i];

				final StringBuffer sb = new StringBuffer();
				for (Iterator iterator = keyField.slots.iterator(); iterator
						.hasNext();) {
					Slot slot = (Slot) iterator.next();

					// Each slot id is used as an attribute id of the entity to find the bean field
					// name.
					sb.append(BeanHelper.getBeanProperty(entityBean, ms
							.getAttributeFieldName(slot.id), this));
					if (iterator.hasNext()) {
						sb.append(VALUES_SEPARATOR);
					}
				}
				rowBean.setValue(field.id, sb.toString());
			}
		}
	}

	/**
	 * Uses the inherited refresh when the field has no attribute, when no beans were loaded, or
	 * when any slot has its own page parameter, so submitted values take precedence over stored
	 * ones. Otherwise row i gets the i-th bean's attribute as a string. Rows past the bean list,
	 * or with a blank value, are cleared.
	 */
	protected void refreshField(MultiEntryDataBean data, EntityField field,
			Object[] entityBeans, Map pageContext) throws RTXException {
		if (StringUtils.isBlank(field.attributeId)
				|| ArrayUtils.isEmpty(entityBeans)) {
			super.refreshField(data, field, pageContext);
			return;
		}
		for (Iterator iter = field.slots.iterator(); iter.hasNext();) {
			Slot slot = (Slot) iter.next();
			if (pageContext.containsKey(slot.id)) {
				super.refreshField(data, field, pageContext);
				return;
			}
		}
		// The field name is resolved once, outside the row loop.
		final String attrFieldName = getManager().getModelService()
				.getAttributeFieldName(field.attributeId);
		final int length = Math.max(data.size(), entityBeans.length);

		for (int i = 0; i < length; i++) {
			MultiEntryRowBean rowBean = data.getRowAt(i);
			String newValue = i < entityBeans.length ? BeanHelper
					.asString(BeanHelper.getBeanProperty(entityBeans[i],
							attrFieldName, this)) : null;
			if (!StringUtils.isBlank(newValue)) {
				if (field.isBlobField) {

					// Preload the stored BLOB unless the value already refers to this field
					if (newValue.indexOf("?field=") == -1
							|| !field.id.equals(StringUtils.substringAfterLast(
									newValue, "."))) {
						// The row value is cleared and the loaded data is kept under the field id
						// plus BLOB_PRELOAD_SUFFIX.
						RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(
								newValue, getManager());
						rowBean.setValue(field.id, null);
						rowBean.setValue(field.id + BLOB_PRELOAD_SUFFIX,
								blobData);
					}
				} else {
					rowBean.setValue(field.id, newValue);
				}
			} else {
				// A blank value also clears any preloaded BLOB data, so content from a previous
				// bean does not linger in the row.
				rowBean.setValue(field.id, null);
				if (field.isBlobField) {
					rowBean.setValue(field.id + BLOB_PRELOAD_SUFFIX, null);
				}
			}
		}

	}

	/**
	 * Preselects a selection field from the loaded beans. The inherited selection refresh runs
	 * instead when the field is unbound, a _presel parameter exists for the field or, with split
	 * output, for any output slot, or no beans were loaded. Attribute fields copy the attribute
	 * string per row, with empty stored as null. Role fields delegate to processRoleField.
	 */
	private void processSelectionField(MultiEntryDataBean data,
			EntityField field, Object[] entityBeans, Map pageContext)
			throws RTXException {
		// The && binds before the ||, so the first test means the field has neither an attribute
		// nor a role.
		if (StringUtils.isBlank(field.attributeId)
				&& StringUtils.isBlank(field.roleId)
				|| pageContext.containsKey(field.id + "_presel")
				|| ArrayUtils.isEmpty(entityBeans)) {
			super.refreshSelectionField(data, field, pageContext);
			return;
		}
		if (field.splitOutput) {
			for (Iterator iter = field.outputSlots.iterator(); iter.hasNext();) {
				Slot slot = (Slot) iter.next();

				if (pageContext.containsKey(slot.id + "_presel")) {
					super.refreshSelectionField(data, field, pageContext);
					return;
				}
			}
		} else {
			if (pageContext.containsKey(field.id + "_presel")) {
				super.refreshSelectionField(data, field, pageContext);
				return;
			}
		}
		if (!StringUtils.isBlank(field.attributeId)) {

			final String attrFieldName = ms
					.getAttributeFieldName(field.attributeId);
			final int length = Math.max(data.size(), entityBeans.length);
			for (int i = 0; i < length; i++) {
				MultiEntryRowBean rowBean = data.getRowAt(i);
				final String preSelectValue = i < entityBeans.length ? BeanHelper
						.asString(BeanHelper.getBeanProperty(entityBeans[i],
								attrFieldName, this))
						: null;
				rowBean.setValue(field.id, StringUtils.defaultIfEmpty(
						preSelectValue, null));
			}
		} else if (!StringUtils.isBlank(field.roleId)){
			// Reached only for role-bound fields, since attribute-bound fields take the branch
			// above.
			processRoleField(data, field, entityBeans, pageContext);
		}
	}

	/**
	 * Writes into each row the key of the role's target bean: the target's key attribute values
	 * joined with VALUES_SEPARATOR. This is the string computeResultEntityBeans later passes to
	 * EntityKey.setCompositeValue. A row with no bean, or whose bean has no target, gets null.
	 */
	protected void processRoleField(MultiEntryDataBean data, EntityField field,
			Object[] entityBeans, Map pageContext) throws RTXException {
		final int length = Math.max(data.size(), entityBeans.length);

		final String roleFieldName = ms.getRoleFieldName(field.roleId);
		// The role's target property names the entity whose key attributes form the stored value.
		final String targetEntityId = ms.getRoleProperty(
				field.roleId, "target");
		for (int i = 0; i < length; i++) {
			final MultiEntryRowBean rowBean = data.getRowAt(i);
			final Object entityBean = i < entityBeans.length ? entityBeans[i]
					: null;
			if (entityBean == null) {
				rowBean.setValue(field.id, null);
			} else {
				Object roleObject = BeanHelper.getBeanProperty(entityBean,
						roleFieldName, this);
				if (roleObject == null) {
					rowBean.setValue(field.id, null);
				} else {
					final StringBuffer sb = new StringBuffer();
					for (Iterator keyNameIterator = ms
							.getKeyAttributeFieldNames(targetEntityId)
							.iterator(); keyNameIterator.hasNext();) {
						sb.append(BeanHelper.getBeanProperty(roleObject,
								(String) keyNameIterator.next(), this));
						if (keyNameIterator.hasNext()) {
							sb.append(VALUES_SEPARATOR);
						}
					}
					rowBean.setValue(field.id, sb.toString());
				}
			}
		}
	}

	/**
	 * For an attribute field whose XSD type has enumeration values, the option list comes from
	 * that enumeration, and only when the field is refreshable. Otherwise, or when any slot has
	 * its own page parameter, or when the field has no attribute, the inherited content refresh
	 * runs.
	 */
	protected void processMultiValueFieldContent(Object formBean,
			EntityField field, Map pageContext) throws RTXException {
		if (StringUtils.isBlank(field.attributeId)) {
			super.refreshMultiValueFieldContent(formBean, field, pageContext);
			return;
		}
		for (Iterator iter = field.slots.iterator(); iter.hasNext();) {
			Slot slot = (Slot) iter.next();
			if (pageContext.containsKey(slot.id)) {
				super.refreshMultiValueFieldContent(formBean, field, pageContext);
				return;
			}
		}
		List enumValues = getEnumerationValues(field);
		if (enumValues != null && !enumValues.isEmpty()) {
			// When not refreshable, the lists already on the form bean are kept and the inherited
			// refresh is not called either.
			if (!isFieldRefreshable(field, pageContext)) {
				return;
			}
			// Values and labels are the same strings; for example, enumeration A, B gives values
			// [A, B] and labels [A, B].
			final String[] values = (String[]) enumValues.toArray(new String[0]);
			final String[] labels = (String[]) enumValues.toArray(new String[0]);

			BeanHelper.setBeanProperty(formBean, field.id + VALUE_LIST_SUFFIX,
					values, this);
			BeanHelper.setBeanProperty(formBean, field.id + LABEL_LIST_SUFFIX,
					labels, this);
		} else {
			super.refreshMultiValueFieldContent(formBean, field, pageContext);
		}
	}

	/**
	 * Returns null when the entity has no XSD provider or the field has no XSD path. The role path
	 * is used only when attributeId is null.
	 */
	private List getEnumerationValues(EntityField field) throws RTXException {
		final XsdService xsdService = XsdService.get(this);
		IXsdProvider xsdProvider = xsdService
				.getEntityXsdProviderById(entityId);
		if (xsdProvider == null) {
			return null;
		}
		final XmlSchemaCollection schemas = xsdProvider.getXmlSchemas();
		final XsdPath xsdPath = field.attributeId == null ? xsdService
				.getRoleXsdPath(field.roleId) : xsdService
				.getAttributeXsdPath(field.attributeId);
		if (xsdPath == null) {
			return null;
		}
		final XmlSchemaType schemaType = XsdHelper.getSchemaType(
				xsdPath.lastSegment, schemas);
		return XsdHelper
				.getEnumerationValues((XmlSchemaSimpleType) schemaType);
	}

	/**
	 * An output field name ending in this suffix returns the stored key values of the attribute
	 * named by the rest of the name.
	 */
	private static final String KEY_OUTPUT_PARAM_SUFFIX = "Key";

	/**
	 * An output field name ending in this suffix returns the stored key values that no submitted
	 * row still carries.
	 */
	private static final String REMOVED_KEY_OUTPUT_PARAM_SUFFIX = "Removed";

	/**
	 * Suffix of the form bean property that holds the composite key of the loaded entities.
	 */
	private static final String KEYS_FIELD_SUFFIX = "Keys";

	/**
	 * Builds the entity key from the page parameters <id>.<keyAttr> and loads the beans. The
	 * result is cached in the page context under <id>_<entityId>, so every later call with the
	 * same page context reuses it. A redirect value switches to the composite key stored in the
	 * form bean. A null parameter value resets the key and stops reading further attributes.
	 */
	private Object[] getEntityBeans(Object formBean, Map pageContext,
			Map sessionContext) throws RTXException {
		Object[] objs = (Object[]) pageContext.get(getId() + "_" + entityId);
		if (objs == null) {
			boolean useBeanStoredKeys = false;
			boolean refreshKeys = false;
			EntityKey key = new EntityKey(entityId, getManager()
					.getModelService());
			for (Iterator iterator = key.getKeyAttributeIds().iterator(); iterator
					.hasNext();) {
				final String attrId = (String) iterator.next();

				final String[] keyValues = BeanHelper
						.asStringArray(pageContext
								.get(getId() + "." + attrId));
				if (isRedirectValue(keyValues)) {
					// This is a redirect
					useBeanStoredKeys = true;
					break;
				}

				refreshKeys = parameterRefreshRequired(
						getId() + "." + attrId, pageContext);
				if (isNullParameterValue(keyValues)) {
					key.reset();
					break;
				}
				// Several values for one attribute mean several rows, one value per row.
				key.setKeyAttributeValues(attrId, keyValues);
			}
			if (useBeanStoredKeys) {
				// Redirect, then load entities using keys stored in the bean.
				key.setCompositeValue(BeanHelper.asString(BeanHelper
						.getBeanProperty(formBean, getId() + KEYS_FIELD_SUFFIX,
								this)));
			}
			// Storing the composite key lets a later redirect, or populateFields on the next
			// request, reload the same entities.
			if (refreshKeys) {
				BeanHelper.setBeanProperty(formBean, getId()
						+ KEYS_FIELD_SUFFIX, key.getCompositeValue(), this);
			}

			objs = getEntityBeans(key, pageContext, sessionContext, false);
			pageContext.put(getId() + "_" + entityId, objs);
			return objs;
		} else {
			return objs;
		}
	}

	/**
	 * Without a data provider, each key entry is looked up in a VirtualEntityTable in key order,
	 * and each result is added as returned. With a provider, the query runs in its own Hibernate
	 * session with the key values exposed as <id>.<keyAttr> parameters. Results are reordered to
	 * follow the key's value order, and beans matching no key value are dropped. For example, keys
	 * 3, 1 and query rows 1, 3 give beans [3, 1].
	 */
	protected Object[] getEntityBeans(EntityKey key, Map pageContext,
			Map sessionContext, boolean fullRefresh) throws RTXException {
		List entityBeans = new ArrayList();
		if (dataProvider == null) {
			VirtualEntityTable virtualEntityTable = new VirtualEntityTable(
					entityId, sessionContext, this);
			for (Iterator iterator = key.keyValuesIterator(false); iterator
					.hasNext();) {
				final Map keyEntry = (Map) iterator.next();
				entityBeans.add(virtualEntityTable.findByKey(keyEntry));
			}
		} else {
			Map beansByKey = new HashMap();
			Session hbSession = null;
			try {
				hbSession = dataProvider.getHibernateService().openSession(
						pageContext, sessionContext);
				// Injecting the key parameters into a copy keeps them out of the caller's page
				// context.
				Map localContext = new HashMap(pageContext);
				for (Iterator iterator = key.getKeyAttributeIds().iterator(); iterator
						.hasNext();) {
					final String attrId = (String) iterator.next();

					localContext.put(getId() + "." + attrId, key
							.getKeyAttributeValues(attrId));
				}
				for (Iterator iterator = dataProvider.beanIterate(hbSession,
						localContext, sessionContext); iterator.hasNext();) {
					final Object obj = iterator.next();

					entityBeans.add(obj);
					beansByKey.put(key.getKeyMap(obj), obj);

					// Collection roles are initialised while the session is still open, so they
					// stay readable after it closes. Without fullRefresh, only roles bound by a
					// field are touched.
					for (Iterator roleIterator = ms.getOutgoingRoleIds(
							entityId).iterator(); roleIterator.hasNext();) {
						String roleId = (String) roleIterator.next();
						if (!fullRefresh
								&& !handledProperties.containsKey(roleId)) {
							//
							// we should initialize only props handled by the
							// unit
							//
							continue;
						}
						Object target = BeanHelper.getBeanProperty(obj, ms
								.getRoleFieldName(roleId), this);
						if (target instanceof Collection) {
							Hibernate.initialize(target);
						}

					}
				}
			} finally {
				// Closing in finally releases the session even when the query or the
				// initialisation throws.
				dataProvider.getHibernateService().close(hbSession, pageContext);
			}

			List orderedBeans = new ArrayList();
			for (Iterator iterator = key.keyValuesIterator(true); iterator
					.hasNext();) {

				final Object object = beansByKey.get(iterator.next());
				if (object != null) {
					orderedBeans.add(object);
				}
			}
			entityBeans = orderedBeans;
		}
		return entityBeans.toArray();
	}

	/**
	 * Serves the unit's output values. entityBeans rebuilds the beans from the rows. <attr>Key
	 * returns the stored key values of that attribute. <attr>Removed returns values present in the
	 * stored key but absent from the submitted rows' key field. For example, stored ids 1, 2, 3
	 * and rows 1, 3 give idRemoved = [2]. Returns null when the form bean has no row data.
	 */
	public Object getFieldValue(RTXFormBean formBean, String fieldName)
			throws RTXException {
		MultiEntryDataBean beanArray = (MultiEntryDataBean) BeanHelper
				.getBeanProperty(formBean, getId(), this);
		if (beanArray == null) {
			return null;
		}

		if ("entityBeans".equals(fieldName)) {
			try {
				if (StringUtils.isBlank(entityId)) {
					return null;
				}
				return computeResultEntityBeans(formBean, beanArray);
			} catch (Exception e) {
				// Any failure while rebuilding, including reflective instantiation, is wrapped in
				// an RTXException.
				throw new RTXException(
						"Unable to compute the result entity beans", e);
			}
		} else if (fieldName.endsWith(KEY_OUTPUT_PARAM_SUFFIX)) {
			final EntityKey key = new EntityKey(entityId, getManager()
					.getModelService());
			key
					.setCompositeValue(BeanHelper.asString(BeanHelper
							.getBeanProperty(formBean, getId()
									+ KEYS_FIELD_SUFFIX, this)));

			return key.getKeyAttributeValues(StringUtils.removeEnd(fieldName,
					KEY_OUTPUT_PARAM_SUFFIX));
		} else if (fieldName.endsWith(REMOVED_KEY_OUTPUT_PARAM_SUFFIX)) {

			final EntityKey diffKey = new EntityKey(entityId, getManager()
					.getModelService());
			diffKey
					.setCompositeValue(BeanHelper.asString(BeanHelper
							.getBeanProperty(formBean, getId()
									+ KEYS_FIELD_SUFFIX, this)));

			final EntityKey submittedKey = new EntityKey(entityId, getManager()
					.getModelService());
			for (Iterator iterator = beanArray.iterator(); iterator.hasNext();) {
				MultiEntryRowBean bean = (MultiEntryRowBean) iterator.next();

				// Each row's key field adds its composite value, so the difference removes every
				// key still shown in the form.
				submittedKey.addValue((String) bean.getValue(KEY_FIELD_ID));
			}
			diffKey.remove(submittedKey);
			return diffKey.getKeyAttributeValues(StringUtils.removeEnd(
					fieldName, REMOVED_KEY_OUTPUT_PARAM_SUFFIX));
		} else {
			return super.getFieldValue(formBean, fieldName);
		}
	}

	/**
	 * Builds one new entity bean per row. Visible attribute fields are converted to the
	 * attribute's Java type, with BLOB fields going through getRTXBLOBData. Visible role fields
	 * become target beans that carry only key values. If the row has a key, the stored original is
	 * loaded, and its unvisited modifiable attributes and its unvisited, non-derived handled roles
	 * are copied in, so values the form did not show are kept.
	 */
	protected Object[] computeResultEntityBeans(RTXFormBean formBean,
			MultiEntryDataBean beanArray) throws Exception {
		final ModelService ms = getManager().getModelService();
		final Set keyAttributes = new HashSet(ms.getKeyAttributeIds(entityId));
		final Object[] entityBeans = new Object[beanArray.size()];
		for (int i = 0; i < entityBeans.length; i++) {
			// Both sets are rebuilt for every row, because field visibility decides what is taken
			// from the original bean.
			Set visitedFields = new HashSet();
			Set keyFields = new HashSet();
			final MultiEntryRowBean rowBean = beanArray.getRowAt(i);
			final Object entityBean = EntityBeanConverter
					.createConvertibleEntityBean(entityId, handledProperties
							.values(), getManager());

			for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
				Field iField = (Field) iterator.next();
				final EntityField field = (EntityField) iField;
				// Hidden fields are skipped entirely, so their attributes stay unvisited and are
				// later taken from the original bean.
				if (!validationSupport.isFieldVisible(field.getId(),
						formBean.getFormContext())) {
					continue;
				}
				if (field.attributeId != null) {
					if (keyAttributes.contains(field.attributeId)) {
						keyFields.add(field.attributeId);
					}
					Object value = null;
					if (field.isBlobField) {
						final String pageId = BeanHelper
								.asString(formBean.getFormContext().get("com.cyderex.rtx.PAGE"));
						value = getRTXBLOBData(rowBean, field.id, pageId, i);
					} else {
						value = BeanHelper.asString(rowBean
								.getValue(field.id));
						// ConvertUtils turns the string into the attribute's Java type; for
						// example, "42" becomes an Integer for an integer attribute.
						value = ConvertUtils.convert(value,
								ms.getAttributeJavaType(field.attributeId));
					}
					BeanHelper.setBeanProperty(entityBean, ms
							.getAttributeFieldName(field.attributeId), value,
							this);
					visitedFields.add(field.attributeId);
				} else if (field.roleId != null) {
					visitedFields.add(field.roleId);
					final String keyValue = BeanHelper.asString(rowBean
							.getValue(field.id));
					if (!StringUtils.isBlank(keyValue)) {
						final String targetEntityId = ms
								.getRoleProperty(field.roleId, "target");
						// The role field's value is a composite key of the target entity, so only
						// its key attributes are set on the new target bean.
						final EntityKey key = new EntityKey(targetEntityId, ms)
								.setCompositeValue(keyValue);
						final Object targetBean = ms.getEntityClass(
								targetEntityId).newInstance();
						for (Iterator targetKeyIterator = key
								.getKeyAttributeIds().iterator(); targetKeyIterator
								.hasNext();) {
							final String attr_id = (String) targetKeyIterator
							.next();

							BeanHelper.setBeanProperty(targetBean, ms
									.getAttributeFieldName(attr_id), key
									.getKeyAttributeValue(attr_id), this);
						}
						BeanHelper.connect(entityBean, targetBean,
								field.roleId, this);
					}
				}
			}

			final EntityKey key = new EntityKey(entityId, getManager()
					.getModelService()).setCompositeValue(BeanHelper
					.asString(rowBean.getValue(KEY_FIELD_ID)));

			// When no visible field covers a key attribute, the first value of each key attribute
			// is taken from the row's key field.
			if (keyFields.isEmpty()) {
				//
				// no key attribute fields: take the key values from the key field
				//
				for (Iterator keyAttrIterator = key.getKeyAttributeIds()
						.iterator(); keyAttrIterator.hasNext();) {
					String keyAttrId = (String) keyAttrIterator.next();

					Object[] values = key.getKeyAttributeValues(keyAttrId);
					if (!ArrayUtils.isEmpty(values)) {
						BeanHelper.setBeanProperty(entityBean,
								ms.getAttributeFieldName(keyAttrId), values[0],
								this);
					}
				}
			}
			// With an empty key, no original is loaded and the bean holds only the values taken
			// from the form.
			if (!key.isEmpty()) {
				final Map sessionContext = (Map) formBean.getFormContext().get(
						"com.cyderex.struts.SESSION_CONTEXT");
				Object[] originalBeans = getEntityBeans(key, formBean
						.getFormContext(), sessionContext, false);
				if (!ArrayUtils.isEmpty(originalBeans)) {

					//
					// setting other non-handled attributes of the original
					// bean
					//
					for (Iterator attrIterator = ms.getAttributeIds(entityId)
							.iterator(); attrIterator.hasNext();) {
						String attrId = (String) attrIterator.next();

						// Attributes whose modifiable property is "false" are not copied from the
						// original.
						if (visitedFields.contains(attrId)
								|| "false".equals(ms.getAttributeProperty(
										attrId, "modifiable"))) {
							continue;
						}

						final String fieldName = ms
								.getAttributeFieldName(attrId);
						final Object value = BeanHelper.getBeanProperty(
								originalBeans[0], fieldName, this);
						BeanHelper.setBeanProperty(entityBean, fieldName,
								value, this);

					}

					//
					// Create a new bean with key values of related entities
					//
					for (Iterator roleIterator = ms
							.getOutgoingRoleIds(entityId).iterator(); roleIterator
							.hasNext();) {
						final String roleId = (String) roleIterator.next();
						// A role is copied only when a field binds it, it was not visited in this
						// row, and its derived property is exactly "false".
						if (!handledProperties.containsKey(roleId)
								|| visitedFields.contains(roleId)
								|| !"false".equals(ms.getRoleProperty(roleId,
										"derived"))) {
							continue;
						}
						final String roleField = ms.getRoleFieldName(roleId);
						final String targetEntityId = ms
								.getRoleProperty(roleId, "target");
						final Object originalTargetBean = BeanHelper
								.getBeanProperty(originalBeans[0], roleField,
										this);

						// For a collection role, each element becomes its own key-only target bean
						// connected to the new entity bean.
						if (originalTargetBean instanceof Collection) {
							for (Iterator iter = ((Collection) originalTargetBean)
									.iterator(); iter.hasNext();) {
								Object object = iter.next();
								final EntityKey targetKey = new EntityKey(
										targetEntityId, ms).addValues(object);
								final Object targetBean = ms.getEntityClass(
										targetEntityId).newInstance();
								for (Iterator targetAttrIterator = targetKey
										.getKeyAttributeIds().iterator(); targetAttrIterator
										.hasNext();) {
									final String attrId = (String) targetAttrIterator
									.next();

									BeanHelper.setBeanProperty(targetBean, ms
											.getAttributeFieldName(attrId),
											targetKey.getKeyAttributeValue(attrId),
											this);
								}
								BeanHelper.connect(entityBean, targetBean,
										roleId, this);
							}
						} else {
							// For a single-valued role, one key-only target bean is built from the
							// original target.
							final EntityKey targetKey = new EntityKey(
									targetEntityId, ms)
									.addValues(originalTargetBean);
							final Object targetBean = ms.getEntityClass(
									targetEntityId).newInstance();
							for (Iterator targetAttrIterator = targetKey
									.getKeyAttributeIds().iterator(); targetAttrIterator
									.hasNext();) {
								final String attrId = (String) targetAttrIterator
								.next();

								BeanHelper.setBeanProperty(targetBean, ms
										.getAttributeFieldName(attrId),
										targetKey.getKeyAttributeValue(attrId),
										this);
							}
							BeanHelper.connect(entityBean, targetBean, roleId,
									this);
						}

					}
				}
			}
			// Row i's result keeps the same index as the row, so the returned array lines up with
			// the row data.
			entityBeans[i] = entityBean;
		}
		return entityBeans;
	}

	/**
	 * When the request lacks <id>Keys, the value already in the form bean is copied into the
	 * request, so the stored composite key survives requests that do not submit it. The form bean
	 * property is then set from the request, as a string, before the inherited population runs.
	 */
	public void populateFields(RTXFormBean formBean, Map requestParameters,
			String linkId) throws RTXException {
		if(!requestParameters.containsKey(getId() + KEYS_FIELD_SUFFIX)) {
			requestParameters.put(getId() + KEYS_FIELD_SUFFIX, formBean.get(getId() + KEYS_FIELD_SUFFIX));
		}

		formBean.set(getId() + KEYS_FIELD_SUFFIX, BeanHelper.asString(requestParameters.get(getId()
				+ KEYS_FIELD_SUFFIX)));
		
		super.populateFields(formBean, requestParameters, linkId);
	}

}
