/*
 * Runs one configured query to list rows of an entity, caches the resulting IndexUnitBean in the
 * page context and works out which row is current. createUnitBean executes the query in its own
 * Hibernate session, limited by the MaxResults setting or a page-level override. getUnitBean
 * builds the bean once per page context. execute and computeParameterValue both work on that
 * cached bean and hand the current-row and parameter logic to IndexUnitHelper.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.units.content.rtx.IndexUnitHelper;
import com.cyderex.units.content.rtx.beans.IndexUnitBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class IndexUnitService extends AbstractDBService implements RTXCachedContentUnitService {
	protected DataProvider dataProvider;
	
	protected IndexUnitHelper unitHelper;
	
	/**
	 * Configured row limit, -1 when MaxResults is not a number.
	 */
	protected int maxResults;
	
	public IndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
		String maxValue = DescriptorHelper.getChildValue(descr, "MaxResults", true, this);
		maxResults = NumberUtils.toInt(maxValue, - 1);
		boolean useFirstRowAsDefaultCurrent = "true".equals(DescriptorHelper.getChildValue(descr, "UseFirstRowAsDefaultCurrent", true, this));
		unitHelper = new IndexUnitHelper(dataProvider.getEntityId(), useFirstRowAsDefaultCurrent, this);
	}

	
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext)
			throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
	}

	/**
	 * Fills in a missing current index from the page context; if none is found and the descriptor
	 * asks for it, row 0 becomes current.
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		IndexUnitBean unitBean = (IndexUnitBean) getUnitBean(pageContext, sessionContext);
		if (unitBean.getCurrentIndex()==-1) {
			unitBean.setCurrentIndex(unitHelper.getCurrentIndex((List)unitBean.getData(), pageContext));
		}
		if (unitBean.getCurrentIndex()==-1 && unitHelper.useFirstRowAsDefaultCurrent()) {
			unitBean.setCurrentIndex(0);
		}
		return unitBean;
	}

	/**
	 * The key is '_' plus the unit id, so repeated calls in one page context reuse the first query
	 * result.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		IndexUnitBean unitBean = (IndexUnitBean) pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = (IndexUnitBean) createUnitBean(pageContext, sessionContext);
		}
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}
	
	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		IndexUnitBean bean = new IndexUnitBean();
		// When the empty policy applies, the bean gets zero rows without a session being opened.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		}
		// a page-level "<id>.maxResults" value overrides the configured limit
		int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(pageContext.get(getId() + ".maxResults")), maxResults);
		Session hbSession = null;
		try {
			hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
			List data = dataProvider.list(hbSession, maxResultsValue, pageContext, sessionContext);
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
			bean.setData(data);
			bean.setDataSize(data.size());
			bean.setCurrentIndex(unitHelper.getCurrentIndex(data, pageContext));
		} catch(Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			// The session is committed and closed whether or not the query succeeds; failures are
			// logged above and rethrown as RTXException.
			commitAndClose(hbSession, true);
		}
		return bean;
	}

	public void dispose() {
	}
}
