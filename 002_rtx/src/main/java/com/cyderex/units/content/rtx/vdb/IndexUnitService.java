/*
 * Builds and caches, per page context, a bean holding the rows of one entity. The rows come from a
 * selector configured in the descriptor, optionally sorted, capped and de-duplicated, and the bean
 * also tracks which row is current. The constructor reads the descriptor once. execute and
 * computeParameterValue both go through getUnitBean, which reuses the bean stored in the page
 * context under "_" plus the unit id, so the selector runs only while that entry is absent. The
 * current index comes from the helper and the page context, and can fall back to row 0 when the
 * descriptor enables it.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.IndexUnitHelper;
import com.cyderex.units.content.rtx.beans.IndexUnitBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class IndexUnitService extends AbstractVDBService implements
		RTXCachedContentUnitService {

	protected String entityId;
	protected Class outputClass;
	protected int maxResults;
	protected Selector selector;
	protected Comparator rowComparator;
	protected IndexUnitHelper unitHelper;
	protected List distinctFieldNames;

	public IndexUnitService(String id, RTXManager manager, Element descriptor)
			throws RTXException {
		super(id, manager, descriptor);
		entityId = DescriptorHelper.getChildValue(descriptor, "Entity", true, this);
		outputClass = manager.getModelService().getEntityClass(entityId);
		// A missing or non-numeric MaxResults yields -1 as the default cap passed to the selector,
		// so "25" gives 25 and "abc" gives -1.
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descriptor, "MaxResults", true, this), -1);
		selector = new Selector(descriptor.element("Selector"), entityId, this);
		rowComparator = createComparator(descriptor.elements("SortAttribute"));
		distinctFieldNames = getDistinctFieldNames(descriptor);
		boolean useFirstRowAsDefaultCurrent = "true".equals(DescriptorHelper.getChildValue(
				descriptor, "UseFirstRowAsDefaultCurrent", true, this));
		unitHelper = new IndexUnitHelper(entityId, useFirstRowAsDefaultCurrent,
				this);
	}

	public void dispose() {
	}

	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName,
				pageContext, sessionContext);
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		IndexUnitBean unitBean = (IndexUnitBean) getUnitBean(pageContext,
				sessionContext);

		// A bean reused from the page context keeps the index computed when it was created; if
		// that was -1, the helper is asked again against the current page context.
		if (unitBean.getCurrentIndex() == -1) {
			unitBean.setCurrentIndex(unitHelper.getCurrentIndex(
					(List) unitBean.getData(), pageContext));
		}
		// Only when the helper still finds no row and UseFirstRowAsDefaultCurrent was exactly
		// "true" does the first row become current.
		if (unitBean.getCurrentIndex() == -1
				&& unitHelper.useFirstRowAsDefaultCurrent()) {
			unitBean.setCurrentIndex(0);
		}
		return unitBean;
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		IndexUnitBean unitBean = (IndexUnitBean) pageContext.get("_"
				+ getId());
		if (unitBean == null) {
			unitBean = (IndexUnitBean) createUnitBean(pageContext, sessionContext);
		}
		// Stored back on every call so later calls within the same page reuse it instead of
		// running the selector again.
		pageContext.put("_" + getId(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		IndexUnitBean bean = new IndexUnitBean();
		// When the selector's empty policy applies, no query runs and no current index is
		// computed, leaving the bean's default.
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		}
		// A per-request override under "<id>.maxResults" in the page context takes precedence; if
		// it is absent or not a number, the descriptor value (possibly -1) is used.
		int maxResultsValue = NumberUtils.toInt(
				BeanHelper.asString(pageContext.get(getId() + ".maxResults")),
				maxResults);
		try {
			List data = selector.evaluate(pageContext, sessionContext,
					maxResultsValue, rowComparator, this);
			if (distinctFieldNames != null) {
				removeDuplicates(data, distinctFieldNames);
			}
			logOIDs("", data, entityId, pageContext, this);
			bean.setData(data);
			bean.setDataSize(data.size());
			bean.setCurrentIndex(unitHelper.getCurrentIndex(data, pageContext));
			return bean;
		} catch (Throwable t) {
			logError("Could not execute service", t);
			throw new RTXException(t);
		}
	}

}
