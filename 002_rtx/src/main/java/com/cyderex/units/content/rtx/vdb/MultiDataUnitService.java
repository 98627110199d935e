package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.UnitServiceHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class MultiDataUnitService extends AbstractVDBService implements
		RTXCachedContentUnitService {

	protected String entityId;
	protected int maxResults;
	protected Selector selector;
	protected Comparator rowComparator;
	protected UnitServiceHelper unitHelper = new UnitServiceHelper(this);
	private List outputIds = new ArrayList();
	protected List distinctFieldNames;

	public MultiDataUnitService(String id, RTXManager manager, Element descriptor)
			throws RTXException {
		super(id, manager, descriptor);
		entityId = DescriptorHelper.getChildValue(descriptor, "Entity", true, this);
		selector = new Selector(descriptor.element("Selector"), entityId, this);
		rowComparator = createComparator(descriptor.elements("SortAttribute"));
		Element selecAttributesElem = DescriptorHelper.getChild(descriptor, "SelectAttributes", false, this);
		// SelectAttributes is a "|"-separated list of attribute ids, e.g. "name|address.city"
		// gives two outputs. Their order fixes the order of the output arrays.
		if (selecAttributesElem != null) {
			outputIds.addAll( Arrays.asList(StringUtils.split( selecAttributesElem.valueOf("."), "|")) );
		}
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descriptor, "MaxResults", true, this), -1);
		distinctFieldNames = getDistinctFieldNames(descriptor);
	}

	public void dispose() {
	}

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName,	pageContext, sessionContext);
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		Object unitBean = pageContext.get("_" + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		} else {
			// if the bean has already been computed, but apparently it's a bean
			// with no data, it re-performs the query;
			// this is to handle the case of the same unit executed more and more time during the page execution, because of 
			// different input parameters (sometimes this queries are even performed inside iterating units for each object in the iterating list)
			// if this parameters are not changed, the result bean is the same accross all these invocations, so caching it is good;
			// but it may happen that for some input parameters in this iteration, no object of this unit is found, and the
			// bean is saved in the context, with no data. so when for the same unit the input parameters change and objects are found
			// again, they would not be used because of this caching. so we need to check if the unitBean has no data
			// again execute the query to save the correct bean for this unit
			int dataSize = (Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this);
			// This check reads the cached bean's dataSize property as an Integer.
			if (dataSize == 0) {
				unitBean = createUnitBean(pageContext, sessionContext);
			}
		} 
		pageContext.put("_" + getId(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			// Under the empty policy, no query runs and the bean is returned without data or size
			// being set.
			return bean;
		}
		// A per-request "<id>.maxResults" overrides the configured limit. If it is missing or not
		// numeric, the configured value is used.
		int maxResultsValue = NumberUtils.toInt(
				BeanHelper.asString( pageContext.get(getId() + ".maxResults") ),
				maxResults);
		try {
			ModelService ms = getManager().getModelService();
			List data = selector.evaluate(pageContext, sessionContext, maxResultsValue, rowComparator, this);
			// Duplicates are removed after the limit is applied, so fewer than maxResultsValue
			// rows can remain.
			if (distinctFieldNames != null) {
				removeDuplicates(data, distinctFieldNames);
			}
			logOIDs("", data, entityId, pageContext, this);
			bean.setData(data.toArray());
			bean.setDataSize(data.size());
			// One value array is built per output id, in outputIds order, so arrays.get(i) matches
			// outputIds.get(i).
			List arrays = BeanHelper.toArrays(
					ms.toFieldNames(outputIds, "."), data.toArray(), this);
			for (int i = 0; i < outputIds.size(); i++) {
				Object[] values = (Object[]) arrays.get(i);
				String outId = (String) outputIds.get(i);
				// Dots become underscores in the bean key, e.g. "address.city" is stored as
				// "address_cityArray".
				bean.put(StringUtils.replace(outId, ".", "_") + "Array", values);
			}
			return bean;
		} catch (Throwable t) {
			logError("Could not execute service", t);
			throw new RTXException(t);
		}
	}

}
