/*
 * Provides a single-object content unit. The selector for the configured entity is evaluated for
 * at most one row, and the first result is wrapped in a bean along with the row count. The bean is
 * cached in the page context under "_" plus the service id, so execute and computeParameterValue
 * share one evaluation. A cached bean whose dataSize is 0 is rebuilt on the next access instead of
 * reused.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.UnitServiceHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DataUnitService extends AbstractVDBService implements RTXCachedContentUnitService {

  protected String entityId;

  protected Selector selector;

  protected UnitServiceHelper unitHelper;

  public DataUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    selector = new Selector(descr.element("Selector"), entityId, this);
    unitHelper = new UnitServiceHelper(this);
  }

  public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext)
      throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    // Incoming names use underscores as separators. For example, "data_title" becomes
    // "data.title", and the model service may then map it to another name; an empty mapping keeps
    // the dotted name.
    outputParamName = StringUtils.replace(outputParamName, "_", ".");
    outputParamName = StringUtils.defaultIfEmpty(
        getManager().getModelService().getTransformedParameterName(outputParamName), outputParamName);
    return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
  }

  public Object execute(Map pageContext, Map sessionContext) throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }

  protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // Cache key is '_' plus the id; for example, id "du1" gives "_du1". The same key is written
    // back below.
    Object unitBean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
    if (unitBean == null) {
      unitBean = createUnitBean(pageContext, sessionContext);
    } else {
      // A cached bean that holds no row is not reused; the selector is run again.
      int dataSize = (Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this);
      if (dataSize == 0) {
        unitBean = createUnitBean(pageContext, sessionContext);
      }
    }
    // Written on every call, so a rebuilt bean replaces the cached one.
    pageContext.put(new StringBuffer().append('_').append(getId()).toString(), unitBean);
    return unitBean;
  }

  public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // When the selector's empty policy applies, no query runs and an empty bean with null data is
    // returned.
    if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
      BasicContentUnitBean bean = new BasicContentUnitBean();
      bean.setDataSize(0);
      bean.setData(null);
      return bean;
    }

    try {
      // Asks for at most one row. dataSize records the list size, and data holds only the first
      // element, staying unset when the list is empty.
      List result = selector.evaluate(pageContext, sessionContext, 1, this);
      BasicContentUnitBean bean = new BasicContentUnitBean();
      if (result.size() > 0) {
        Object data = result.get(0);
        bean.setData(data);
        logOIDs("", data, entityId, pageContext, this);
      }
      bean.setDataSize(result.size());
      return bean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    }
  }

  public void dispose() {
  }

}
