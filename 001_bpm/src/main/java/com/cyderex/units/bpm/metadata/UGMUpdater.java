/*
 * Synchronizes user, group and module records in the database with the roles, lanes, site views
 * and activities of the business process model. init loads the existing groups, modules (limited
 * to the configured module domains) and, when test users are wanted, users and sample names, and
 * it computes the next OID for entities marked as views. The update methods then create or change
 * entity beans and record which objects were created or modified. Links whose role or endpoint
 * entity is a view are collected instead of applied, and getUpdateSQL turns view changes and those
 * links into INSERT, UPDATE and DELETE text. Call the constructor, then init, then the update
 * methods, then getUpdateSQL.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Role;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * The lookup maps are filled by init and extended by every create step, so a role, lane or site
 * view seen twice reuses the same bean instead of creating a second one.
 */
@SuppressWarnings("rawtypes")
public class UGMUpdater extends BPHelper {
	
	private final Session session;
	private final boolean createTestUsers;
	/**
	 * Target number of users per group when a role lists no explicit test users; users already
	 * linked to the group count toward it.
	 */
	private final int usersPerLane;
	/**
	 * True when the data model has a moduleDomainName attribute; only then is that attribute set
	 * on newly created modules.
	 */
	private final boolean useModuleDomainName;
	
	/**
	 * Cursor into sampleNames shared by all roles, so successive groups get different names;
	 * createUsers wraps it to 0 at the end of the list.
	 */
	private int userIndex = 0;
	/**
	 * Lines of SampleNames.txt with the names of existing users removed, so generated users avoid
	 * names already taken.
	 */
	private List sampleNames;
	private Map usersByName;
	private Map rolesByName;
	/**
	 * Keyed by Pair(domain name, module ID); the domain is null when no domain names are
	 * configured or the module's value is empty, matching what getProtectedModuleKey builds for an
	 * unprefixed ID.
	 */
	private Map modulesById;
	private Map moduleDomainNameMap; // map modelId to domainName
	
	/**
	 * A flag is true when the entity's "view" property is "true"; such beans are never saved
	 * through the session, get OIDs from the counters below and reach the database only through
	 * getUpdateSQL.
	 */
	private final boolean userView, groupView, moduleView;
	/**
	 * Next OID to hand out for each view entity; init sets it to the current maximum plus one,
	 * e.g. a highest userOID of 41 makes the first new user 42.
	 */
	private long userMaxOid = 1, groupMaxOid = 1, moduleMaxOid = 1;
	/**
	 * createdObjects selects INSERT over UPDATE in getUpdateSQL and also makes isModifiableRole
	 * defer links that touch a new view bean; modifiedObjects holds existing beans whose
	 * attributes changed.
	 */
	private Set/*<Object>*/ createdObjects;
	private Set/*<Object>*/ modifiedObjects;
	/**
	 * Links and unlinks that could not be applied to the beans, rendered later as SQL against the
	 * role's table.
	 */
	private Set/*<ConnectInfo>*/ connections;
	private Set/*<ConnectInfo>*/ disconnections;
	
	/**
	 * Type names whose values are written as single-quoted, SQL-escaped literals; any other value
	 * is written with toString.
	 */
	private static final Set QUOTED_TYPES = new HashSet();
	static {
		QUOTED_TYPES.add("string");
		QUOTED_TYPES.add("date");
        QUOTED_TYPES.add("time");
        QUOTED_TYPES.add("timestamp");
	}

	/**
	 * The view flags are computed once here; init must run before any other method because the
	 * maps and object sets are null until then.
	 */
	public UGMUpdater(Session session, boolean createTestUsers, int usersPerLane, RTXService rtx) throws RTXException {
		super(rtx);
		this.session = session;
		this.createTestUsers = createTestUsers;
		this.usersPerLane = usersPerLane;
        // support multiple modules
        this.useModuleDomainName = ms.getDataModel().isAttribute("moduleDomainName");
		this.userView = !isModifiableEntity("User");
		this.groupView = !isModifiableEntity("Group");
		this.moduleView = !isModifiableEntity("Module");
	}

	/**
	 * Resets the change tracking sets, so calling init again discards earlier recorded changes.
	 */
	public void init() throws RTXException {

		// collect created and modified objects
		createdObjects = new HashSet();
		modifiedObjects = new HashSet();
		connections = new HashSet();
		disconnections = new HashSet();

		// collect existing groups
		rolesByName = new HashMap();
		// Every existing group is keyed by its groupName; if two groups share a name, the one
		// listed later wins.
		List groups = session.createQuery(new StringBuffer().append("from ").append(getEntityClassName("Group")).toString()).list();
		for (Iterator i = groups.iterator(); i.hasNext();) {
			Object group = i.next();
			rolesByName.put(getAttributeValue(group, "groupName"), group);
		}
		
		// collect existing modules
		modulesById = new HashMap();
		moduleDomainNameMap = new HashMap();
		String queryStr = new StringBuffer().append("from ").append(getEntityClassName("Module")).toString();
		Set moduleDomainNames = new HashSet();
		// Builds the set of module domain names from each model's runtime manager; a model with a
		// blank domain name adds no entry, so its prefixed IDs later resolve to a null domain.
		for (Iterator it = rtx.getApplication().getModelIds().iterator(); it.hasNext();) {
            String modelId = (String) it.next();
            RTXManager mgr = rtx.getApplication().getRuntimeManager(modelId);
            String moduleDomainName = mgr.getModelService().getModuleDomainName(); 
            if (!StringUtils.isBlank(moduleDomainName)) {
                moduleDomainNames.add(moduleDomainName);
                moduleDomainNameMap.put(modelId, moduleDomainName);
            }
        }
        // With at least one domain name, only modules in those domains are loaded, bound as a
        // parameter list; with none, every module is loaded.
        if (!moduleDomainNames.isEmpty()) {
            queryStr = new StringBuffer(queryStr)
                    .append(" _m where _m.").append(getAttributeFieldName("moduleDomainName")) 
                    .append(" in(:moduleDomainNames)").toString();
        }
		Query query = session.createQuery(queryStr);
        if (!moduleDomainNames.isEmpty()) {
            query.setParameterList("moduleDomainNames", moduleDomainNames);
        }
        List modules = query.list();
		for (Iterator i = modules.iterator(); i.hasNext();) {
			Object module = i.next();
			String moduleId = (String) getAttributeValue(module, "moduleID");
            String moduleDomainName = null;
            if (!moduleDomainNames.isEmpty()) {
                moduleDomainName = (String) getAttributeValue(module, "moduleDomainName");
                // An empty domain value is turned into null so the key equals the one
                // getProtectedModuleKey builds, e.g. module "m1" in domain "sales" is stored under
                // Pair("sales", "m1").
                moduleDomainName = StringUtils.defaultIfEmpty(moduleDomainName, null);
            }
			modulesById.put(new Pair(moduleDomainName, moduleId), module);
		}

		// collect names samples
		sampleNames = new ArrayList();
		// Users and sample names are loaded only when createTestUsers is set; otherwise
		// usersByName stays null and userMaxOid stays 1.
		if (createTestUsers) {
			InputStream input = null;
			try {
				input = getClass().getResourceAsStream("SampleNames.txt");
				try {
					sampleNames.addAll(IOUtils.readLines(input));

					// collect existing users
					String userQueryStr = new StringBuffer().append("from ").append(getEntityClassName("User")).toString();
					usersByName = new HashMap();
					for (Iterator i = session.createQuery(userQueryStr).list().iterator(); i.hasNext();) {
						Object user = i.next();
						Object name = getAttributeValue(user, "userName");
						// An existing user's name is dropped from the samples, and the user is
						// kept in usersByName for reuse.
						sampleNames.remove(name);
						usersByName.put(name, user);
					}
				} catch (IOException e) {
				}
			} finally {
				IOUtils.closeQuietly(input);
			}

			// optimalize user creation
			if (userView) {
				Number value = (Number)session.createQuery(new StringBuffer().append("select max(u.").append(ms.getAttributeFieldName("userOID")).append(") from ").append(ms.getEntityClassName("User")).append(" u").toString()).uniqueResult();
				userMaxOid = value != null ? value.longValue() + 1: 1;
			}
		}
		// A numeric counter is needed only for numeric group OIDs; string OIDs are set to the role
		// name instead.
		if (groupView && !"string".equals(ms.getAttributeProperty("groupOID", "type"))) {
			Number value = (Number)session.createQuery(new StringBuffer().append("select max(g.").append(ms.getAttributeFieldName("groupOID")).append(") from ").append(ms.getEntityClassName("Group")).append(" g").toString()).uniqueResult();
			groupMaxOid = value != null ? value.longValue() + 1: 1;
		}
		if (moduleView) {
			Number value = (Number)session.createQuery(new StringBuffer().append("select max(m.").append(ms.getAttributeFieldName("moduleOID")).append(") from ").append(ms.getEntityClassName("Module")).append(" m").toString()).uniqueResult();
			moduleMaxOid = value != null ? value.longValue() + 1: 1;
		}
	}

	/**
	 * Needs init to have run with createTestUsers set, since it reads usersByName. It looks up
	 * each role's group by name, so updateGroupsAndModule(Lane) should have created the groups
	 * first.
	 */
	public void createUsers(Set/*<Role>*/ roles) throws RTXException {
		for (Iterator it = roles.iterator(); it.hasNext();) {
			Role roleModel = (Role) it.next();
			Object group = rolesByName.get(roleModel.getName());
			List testUsers = roleModel.getTestUsers();
			if (!testUsers.isEmpty()) {
				// Explicit test users: each is found by name or created, then given the listed
				// name, password and email and linked to the group as member and as default group.
				for (Iterator j = roleModel.getTestUsers().iterator(); j.hasNext();) {
					Role.TestUser testUser = (Role.TestUser)j.next();
					Object user = usersByName.get(testUser.name);
					if (user == null) {
						user = BeanHelper.newInstance(ms.getEntityClass("User"), service);
						usersByName.put(testUser.name, user);
						if (userView) {
							setAttributeValue(user, "userOID", getTypedValue(new Long(userMaxOid++), "userOID"));
						}
						createdObjects.add(user);
					}
					// changeAttributeValue reports a change only when the value differs, so an
					// unchanged existing user is not rewritten; a new bean is already in
					// createdObjects and is never also put into modifiedObjects.
					boolean modified = changeAttributeValue(user, "userName", testUser.name);
					modified |= changeAttributeValue(user, "password", testUser.password);
					modified |= changeAttributeValue(user, "email", testUser.email);
					if (!createdObjects.contains(user) && modified) {
						modifiedObjects.add(user);
					}
					connect(user, group, "User2DefaultGroup", true);
					connect(user, group, "User2Group", true);
					// Only non-view users are saved; view users are written later as SQL.
					if (!userView) {
						session.saveOrUpdate(user);
					}
				}
			} else {
				// Current members come from Group2User, falling back to DefaultGroup2User when
				// that is empty.
				Set users = new HashSet(getConnectedObjects(group, "Group2User"));
				if (users.isEmpty()) {
					users.addAll(getConnectedObjects(group, "DefaultGroup2User"));
				}
				// users is not changed inside the loop, so this creates usersPerLane minus the
				// existing count, e.g. 3 wanted with 1 present gives 2 users; nothing is created
				// when enough exist.
				for (int i = 0; i < usersPerLane - users.size(); i++) {
					String userName = "";
					// When the cursor wraps, a sample name can come round again; its bean is then
					// found in usersByName and reused, so one user can end up in several groups.
					if (!sampleNames.isEmpty()) {
						if (userIndex >= sampleNames.size()) {
							userIndex = 0;
						}
						userName = (String)sampleNames.get(userIndex);
						userIndex++;
					} else {
						// Without sample names, names are numbered from the shared cursor, e.g.
						// userIndex 4 gives "TestUser5".
						userName = new StringBuffer().append("TestUser").append(userIndex + 1).toString();
						userIndex++;
					}
					Object user = usersByName.get(userName);
					if (user == null) {
						user = BeanHelper.newInstance(ms.getEntityClass("User"), service);
						if (userView) {
							setAttributeValue(user, "userOID", getTypedValue(new Long(userMaxOid++), "userOID"));
						}
						usersByName.put(userName, user);
						createdObjects.add(user);
					}
					String domain = StringUtils.remove(roleModel.getName().toLowerCase(), ' ');
					String email = new StringBuffer().append(userName).append("@").append(domain).append(".com").toString();
					boolean modified = changeAttributeValue(user, "userName", userName);
					modified |= changeAttributeValue(user, "password", userName);
					modified |= changeAttributeValue(user, "email", email);
					if (!createdObjects.contains(user) && modified) {
						modifiedObjects.add(user);
					}
					connect(user, group, "User2DefaultGroup", true);
					connect(user, group, "User2Group", true);
					if (!userView) {
						session.saveOrUpdate(user);
					}
				}
			}
		}
	}

	/**
	 * Ensures the lane's site view module exists and is named after the lane, then ensures a group
	 * for each lane role and links it to that module.
	 */
	public void updateGroupsAndModule(Lane lane) throws RTXException {
		Object module = null;
		if (!StringUtils.isBlank(lane.getSiteViewId())) {
			// A non-blank site view ID always gives a key; the module name becomes the lane name
			// plus " SiteView", e.g. lane "Billing" gives "Billing SiteView".
			Pair svKey = getProtectedModuleKey(lane.getSiteViewId());
			module = modulesById.get(svKey);
			if (module == null) {
				// create module
				module = BeanHelper.newInstance(ms.getEntityClass("Module"), service);
				setAttributeValue(module, "moduleID", svKey.second);
                if (useModuleDomainName) {
                    setAttributeValue(module, "moduleDomainName", svKey.first);
                }
				modulesById.put(svKey, module);
				if (moduleView) {
					setAttributeValue(module, "moduleOID", getTypedValue(new Long(moduleMaxOid++), "moduleOID"));
				}
				createdObjects.add(module);
			}
			boolean modified = changeAttributeValue(module, "moduleName", new StringBuffer().append(lane.getName()).append(" SiteView").toString());
			if (!createdObjects.contains(module) && modified) {
				modifiedObjects.add(module);
			}
			// Non-view modules are saved here, new or changed; view modules wait for getUpdateSQL.
			if (!moduleView) {
				session.saveOrUpdate(module);
			}
		}
		for (Iterator i = lane.getRoles().iterator(); i.hasNext();) {
			Role role = (Role)i.next();
			Object group = rolesByName.get(role.getName());
			if (group == null) {
				logDebug(new StringBuffer().append("Create group: ").append(role.getName()).toString());
				group = BeanHelper.newInstance(ms.getEntityClass("Group"), service);
				// A string groupOID is the role name; a numeric one is assigned here only for a
				// view group, from groupMaxOid.
				boolean stringOid = "string".equals(ms.getAttributeProperty("groupOID", "type"));
				if (stringOid) {
					setAttributeValue(group, "groupOID", role.getName());
				}
				setAttributeValue(group, "groupName", role.getName());
				rolesByName.put(role.getName(), group);
				if (groupView) {
					setAttributeValue(group, "groupOID", stringOid ? role.getName() : getTypedValue(new Long(groupMaxOid++), "groupOID"));
				}
				createdObjects.add(group);
			}
			if (module != null) {
				connect(group, module, "Group2Module", true);
			}
			// Non-view groups are saved and the session flushed once per role.
			if (!groupView) {
				session.saveOrUpdate(group);
				session.flush();
			}
		}
	}

	/**
	 * Service executions are skipped. For other activities the activity type's group links are
	 * replaced by the groups of the lane's roles, and those groups are linked to the module for
	 * the activity's module ID.
	 */
	public void updateGroupsAndModule(Activity activityModel, Object processType) throws RTXException {
		if (activityModel.isServiceExecution()) {
			return;
		}

		// disconnect old relations
		Collection oldGroups = getConnectedObjects(processType, "activityType2Groups");
		for (Iterator i = oldGroups.iterator(); i.hasNext();) {
			Object group = i.next();
			disconnect(processType, group, "activityType2Groups");
		}

		// update groups and collect new one
		Set groups = new HashSet();
		Lane laneModel = activityModel.getLane();
		for (Iterator i = laneModel.getRoles().iterator(); i.hasNext();) {
			Role roleModel = (Role) i.next();
			// Roles without a group are skipped, because groups are not created here.
			Object group = rolesByName.get(roleModel.getName());
			if (group != null) {
				groups.add(group);
				connect(processType, group, "activityType2Groups", true);
				logDebug(new StringBuffer().append("Connect: '").append(processType).append("' to '").append(group).append("'").toString());
				if (!groupView) {
					session.update(group);
				}
			}
		}
		// The activity type is updated whether or not any group matched.
		session.update(processType);

		// update group modules
		Pair moduleKey = getProtectedModuleKey(activityModel.getActivityModuleId());
		// A module is linked only when the activity has a module ID, at least one group matched
		// and the activity is not a start event.
		if (moduleKey != null && !groups.isEmpty() && !activityModel.isStartEvent()) {
			Object module = modulesById.get(moduleKey);
			if (module == null) {
				logDebug(new StringBuffer().append("Create module for activity : ").append(moduleKey).toString());
				module = BeanHelper.newInstance(ms.getEntityClass("Module"), service);
				setAttributeValue(module, "moduleID", moduleKey.second);
				setAttributeValue(module, "moduleName", activityModel.getName());
                if (useModuleDomainName) {
                    setAttributeValue(module, "moduleDomainName", moduleKey.first);
                }
				if (moduleView) {
					setAttributeValue(module, "moduleOID", getTypedValue(new Long(moduleMaxOid++), "moduleOID"));
				} else {
					// A non-view module is saved at once; a view module gets an OID and is written
					// as an INSERT by getUpdateSQL.
					session.save(module);
				}
				modulesById.put(moduleKey, module);
				createdObjects.add(module);
			}
			for (Iterator i = groups.iterator(); i.hasNext();) {
				Object group = i.next();
				connect(group, module, "Group2Module", true);
			}
			session.flush();
		}
	}
    
    /**
     * Gives each role a default module when every non-manual, non-service lane it appears in,
     * across all processes, points to the same existing site view module. For example, a role in
     * two lanes with one site view gets it; with two different site views it gets none.
     */
    public void updateGroupDefaultModules() throws RTXException {
		MultiValueMap roleModules = new MultiValueMap();
        for (Iterator it = bpManager.getBPModel().getProcesses().iterator(); it.hasNext();) {
            com.cyderex.units.bpm.model.Process processModel = (com.cyderex.units.bpm.model.Process) it.next();
            for (Iterator i = processModel.getLanes().iterator(); i.hasNext();) {
                Lane laneModel = (Lane)i.next();
                if (laneModel.isManual() || laneModel.isService()) {
                    continue;
                }
				// A blank site view ID gives a null key, which finds nothing in the HashMap, so
				// that lane is skipped.
				Pair protectedModuleKey = getProtectedModuleKey(laneModel.getSiteViewId());
				Object module = modulesById.get(protectedModuleKey);
		        if (module != null) {
		        	for (Iterator it2 = laneModel.getRoles().iterator(); it2.hasNext();) {
						Object role = it2.next();
						if (role != null) {
							// MultiValueMap keeps every put, so a module seen in several lanes
							// repeats; the HashSet below removes the repeats before counting.
							roleModules.put(role, module);
						}
					}
                }
            }
        }
		for (Iterator it = roleModules.keySet().iterator(); it.hasNext();) {
			Role roleModel = (Role) it.next();
			if (roleModel != null) {
				Collection modules = new HashSet(roleModules.getCollection(roleModel));
				if (modules.size() == 1) {
					Object module = modules.iterator().next();
					Object group = rolesByName.get(roleModel.getName());
		        	if (group != null) {
		    			connect(group, module, "Group2DefaultModule", true);
		    			if (!groupView) {
			    			session.update(group);
		    			}
		        	}
				}
			}
		}
	}    

	/**
	 * Returns early when no administration site view ID is set. Otherwise it ensures an
	 * "Administrator" group and a module for that site view, makes the module the group's default,
	 * and with createTestUsers adds an "Admin" user when the group has no default-group users.
	 */
	public void createAdministration() throws RTXException {
		Pair svKey = getProtectedModuleKey(bpManager.getAdministrationSiteViewId());
		if (svKey == null) {
			return;
		}

		// create administration group
		Object group = rolesByName.get("Administrator");
		if (group == null) {
			logDebug("Create group: Administrator");
			group = BeanHelper.newInstance(ms.getEntityClass("Group"), service);
			boolean stringOid = "string".equals(ms.getAttributeProperty("groupOID", "type"));
			if (stringOid) {
				setAttributeValue(group, "groupOID", "Administrator");
			}
			setAttributeValue(group, "groupName", "Administrator");
			if (groupView) {
				setAttributeValue(group, "groupOID", stringOid ? "Administrator" : getTypedValue(new Long(groupMaxOid++), "groupOID"));
			} else {		
				// Only a new non-view group is saved here; a view group gets its OID above and an
				// INSERT later.
				session.save(group);
			}
			createdObjects.add(group);
			rolesByName.put("Administrator", group);
		}

		// create module for administration site view
		String adminSiteViewName = bpManager.getAdministrationSiteViewName();
		Object module = modulesById.get(svKey);
		if (module == null) {
			logDebug(new StringBuffer().append("Create module for siteview: ").append(adminSiteViewName).toString());
			module = BeanHelper.newInstance(ms.getEntityClass("Module"), service);
			if (moduleView) {
				setAttributeValue(module, "moduleOID", getTypedValue(new Long(moduleMaxOid++), "moduleOID"));
			}
            if (useModuleDomainName) {
                setAttributeValue(module, "moduleDomainName", svKey.first);
            }
			modulesById.put(svKey, module);
			createdObjects.add(module);
		}
		// moduleID and name are applied after the lookup, so an existing module whose name changed
		// is marked modified and a new one receives both values.
		boolean modified = changeAttributeValue(module, "moduleID", svKey.second);
		modified |= changeAttributeValue(module, "moduleName", adminSiteViewName);
		if (!createdObjects.contains(module) && modified) {
			modifiedObjects.add(module);
		}
		if (!moduleView) {
			session.saveOrUpdate(module);
		}
		connect(group, module, "Group2DefaultModule", true);
		if (!groupView) {
			session.update(group);
		}

		// create administrator test user
		if (createTestUsers) {
			Collection users = getConnectedObjects(group, "DefaultGroup2User");
			if (users.isEmpty()) {
				logDebug("Create user: Administrator");
				Object user = BeanHelper.newInstance(ms.getEntityClass("User"), service);
				setAttributeValue(user, "userOID", new Integer(100));
				setAttributeValue(user, "userName", "Admin");
				setAttributeValue(user, "password", "Admin");
				setAttributeValue(user, "email", new StringBuffer().append("Admin".toLowerCase()).append("@").append("Administrator").append(".com").toString());
				connect(user, group, "User2DefaultGroup", true);
				connect(user, group, "User2Group", true);
				if (userView) {
					setAttributeValue(user, "userOID", getTypedValue(new Long(userMaxOid++), "userOID"));
				} else {
					session.save(user);
				}
				createdObjects.add(user);
				usersByName.put("Admin", user);
			}
		}
	}

	/**
	 * Emits statements in this order: modules, groups, users, disconnections, connections. Only
	 * view entities produce entity statements, and users only when createTestUsers is set.
	 */
	public String getUpdateSQL() throws RTXException {
		StringBuffer sb = new StringBuffer();

		// update modules
		if (moduleView) {
			for (Iterator i = modulesById.values().iterator(); i.hasNext();) {
				// Each module in the map is passed; one that was neither created nor modified
				// yields an empty string.
				sb.append(getUpdateSQL("Module", i.next()));
			}
		}
		
		// update groups
		if (groupView) {
			for (Iterator i = rolesByName.values().iterator(); i.hasNext();) {
				sb.append(getUpdateSQL("Group", i.next()));
			}
		}

		// update users
		if (userView && createTestUsers) {
			for (Iterator i = usersByName.values().iterator(); i.hasNext();) {
				sb.append(getUpdateSQL("User", i.next()));
			}
		}

		// disconnections
		for (Iterator i = disconnections.iterator(); i.hasNext();) {
			// Each recorded link is checked against the beans' current state, so a disconnect is
			// written only if the link is still present and a connect only if it is absent.
			sb.append(getUpdateSQL((ConnectInfo)i.next(), false));
		}

		// connections
		for (Iterator i = connections.iterator(); i.hasNext();) {
			sb.append(getUpdateSQL((ConnectInfo)i.next(), true));
		}

		return sb.toString();
	}

	/**
	 * Created objects become an INSERT over every modifiable attribute, modified ones an UPDATE
	 * keyed on the first key attribute, and any other object an empty string. Example: a new group
	 * with groupOID 5 and groupName "Sales" gives INSERT INTO <table> (<oid column>,<name column>)
	 * VALUES (5,'Sales');
	 */
	private String getUpdateSQL(String entityId, Object entityObj) throws RTXException {
		HibernateService hbService = HibernateService.get(ms.getDatabaseId(entityId), service);
		Dialect dialect = hbService.getDialect();
		PersistentClass mapping = hbService.getEntityMapping(entityId);
		StringBuffer sb = new StringBuffer();
		if (createdObjects.contains(entityObj)) {
			sb.append(new StringBuffer().append("INSERT INTO ").append(getQualifiedTable(mapping, dialect)).append(" (").toString());
			// getModifiableAttributeIds keeps model order, so the column list and the value list
			// below line up.
			for (Iterator i = getModifiableAttributeIds(entityId).iterator(); i.hasNext();) {
				String attrId = (String)i.next();
				sb.append(getColumn(mapping, dialect, attrId));
				if (i.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(") VALUES (");
			for (Iterator i = getModifiableAttributeIds(entityId).iterator(); i.hasNext();) {
				String attrId = (String)i.next();
				Object value = getAttributeValue(entityObj, attrId);
				sb.append(decorateValue(value, attrId, mapping));
				if (i.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(");\n");
		} else if (modifiedObjects.contains(entityObj)) {
			String keyAttribute = (String)ms.getKeyAttributeIds(entityId).get(0);
			sb.append(new StringBuffer().append("UPDATE ").append(getQualifiedTable(mapping, dialect)).append(" SET ").toString());
			Set attrIds = getModifiableAttributeIds(entityId);
			// The key is left out of SET because it forms the WHERE clause; the set is freshly
			// built, so removing from it changes nothing else.
			attrIds.remove(keyAttribute);
			for (Iterator i = attrIds.iterator(); i.hasNext();) {
				String attrId = (String)i.next();
				sb.append(getColumn(mapping, dialect, attrId));
				sb.append(" = ");
				sb.append(decorateValue(getAttributeValue(entityObj, attrId), attrId, mapping));
				if (i.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(" WHERE ");
			sb.append(getColumn(mapping, dialect, keyAttribute));
			sb.append(" = ");
			sb.append(decorateValue(getAttributeValue(entityObj, keyAttribute), keyAttribute, mapping));
			sb.append(";\n");
		}
		return sb.toString();
	}

	/**
	 * Writes one link change as SQL. For many-to-many roles it inserts or deletes a row in the
	 * link table, whose identifier's first two columns are taken as source and target. Otherwise
	 * it sets or nulls the target column in the source's row.
	 */
	private String getUpdateSQL(ConnectInfo connectionInfo, boolean connect) throws RTXException {
		if (connect) {
			// Returns an empty string when the beans already show the wanted state.
			if (getConnectedObjects(connectionInfo.source, connectionInfo.roleId).contains(connectionInfo.target)) {
				return "";
			}
		} else {
			if (!getConnectedObjects(connectionInfo.source, connectionInfo.roleId).contains(connectionInfo.target)) {
				return "";
			}
		}
		StringBuffer sb = new StringBuffer();
		String sourceEntityId = ms.getRoleProperty(connectionInfo.roleId, "source");
		String targetEntityId = ms.getRoleProperty(connectionInfo.roleId, "target");
		String sourceKeyAttrId = (String)ms.getKeyAttributeIds(sourceEntityId).get(0);
		String targetKeyAttrId = (String)ms.getKeyAttributeIds(targetEntityId).get(0);
		Object sourceOid = getAttributeValue(connectionInfo.source, sourceKeyAttrId);
		Object targetOid = getAttributeValue(connectionInfo.target, targetKeyAttrId);
		HibernateService hbService = HibernateService.get(ms.getDatabaseId(connectionInfo.roleId), service);
		Dialect dialect = hbService.getDialect();
		PersistentClass mapping = hbService.getEntityMappingByName(ms.getRoleEntityClassName(connectionInfo.roleId));
		String table = getQualifiedTable(mapping, dialect);
		// Both the role and its inverse must have maxCard "many" to use the link-table form.
		if ("many".equals(ms.getRoleProperty(connectionInfo.roleId, "maxCard")) &&
			"many".equals(ms.getRoleProperty(ms.getInverseRoleId(connectionInfo.roleId), "maxCard"))) {
			Iterator columnIterator = mapping.getIdentifier().getColumnIterator();
			Column sourceColumn = (Column)columnIterator.next();
			Column targetColumn = (Column)columnIterator.next();
			if (connect) {
				sb.append("INSERT INTO ").append(table).append(" (").append(sourceColumn.getQuotedName(dialect)).append(',').append(targetColumn.getQuotedName(dialect)).append(" ) VALUES (")
					.append(decorateValue(sourceOid, sourceKeyAttrId)).append(',').append(decorateValue(targetOid, targetKeyAttrId)).append(')');
			} else {
				sb.append("DELETE FROM ").append(table).append(" WHERE ").append(sourceColumn.getQuotedName(dialect)).append('=').append(decorateValue(sourceOid, sourceKeyAttrId))
					.append(" AND ").append(targetColumn.getQuotedName(dialect)).append('=').append(decorateValue(targetOid, targetKeyAttrId));
			}
		} else {
			Column sourceColumn = (Column)mapping.getIdentifier().getColumnIterator().next();
			// In the single-valued form the identifier column holds the source key and the first
			// mapped property's first column holds the target key.
			Column targetColumn = (Column)((Property)mapping.getPropertyIterator().next()).getColumnIterator().next();
			if (connect) {
				sb.append("UPDATE ").append(table).append(" SET ").append(targetColumn.getQuotedName(dialect)).append(" = ").append(decorateValue(targetOid, targetKeyAttrId))
					.append(" WHERE ").append(sourceColumn.getQuotedName(dialect)).append(" = ").append(decorateValue(sourceOid, sourceKeyAttrId));
			} else {
				sb.append("UPDATE ").append(table).append(" SET ").append(targetColumn.getQuotedName(dialect)).append(" = null")
					.append(" WHERE ").append(sourceColumn.getQuotedName(dialect)).append(" = ").append(decorateValue(sourceOid, sourceKeyAttrId));
			}
		}
		sb.append(";\n");
		return sb.toString();
	}

	/**
	 * An attribute counts as modifiable unless its "modifiable" property is exactly "false", so a
	 * missing property includes it; the LinkedHashSet keeps model order.
	 */
	private Set/*<String>*/ getModifiableAttributeIds(String entityId) {
		Set result = new LinkedHashSet();
		for (Iterator i = ms.getAttributeIds(entityId).iterator(); i.hasNext();) {
			String attrId = (String)i.next();
			if (!"false".equals(ms.getAttributeProperty(attrId, "modifiable"))) {
				result.add(attrId);
			}
		}
		return result;
	}

	/**
	 * The type name comes from the Hibernate property mapped to the attribute. null becomes the
	 * SQL keyword null; quoted types are wrapped in quotes with escapeSql doubling single quotes,
	 * e.g. O'Brien gives 'O''Brien'; other values use toString, e.g. 42.
	 */
	private String decorateValue(Object value, String attrId, PersistentClass mapping) {
		if (value == null) {
			return "null";
		}
		Property prop = mapping.getProperty(ms.getAttributeFieldName(attrId));
		if (QUOTED_TYPES.contains(prop.getType().getName())) {
			if ("".equals(value)) {
				return "''";
			}
            return new StringBuffer().append("'").append(StringEscapeUtils.escapeSql(value.toString())).append("'").toString();
        }
		return value.toString();
	}

	/**
	 * Same output rules, but the type is read from the model's "type" attribute property, since
	 * the connection SQL has no entity mapping for the key attributes.
	 */
	private String decorateValue(Object value, String attrId) {
		if (value == null) {
			return "null";
		}
		if (QUOTED_TYPES.contains(ms.getAttributeProperty(attrId, "type"))) {
            if ("".equals(value)) {
                return "''";
            }
            return new StringBuffer().append("'").append(StringEscapeUtils.escapeSql(value.toString())).append("'").toString();
        }
		return value.toString();
	}

	/**
	 * Uses the dialect-quoted table name, prefixed with the quoted schema and a dot when a schema
	 * is set.
	 */
	private String getQualifiedTable(PersistentClass mapping, Dialect dialect) {
		String schema = mapping.getTable().getSchema();
		if (StringUtils.isEmpty(schema)) {
			return mapping.getTable().getQuotedName(dialect);
		}
		return new StringBuffer().append(mapping.getTable().getQuotedSchema(dialect)).append(".").append(mapping.getTable().getQuotedName(dialect)).toString();
	}

	/**
	 * Takes the first column of the property mapped to the attribute's field name, quoted for the
	 * dialect.
	 */
	private String getColumn(PersistentClass mapping, Dialect dialect, String attributeId) {
		Property prop = mapping.getProperty(ms.getAttributeFieldName(attributeId));
		Column column = (Column)prop.getColumnIterator().next();
		return column.getQuotedName(dialect);
	}
	
	// overridden methods

	public void connect(Object source, Object target, String roleId, boolean updateBothRoles) throws RTXException {
		// A modifiable role is linked on the beans through BPHelper; otherwise the link is only
		// recorded for getUpdateSQL.
		if (isModifiableRole(roleId, source, target)) {
			super.connect(source, target, roleId, updateBothRoles);
		} else {
			connections.add(new ConnectInfo(source, target, roleId));
		}
	}

	/**
	 * Mirrors connect: unlinks on the beans when the role is modifiable, otherwise records the
	 * removal for SQL.
	 */
	public void disconnect(Object source, Object target, String roleId) throws RTXException {
		if (isModifiableRole(roleId, source, target)) {
			super.disconnect(source, target, roleId);
		} else {
			disconnections.add(new ConnectInfo(source, target, roleId));
		}
	}

	public boolean changeAttributeValue(Object bean, String attrId, Object newValue) throws RTXException {
		// The comparison is null-safe, so null to null counts as unchanged; the return value
		// drives the modifiedObjects bookkeeping.
		if (ObjectUtils.equals(getAttributeValue(bean, attrId), newValue)) {
			return false;
		}
		super.setAttributeValue(bean, attrId, newValue);
		return true;
	}
	
	private boolean isModifiableEntity(String entityId) throws RTXException {
		// An entity is modifiable unless its "view" property is exactly "true".
		return !"true".equals(rtx.getModelService().getEntityProperty(entityId, "view"));
	}
	
	/**
	 * A link is deferred when the role itself is a view, or when its source or target entity is a
	 * view and that bean was created in this run and so exists only in memory.
	 */
	private boolean isModifiableRole(String roleId, Object source, Object target) throws RTXException {
		if ("true".equals(ms.getRoleProperty(roleId, "view"))) {
			return false;
		} 
		if (!isModifiableEntity(ms.getRoleProperty(roleId, "source")) && createdObjects.contains(source)) {
			return false;
		}
		if (!isModifiableEntity(ms.getRoleProperty(roleId, "target")) && createdObjects.contains(target)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Splits the ID at the first dot: the prefix is a model ID looked up for its domain name, and
	 * the rest is the module ID. For example "crm.sv1" gives Pair(domain of model crm, "sv1"),
	 * "sv1" gives Pair(null, "sv1"), and a blank ID gives null.
	 */
	private Pair getProtectedModuleKey(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
        String moduleId = null;
        String moduleDomainName = null;
        // A dot at position 0 is not treated as a prefix, so ".sv1" is used whole as the module
        // ID; an unknown prefix gives a null domain.
        if (id.indexOf('.') > 0) {
            moduleId = StringUtils.substringAfter(id, ".");
            moduleDomainName = (String) moduleDomainNameMap.get(StringUtils.substringBefore(id, "."));
        } else {
            moduleId = id;
            moduleDomainName = null;
        }
        return new Pair(moduleDomainName, moduleId);
	}
	
    /**
     * Get connected objects.
     * 
     * @param source
     *            Source object.
     * @param roleId
     *            Role ID.
     * @return Collection of target objects.
     * @throws RTXException
     */
    public Collection getConnectedObjects(Object source, String roleId) throws RTXException {
        // The role field is read as a bean property. null gives the shared empty set, a collection
        // is returned as the property gave it, and a single object is wrapped in a new set.
        String propName = getRoleFieldName(roleId);
        Object target = BeanHelper.getBeanProperty(source, propName, service);
        if (target == null) {
            return SetUtils.EMPTY_SET;
        } else if (target instanceof Collection) {
            return (Collection) target;
        }
        Set result = new HashSet();
        result.add(target);
        return result;
    }

	/**
	 * One recorded link or unlink for getUpdateSQL, as source bean, target bean and role ID.
	 */
	private class ConnectInfo {

		public final Object source;
		public final Object target;
		public final String roleId;

		public ConnectInfo(Object source, Object target, String roleId) {
			this.source = source;
			this.target = target;
			this.roleId = roleId;
		}
	}
}
