/*
 * Loads one record for a content unit through Hibernate and returns it as a bean cached in the
 * page context. Both execute and computeParameterValue go through getUnitBean, which reuses the
 * bean stored under the underscore-prefixed unit id. It rebuilds the bean with createUnitBean when
 * none is stored or the stored one is empty.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.UnitServiceHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class DataUnitService extends AbstractDBService implements
		RTXCachedContentUnitService {
	/**
	 * Built from the Query child of the descriptor; supplies the Hibernate service, the empty
	 * policy and the query.
	 */
	protected DataProvider dataProvider;
	protected UnitServiceHelper unitHelper;

	public DataUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query",
				true, this), this);
		unitHelper = new UnitServiceHelper(this);
	}

	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		// Falls back to the original name when the model service gives null or an empty string.
		outputParamName = StringUtils.defaultIfEmpty(getManager()
				.getModelService().getTransformedParameterName(outputParamName), outputParamName);
		return unitHelper.computeParameterValue(unitBean, outputParamName,
				pageContext, sessionContext);
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = pageContext.get(new StringBuffer().append('_').append(
				getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		} else {
			// Check if unit bean does not contain data
			int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean,
					"dataSize", this)).intValue();
			// A cached bean with dataSize 0 is rebuilt, so an empty result is queried again on
			// every call rather than reused.
			if (dataSize == 0) {
				unitBean = createUnitBean(pageContext, sessionContext);
			}
		}
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(),
				unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		// When the empty policy applies, no session is opened and an empty bean with null data is
		// returned.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			BasicContentUnitBean bean = new BasicContentUnitBean();
			bean.setDataSize(0);
			bean.setData(null);
			return bean;
		}

		// Get hibernate session
		Session hbSession = null;

		try {
			hbSession = openSession(dataProvider.getHibernateService(),
					pageContext, sessionContext);
			Map data = dataProvider.firstResult(hbSession, pageContext,
					sessionContext);
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
			BasicContentUnitBean bean = new BasicContentUnitBean();
			bean.setData(data);
			// dataSize is 1 when firstResult returned a row and 0 when it returned null.
			bean.setDataSize(data != null ? 1 : 0);
			return bean;
		} 
		catch (Throwable e) {
			// Any Throwable, errors included, is logged and rethrown wrapped; commitAndClose still
			// runs, even when openSession failed and hbSession is null.
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
		finally {
			commitAndClose(hbSession, true);
		}
	}

	public void dispose() {
		
	}
}
