package com.cyderex.rtx;

import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's authentication service. A user logs in with the userName and
 * password of a User of the application's database, the password compared as the model stores
 * it (encrypted by the attribute's cryptAlgorithm, when it has one). The session then holds the
 * user's oid as UserCtxParam and the oid of its default group (role User2DefaultGroup) as
 * GroupCtxParam, and the modules of that group (role Group2Module) are accessible through it.
 */
public class RTXAuthenticationService {

	private final RTXManager manager;

	public RTXAuthenticationService(RTXManager manager) {
		this.manager = manager;
	}

	/**
	 * Logs the user in. Returns null when no user has the name and password; else the moduleID
	 * of its group's default module (role Group2DefaultModule), as "model.module" when the module
	 * belongs to another model, or "___nodefault___" when there is none.
	 */
	public String performLogin(String username, String password, Map localContext, Map sessionContext)
			throws RTXException {
		ModelService ms = manager.getModelService();
		String algorithm = ms.getAttributeProperty("password", "cryptAlgorithm");
		if (algorithm != null && password != null) {
			password = CryptHelper.getCryptAlgorithm(algorithm).encrypt(password);
		}
		HibernateService hbService = (HibernateService) manager.getService(ms.getDatabaseId("User") + ".hibernate",
				HibernateService.class);
		Session session = hbService.openSession();
		try {
			Query query = session.createQuery("from " + ms.getEntityClass("User").getName() + " u where u."
					+ ms.getAttributeFieldName("userName") + " = :userName and u." + ms.getAttributeFieldName("password")
					+ " = :password");
			query.setParameter("userName", username);
			query.setParameter("password", password);
			Object user = QueryHelper.firstResult(query);
			if (user == null) {
				return null;
			}
			Object group = property(user, ms.getRoleFieldName("User2DefaultGroup"));
			String groupOid = group == null ? null : key(group, "Group");
			sessionContext.put("UserCtxParam", key(user, "User"));
			sessionContext.put("GroupCtxParam", groupOid);
			AccessibleModules.invalidate(sessionContext);
			if (group == null) {
				return "___nodefault___";
			}
			String domain = manager.getAccessService().getModuleDomainName();
			Collection modules = (Collection) property(group, ms.getRoleFieldName("Group2Module"));
			for (Iterator iter = modules.iterator(); iter.hasNext();) {
				Object module = iter.next();
				AccessibleModules.locate(sessionContext).registerAccessibleModule(domain(module, domain),
						(String) property(module, ms.getAttributeFieldName("moduleID")), groupOid);
			}
			Object module = property(group, ms.getRoleFieldName("Group2DefaultModule"));
			if (module == null) {
				return "___nodefault___";
			}
			String moduleId = (String) property(module, ms.getAttributeFieldName("moduleID"));
			String modelId = manager.getApplication().getModelId(domain(module, domain));
			return modelId.equals(ms.getModelId()) ? moduleId : modelId + "." + moduleId;
		} finally {
			// only read: nothing to keep
			session.getTransaction().rollback();
			session.close();
		}
	}

	private Object property(Object bean, String name) throws RTXException {
		return BeanHelper.getBeanProperty(bean, name, null);
	}

	private String key(Object bean, String entityId) throws RTXException {
		ModelService ms = manager.getModelService();
		return BeanHelper.asString(property(bean, ms.getAttributeFieldName((String) ms.getKeyAttributeIds(entityId).get(0))));
	}

	/** The module's domain name, by default this application's. */
	private String domain(Object module, String defaultDomain) throws RTXException {
		String domain = (String) property(module, manager.getModelService().getAttributeFieldName("moduleDomainName"));
		return domain == null || domain.length() == 0 ? defaultDomain : domain;
	}
}
