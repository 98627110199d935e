/*
 * Runs a configured selector over one entity and exposes the matching rows as one value array per
 * selected attribute in an operation bean. The constructor reads the entity, selector, sort
 * attributes, selected attribute paths, result limit and distinct fields from the descriptor
 * element. Both execute and computeParameterValue go through getUnitBean, which caches the bean in
 * the local context under the unit id prefixed with an underscore. createUnitBean runs the
 * selector and builds the arrays.
 */
package com.cyderex.units.utility.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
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

public class SelectorUnitService extends AbstractVDBService implements RTXCachedContentUnitService, RTXOperationUnitService {
    protected String entityId;
    protected int maxResults;
    /**
     * Holds attribute paths from SelectAttributes, split on "|" and kept in descriptor order; each
     * position matches the array at the same index built in createUnitBean.
     */
    private List outputIds = new ArrayList();
    protected Selector selector;
    protected Comparator rowComparator;
    protected UnitServiceHelper unitHelper = new UnitServiceHelper(this);
    protected List distinctFieldNames;

    public SelectorUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
        this.selector = new Selector(descr.element("Selector"), this.entityId, this);
        this.rowComparator = this.createComparator(descr.elements("SortAttribute"));
        Element selecAttributesElem = DescriptorHelper.getChild(descr, "SelectAttributes", false, this);
        if (selecAttributesElem != null) {
            this.outputIds.addAll(Arrays.asList(StringUtils.split(selecAttributesElem.valueOf("."), "|")));
        }
        // MaxResults is a required child, but a value that does not parse as a number becomes -1.
        this.maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
        this.distinctFieldNames = this.getDistinctFieldNames(descr);
    }

    public void dispose() {
    }

    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = this.getUnitBean(pageContext, sessionContext);
        // The parameter is read from the cached or freshly built bean, so asking for a parameter
        // may run the selector.
        return this.unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
    }

    public Object execute(Map localContext, Map sessionContext) throws RTXException {
        return this.getUnitBean(localContext, sessionContext);
    }

    // Reuses the bean cached in the local context unless it is empty or an operation is running
    protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
        Object unitBean = localContext.get('_' + this.getId());
        // While the IN_OPERATION flag is set, the cached bean is ignored and the selector runs
        // again.
        if (unitBean != null && !Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            int dataSize = (Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this);
            // An empty cached result is rebuilt, so a unit with no rows re-queries on every call.
            if (dataSize == 0) {
                unitBean = this.createUnitBean(localContext, sessionContext);
            }
        } else {
            unitBean = this.createUnitBean(localContext, sessionContext);
        }

        localContext.put('_' + this.getId(), unitBean);
        return unitBean;
    }

    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        // A per-request limit stored under the unit id plus ".maxResults" in the local context
        // overrides the configured one; if it does not parse as a number, the configured limit
        // applies.
        int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".maxResults")), this.maxResults);
        // When the selector's empty policy applies, no query runs and the bean carries only
        // dataSize 0, which getUnitBean later treats as needing a rebuild.
        if (this.selector.isEmptyPolicyApplicable(localContext, sessionContext)) {
            bean.put("dataSize", NumberUtils.INTEGER_ZERO);
            return bean;
        } else {
            try {
                ModelService modelService = this.getManager().getModelService();
                List data = this.selector.evaluate(localContext, sessionContext, maxResultsValue, this.rowComparator, this);
                // This step runs only when distinct fields were configured, and it comes before
                // logging and array conversion.
                if(this.distinctFieldNames != null) {
                    removeDuplicates(data, this.distinctFieldNames);
                }
                logOIDs("", data, this.entityId, localContext, this);
                List arrays = BeanHelper.toArrays(modelService.toFieldNames(this.outputIds, "."), data.toArray(), this);

                for(int i = 0; i < this.outputIds.size(); ++i) {
                    Object[] values = (Object[])arrays.get(i);
                    String outId = (String)this.outputIds.get(i);
                    // Each key replaces dots with underscores and appends Array, so "author.name"
                    // becomes author_nameArray.
                    bean.put(StringUtils.replace(outId, ".", "_") + "Array", values);
                }

                bean.put("dataSize", new Integer(data.size()));
                return bean;
            } catch (Throwable e) {
                this.logError("Unable to execute the selector unit service", e);
                // Inside an operation, a failure returns a bean built with false instead of
                // throwing; otherwise the error is rethrown wrapped in RTXException.
                if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
                    return new ExtendedOperationUnitBean(false);
                } else {
                    throw new RTXException(e);
                }
            }
        }
    }
}
