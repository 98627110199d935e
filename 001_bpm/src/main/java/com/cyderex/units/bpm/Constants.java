/*
 * Gathers the string keys and names the BPM units share. These cover request and session keys,
 * parameter names, event and gateway type codes, status, execution and policy codes, lock name
 * prefixes, activity-instance context keys, and the entity, attribute and role names of the data
 * model. Every field is an implicitly public static final constant of the interface, so nothing
 * here holds state or needs a call order. The String fields are compile-time constants that javac
 * copies into each class reading them, so changing a value needs those classes recompiled too. The
 * two Set fields at the end group role names for cascading deletes, and the process set holds
 * every role of the process-instance set plus four more.
 */
package com.cyderex.units.bpm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** @cyderex.exclude */
public interface Constants {
  // Constants about keys
  public static final String TASK_OID_PARAMETER = "task.oid";
  /**
   * Unlike the dotted key above, this value repeats the field's own name verbatim, so renaming the
   * field alone leaves the key string unchanged.
   */
  public static final String BPM_SERVLET_PATH_KEY = "BPM_SERVLET_PATH_KEY";

  // Constants for parameter names
  public static final String USER_OIDS_INPUT_PARAMETER = "userOids";
  /**
   * Holds the same string as IDA_ACT_INST_OID further down; the two stop being equal if only one
   * of them is edited.
   */
  public static final String ACTIVITY_INSTANCE_INPUT_PARAMETER = "activityInstanceOid";
  /**
   * Output names end in Oid, while the user and group attributes below end in OID, so userOid and
   * userOID are different strings under String.equals.
   */
  public static final String USER_OID_OUTPUT_PARAMETER = "userOid";
  public static final String GROUP_OID_OUTPUT_PARAMETER = "groupOid";
  /**
   * The value is spelled fallbackPolicy as one word, although the field name splits it as
   * FALL_BACK.
   */
  public static final String FALL_BACK_POLICY_PARAMETER = "fallbackPolicy";
  public static final String CANDIDATE_USER_OIDS_PARAMETER = "candidateUserOids";
  public static final String RESULT_PARAMETER = "result";
  public static final String NOTIFICATION_MSGS_OUTPUT_PARAMETER = "messages";
  /**
   * The text keeps two ${...} placeholders, activityName and processInstanceName, unresolved; the
   * constant itself is only the template.
   */
  public static final String DEFAULT_NOTIFICATION_MESSAGE = "New queued activity: ${activityName} in process ${processInstanceName}";
  
  // Constants about session keys  
  public static final String SERVICE_SESSION_KEY = "com.cyderex.bpm.SERVICE_SESSION";
  /**
   * The administrator user and group have different names, Admin for the user and Administrator
   * for the group, so one cannot stand in for the other in a comparison.
   */
  public static final String ADMINISTATOR_USER_NAME = "Admin";
  public static final String ADMINISTATOR_GROUP_NAME = "Administrator";
  /**
   * These keys use the dotted com.cyderex.bpm. prefix like SERVICE_SESSION_KEY; the two
   * administrator names above sit in this block but are plain names, not keys.
   */
  public static final String FINAL_FORWARD_KEY = "com.cyderex.bpm.FINAL_FORWARD";
  public static final String IN_SERVICE_ACTIVITY_MODULE_KEY = "com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE";
  public static final String MANAGED_PROCESS_OIDS = "com.cyderex.bpm.MANAGED_PROCESS_OIDS";
  /**
   * Ends in an underscore so a suffix can be appended directly; for example, appending orders
   * gives com.cyderex.bpm.MESSAGE_TO_orders.
   */
  public static final String MESSAGE_TO_KEY_PREFIX = "com.cyderex.bpm.MESSAGE_TO_";
  
  // Constants about locks
  public static final long LOCK_MAX_WAIT_TIME = 100000;
  
  // Constants about update versioning
  public static final String UPDATE_SQL_FILE = "update_metadata.sql";

  // Input parameters
  public static final String PREVIOUS_USER_INPUT_PARAMETER = "previousUserOid";
  /**
   * Pairs with PREVIOUS_USER_INPUT_PARAMETER above; both are full camelCase names and are separate
   * from the short PU and PG context keys further down.
   */
  public static final String PREVIOUS_GROUP_INPUT_PARAMETER = "previousGroupOid";

  
  // Constants about namespaces
  public static final String GRAPH_NS = "http://www.cyderex.com/2006/WebML/Graph";
  /**
   * XML namespace names are compared character for character, so any edit here, even a trailing
   * slash, makes the value stop matching documents that use the old one.
   */
  public static final String BPWS_NS = "http://www.webml.org/webservices/bpm";
  
  // Constants about groups
  public static final String BP_START_TIMERS_GROUP = "BP_START_TIMERS_GROUP";
  /**
   * Start and intermediate variants get separate group names, two for timers and two for
   * conditionals, plus one for services; each value repeats its own field name.
   */
  public static final String BP_INTERMEDIATE_TIMERS_GROUP = "BP_INTERMEDIATE_TIMERS_GROUP";
  public static final String BP_START_CONDITIONALS_GROUP = "BP_START_CONDITIONALS_GROUP";
  public static final String BP_INTERMEDIATE_CONDITIONALS_GROUP = "BP_INTERMEDIATE_CONDITIONALS_GROUP";
  public static final String BP_SERVICES_GROUP = "BP_SERVICES_GROUP";
  
  // Types
  public static final String TYPE_START_EVENT = "startevent";
  /**
   * All type codes are lowercase with no separators, and String.equals is case sensitive, so
   * StartMessage would not match startmessage.
   */
  public static final String TYPE_START_MESSAGE = "startmessage";
  public static final String TYPE_START_SIGNAL = "startsignal";
  public static final String TYPE_START_TIMER = "starttimer";
  public static final String TYPE_START_CONDITIONAL = "startconditional";
  public static final String TYPE_END_EVENT = "endevent";
  public static final String TYPE_END_MESSAGE = "endmessage";
  public static final String TYPE_END_SIGNAL = "endsignal";
  public static final String TYPE_END_TERMINATE = "endterminate";
  public static final String TYPE_END_ERROR = "enderror";
  public static final String TYPE_END_CANCEL = "endcancel";
  public static final String TYPE_INTERMEDIATE_EVENT = "intermediate";
  /**
   * Catch and throw codes share a suffix and differ only in the prefix, so catchsignal and
   * throwsignal are distinct codes.
   */
  public static final String TYPE_CATCH_TIMER = "catchtimer";
  public static final String TYPE_CATCH_CONDITIONAL = "catchconditional";
  public static final String TYPE_CATCH_CANCEL = "catchcancel";
  public static final String TYPE_THROW_SIGNAL = "throwsignal";
  public static final String TYPE_THROW_MESSAGE = "throwmessage";
  public static final String TYPE_CATCH_SIGNAL = "catchsignal";
  public static final String TYPE_CATCH_MESSAGE = "catchmessage";
  public static final String TYPE_CATCH_ERROR = "catcherror";
  /**
   * The five gateway codes all end in gateway; exclusiveeventgateway contains exclusive but is a
   * different code from exclusivegateway.
   */
  public static final String TYPE_EXCLUSIVE_GATEWAY = "exclusivegateway";
  public static final String TYPE_INCLUSIVE_GATEWAY = "inclusivegateway";
  public static final String TYPE_PARALLEL_GATEWAY = "parallelgateway";
  public static final String TYPE_EXCLUSIVE_EVENT_GATEWAY = "exclusiveeventgateway";
  public static final String TYPE_COMPLEX_GATEWAY = "complexgateway";
  public static final String TYPE_TASK = "task";
  public static final String TYPE_SUBPROCESS = "subprocess";
  /**
   * throwlink and catchlink form a throw/catch pair like the signal and message codes above.
   */
  public static final String TYPE_THROW_LINK = "throwlink";
  public static final String TYPE_CATCH_LINK = "catchlink";
  /**
   * The COND_ values sit in the type block but carry their own prefix; none of linkedprocess,
   * catchevent or messageflow equals any TYPE_ value, so the two families do not collide.
   */
  public static final String COND_LINKED_PROCESS = "linkedprocess";
  public static final String COND_CATCH_EVENT = "catchevent";
  public static final String COND_MESSAGE_FLOW = "messageflow";
  
  // Statuses
  public static final String STATUS_READY = "ready";
  /**
   * There are five status codes, and each one lines up by name with a timestamp attribute below:
   * ready with activityInstanceReadyTimestamp, active with ...ActiveTimestamp, and likewise for
   * completed, aborted and cancelled.
   */
  public static final String STATUS_ACTIVE = "active";
  public static final String STATUS_COMPLETED = "completed";
  public static final String STATUS_ABORTED = "aborted";
  public static final String STATUS_CANCELLED = "cancelled";
  
  // Executions
  public static final String EXEC_SERVICE = "service";
  /**
   * Three execution codes, all lowercase single words.
   */
  public static final String EXEC_USER = "user";
  public static final String EXEC_MANUAL = "manual";

  // Distribution policies
  public static final String DISTRIBUTION_POLICY_DEFAULT = "default";
  /**
   * offerToAll is also the value of RELEASE_POLICY_OFFER_TO_ALL, so a bare string cannot tell a
   * distribution policy from a release policy; compare it against the family it belongs to.
   */
  public static final String DISTRIBUTION_POLICY_OFFER_TO_ALL = "offerToAll";
  public static final String DISTRIBUTION_POLICY_PREVIOUS_GROUP = "previousGroup";
  public static final String DISTRIBUTION_POLICY_PREVIOUS_USER = "previousUser";
  public static final String DISTRIBUTION_POLICY_BALANCED = "balanced";  
  /**
   * custom and default here are the same strings as ROLLBACK_POLICY_CUSTOM and
   * ROLLBACK_POLICY_DEFAULT.
   */
  public static final String DISTRIBUTION_POLICY_CUSTOM = "custom";

  // Release policies
  public static final String RELEASE_POLICY_NONE = "none";
  public static final String RELEASE_POLICY_RESET = "reset";
  public static final String RELEASE_POLICY_OFFER_TO_ALL = "offerToAll";
  public static final String RELEASE_POLICY_OFFER_TO_GROUP = "offerToGroup";
  /**
   * Values are camelCase and case sensitive; reDistribute has a capital D, so redistribute would
   * not equal it.
   */
  public static final String RELEASE_POLICY_REDISTRIBUTE = "reDistribute";
  
  // Rollback policies
  public static final String ROLLBACK_POLICY_DEFAULT = "default";
  /**
   * Shares both its strings with the distribution policies above, so a policy value alone does not
   * show which policy kind it came from.
   */
  public static final String ROLLBACK_POLICY_CUSTOM = "custom";
  
  // Prefixes used to create the names of the lock objects
  public static final String LOCK_PROCESS_PREFIX = "PROCESS_";
  /**
   * Each prefix ends in an underscore so an identifier can follow it; appending 42 to
   * LOCK_PROCESS_PREFIX yields PROCESS_42, which differs from MESSAGE_42 and SIGNAL_42 built from
   * the same number.
   */
  public static final String LOCK_MESSAGE_PREFIX = "MESSAGE_";
  public static final String LOCK_SIGNAL_PREFIX = "SIGNAL_";
  /**
   * Ends in an underscore like the prefixes above, even though its field name lacks PREFIX.
   */
  public static final String LOCK_VERIFY_CONDITION = "VERIFY_CONDITION_";
  /**
   * Has no trailing underscore, so it reads as one complete lock name rather than a prefix to
   * extend.
   */
  public static final String LOCK_UPDATE_METADATA = "UPDATE_METADATA";
  
  // Activity instance context properties
  public static final String ACT_INST_CTX_PREVIOUS_USER_OID = "PU"; 
  /**
   * The context keys are short codes that must stay distinct from each other; PS and PTS differ by
   * a single letter, so one typo turns one key into the other.
   */
  public static final String ACT_INST_CTX_PREVIOUS_GROUP_OID = "PG";
  public static final String ACT_INST_CTX_PREVIOUS_STATUS = "PS";
  public static final String ACT_INST_CTX_PREVIOUS_TIMESTAMP = "PTS";
  public static final String ACT_INST_CTX_START_EVENT = "SE";
  public static final String ACT_INST_CTX_BOUNDARY_EVENTS = "BES";
  
  // Generic
  public static final String UUID_ATTR_NAME = "uuid";

  /**
   * Most OID attributes here end in Oid, but the group, module and user ones end in OID, as in
   * groupOID and userOID, so the casing of the suffix cannot be assumed.
   */
  public static final String IDA_ACT_INST_ABORTED_AT = "activityInstanceAbortedTimestamp";
  public static final String IDA_ACT_INST_ACTIVE_SINCE = "activityInstanceActiveTimestamp";
  public static final String IDA_ACT_INST_CANCELLED_AT = "activityInstanceCancelledTimestamp";
  public static final String IDA_ACT_INST_COMPLETED_AT = "activityInstanceCompletedTimestamp";
  public static final String IDA_ACT_INST_CONTEXT = "activityInstanceContext";
  public static final String IDA_ACT_INST_NAME = "activityInstanceName";
  public static final String IDA_ACT_INST_OID = "activityInstanceOid";
  public static final String IDA_ACT_INST_READY_SINCE = "activityInstanceReadyTimestamp";
  public static final String IDA_ACT_INST_ROLLBACKABLE = "activityInstanceRollbackable";
  public static final String IDA_ACT_INST_STATUS = "activityInstanceStatus";
  /**
   * The field says WORKED_AT, but the stored name is activityInstanceLastTimestamp, so search by
   * value when tracing where it is read.
   */
  public static final String IDA_ACT_INST_WORKED_AT = "activityInstanceLastTimestamp";
  public static final String IDA_ACT_TYPE_CODE = "activityTypeCode";
  public static final String IDA_ACT_TYPE_DEFAULT_INST_NAME = "activityTypeDefaultInstanceName";
  public static final String IDA_ACT_TYPE_DESCR = "activityTypeDescription";
  public static final String IDA_ACT_TYPE_EXECUTION = "activityTypeExecution";
  public static final String IDA_ACT_TYPE_ID = "activityTypeId";
  public static final String IDA_ACT_TYPE_NAME = "activityTypeName";
  public static final String IDA_ACT_TYPE_OID = "activityTypeOid";
  public static final String IDA_ACT_TYPE_SORT_NUMBER = "activityTypeSortNumber";
  public static final String IDA_ACT_TYPE_TYPE = "activityTypeType";
  /**
   * activityTypeUUID and processUUID spell UUID in capitals, unlike the lowercase uuid of
   * UUID_ATTR_NAME.
   */
  public static final String IDA_ACT_TYPE_UUID = "activityTypeUUID";
  public static final String IDA_ATTACHMENT_FILE = "attachmentFile";
  public static final String IDA_ATTACHMENT_OID = "attachmentOid";
  public static final String IDA_ATTACHMENT_TIMESTAMP = "attachmentTimestamp";
  public static final String IDA_ATTACHMENT_TITLE = "attachmentTitle"; 
  public static final String IDA_GROUP_GROUP_NAME = "groupName";
  /**
   * Capitalised OID here, unlike activityInstanceOid or noteOid.
   */
  public static final String IDA_GROUP_OID = "groupOID";
  public static final String IDA_LOCK_LOCK_NAME = "lockName";
  public static final String IDA_LOCK_TIMESTAMP = "lockTimestamp";
  public static final String IDA_MODULE_MODULE_DOMAIN_NAME = "moduleDomainName";
  /**
   * moduleID also capitalises its ID suffix, in the same way as the OID names of group, module and
   * user.
   */
  public static final String IDA_MODULE_MODULE_ID = "moduleID";
  public static final String IDA_MODULE_MODULE_NAME = "moduleName";
  public static final String IDA_MODULE_OID = "moduleOID";
  public static final String IDA_NOTE_OID = "noteOid";
  public static final String IDA_NOTE_TEXT = "noteText";
  public static final String IDA_NOTE_TIMESTAMP = "noteTimestamp";  
  public static final String IDA_NOTIFICATION_MESSAGE = "notificationMessage";
  public static final String IDA_NOTIFICATION_OID = "notificationOid";
  public static final String IDA_NOTIFICATION_READ = "notificationRead";
  public static final String IDA_PAR_INST_CURRENT = "parameterInstanceCurrent";
  public static final String IDA_PAR_INST_OID = "parameterInstanceOid";
  public static final String IDA_PAR_INST_TIMESTAMP = "parameterInstanceTimestamp";
  public static final String IDA_PAR_INST_VALUE = "parameterInstanceValue";
  public static final String IDA_PAR_OVERRIDE_OID = "parameterOverrideOid";
  public static final String IDA_PAR_OVERRIDE_VALUE = "parameterOverrideValue";
  public static final String IDA_PAR_TYPE_DESCR = "parameterTypeDescription";
  public static final String IDA_PAR_TYPE_NAME = "parameterTypeName";
  public static final String IDA_PAR_TYPE_OID = "parameterTypeOid";
  public static final String IDA_PAR_TYPE_TYPE = "parameterTypeType";
  public static final String IDA_PROCESS_CODE = "processCode";
  public static final String IDA_PROCESS_DEFAULT_INST_NAME = "processDefaultInstanceName";
  public static final String IDA_PROCESS_DESCR = "processDescription";
  public static final String IDA_PROCESS_INST_ABORTED_AT = "processInstanceAbortedTimestamp";
  public static final String IDA_PROCESS_INST_ACTIVE_SINCE = "processInstanceActiveTimestamp";
  public static final String IDA_PROCESS_INST_CANCELLED_AT = "processInstanceCancelledTimestamp";
  public static final String IDA_PROCESS_INST_COMPLETED_AT = "processInstanceCompletedTimestamp";
  public static final String IDA_PROCESS_INST_NAME = "processInstanceName";
  public static final String IDA_PROCESS_INST_OID = "processInstanceOid";
  public static final String IDA_PROCESS_INST_STATUS = "processInstanceStatus";
  public static final String IDA_PROCESS_INST_SUB_PROCESS_INDEX = "processInstanceSubProcessIndex";
  public static final String IDA_PROCESS_NAME = "processName";
  public static final String IDA_PROCESS_OID = "processOid";
  public static final String IDA_PROCESS_UUID = "processUUID";
  public static final String IDA_PROCESS_VERSION = "processVersion";
  public static final String IDA_SEQUENCE_FLOW_COND = "sequenceFlowCondition";
  public static final String IDA_SEQUENCE_FLOW_DEFAULT = "sequenceFlowDefault";
  public static final String IDA_SEQUENCE_FLOW_LABEL = "sequenceFlowLabel";
  public static final String IDA_SEQUENCE_FLOW_OID = "sequenceFlowOid";
  public static final String IDA_SEQUENCE_FLOW_SORT_NUMBER = "sequenceFlowSortNumber";
  /**
   * Unlike most attribute names here, email and password carry no entity prefix.
   */
  public static final String IDA_USER_EMAIL = "email";
  public static final String IDA_USER_OID = "userOID";
  public static final String IDA_USER_PASSWORD = "password";
  public static final String IDA_USER_USER_NAME = "userName";

  /**
   * Entity names start with a capital letter, while attribute names and most role names start in
   * lowercase.
   */
  public static final String IDE_ACTIVITY_INSTANCE = "ActivityInstance";
  public static final String IDE_ACTIVITY_TYPE = "ActivityType";
  public static final String IDE_ATTACHMENT = "Attachment";
  public static final String IDE_GROUP = "Group";
  public static final String IDE_LOCK = "Lock";
  public static final String IDE_MODULE = "Module";
  public static final String IDE_NOTE = "Note";
  public static final String IDE_NOTIFICATION = "Notification";
  public static final String IDE_PARAMETER_INSTANCE = "ParameterInstance";
  public static final String IDE_PARAMETER_OVERRIDE = "ParameterOverride";
  public static final String IDE_PARAMETER_TYPE = "ParameterType";
  public static final String IDE_PROCESS = "Process";
  public static final String IDE_PROCESS_INSTANCE = "ProcessInstance";
  public static final String IDE_SEQUENCE_FLOW = "SequenceFlow";
  public static final String IDE_USER = "User";

  /**
   * Role names read source2Target, and many come with an inverse under the other end, such as
   * process2ActivityTypes and activityType2Process; change both sides together when renaming.
   */
  public static final String IDR_ACT_INST_2_ACT_TYPE = "activityInstance2ActivityType"; 
  public static final String IDR_ACT_INST_2_CANDIDATE_USERS = "activityInstance2CandidateUsers"; 
  public static final String IDR_ACT_INST_2_GROUP = "activityInstance2Group"; 
  public static final String IDR_ACT_INST_2_NOTES = "activityInstance2Notes"; 
  public static final String IDR_ACT_INST_2_NOTIFICATIONS = "activityInstance2Notifications"; 
  public static final String IDR_ACT_INST_2_PAR_INSTANCES = "activityInstance2ParameterInstances"; 
  public static final String IDR_ACT_INST_2_PROCESS_INST = "activityInstance2ProcessInstance"; 
  public static final String IDR_ACT_INST_2_USER = "activityInstance2User";
  public static final String IDR_ACT_TYPE_2_ACT_INSTANCES = "activityType2ActivityInstances"; 
  public static final String IDR_ACT_TYPE_2_GROUPS = "activityType2Groups"; 
  public static final String IDR_ACT_TYPE_2_PAR_OVERRIDES = "activityType2ParameterOverrides";
  public static final String IDR_ACT_TYPE_2_PROCESS = "activityType2Process";
  public static final String IDR_ATTACHMENT_2_PROCESS_INSTANCES = "attachment2ProcessInstances";
  public static final String IDR_ATTACHMENT_2_USER = "attachment2User";
  public static final String IDR_CANDIDATE_USER_2_ACT_INSTANCES = "candidateUser2ActivityInstances"; 
  /**
   * The default-group, default-module, group, module and user roles start with a capital letter,
   * as in DefaultGroup2User and Group2User, unlike the other roles, so their casing must be copied
   * exactly.
   */
  public static final String IDR_DEFAULT_GROUP_2_USERS = "DefaultGroup2User";
  public static final String IDR_DEFAULT_MODULE_2_GROUPS = "DefaultModule2Group";
  public static final String IDR_GROUP_2_ACT_INSTANCES = "group2ActivityInstances"; 
  public static final String IDR_GROUP_2_ACT_TYPES = "group2ActivityTypes"; 
  public static final String IDR_GROUP_2_DEFAULT_MODULE = "Group2DefaultModule";
  public static final String IDR_GROUP_2_MODULES = "Group2Module"; 
  public static final String IDR_GROUP_2_USERS = "Group2User"; 
  public static final String IDR_MODULE_2_GROUPS = "Module2Group"; 
  public static final String IDR_NEXT_ACT_INST_2_NOTES = "nextActivityInstance2Notes";
  /**
   * The next/previous roles come in mirrored pairs, for example this one and
   * previousActivityInstance2NextActivityInstances below.
   */
  public static final String IDR_NEXT_ACT_INST_2_PREV_ACT_INSTANCES = "nextActivityInstance2PreviousActivityInstances"; 
  public static final String IDR_NEXT_ACT_TYPE_2_PREV_SEQUENCE_FLOWS = "nextActivityType2PreviousSequenceFlows"; 
  public static final String IDR_NEXT_SEQUENCE_FLOW_2_PREV_ACT_TYPE = "nextSequenceFlow2PreviousActivityType"; 
  public static final String IDR_NOTE_2_ACT_INSTANCES = "note2ActivityInstances"; 
  public static final String IDR_NOTE_2_NEXT_ACT_INST = "note2NextActivityInstance";
  public static final String IDR_NOTE_2_PROCESS_INSTANCES = "note2ProcessInstances";
  public static final String IDR_NOTE_2_USER = "note2User";
  public static final String IDR_NOTIFICATION_2_ACT_INST = "notification2ActivityInstance";
  public static final String IDR_NOTIFICATION_2_USERS = "notification2Users"; 
  /**
   * Inverse of subprocessInstance2ParentProcessInstance listed further down.
   */
  public static final String IDR_PARENT_PROCESS_INST_2_SUBPROCESS_INSTANCES = "parentProcessInstance2SubprocessInstances"; 
  public static final String IDR_PAR_INST_2_ACT_INST = "parameterInstance2ActivityInstance"; 
  public static final String IDR_PAR_INST_2_PAR_TYPE = "parameterInstance2ParameterType"; 
  public static final String IDR_PAR_INST_2_PROCESS_INST = "parameterInstance2ProcessInstance"; 
  public static final String IDR_PAR_OVERRIDE_2_ACT_TYPE = "parameterOverride2ActivityType";
  public static final String IDR_PAR_OVERRIDE_2_PAR_TYPE = "parameterOverride2ParameterType";
  public static final String IDR_PAR_OVERRIDE_2_PROCESS_INST = "parameterOverride2ProcessInstance";
  public static final String IDR_PAR_TYPE_2_PAR_INSTANCES = "parameterType2ParameterInstances"; 
  public static final String IDR_PAR_TYPE_2_PAR_OVERRIDES = "parameterType2ParameterOverrides";
  public static final String IDR_PAR_TYPE_2_PROCESS = "parameterType2Process"; 
  public static final String IDR_PREV_ACT_INST_2_NEXT_ACT_INSTANCES = "previousActivityInstance2NextActivityInstances"; 
  public static final String IDR_PREV_ACT_TYPE_2_NEXT_SEQUENCE_FLOWS = "previousActivityType2NextSequenceFlows"; 
  public static final String IDR_PREV_SEQUENCE_FLOW_2_NEXT_ACT_TYPE = "previousSequenceFlow2NextActivityType"; 
  public static final String IDR_PROCESS_2_ACT_TYPES = "process2ActivityTypes"; 
  public static final String IDR_PROCESS_2_PAR_TYPES = "process2ParameterTypes";
  public static final String IDR_PROCESS_2_PROCESS_INSTANCES = "process2ProcessInstances"; 
  public static final String IDR_PROCESS_INST_2_ACT_INSTANCES = "processInstance2ActivityInstances"; 
  public static final String IDR_PROCESS_INST_2_ATTACHMENTS = "processInstance2Attachments";
  public static final String IDR_PROCESS_INST_2_NOTES = "processInstance2Notes"; 
  public static final String IDR_PROCESS_INST_2_PAR_INSTANCES = "processInstance2ParameterInstances"; 
  public static final String IDR_PROCESS_INST_2_PAR_OVERRIDES = "processInstance2ParameterOverrides"; 
  public static final String IDR_PROCESS_INST_2_PROCESS = "processInstance2Process";
  public static final String IDR_SUBPROCESS_INST_2_PARENT_PROCESS_INST = "subprocessInstance2ParentProcessInstance";
  public static final String IDR_USER_2_ACT_INSTANCES = "user2ActivityInstances"; 
  public static final String IDR_USER_2_ATTACHMENTS = "user2Attachments"; 
  public static final String IDR_USER_2_DEFAULT_GROUP = "User2DefaultGroup";
  public static final String IDR_USER_2_GROUPS = "User2Group"; 
  public static final String IDR_USER_2_NOTES = "user2Notes";
  public static final String IDR_USER_2_NOTIFICATIONS = "user2Notifications";

  /**
   * Holds String role names in a raw Set wrapped unmodifiable, so add or remove throws
   * UnsupportedOperationException. The array is copied into a fresh HashSet, so iteration order is
   * unspecified and contains is the reliable operation. It has ten roles: the six of the instance
   * set plus process2ActivityTypes, process2ParameterTypes, process2ProcessInstances and
   * nextActivityType2PreviousSequenceFlows.
   */
  public static final Set PROCESS_CASCADE_DELETE_ROLES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    IDR_PROCESS_2_ACT_TYPES,
    IDR_PROCESS_2_PAR_TYPES,
    IDR_PROCESS_2_PROCESS_INSTANCES,
    IDR_NEXT_ACT_TYPE_2_PREV_SEQUENCE_FLOWS,
    IDR_PROCESS_INST_2_ACT_INSTANCES,
    IDR_PROCESS_INST_2_ATTACHMENTS,
    IDR_PROCESS_INST_2_NOTES,
    IDR_PROCESS_INST_2_PAR_INSTANCES,
    IDR_ACT_INST_2_NOTES,
    IDR_ACT_INST_2_NOTIFICATIONS
  })));
  
  /**
   * Holds six roles reaching from a process instance to its activity instances, attachments, notes
   * and parameter instances, and from activity instances to notes and notifications. Every entry
   * is also in PROCESS_CASCADE_DELETE_ROLES, so a role added here but not there breaks that
   * superset relation.
   */
  public static final Set PROCESS_INSTANCE_CASCADE_DELETE_ROLES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    IDR_PROCESS_INST_2_ACT_INSTANCES,
    IDR_PROCESS_INST_2_ATTACHMENTS,
    IDR_PROCESS_INST_2_NOTES,
    IDR_PROCESS_INST_2_PAR_INSTANCES,
    IDR_ACT_INST_2_NOTES,
    IDR_ACT_INST_2_NOTIFICATIONS
  })));
}
