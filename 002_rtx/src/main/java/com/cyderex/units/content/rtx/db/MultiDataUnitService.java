/*
 * Lists the rows of a configured query into a bean cached in the page context, and also stores
 * each output column as an array under "<outputId>Array". Output parameters are worked out from
 * that same bean through UnitServiceHelper. Both execute and computeParameterValue go through
 * getUnitBean, which reuses the cached bean unless it holds no rows. createUnitBean then opens a
 * session, lists rows within the limit, logs their OIDs and always commits and closes the session.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.UnitServiceHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class MultiDataUnitService extends AbstractDBService implements
		RTXCachedContentUnitService {
	protected DataProvider dataProvider;
	protected UnitServiceHelper unitHelper;
	protected int maxResults;

	public MultiDataUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr,
				"Query", true, this), this);
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr,
				"MaxResults", true, this), -1);
		unitHelper = new UnitServiceHelper(this);
	}

	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		// The bean is built or reused first, so parameters can be computed even when execute has
		// not run in this page.
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext,
				sessionContext);
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		Object unitBean = pageContext.get(new StringBuffer(String.valueOf('_'))
				.append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		} else {
			// A cached bean with dataSize 0 is rebuilt on each call, so an empty result is not
			// kept for the whole page the way a non-empty one is.
			int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean,
					"dataSize", this)).intValue();
			if (dataSize == 0) {
				unitBean = createUnitBean(pageContext, sessionContext);
			}
		}
		pageContext.put(new StringBuffer(String.valueOf('_')).append(getId())
				.toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		// Under the empty policy the bare bean is returned with no query and no column arrays.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return bean;
		} else {
			// A "<id>.maxResults" page context entry overrides the configured limit; if it is
			// missing or not a number, maxResults is used.
			int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(pageContext
					.get(new StringBuffer(String.valueOf(getId())).append(".maxResults")
							.toString())), maxResults);
			Session hbSession = null;
			try {
				hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
				List data = dataProvider.list(hbSession, maxResultsValue, pageContext, sessionContext);
				logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
				bean.setData(data.toArray());
				bean.setDataSize(data.size());
				List outputIds = dataProvider.getOutputIds();
				// toArrays gives one array per output name, and the i-th array is stored under the
				// i-th output id, so an output "title" becomes "titleArray"; this relies on
				// outputIds and outputNames having the same order and length.
				List arrays = BeanHelper.toArrays(dataProvider.getOutputNames(), data.toArray(), this);
				for (int i = 0; i < outputIds.size(); i++) {
					bean.put(new StringBuffer().append(outputIds.get(i)).append(
							"Array").toString(), arrays.get(i));
				}
				return bean;
			} catch (Throwable e) {
				logError("Could not execute service", e);
				throw new RTXException(e);
			} finally {
				commitAndClose(hbSession, true);
			}
		}
	}

	public void dispose() {
	}
}
