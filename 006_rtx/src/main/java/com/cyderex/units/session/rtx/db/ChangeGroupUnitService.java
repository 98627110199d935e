/*
 * Switches the session's current group. It reads user and group OIDs from the operation context
 * and runs the configured Hibernate query with them. The first result row is read as the protected
 * module id, optionally followed by a module domain name. On a match the group goes into the
 * session and the module is registered as accessible. Control then either redirects to another
 * submodel or forwards within this model, setting the page link and resetting module and
 * sub-contexts. Failures end as result code "error", not as an exception thrown to the caller.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.struts.actions.RedirectAction;

import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Changes the context group by means of a Hibernate query.
 */
public class ChangeGroupUnitService extends AbstractDBService implements
	RTXOperationUnitService {
	
	/**
	 * Appended to the unit id; unit "cg1" reads its inputs from "cg1.userOid" and "cg1.groupOid".
	 */
	protected static final String USER_OID_SUFFIX = ".userOid";
	protected static final String GROUP_OID_SUFFIX = ".groupOid";

	protected String queryString;
	private HibernateService hbService;
	private String userOIDAttributeId;
	private String groupOIDAttributeId;

	public ChangeGroupUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// dom4j's valueOf returns the string value of the child element, which is empty when the
		// element is absent.
		queryString = descr.valueOf("Query");
		hbService = getHibernateService(descr.valueOf("Database"));
		
		// The first key attribute of each entity decides the Java and Hibernate types used to bind
		// the query parameters.
		userOIDAttributeId = (String) mgr.getModelService().getKeyAttributeIds(
				"User").get(0);
		groupOIDAttributeId = (String) mgr.getModelService().getKeyAttributeIds(
				"Group").get(0);
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ChangeGroupUnitBean bean = new ChangeGroupUnitBean();
		
		try {
			// collect user and group input parameters from the operation context
			String userOIDParamName = getId() + USER_OID_SUFFIX;
			String groupOIDParamName = getId() + GROUP_OID_SUFFIX;
			
			String userOid = BeanHelper.asString(operationContext.get(userOIDParamName));
			String groupOid = BeanHelper.asString(operationContext.get(groupOIDParamName));
			
			// The inputs are recorded before validation, so error results still carry what was
			// supplied.
			bean.setUserOid(userOid);
			bean.setGroupOid(groupOid);

			// first ensure that the user and group oid were given in the input parameters
			String[] queryResult = null;
			if (userOid == null) {
				RTXException e = new RTXException(
						"Could not find the user OID input parameter ("
								+ userOIDParamName + ")");
				logError("Could not change group", e);
				bean.setResultCode("error");
				return bean;
			} else if (groupOid == null) {
				RTXException e = new RTXException(
						"Could not find the group OID input parameter ("
								+ groupOIDParamName + ")");
				logError("Could not change group", e);
				bean.setResultCode("error");
				return bean;
			}

			// search the database for the site view to which the given group
			// belongs to as well as the submodel (its module domain name) this protected
			// site view (module) belongs to
			boolean inTransaction = false;
			Session hbSession = null;
			try {
				// A session already bound to a running transaction is reused; only when none
				// exists is a new one opened.
				hbSession = locateTransactionSession(hbService, operationContext);
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession = openSession(hbService, operationContext, sessionContext);
				}
				
				Query query = hbSession.createQuery(queryString);
				setQueryParameter(query, "userOid", userOid, userOIDAttributeId, hbService);
				setQueryParameter(query, "groupOid", groupOid, groupOIDAttributeId, hbService);
				queryResult = BeanHelper.asStringArray(QueryHelper.firstResult(query));

			} catch (Throwable e) {
				// Any query failure is wrapped; the outer catch turns it into an "error" result.
				throw new RTXException(e);
			} finally {
				// The flag is true only for a session opened here, not one belonging to a
				// surrounding transaction.
				commitAndClose(hbSession, !inTransaction);
			}
			
			// An empty row is treated as the user and group not matching.
			if (queryResult.length == 0) {
				logError(
						"Could not change group because user and group don't match",
						null);
				bean.setResultCode("error");
				return bean;
			}
			String protectedModuleId = queryResult[0];
			if (StringUtils.isBlank(protectedModuleId)) {
				// this is a user/group that is associated with no site view - stop the change process
				logError(
						"Could not change group because the matching user/group is not associated with a protected module",
						null);
				bean.setResultCode("error");
				return bean;
			}

			bean.setResultCode("forward." + protectedModuleId);

			// The new group is stored before the redirect decision, so both the redirect and the
			// local path see it.
			sessionContext
					.put("GroupCtxParam", groupOid);

			AccessibleModules accessibleModules = AccessibleModules
					.locate(sessionContext);
			ModelService ms = getManager().getModelService();
			boolean cont = true;
			// The domain column is consulted only in a submodel and only when the row has exactly
			// two columns.
			if (ms.isSubModel() && queryResult.length == 2) {
				String moduleDomainName = queryResult[1];
				if (!StringUtils.isBlank(moduleDomainName)) {
					String modelId = getManager().getApplication()
							.getModelId(moduleDomainName);
					// A domain that maps to this same model skips the redirect and falls through
					// to the local path below.
					if (!ms.getModelId().equals(modelId)) {
						accessibleModules.registerAccessibleModule(
								moduleDomainName, protectedModuleId, groupOid);

						// the protected module belongs to another submodel:
						// redirect to it
						String from = new StringBuffer()
							.append(ms.getModelId()).append(".").append(getId())
							.toString();
						RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(
								from, new StringBuffer()
										.append(modelId).append(".")
										.append(protectedModuleId).toString(),
								null, operationContext);
						redirectInfo
								.register(operationContext, sessionContext);
						bean.setResultCode("forward.wr_redirect");
						cont = false;
					}
				}
			}

			if (cont) {
				// On the local path the module is registered under this application's own module
				// domain name.
				String moduleDomainName = getManager().getAccessService()
						.getModuleDomainName();
				accessibleModules.registerAccessibleModule(moduleDomainName,
						protectedModuleId, groupOid);

				// The site view's home page is preferred, and the area's default page is the
				// fallback; a page "p1" sets link "p1.link".
				String page = ms.getHomePageBySiteView(protectedModuleId);
				if (page == null) {
					page = ms.getDefaultPageByArea(protectedModuleId);
				}
				if (page != null) {
					operationContext.put("link",
							page + ".link");
				}

				ModuleContext mc = (ModuleContext) operationContext
						.get("mc");
				// Both the context check and discarding sub-contexts happen only when an "mc"
				// entry exists and a page was found. Sub-contexts are discarded even when the
				// module context did not change.
				if (mc != null && !StringUtils.isBlank(page)) {
					if (!StringUtils.isBlank(page)) {
						if (mc.contextChanged(getManager().getService(page))) {
							operationContext.put(
									"mc",
									ModuleContext.provideEmpty());
						}
					}
					
					RTXManager manager = getManager();
					SubContextManagerService subContextManager = (SubContextManagerService) manager.getService("_subContextManager", SubContextManagerService.class);
					subContextManager.discardAllSubContexts(operationContext, sessionContext);
				}
			}
		} catch (Throwable e) {
			logError("Could not execute service", e);
			bean.setResultCode("error");
		}
		return bean;
	}

	/**
	 * The string OID is converted to the attribute's Java type, then bound with the attribute's
	 * Hibernate type, so the query compares typed keys rather than text.
	 */
	protected void setQueryParameter(Query query, String name,
			String stringValue, String attrId, HibernateService hbService)
			throws RTXException {
		Object value = ConvertUtils.convert(stringValue, getManager()
				.getModelService().getAttributeJavaType(attrId));
		query.setParameter(name, value, hbService
				.getAttributeType(attrId));
	}

	public void dispose() {
		// Nothing to do
	}
}
