/*
 * Binds an entry form to one model entity: on each request it loads the stored entity by the key
 * values found in the page context and fills the form bean's fields from its attributes and roles,
 * unless values were posted for them. On submit it builds a new entity bean from the form instead.
 * The constructor reads the entity id and an optional Query element, and maps every attribute or
 * role used by a field to its bean field name. getEntityBean caches the loaded entity in the page
 * context, so execute and executePartial share one lookup per page. The composite key is kept on
 * the form bean under the unit id plus "Key"; populateFields carries it across posts, and
 * getFieldValue, computeParameterValue and computeResultEntityBean read it back.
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
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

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

public class EntityBasedEntryUnitService extends EntryUnitService {
   private static final String KEY_FIELD_SUFFIX = "Key";
   private static final String KEY_OUTPUT_PARAM_PREFIX = "key.";
   private final String entityId;
   /**
    * Set only when the descriptor has a Query element; when null, entities are looked up through a
    * VirtualEntityTable rather than a Hibernate session.
    */
   private final DataProvider dataProvider;
   private final ModelService ms;
   /**
    * Maps each attribute or role id bound to an EntityField to its bean field name, and is
    * unmodifiable after construction. Its values name the properties of the convertible bean in
    * computeResultEntityBean. Its keys decide which roles are loaded eagerly and which are copied
    * back from the stored entity.
    */
   private final Map handledProperties;

   public String getEntityId() {
      return this.entityId;
   }

   public EntityBasedEntryUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
      super(id, mgr, descr);
      this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
      this.ms = this.getManager().getModelService();
      Element queryElement = (Element)descr.selectSingleNode("Query");
      this.dataProvider = queryElement != null ? new DataProvider(queryElement, this) : null;
      // A field with attributeId set is recorded by attribute, and roleId is used only when
      // attributeId is null, so a field carrying both is keyed by its attribute alone.
      Map fieldNamesById = new HashMap();
      Iterator iterator = this.fields.iterator();

      while(iterator.hasNext()) {
         AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field)iterator.next();
         if(field instanceof EntityField) {
            if(((EntityField)field).attributeId != null) {
               String attrId = ((EntityField)field).attributeId;
               fieldNamesById.put(attrId, this.ms.getAttributeFieldName(attrId));
            } else if(((EntityField)field).roleId != null) {
               String roleId = ((EntityField)field).roleId;
               fieldNamesById.put(roleId, this.ms.getRoleFieldName(roleId));
            }
         }
      }

      this.handledProperties = Collections.unmodifiableMap(fieldNamesById);
   }

   /**
    * Every field made through this factory is an EntityField; execute and computeResultEntityBean
    * cast each entry of fields to EntityField without a check.
    */
   protected AbstractEntryUnitService.Field createField(Element fieldElement) throws RTXException {
      return new EntityField(fieldElement, this);
   }

   public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
      // The "entityBean" output yields null here; the converted bean is produced only through
      // getFieldValue.
      if("entityBean".equals(outputParamName)) {
         return null;
      } else if(outputParamName.startsWith("key.")) {
         this.executePartial(pageContext, sessionContext, outputParamName);
         Object formBean = this.getFormBean(pageContext);
         EntityKey key = new EntityKey(this.entityId, this.ms);
         key.setCompositeValue(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + "Key", this)));
         return key.getKeyAttributeValues(StringUtils.substringAfter(outputParamName, "."));
      } else {
         return super.computeParameterValue(outputParamName, pageContext, sessionContext);
      }
   }

   public Object execute(Map pageContext, Map sessionContext) throws RTXException {
      // While the context is being restored nothing is refreshed, so the form keeps its restored
      // values.
      if(Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
         return null;
      } else {
         Object formBean = this.getFormBean(pageContext);
         if(formBean != null) {
            // Loaded once per page and cached; it may be null, and each refresh method then falls
            // back to the base behaviour.
            Object entityBean = this.getEntityBean(formBean, pageContext, sessionContext);
            Iterator iter = this.fields.iterator();

            while(iter.hasNext()) {
               EntityField field = (EntityField)iter.next();
               if("Field".equals(field.fieldType)) {
                  if(this.isFieldRefreshable(field, pageContext)) {
                     this.refreshField(formBean, field, entityBean, pageContext);
                  }
               } else if("SelectionField".equals(field.fieldType)) {
                  if(this.isFieldRefreshable(field, pageContext)) {
                     this.refreshSelectionField(formBean, field, entityBean, pageContext);
                  }

                  this.refreshMultiValueFieldContent(formBean, field, pageContext);
               } else if("MultiSelectionField".equals(field.fieldType)) {
                  if(this.isFieldRefreshable(field, pageContext)) {
                     this.refreshMultiSelectionField(formBean, field, entityBean, pageContext);
                  }

                  this.refreshMultiValueFieldContent(formBean, field, pageContext);
               }

               // Runs after the refresh for every field type, so schema fixed and default values
               // overwrite or fill whatever the refresh left.
               this.normalizeSimpleFieldValue(formBean, field);
            }

            return null;
         } else {
            return null;
         }
      }
   }

   /**
    * Single-output variant of execute. Unlike execute, it normalizes only plain "Field" fields and
    * does not touch option lists.
    */
   protected void executePartial(Map pageContext, Map sessionContext, String outputParamName) throws RTXException {
      if(Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
         return;
      }

      Object formBean = this.getFormBean(pageContext);
      if(formBean != null) {
         Object entityBean = this.getEntityBean(formBean, pageContext, sessionContext);
         // Looked up by the full output name; when no field has that id, nothing is refreshed.
         EntityField field = (EntityField)this.fieldMap.get(outputParamName);
         if(field != null) {
            if(this.isFieldRefreshable(field, pageContext)) {
               if("Field".equals(field.fieldType)) {
                  this.refreshField(formBean, field, entityBean, pageContext);
               } else if("SelectionField".equals(field.fieldType)) {
                  this.refreshSelectionField(formBean, field, entityBean, pageContext);
               } else if("MultiSelectionField".equals(field.fieldType)) {
                  this.refreshMultiSelectionField(formBean, field, entityBean, pageContext);
               }
            }

            if("Field".equals(field.fieldType)) {
               this.normalizeSimpleFieldValue(formBean, field);
            }
         }
      }

   }

   /**
    * An explicit field status decides first. Otherwise only fields bound to an attribute or role
    * can be refreshable, and only when a key parameter needs a refresh. Key parameters are named
    * unit id, '.', key attribute id; for unit "u1" with key "id" that is "u1.id". A redirect value
    * on any key parameter reached in the loop returns false at once, even if an earlier parameter
    * had already made the field refreshable.
    */
   protected boolean isFieldRefreshable(AbstractEntryUnitService.Field field, Map pageContext) {
      int status = this.getFieldStatus(field, pageContext);
      if(status == AbstractEntryUnitService.Field.STATUS_REFRESHABLE) {
         return true;
      } else if(status == AbstractEntryUnitService.Field.STATUS_PRESERVED) {
         return false;
      } else {
         boolean refreshable = false;
         if(field instanceof EntityField && (((EntityField)field).attributeId != null || ((EntityField)field).roleId != null)) {
            Iterator iterator = this.ms.getKeyAttributeIds(this.entityId).iterator();

            while(iterator.hasNext()) {
               String keyParameter = this.getId() + '.' + (String)iterator.next();
               if(isRedirectValue(pageContext.get(keyParameter))) {
                  return false;
               }

               if(this.parameterRefreshRequired(keyParameter, pageContext)) {
                  refreshable = true;
               }
            }

            return refreshable;
         } else {
            return refreshable;
         }
      }
   }

   /**
    * After the base normalization, the attribute's schema element decides. A non-blank fixed value
    * always replaces the form value. A non-blank default fills the value only when it is null or
    * an empty string.
    */
   protected void normalizeSimpleFieldValue(Object formBean, AbstractEntryUnitService.Field field) throws RTXException {
      super.normalizeSimpleFieldValue(formBean, field);
      if(field instanceof EntityField && ((EntityField)field).attributeId != null && !field.isBlobField) {
         XsdService xsdService = XsdService.get(this);
         XsdPath xsdPath = xsdService.getAttributeXsdPath(((EntityField)field).attributeId);
         // When the attribute has no schema path, or the path is empty, the value is left as the
         // base normalization set it.
         if(xsdPath != null && !xsdPath.isEmpty()) {
            XmlSchemaObject xmlSchemaObject = xsdPath.lastSegment;
            String fixedValue = XsdHelper.getFixedValue(xmlSchemaObject);
            String defaultValue = XsdHelper.getDefaultValue(xmlSchemaObject);
            if(!StringUtils.isBlank(fixedValue)) {
               BeanHelper.setBeanProperty(formBean, field.id, fixedValue, this);
            } else if(!StringUtils.isBlank(defaultValue) && BeanHelper.isNullOrEmptyString(BeanHelper.getBeanProperty(formBean, field.id, this))) {
               BeanHelper.setBeanProperty(formBean, field.id, defaultValue, this);
            }
         }
      }

   }

   /**
    * Fields not bound to an attribute, or used when no entity was loaded, take the base refresh
    * from the page context. Otherwise a posted slot still wins. When no slot was posted, the
    * entity's attribute value is copied, and a blank value clears the field and its blob preload.
    */
   protected void refreshField(Object formBean, EntityField field, Object entityBean, Map pageContext) throws RTXException {
      if(!StringUtils.isBlank(field.attributeId) && entityBean != null) {
         Iterator iter = field.slots.iterator();

         // a value posted for any slot takes precedence over the stored entity value
         do {
            if(!iter.hasNext()) {
               String attrFieldName = this.ms.getAttributeFieldName(field.attributeId);
               String newValue = BeanHelper.asString(BeanHelper.getBeanProperty(entityBean, attrFieldName, this));
               if(!StringUtils.isBlank(newValue)) {
                  if(field.isBlobField) {
                     // A blob value that already holds a "?field=" reference ending in this
                     // field's id after the last '.' is left untouched, and nothing is written.
                     if(newValue.indexOf("?field=") != -1 && field.id.equals(StringUtils.substringAfterLast(newValue, "."))) {
                        return;
                     }

                     // Other blob values are exposed through the preload property as RTXBLOBData,
                     // and the field itself is cleared.
                     RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(newValue, this.getManager());
                     BeanHelper.setBeanProperty(formBean, field.id, null, this);
                     BeanHelper.setBeanProperty(formBean, field.id + BLOB_PRELOAD_SUFFIX, blobData, this);
                     return;
                  }

                  BeanHelper.setBeanProperty(formBean, field.id, newValue, this);
                  return;
               }

               BeanHelper.setBeanProperty(formBean, field.id, null, this);
               if(field.isBlobField) {
                  BeanHelper.setBeanProperty(formBean, field.id + BLOB_PRELOAD_SUFFIX, null, this);
               }

               return;
            }
         } while(!pageContext.containsKey(((AbstractEntryUnitService.Field.Slot)iter.next()).id));

         super.refreshField(formBean, field, pageContext);
      } else {
         super.refreshField(formBean, field, pageContext);
      }
   }

   private void refreshSelectionField(Object formBean, EntityField field, Object entityBean, Map pageContext) throws RTXException {
      // The entity supplies the pre-selection only for fields bound to an attribute or role, when
      // an entity was loaded and the page context has no "<field id>_presel" key; every other case
      // uses the base refresh.
      if((!StringUtils.isBlank(field.attributeId) || !StringUtils.isBlank(field.roleId)) && !pageContext.containsKey(field.id + "_presel") && entityBean != null) {
         presel: {
            // With split output, a "_presel" key on any output slot hands the field to the base
            // refresh; only when no slot has one does the entity value apply.
            if(field.splitOutput) {
               Iterator iter = field.outputSlots.iterator();

               AbstractEntryUnitService.Field.Slot slot;
               do {
                  if(!iter.hasNext()) {
                     break presel;
                  }

                  slot = (AbstractEntryUnitService.Field.Slot)iter.next();
               } while(!pageContext.containsKey(slot.id + "_presel"));

               super.refreshSelectionField(formBean, field, pageContext);
               return;
            }

            if(pageContext.containsKey(field.id + "_presel")) {
               super.refreshSelectionField(formBean, field, pageContext);
               return;
            }
         }

         if(!StringUtils.isBlank(field.attributeId)) {
            String attrFieldName = this.ms.getAttributeFieldName(field.attributeId);
            String preSelectValue = BeanHelper.asString(BeanHelper.getBeanProperty(entityBean, attrFieldName, this));
            // An empty attribute value becomes null, so no option is pre-selected.
            BeanHelper.setBeanProperty(formBean, field.id, StringUtils.defaultIfEmpty(preSelectValue, null), this);
         } else if(!StringUtils.isBlank(field.roleId)) {
            this.refreshRoleField(formBean, field, entityBean, pageContext);
         }
      } else {
         super.refreshSelectionField(formBean, field, pageContext);
      }

   }

   private void refreshMultiSelectionField(Object formBean, EntityField field, Object entityBean, Map pageContext) throws RTXException {
      // Only role-bound fields take their selection from the entity, following the same "_presel"
      // rules as single selection fields; attribute-only fields use the base refresh.
      if(!StringUtils.isBlank(field.roleId) && !pageContext.containsKey(field.id + "_presel") && entityBean != null) {
         if(field.splitOutput) {
            Iterator iter = field.outputSlots.iterator();

            AbstractEntryUnitService.Field.Slot slot;
            do {
               if(!iter.hasNext()) {
                  this.refreshRoleField(formBean, field, entityBean, pageContext);
                  return;
               }

               slot = (AbstractEntryUnitService.Field.Slot)iter.next();
            } while(!pageContext.containsKey(slot.id + "_presel"));

            super.refreshMultiSelectionField(formBean, field, pageContext);
         } else if(pageContext.containsKey(field.id + "_presel")) {
            super.refreshMultiSelectionField(formBean, field, pageContext);
         } else {
            this.refreshRoleField(formBean, field, entityBean, pageContext);
         }
      } else {
         super.refreshMultiSelectionField(formBean, field, pageContext);
      }

   }

   /**
    * Turns the role's targets into key strings. Each target's key attribute values are joined by
    * VALUES_SEPARATOR, in the order getKeyAttributeFieldNames returns them. Example: key fields
    * "a" and "b" holding 1 and 2 give "1", the separator, then "2". A multi-selection field gets
    * one such string per target, any other field only the first target's string, and a null role
    * clears the field.
    */
   protected void refreshRoleField(Object formBean, EntityField field, Object entityBean, Map pageContext) throws RTXException {
      String roleFieldName = this.ms.getRoleFieldName(field.roleId);
      String targetEntityId = this.ms.getRoleProperty(field.roleId, "target");
      Object roleObject = BeanHelper.getBeanProperty(entityBean, roleFieldName, this);
      Object[] targetValues;
      StringBuffer sb;
      Iterator nameIterator;
      int i;
      if(roleObject == null) {
         BeanHelper.setBeanProperty(formBean, field.id, null, this);
      } else {
         targetValues = null;
         if(roleObject instanceof Collection) {
            targetValues = ((Collection)roleObject).toArray();
         } else {
            // Role values that are not a Collection go through BeanHelper.asObjectArray; a
            // Collection is copied into a new array.
            targetValues = BeanHelper.asObjectArray(roleObject);
         }

         if("MultiSelectionField".equals(field.fieldType)) {
            for(i = 0; i < targetValues.length; ++i) {
               sb = new StringBuffer();
               nameIterator = this.ms.getKeyAttributeFieldNames(targetEntityId).iterator();

               while(nameIterator.hasNext()) {
                  sb.append(BeanHelper.getBeanProperty(targetValues[i], (String)nameIterator.next(), this));
                  if(nameIterator.hasNext()) {
                     sb.append(VALUES_SEPARATOR);
                  }
               }

               // Each target in the array is replaced in place by its key string, so the same
               // array becomes the form value.
               targetValues[i] = sb.toString();
            }

            BeanHelper.setBeanProperty(formBean, field.id, BeanHelper.asStringArray(targetValues), this);
         } else {
            sb = new StringBuffer();
            nameIterator = this.ms.getKeyAttributeFieldNames(targetEntityId).iterator();

            while(nameIterator.hasNext()) {
               sb.append(BeanHelper.getBeanProperty(targetValues[0], (String)nameIterator.next(), this));
               if(nameIterator.hasNext()) {
                  sb.append(VALUES_SEPARATOR);
               }
            }

            BeanHelper.setBeanProperty(formBean, field.id, sb.toString(), this);
         }
      }

   }

   /**
    * Unbound fields, and bound fields with any slot posted, use the base option lists. Otherwise
    * the schema enumeration of the attribute or role is used when it exists and has values. A
    * non-refreshable field then keeps its current lists, and without an enumeration the base lists
    * apply.
    */
   protected void refreshMultiValueFieldContent(Object formBean, EntityField field, Map pageContext) throws RTXException {
      if(field.attributeId == null && field.roleId == null) {
         super.refreshMultiValueFieldContent(formBean, field, pageContext);
      } else {
         Iterator iter = field.slots.iterator();

         AbstractEntryUnitService.Field.Slot slot;
         do {
            if(!iter.hasNext()) {
               List enumValues = this.getEnumerationValues(field);
               if(enumValues != null && !enumValues.isEmpty()) {
                  if(!this.isFieldRefreshable(field, pageContext)) {
                     return;
                  }

                  String[] values = null;
                  String[] labels = null;
                  // The enumeration literals serve as both the option values and their labels.
                  values = (String[])enumValues.toArray(new String[0]);
                  labels = (String[])enumValues.toArray(new String[0]);
                  BeanHelper.setBeanProperty(formBean, field.id + VALUE_LIST_SUFFIX, values, this);
                  BeanHelper.setBeanProperty(formBean, field.id + LABEL_LIST_SUFFIX, labels, this);
               } else {
                  super.refreshMultiValueFieldContent(formBean, field, pageContext);
               }

               return;
            }

            slot = (AbstractEntryUnitService.Field.Slot)iter.next();
         } while(!pageContext.containsKey(slot.id));

         super.refreshMultiValueFieldContent(formBean, field, pageContext);
      }

   }

   /**
    * Returns null when the entity has no schema provider or the field has no schema path; the
    * attribute path is used when attributeId is set, otherwise the role path.
    */
   private List getEnumerationValues(EntityField field) throws RTXException {
      XsdService xsdService = XsdService.get(this);
      IXsdProvider xsdProvider = xsdService.getEntityXsdProviderById(this.entityId);
      if(xsdProvider == null) {
         return null;
      } else {
         XmlSchemaCollection schemas = xsdProvider.getXmlSchemas();
         XsdPath xsdPath = field.attributeId == null?xsdService.getRoleXsdPath(field.roleId):xsdService.getAttributeXsdPath(field.attributeId);
         if(xsdPath == null) {
            return null;
         }
         XmlSchemaType schemaType = XsdHelper.getSchemaType(xsdPath.lastSegment, schemas);
         return XsdHelper.getEnumerationValues((XmlSchemaSimpleType)schemaType);
      }
   }

   private Object getEntityBean(Object formBean, Map pageContext, Map sessionContext) throws RTXException {
      // Cached per page under unit id, '_', entity id. Since only a non-null hit skips loading, a
      // missing entity is looked up again on each call.
      Object obj = pageContext.get(this.getId() + "_" + this.entityId);
      if(obj == null) {
         boolean useBeanStoredKey = false;
         boolean refreshKey = false;
         EntityKey key = new EntityKey(this.entityId, this.ms);
         Iterator iterator = key.getKeyAttributeIds().iterator();

         // Builds the key from the page values "<unit id>.<attr id>" in key attribute order. A
         // redirect value on any attribute stops the loop and switches to the composite key stored
         // on the form bean. A null parameter value resets the key and stops, so a partly filled
         // key is never used.
         while(iterator.hasNext()) {
            String attrId = (String)iterator.next();
            String keyValue = BeanHelper.asString(pageContext.get(this.getId() + "." + attrId));
            if(isRedirectValue(keyValue)) {
               useBeanStoredKey = true;
               break;
            }

            refreshKey |= this.parameterRefreshRequired(this.getId() + "." + attrId, pageContext);
            if(isNullParameterValue(keyValue)) {
               key.reset();
               break;
            }

            key.addValue(attrId, keyValue);
         }

         if(useBeanStoredKey) {
            key.setCompositeValue(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + "Key", this)));
         }

         // When any key parameter checked before the loop ended needs a refresh, the stored
         // composite key is replaced, so later posts and getFieldValue see the entity now shown.
         if(refreshKey) {
            BeanHelper.setBeanProperty(formBean, this.getId() + "Key", key.getCompositeValue(), this);
         }

         obj = this.getEntityBean(key, pageContext, sessionContext, false);
         pageContext.put(this.getId() + "_" + this.entityId, obj);
      }

      return obj;
   }

   /**
    * Without a data provider, the first key-value map from the key is looked up in a
    * VirtualEntityTable. With one, a Hibernate session is opened and the first bean of the query
    * is taken, and the session is closed in the finally block even when the query fails.
    */
   private Object getEntityBean(EntityKey key, Map formContext, Map sessionContext, boolean fullRefresh) throws RTXException {
      Object obj = null;
      if(this.dataProvider == null) {
         Map keyMap = (Map)key.keyValuesIterator(false).next();
         obj = (new VirtualEntityTable(this.entityId, sessionContext, this)).findByKey(keyMap);
      } else {
         Session hbSession = null;

         try {
            hbSession = this.dataProvider.getHibernateService().openSession(formContext, sessionContext);
            // Works on a copy, so the key parameters added for the query do not change the
            // caller's form context.
            Map tempContext = new HashMap(formContext);
            Iterator iterator = key.getKeyAttributeIds().iterator();

            while(iterator.hasNext()) {
               String attrId = (String)iterator.next();
               // The key values are put under the same "<unit id>.<attr id>" names the page uses,
               // so the query can read them as parameters.
               tempContext.put(this.getId() + "." + attrId, key.getKeyAttributeValue(attrId));
            }

            obj = this.dataProvider.firstEntityBean(hbSession, tempContext, sessionContext);
            iterator = this.ms.getOutgoingRoleIds(this.entityId).iterator();

            // load the collections of the handled roles before the session is closed
            while(iterator.hasNext()) {
               String roleId = (String)iterator.next();
               // Each call in this class passes false for fullRefresh, so only roles bound to
               // fields of this unit are loaded.
               if(fullRefresh || this.handledProperties.containsKey(roleId)) {
                  Object target = BeanHelper.getBeanProperty(obj, this.ms.getRoleFieldName(roleId), this);
                  if(target instanceof Collection) {
                     Hibernate.initialize(target);
                  }
               }
            }
         } finally {
            this.dataProvider.getHibernateService().close(hbSession, formContext);
         }
      }

      return obj;
   }

   public Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException {
      // A blank entity id yields null; any failure while building the bean is rethrown as an
      // RTXException.
      if("entityBean".equals(fieldName)) {
         try {
            if(StringUtils.isBlank(this.entityId)) {
               return null;
            } else {
               return this.computeResultEntityBean(formBean);
            }
         } catch (Exception e) {
            throw new RTXException("Unable to compute the entity bean", e);
         }
      } else if(fieldName.startsWith("key.")) {
         EntityKey key = new EntityKey(this.entityId, this.ms);
         key.setCompositeValue(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + "Key", this)));
         return key.getKeyAttributeValues(StringUtils.substringAfter(fieldName, "."));
      } else {
         return super.getFieldValue(formBean, fieldName);
      }
   }

   /**
    * Builds a new convertible bean from visible fields only. Attribute fields are converted from
    * their string form to the attribute's Java type, and blob fields pass as RTXBLOBData. Each
    * non-blank composite key of a role field becomes a new target instance that has only its key
    * attributes set, connected through the role. Visited ids record what the form supplied, so the
    * later merge does not overwrite them.
    */
   protected Object computeResultEntityBean(RTXFormBean formBean) throws Exception {
      Object entityBean = EntityBeanConverter.createConvertibleEntityBean(this.entityId, this.handledProperties.values(), this.getManager());
      Set visitedFields = new HashSet();
      Set keyFields = new HashSet();
      Set keyAttributes = new HashSet(this.ms.getKeyAttributeIds(this.entityId));
      Iterator iterator = this.fields.iterator();

      while(iterator.hasNext()) {
         EntityField field = (EntityField)iterator.next();
         if(this.validationSupport.isFieldVisible(field.getId(), formBean.getFormContext())) {
            if(field.attributeId != null) {
               if(keyAttributes.contains(field.attributeId)) {
                  keyFields.add(field.attributeId);
               }

               Object value = null;
               if(field.isBlobField) {
                  value = this.getRTXBLOBData(formBean, field.id);
               } else {
                  value = BeanHelper.asString(BeanHelper.getBeanProperty(formBean, field.id, this));
                  value = ConvertUtils.convert(value, this.ms.getAttributeJavaType(field.attributeId));
               }

               BeanHelper.setBeanProperty(entityBean, this.ms.getAttributeFieldName(field.attributeId), value, this);
               visitedFields.add(field.attributeId);
            } else if(field.roleId != null) {
               visitedFields.add(field.roleId);
               String[] values = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, field.id, this));
               if(!ArrayUtils.isEmpty(values)) {
                  String targetEntityId = this.ms.getRoleProperty(field.roleId, "target");

                  for(int i = 0; i < values.length; ++i) {
                     String keyValue = values[i];
                     if(!StringUtils.isBlank(keyValue)) {
                        EntityKey targetKey = (new EntityKey(targetEntityId, this.ms)).setCompositeValue(keyValue);
                        Object targetBean = this.ms.getEntityClass(targetEntityId).newInstance();
                        Iterator attrIterator = targetKey.getKeyAttributeIds().iterator();

                        while(attrIterator.hasNext()) {
                           String attrId = (String)attrIterator.next();
                           BeanHelper.setBeanProperty(targetBean, this.ms.getAttributeFieldName(attrId), targetKey.getKeyAttributeValue(attrId), this);
                        }

                        BeanHelper.connect(entityBean, targetBean, field.roleId, this);
                     }
                  }
               }
            }
         }
      }

      EntityKey key = new EntityKey(this.entityId, this.ms);
      key.setCompositeValue(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + "Key", this)));
      // When no visible field edits a key attribute, the key comes from the stored composite key,
      // and only the first value of each key attribute is set.
      if(keyFields.isEmpty()) {
         iterator = key.getKeyAttributeIds().iterator();

         while(iterator.hasNext()) {
            String attrId = (String)iterator.next();
            Object[] values = key.getKeyAttributeValues(attrId);
            if(!ArrayUtils.isEmpty(values)) {
               BeanHelper.setBeanProperty(entityBean, this.ms.getAttributeFieldName(attrId), values[0], this);
            }
         }
      }

      // With a stored key, the stored entity is loaded and merged in; if it no longer exists, the
      // bean built from the form is returned as is.
      if(!key.isEmpty()) {
         Map sessionContext = (Map)formBean.getFormContext().get("com.cyderex.struts.SESSION_CONTEXT");
         Object originalBean = this.getEntityBean(key, formBean.getFormContext(), sessionContext, false);
         if(originalBean == null) {
            return entityBean;
         }

         iterator = this.ms.getAttributeIds(this.entityId).iterator();

         // copy the modifiable attributes not edited in the form from the stored instance
         while(iterator.hasNext()) {
            String attrId = (String)iterator.next();
            // An attribute counts as modifiable unless its "modifiable" property is exactly
            // "false", so attributes without that property are copied as well.
            if(!visitedFields.contains(attrId) && !"false".equals(this.ms.getAttributeProperty(attrId, "modifiable"))) {
               String fieldName = this.ms.getAttributeFieldName(attrId);
               Object value = BeanHelper.getBeanProperty(originalBean, fieldName, this);
               BeanHelper.setBeanProperty(entityBean, fieldName, value, this);
            }
         }

         iterator = this.ms.getOutgoingRoleIds(this.entityId).iterator();

         while(iterator.hasNext()) {
            String roleId = (String)iterator.next();
            // A role is restored only when it is bound to a field of this unit, that field was not
            // visible, and its "derived" property is exactly "false". Each stored target is
            // replaced by a new instance that has only its key attributes set, then connected
            // again.
            if(this.handledProperties.containsKey(roleId) && !visitedFields.contains(roleId) && "false".equals(this.ms.getRoleProperty(roleId, "derived"))) {
               String targetEntityId = this.ms.getRoleProperty(roleId, "target");
               Object originalTargetBean = BeanHelper.getBeanProperty(originalBean, this.ms.getRoleFieldName(roleId), this);
               if(originalTargetBean instanceof Collection) {
                  Iterator targetIterator = ((Collection)originalTargetBean).iterator();

                  while(targetIterator.hasNext()) {
                     Object object = targetIterator.next();
                     EntityKey targetKey = (new EntityKey(targetEntityId, this.ms)).addValues(object);
                     Object targetBean = this.ms.getEntityClass(targetEntityId).newInstance();
                     Iterator attrIterator = targetKey.getKeyAttributeIds().iterator();

                     while(attrIterator.hasNext()) {
                        String attrId = (String)attrIterator.next();
                        BeanHelper.setBeanProperty(targetBean, this.ms.getAttributeFieldName(attrId), targetKey.getKeyAttributeValue(attrId), this);
                     }

                     BeanHelper.connect(entityBean, targetBean, roleId, this);
                  }
               } else {
                  // A role that is not a Collection is treated as a single target and gets one
                  // key-only instance.
                  EntityKey targetKey = (new EntityKey(targetEntityId, this.ms)).addValues(originalTargetBean);
                  Object targetBean = this.ms.getEntityClass(targetEntityId).newInstance();
                  Iterator attrIterator = targetKey.getKeyAttributeIds().iterator();

                  while(attrIterator.hasNext()) {
                     String attrId = (String)attrIterator.next();
                     BeanHelper.setBeanProperty(targetBean, this.ms.getAttributeFieldName(attrId), targetKey.getKeyAttributeValue(attrId), this);
                  }

                  BeanHelper.connect(entityBean, targetBean, roleId, this);
               }
            }
         }
      }

      return entityBean;
   }

   /**
    * Keeps the entity key across posts: when the request lacks "<unit id>Key", the form bean's
    * current value is put into the request parameters first. The value is then stored on the form
    * as a string before the base populate runs.
    */
   public void populateFields(RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException {
      if(!requestParameters.containsKey(this.getId() + "Key")) {
         requestParameters.put(this.getId() + "Key", BeanHelper.getBeanProperty(formBean, this.getId() + "Key", this));
      }

      formBean.set(this.getId() + "Key", BeanHelper.asString(requestParameters.get(this.getId() + "Key")));
      super.populateFields(formBean, requestParameters, linkId);
   }

   /**
    * Field bound to one model attribute or role; an empty "attributeId" or "roleId" attribute
    * becomes null, so callers test only for null.
    */
   public static class EntityField extends AbstractEntryUnitService.Field {
      public final String attributeId;
      public final String roleId;

      EntityField(Element fieldElement, RTXFormUnitService service) throws RTXException {
         super(fieldElement, service);
         this.attributeId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@attributeId"), null);
         this.roleId = StringUtils.defaultIfEmpty(fieldElement.valueOf("@roleId"), null);
      }
   }
}
