/*
 * Maps model ids for entities, attributes and roles to Java classes and bean field names through
 * the model service, then reads and writes bean properties by those names. The connect and
 * disconnect methods use each role's direction and cardinality to decide which side of a link to
 * update. Lookup methods turn raw OIDs into each attribute's Java type before loading process,
 * activity, user and group entities from a Hibernate session. Other methods walk sequence flows
 * between activity types in sort-number order, parse loose boolean text, and give a timestamp from
 * an optional emulator clock. All instance methods share the service, manager and model service
 * fixed in the constructor, plus one comparator created lazily.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.model.Activity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class BPHelper {
  /**
   * Holds lowercase tokens that toBoolean checks after lowercasing its input; text found in
   * neither set yields null rather than false.
   */
  private static final Set TRUE_BOOLEAN_VALUES  = new HashSet();
  private static final Set FALSE_BOOLEAN_VALUES = new HashSet();
  /**
   * Maps model type names to Java classes. Several text-like types (blob, password, text, url) all
   * map to String, and "float" maps to Double; only getJavaType reads it.
   */
  private static final Map JAVA_TYPES           = new HashMap();

  static {
    TRUE_BOOLEAN_VALUES.add("true");
    TRUE_BOOLEAN_VALUES.add("yes");
    TRUE_BOOLEAN_VALUES.add("si");
    TRUE_BOOLEAN_VALUES.add("sì");
    TRUE_BOOLEAN_VALUES.add("y");
    TRUE_BOOLEAN_VALUES.add("1");
    TRUE_BOOLEAN_VALUES.add("t");
    TRUE_BOOLEAN_VALUES.add("s");
    TRUE_BOOLEAN_VALUES.add("ok");

    FALSE_BOOLEAN_VALUES.add("false");
    FALSE_BOOLEAN_VALUES.add("no");
    FALSE_BOOLEAN_VALUES.add("0");
    FALSE_BOOLEAN_VALUES.add("f");
    FALSE_BOOLEAN_VALUES.add("n");
    FALSE_BOOLEAN_VALUES.add("ko");

    JAVA_TYPES.put("blob", String.class);
    JAVA_TYPES.put("boolean", Boolean.class);
    JAVA_TYPES.put("date", java.sql.Date.class);
    JAVA_TYPES.put("decimal", java.math.BigDecimal.class);
    JAVA_TYPES.put("float", Double.class);
    JAVA_TYPES.put("integer", Integer.class);
    JAVA_TYPES.put("password", String.class);
    JAVA_TYPES.put("string", String.class);
    JAVA_TYPES.put("text", String.class);
    JAVA_TYPES.put("time", java.sql.Time.class);
    JAVA_TYPES.put("timestamp", java.sql.Timestamp.class);
    JAVA_TYPES.put("url", String.class);
  }

  /**
   * All public collaborators are final and set once in the constructor.
   */
  public final RTXService  service;
  public final RTXManager  rtx;
  public final ModelService ms;
  public final BPManager   bpManager;
  public final Logger      logger;

  /**
   * Created on the first call to getSequenceFlowComparator and reused for every later sort.
   */
  private Comparator sequenceFlowComparator;

  public BPHelper(RTXService service) throws RTXException {
    this.service = service;
    this.rtx = service.getManager();
    this.ms = rtx.getModelService();
    // The service is used as the BPManager when it is one; otherwise the manager's "_bpm" service
    // is fetched and cast, which throws ClassCastException if that service is of another type.
    if (service instanceof BPManager) {
      this.bpManager = (BPManager) service;
    } else {
      this.bpManager = (BPManager) service.getManager().getService("_bpm");
    }
    this.logger = new Logger(LogFactory.getLog(getClass()));
  }

  /**
   * A null or blank class name from the model service becomes an RTXException naming the id, so
   * callers never receive a blank name.
   */
  public String getEntityClassName(String entityId) throws RTXException {
    String className = ms.getEntityClassName(entityId);
    if (!StringUtils.isBlank(className)) {
      return className;
    }
    throw new RTXException(new StringBuffer("Unknown entity id '").append(
        entityId).append("'").toString());
  }

  /**
   * Fails the same way for a null class, so session.load callers always get a real entity class.
   */
  public Class getEntityClass(String entityId) throws RTXException {
    Class clazz = ms.getEntityClass(entityId);
    if (clazz != null) {
      return clazz;
    }
    throw new RTXException(new StringBuffer("Unknown entity id '").append(
        entityId).append("'").toString());
  }

  /**
   * Used by every attribute read and write, so an unknown attribute id fails here before any bean
   * is touched.
   */
  public String getAttributeFieldName(String attrId) throws RTXException {
    String fieldName = ms.getAttributeFieldName(attrId);
    if (!StringUtils.isBlank(fieldName)) {
      return fieldName;
    }
    throw new RTXException(new StringBuffer("Unknown attribute id '").append(
        attrId).append("'").toString());
  }

  /**
   * Every connect, disconnect and connected-object lookup resolves its field through this method,
   * so an unknown role id throws before any link changes.
   */
  public String getRoleFieldName(String roleId) throws RTXException {
    String fieldName = ms.getRoleFieldName(roleId);
    if (!StringUtils.isBlank(fieldName)) {
      return fieldName;
    }
    throw new RTXException(new StringBuffer("Unknown role id '")
        .append(roleId).append("'").toString());
  }

  public void setAttributeValue(Object bean, String attrId, Object propValue)
      throws RTXException {
    BeanHelper.setBeanProperty(bean, getAttributeFieldName(attrId), propValue,
        service);
  }

  /**
   * The CLOB step runs only when the attribute's "clob" property is exactly "true". It finds the
   * database id of the attribute's entity, gets the Hibernate service named by that id plus
   * ".hibernate", writes the value through a new CLOB persister, and adds the persister to the
   * caller's set. The caller owns that set. The plain bean property is set afterwards in every
   * case.
   */
  public void setTextAttributeValue(Object bean, String attrId, Object propValue, Session session, Set clobPersisterSet)
  throws RTXException
  {
    // Verifica se è un attributo testuale
      String propName = getAttributeFieldName(attrId);
      if ("true".equals(ms.getAttributeProperty(attrId, "clob"))){
        // recupero database id dal nome dell'entity
        String dbId = ms.getDatabaseId(ms.getEntityId(attrId));
        RTXManager manager = service.getManager() ;
        HibernateService hbService = (HibernateService) manager.getService(dbId+".hibernate",HibernateService.class);
        RTXLobPersister clobPersister = hbService.createClobPersister() ;
        clobPersister.updateField(bean,ms.getCLOBFieldName(attrId),propValue,session,service) ;
        clobPersisterSet.add(clobPersister) ;
      }
      BeanHelper.setBeanProperty(bean, propName, propValue, service);
  }

  public Object getAttributeValue(Object bean, String attrId) throws RTXException {
    return BeanHelper.getBeanProperty(bean, getAttributeFieldName(attrId), service);
  }

  /**
   * A null target does not store null; instead it removes every link the source has in this role,
   * then updates one side only.
   */
  public void connect(Object source, Object target, String roleId) throws RTXException {
    if (target == null) {
      disconnect(source, roleId);
    } else {
      connect(source, target, roleId, false);
    }
  }

  /**
   * A role counts as direct when it is absent from the inverse role ids of its source entity.
   * Direct roles set the source's property, inverse roles set the target's inverse property, and
   * updateBothRoles sets both. Example: a direct role with maxCard "many" and updateBothRoles
   * false adds target to the source's collection and leaves the target unchanged. A many-valued
   * property must already hold a non-null collection.
   */
  public void connect(Object source, Object target, String roleId, boolean updateBothRoles) throws RTXException {
    String sourceId = ms.getRoleProperty(roleId, "source");
    boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);
    // Connect source to target
    if (isDirect || updateBothRoles) {
      String propName = getRoleFieldName(roleId);
      boolean cardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
      if (cardMany) {
        ((Collection) BeanHelper.getBeanProperty(source, propName, service)).add(target);
      } else {
        BeanHelper.setBeanProperty(source, propName, target, service);
      }
    }
    if (!isDirect || updateBothRoles) {
      // Connect target to source
      roleId = ms.getInverseRoleId(roleId);
      String propName = getRoleFieldName(roleId);
      boolean cardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
      if (cardMany) {
        ((Collection) BeanHelper.getBeanProperty(target, propName, service)).add(source);
      } else {
        BeanHelper.setBeanProperty(target, propName, source, service);
      }
    }
  }

  /**
   * Mirrors connect without updateBothRoles and touches one side only. For a single-valued
   * property it stores null whatever object it currently points to, even if that is not target.
   */
  public void disconnect(Object source, Object target, String roleId) throws RTXException {
    String sourceId = ms.getRoleProperty(roleId, "source");
    boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);
    if (isDirect) {
      // Disconnect source from target
      String propName = getRoleFieldName(roleId);
      boolean cardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
      if (cardMany) {
        ((Collection) BeanHelper.getBeanProperty(source, propName, service)).remove(target);
      } else {
        BeanHelper.setBeanProperty(source, propName, null, service);
      }
    } else {
      // Disconnect target from source
      roleId = ms.getInverseRoleId(roleId);
      String propName = getRoleFieldName(roleId);
      boolean cardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
      if (cardMany) {
        ((Collection) BeanHelper.getBeanProperty(target, propName, service)).remove(source);
      } else {
        BeanHelper.setBeanProperty(target, propName, null, service);
      }
    }
  }

  /**
   * For a direct role the source's own collection is cleared or its property nulled. For an
   * inverse role the stored side sits on the targets, so the currently connected objects are
   * gathered through roleId, and source is removed from each one's inverse property. The source's
   * own property is left as it is in that branch.
   */
  public void disconnect(Object source, String roleId) throws RTXException {
    String sourceId = ms.getRoleProperty(roleId, "source");
    boolean isDirect = !ms.getInverseRoleIds(sourceId).contains(roleId);
    String directPropName = getRoleFieldName(roleId);
    boolean directCardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
    if (!isDirect) {
      // A single-valued role adds its one connected object, if any, to the set, so the loop below
      // runs at most once for it.
      Set targets = new HashSet();
      if (directCardMany) {
        targets.addAll(getConnectedObjects(source, roleId));
      } else {
        Object connected = getConnectedObject(source, roleId);
        if (connected != null) {
          targets.add(connected);
        }
      }
      roleId = ms.getInverseRoleId(roleId);
      String propName = getRoleFieldName(roleId);
      boolean cardMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
      Iterator iterator = targets.iterator();
      while (iterator.hasNext()) {
        if (cardMany) {
          ((Collection) BeanHelper.getBeanProperty(iterator.next(), propName, service)).remove(source);
        } else {
          BeanHelper.setBeanProperty(iterator.next(), propName, null, service);
        }
      }
    } else {
      if (directCardMany) {
        ((Collection) BeanHelper.getBeanProperty(source, directPropName, service)).clear();
      } else {
        BeanHelper.setBeanProperty(source, directPropName, null, service);
      }
    }
  }

  /**
   * Returns the raw property value, which may be null.
   */
  public Object getConnectedObject(Object source, String roleId) throws RTXException {
    String propName = getRoleFieldName(roleId);
    return BeanHelper.getBeanProperty(source, propName, service);
  }

  /**
   * A null collection is replaced by SetUtils.EMPTY_SET, which is unmodifiable, so callers must
   * copy the result before adding to it.
   */
  public Collection getConnectedObjects(Object source, String roleId) throws RTXException {
    String propName = getRoleFieldName(roleId);
    Collection objects = (Collection) BeanHelper.getBeanProperty(source, propName, service);
    if (objects == null) {
      return SetUtils.EMPTY_SET;
    }
    return objects;
  }

  /**
   * These shortcuts apply fixed role and attribute ids from the process model.
   */
  public Object getProcessByActivityType(Object activityType) throws RTXException {
    return getConnectedObject(activityType, "activityType2Process");
  }

  public Object getProcessByProcessInstance(Object processInstance) throws RTXException {
    return getConnectedObject(processInstance, "processInstance2Process");
  }

  public Object getProcessInstance(Object activityInstance) throws RTXException {
    return getConnectedObject(activityInstance, "activityInstance2ProcessInstance");
  }

  public Object getProcessOid(Object process) throws RTXException {
    return getAttributeValue(process, "processOid");
  }

  /**
   * The OID is first converted to the attribute's Java type so it matches the entity identifier.
   * Hibernate's load may return a proxy that fails only when first used if no row exists.
   */
  public Object getProcessByOid(Object processOid, Session session) throws RTXException {
    processOid = getTypedValue(processOid, "processOid");
    return session.load(getEntityClass("Process"), (Serializable) processOid);
  }

  public Object getProcessInstanceOid(Object processInstance)
      throws RTXException {
    return getAttributeValue(processInstance, "processInstanceOid");
  }

  public Object getProcessInstanceByOid(
    Object processInstanceOid,
    Session session)
    throws RTXException {
    processInstanceOid = getTypedValue(
      processInstanceOid,
      "processInstanceOid");

    return session.load(
      getEntityClass("ProcessInstance"),
      (Serializable) processInstanceOid);
  }

  /**
   * Reads through PropertyUtils, not BeanHelper. Any failure, including an unknown role id, is
   * wrapped in a single RTXException.
   */
  public Object getActivityType(Object activityInstance)
      throws RTXException {
    try {
      return PropertyUtils.getProperty(activityInstance,
          getRoleFieldName("activityInstance2ActivityType"));
    } catch (Exception e) {
      throw new RTXException("Unable to get activity type", e);
    }
  }

  public String getActivityTypeId(Object activityType) throws RTXException {
    return BeanHelper.asString(getAttributeValue(activityType, "activityTypeId"));
  }

  public String getActivityTypeCode(Object activityType) throws RTXException {
    return BeanHelper.asString(getAttributeValue(activityType, "activityTypeCode"));
  }

  public Object getActivityTypeOid(Object activityType) throws RTXException {
    return getAttributeValue(activityType, "activityTypeOid");
  }

  public Object getActivityTypeByOid(
    Object activityTypeOid,
    Session session)
    throws RTXException {
    activityTypeOid = getTypedValue(activityTypeOid, "activityTypeOid");
    return session.load(getEntityClass("ActivityType"),
        (Serializable) activityTypeOid);
  }

  /**
   * Scans the process's activity types in collection order and returns the first whose UUID
   * attribute equals activityUUID, or null if none does. activityUUID must not be null when the
   * process has activity types.
   */
  public Object getActivityTypeByUUID(Object process, String activityUUID)
      throws RTXException {
    Collection activityTypes = getConnectedObjects(process, "process2ActivityTypes");
    Iterator iterator = activityTypes.iterator();
    while (iterator.hasNext()) {
      Object activityType = iterator.next();
      if (activityUUID.equals(getAttributeValue(activityType, "activityTypeUUID"))) {
        return activityType;
      }
    }
    return null;
  }

  /**
   * Like getType below, gives "" rather than null when the attribute is unset.
   */
  public String getExecution(Object activityType) throws RTXException {
    return StringUtils.defaultString(BeanHelper.asString(getAttributeValue(activityType, "activityTypeExecution")));
  }

  public String getType(Object activityType) throws RTXException {
    return StringUtils.defaultString(BeanHelper.asString(getAttributeValue(activityType, "activityTypeType")));
  }

  public Object getActivityInstanceOid(Object activityInstance)
      throws RTXException {
    return getAttributeValue(activityInstance, "activityInstanceOid");
  }

  /**
   * Uses session.get, not load, so a missing row shows up at once as null and is turned into an
   * RTXException. Conversion or lookup failures are wrapped with the same message.
   */
  public Object getActivityInstanceByOid(
    Object activityInstanceOid,
    Session session)
    throws RTXException {
    Object activityInstance = null;

    try {
      activityInstanceOid = getTypedValue(
        activityInstanceOid,
        "activityInstanceOid");

      activityInstance = session.get(
        getEntityClass("ActivityInstance"),
        (Serializable) activityInstanceOid);
    } catch (Exception e) {
      throw new RTXException(new StringBuffer(
          "Unable to find activity instance with OID=").append(
          activityInstanceOid).toString(), e);
    }

    if (activityInstance == null) {
      throw new RTXException(new StringBuffer(
          "Unable to find activity instance with OID=").append(
          activityInstanceOid).toString());
    }

    return activityInstance;
  }

  /**
   * Capping the query at one row keeps uniqueResult from throwing when several rows match. The
   * result is null for a null query or no rows, and the cap stays on the passed query.
   */
  public Object firstResult(Query query) {
    if (query == null) {
      return null;
    }
    return query.setMaxResults(1).uniqueResult();
  }

  /**
   * A blank value or "0" under "UserCtxParam" means no user, so null is returned.
   */
  public String getUserOid(Map sessionContext) {
    String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
    if (StringUtils.isBlank(userOid) || "0".equals(userOid)) {
      return null;
    }
    return userOid;
  }

  /**
   * A missing user gives null without touching the session.
   */
  public Object getUser(Map sessionContext, Session session)
      throws RTXException {
    String userOid = getUserOid(sessionContext);
    if (StringUtils.isBlank(userOid) || "0".equals(userOid)) {
      return null;
    }
    return getUserByOid(userOid, session);
  }
  
  /**
   * Converts with the "userOID" attribute type. An empty string becomes null, so null is returned
   * instead of calling load.
   */
  public Object getUserByOid(Object userOid, Session session) throws RTXException {
    userOid = getTypedValue(userOid, "userOID");
    return userOid == null ? null : session.load(getEntityClass("User"), (Serializable) userOid);
  }  

  /**
   * Uses the same rule as getUserOid, read from "GroupCtxParam".
   */
  public String getGroupOid(Map sessionContext) {
    String groupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
    if (StringUtils.isBlank(groupOid) || "0".equals(groupOid)) {
      return null;
    }
    return groupOid;
  }

  public Object getGroup(Map sessionContext, Session session)
      throws RTXException {
    String groupOid = getGroupOid(sessionContext);
    if (StringUtils.isBlank(groupOid) || "0".equals(groupOid)) {
      return null;
    }
    return getGroupByOid(groupOid, session);
  }

  /**
   * Converts with the "groupOID" type; an empty value gives null without touching the session.
   */
  public Object getGroupByOid(Object groupOid, Session session) throws RTXException {
    groupOid = getTypedValue(groupOid, "groupOID");
    return groupOid == null ? null : session.load(getEntityClass("Group"), (Serializable) groupOid);
  }
  
  /**
   * Joins the explicit groups and the default group into a new mutable set, so a default group
   * that is also listed appears once. A null user gives the unmodifiable empty set.
   */
  public Set getUserGroups(Object user) throws RTXException {
    if (user == null) {
      return SetUtils.EMPTY_SET;
    }
    Set userGroups = new HashSet(getConnectedObjects(user, "User2Group"));
    Object defGroup = getConnectedObject(user, "User2DefaultGroup");
    if (defGroup != null) {
      userGroups.add(defGroup);
    }
    return userGroups;
  }

  /**
   * Gives the union of the group's plain users and its default-group users.
   */
  public Set getGroupUsers(Object group) throws RTXException {
    if (group == null) {
      return SetUtils.EMPTY_SET;
    }
    Set userGroups = new HashSet(getConnectedObjects(group, "Group2User"));
    userGroups.addAll(getConnectedObjects(group, "DefaultGroup2User"));
    return userGroups;
  }

  /**
   * Gathers objects reached from the argument through Group2Module plus the single object through
   * Group2DefaultModule. A null argument gives the unmodifiable empty set.
   */
  public Set getGroupModules(Object module) throws RTXException {
    if (module == null) {
      return SetUtils.EMPTY_SET;
    }
    Set groupModules = new HashSet(getConnectedObjects(module, "Group2Module"));
    Object defModule = getConnectedObject(module, "Group2DefaultModule");
    if (defModule != null) {
      groupModules.add(defModule);
    }
    return groupModules;
  }

  /**
   * Walks the outgoing sequence flows in sort order. When includedAll is false it skips flows
   * whose condition is "messageflow" or starts with "catchevent" or "linkedprocess", and targets
   * whose process OID differs from this activity type's. Example: flows sorted 1 ("catchevent...")
   * and 2 (no condition) return only the second flow's target when includedAll is false, and both
   * when it is true.
   */
  public List getNextActivityTypes(Object activityType, boolean includedAll) throws RTXException {
    Object processOid = getProcessOid(getProcessByActivityType(activityType));
    List result = new ArrayList();
    Iterator iterator = getNextSequenceFlow(activityType).iterator();
    while (iterator.hasNext()) {
      Object seqFlow = iterator.next();
      // A null condition never matches the skip test.
      String cond = BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowCondition"));
      if (cond != null && !includedAll
          && ("messageflow".equals(cond) || cond.startsWith("catchevent") || cond.startsWith("linkedprocess"))) {
        continue;
      }
      Object nextType = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
      if (!includedAll && !processOid.equals(getProcessOid(getProcessByActivityType(nextType)))) {
        continue;
      }
      result.add(nextType);
    }
    return result;
  }

  /**
   * Applies no condition filter. sameProcess alone decides whether predecessors in other
   * processes, compared by process OID, are dropped.
   */
  public List getPreviousActivityTypes(Object activityType, boolean sameProcess) throws RTXException {
    Object processOid = getProcessOid(getProcessByActivityType(activityType));
    List result = new ArrayList();
    Iterator iterator = getPreviousSequenceFlow(activityType).iterator();
    while (iterator.hasNext()) {
      Object prevType = getConnectedObject(iterator.next(), "nextSequenceFlow2PreviousActivityType");
      if (sameProcess && !processOid.equals(getProcessOid(getProcessByActivityType(prevType)))) {
        continue;
      }
      result.add(prevType);
    }
    return result;
  }

  /**
   * Sorts a new list, so the model's own collection order is unchanged.
   */
  public List getNextSequenceFlow(Object activityType) throws RTXException {
    List sequenceFlows = new ArrayList(getConnectedObjects(activityType, "previousActivityType2NextSequenceFlows"));
    Collections.sort(sequenceFlows, getSequenceFlowComparator());
    return sequenceFlows;
  }

  public List getPreviousSequenceFlow(Object activityType) throws RTXException {
    List sequenceFlows = new ArrayList(getConnectedObjects(activityType, "nextActivityType2PreviousSequenceFlows"));
    Collections.sort(sequenceFlows, getSequenceFlowComparator());
    return sequenceFlows;
  }

  /**
   * Orders flows by ascending sequenceFlowSortNumber, with a missing number counted as 10000.0.
   * Example: numbers 20000.0, null and 5.0 sort as 5.0, null, 20000.0. Any exception, such as a
   * value that is not a Double, makes the pair compare as equal.
   */
  public Comparator getSequenceFlowComparator() {
    if (sequenceFlowComparator == null) {
      sequenceFlowComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
          try {
            Double sn1 = (Double) getAttributeValue(o1, "sequenceFlowSortNumber");
            Double sn2 = (Double) getAttributeValue(o2, "sequenceFlowSortNumber");
            if (sn1 == null) {
              sn1 = new Double(10000.0);
            }
            if (sn2 == null) {
              sn2 = new Double(10000.0);
            }
            return sn1.compareTo(sn2);
          } catch (Exception e) {
            return 0;
          }
        }
      };
    }
    return sequenceFlowComparator;
  }

  /**
   * Only a stored Boolean.TRUE counts; a String "true" under this key does not.
   */
  public boolean isServiceSession(Map sessionContext) {
    return Boolean.TRUE.equals(sessionContext.get("com.cyderex.bpm.SERVICE_SESSION"));
  }

  /**
   * Gives null for a type name absent from JAVA_TYPES.
   */
  public static Class getJavaType(String type) {
    return (Class) JAVA_TYPES.get(type);
  }

  /**
   * Null or "" gives null. Arrays are converted from their string-array form and other values from
   * their string form to the attribute's Java class via ConvertUtils. A null conversion result
   * becomes an RTXException that shows the value and the target class.
   */
  public Object getTypedValue(Object value, String attributeId) throws RTXException {
    if (value == null || "".equals(value)) {
      return null;
    }
    Class clazz = ms.getAttributeJavaType(attributeId);
    Object typedValue;
    if (value.getClass().isArray()) {
      typedValue = ConvertUtils.convert(BeanHelper.asStringArray(value), clazz);
    } else {
      typedValue = ConvertUtils.convert(BeanHelper.asString(value), clazz);
    }
    if (typedValue == null) {
      throw new RTXException(new StringBuffer("Incompatible value '").append(value)
          .append("' for type '").append(clazz).append("'").toString());
    }
    return typedValue;
  }

  /**
   * Matching is case-insensitive but does not trim. Example: "YES" becomes "yes" and gives TRUE, "
   * yes" gives null, and blank or null input gives null.
   */
  public static Boolean toBoolean(Object value) {
    String text = BeanHelper.asString(value);
    if (!StringUtils.isBlank(text)) {
      text = text.toLowerCase();
      if (TRUE_BOOLEAN_VALUES.contains(text)) {
        return Boolean.TRUE;
      }
      if (FALSE_BOOLEAN_VALUES.contains(text)) {
        return Boolean.FALSE;
      }
    }
    return null;
  }

  /**
   * Example: a null activity with OID 42 gives "#42". Otherwise the activity's string form is
   * followed by "[instanceOid:42]".
   */
  public static String getLogName(Activity activity, Object instanceOid) {
    if (activity == null) {
      return new StringBuffer("#").append(instanceOid).toString();
    }
    return new StringBuffer().append(activity).append("[instanceOid:").append(instanceOid).append(
        "]").toString();
  }

  /**
   * Uses the BPManager's emulator clock when it has one, so emulated runs get simulated time, and
   * the system clock otherwise.
   */
  public Timestamp now() {
    long time = 
      bpManager.getEmulator() == null ?
        System.currentTimeMillis() : 
        bpManager.getEmulator().currentTimeMillis();
    return new Timestamp(time);
  }

  /**
   * The logging methods delegate to the Logger built over this class's log.
   */
  public void logDebug(Object message) {
    logger.debug(message);
  }

  public void logDebug(Object message, Throwable t) {
    logger.debug(message, t);
  }

  public void logError(Object message) {
    logger.error(message);
  }

  public void logError(Object message, Throwable t) {
    logger.error(message, t);
  }

  public void logInfo(Object message) {
    logger.info(message);
  }

  /**
   * Lets callers check the debug level before building costly messages.
   */
  public boolean logDebugEnabled() {
    return logger.isDebugEnabled();
  }
}
