/*
 * Builds a multi-level index. The first Level is the root list, which is sortable and scrolled in
 * blocks; each later Level hangs off the beans of the parent level named in its descriptor, linked
 * through a role. Each level's rows are copied into map beans without their outgoing-role fields,
 * and child beans are grouped by parent bean and stored on it as "<levelId>data" and
 * "<levelId>dataSize". Levels are processed in descriptor order, and beansByLevel is how a level
 * finds its parent's beans, so a parent must be declared before its children. The result is cached
 * in the page context under "_" plus the id.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class HierarchicalIndexUnitService extends AbstractVDBService implements RTXCachedContentUnitService {

  /**
   * Level elements in descriptor order; index 0 is the root. The arrays below share this indexing.
   */
  protected Element[] levelElems;
  protected Selector[] selector;
  /**
   * Only indices from 1 upward are filled; the root is ordered by rootSortHelper instead.
   */
  protected Comparator[] rowComparator;
  /**
   * From Results@maxResults, or -1 when absent or not a number.
   */
  protected int[] maxResults;
  final boolean useFirstRowAsDefaultCurrent;
  protected DynamicSortHelper rootSortHelper;
  protected ScrollerHelper scrollerHelper;
  protected int rootBlockFactor;
  protected int rootBlockWindow;

  @SuppressWarnings("unchecked")
  public HierarchicalIndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);

    List levels = DescriptorHelper.getChildren(descr, "Level", true, this);
    levelElems = new Element[levels.size()];
    selector = new Selector[levels.size()];
    rowComparator = new Comparator[levels.size()];
    maxResults = new int[levels.size()];

    rootSortHelper = new DynamicSortHelper(this);

    for (int i = 0; i < levels.size(); i++) {
      Element level = (Element) levels.get(i);
      levelElems[i] = level;
      String entityId = DescriptorHelper.getChildValue(level, "Entity", true, this);
      selector[i] = new Selector(level.element("Selector"), entityId, this);

      Element results = DescriptorHelper.getChild(level, "Results", true, this);
      maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);

      List sortAttributes = level.selectNodes("SortAttribute");
      // Root sort attributes go to the dynamic sort helper, which can change the order per
      // request; child levels get a fixed comparator.
      if (i == 0) { // root
        for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
          Element sortAttribute = (Element) iterator.next();
          String attId = sortAttribute.valueOf("@attribute");
          String order = sortAttribute.valueOf("@order");
          boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
          String sortName = sortAttribute.valueOf(".");
          rootSortHelper.addSortAttribute(attId, sortName, order, true, dynamic);
        }
        rootBlockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
        rootBlockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
      } else {
        rowComparator[i] = createComparator(sortAttributes);
      }
    }
    // Must come after the loop, since the helper is built with the root block values set inside
    // it. The anonymous subclass reads useFirstRowAsDefaultCurrent only when called, so assigning
    // that field afterwards still works.
    scrollerHelper = getScrollerHelper();
    useFirstRowAsDefaultCurrent = "true".equals(
        DescriptorHelper.getChildValue(descr, "UseFirstRowAsDefaultCurrent", true, this));
  }

  protected ScrollerHelper getScrollerHelper() throws RTXException {
    return new ScrollerHelper(this, levelElems[0].valueOf("Entity"), rootBlockFactor, rootBlockWindow) {
      public boolean useFirstElementAsCurrent() {
        return useFirstRowAsDefaultCurrent;
      }
    };
  }

  @SuppressWarnings("unchecked")
  public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext)
      throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    if (unitBean == null) {
      // bean does not exist
      return null;
    }

    // A null dataSize counts as 0, so the attribute branch below is skipped.
    Integer dataSize = (Integer) ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean, "dataSize", this),
        NumberUtils.INTEGER_ZERO);
    if ("dataSize".equals(outputParamName)) {
      return dataSize;
    } else if (dataSize.intValue() > 0) {
      // Names without '[' are read straight from the unit bean.
      int index = outputParamName.indexOf("[");
      if (index == -1) {
        return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
      }

      ModelService ms = getManager().getModelService();
      // Skips '[' and the two characters after it. For example, in "data[].title" the '[' is at
      // index 4, and substring(7) gives "title".
      outputParamName = outputParamName.substring(index + 3);
      if (outputParamName.indexOf("[") != -1) {
        // accessing data's collection
        return null;
      } else {
        Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean, "data", this);
        // The row is chosen by matching the scroller's current keys; if no row matches, the index
        // is -1 and the method returns null.
        Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
        int currentIndex = scrollerHelper.getIndex(data, currentKeys);

        if (currentIndex != -1) {
          // return object attribute value
          return BeanHelper.getBeanProperty(data[currentIndex], ms.getAttributeFieldName(outputParamName), this);
        }
      }
    }
    return null;
  }

  public Object execute(Map pageContext, Map sessionContext) throws RTXException {
    PowerIndexUnitBean unitBean = (PowerIndexUnitBean) getUnitBean(pageContext, sessionContext);
    // The index is recomputed only when it is still -1.
    if (unitBean.getCurrentIndex() == -1) {
      Object[] data = (Object[]) unitBean.getData();
      Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
      unitBean.setCurrentIndex(scrollerHelper.getIndex(data, currentKeys));
    }
    return unitBean;
  }

  protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    // Unlike the other units, a cached bean is reused even when it holds no rows.
    PowerIndexUnitBean unitBean = (PowerIndexUnitBean) pageContext
        .get(new StringBuffer().append('_').append(getId()).toString());
    if (unitBean == null) {
      unitBean = (PowerIndexUnitBean) createUnitBean(pageContext, sessionContext);
    }
    pageContext.put(new StringBuffer().append('_').append(getId()).toString(), unitBean);
    return unitBean;
  }

  @SuppressWarnings("unchecked")
  public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
    PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
    try {
      Map beansByLevel = new HashMap();
      processRootLevel(unitBean, beansByLevel, pageContext, sessionContext);
      // Child levels are skipped when the root produced no rows or its empty policy applied.
      if (unitBean.getDataSize() <= 0) {
        return unitBean;
      }

      for (int i = 1; i < levelElems.length; i++) {
        String levelId = levelElems[i].attributeValue("id");
        String levelEntityId = levelElems[i].valueOf("Entity");
        // The Parent element's text is the id of the level whose beans this level attaches to.
        String parentLevelId = levelElems[i].element("Parent").getText();

        // When the empty policy applies, parent beans get no data properties for this level.
        if (selector[i].isEmptyPolicyApplicable(pageContext, sessionContext)) {
          // do nothing, leave data & dataSize as undefined
        } else {

          // All rows are fetched with no limit and sorted by this level's comparator; the
          // per-parent cap is applied later.
          List data = selector[i].evaluate(pageContext, sessionContext, -1, rowComparator[i], this);

          List levelData = new ArrayList();
          Map beans = new HashMap();
          Map parentBeans = (Map) beansByLevel.get(parentLevelId);
          MultiMap beansByParent = new MultiValueMap();
          VirtualEntityTable table = new VirtualEntityTable(levelEntityId, sessionContext, this);

          for (int j = 0; j < data.size(); j++) {
            Object rowBean = data.get(j);
            // A row is cloned once and the same clone is attached to every parent bean whose
            // original row is among the row's connected objects. For example, a row linked to two
            // parents appears under both.
            if (parentBeans != null) {
              Set parents = table.getConnectedObjects(rowBean, levelElems[i].valueOf("Role"));

              Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
              Iterator iter = parentBeans.entrySet().iterator();
              while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if (parents.contains(entry.getValue())) {
                  beansByParent.put(entry.getKey(), levelBean);
                  // beans maps each clone to its original row. When this level later serves as a
                  // parent, those original rows are what the child's connected objects are
                  // compared with.
                  beans.put(levelBean, rowBean);
                }
              }
            } else {
              // Without parent beans, clones are only collected in beans and levelData, and
              // levelData is not attached to any bean.
              Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
              beans.put(levelBean, rowBean);
              levelData.add(levelBean);
            }
          }

          logOIDs(new StringBuffer().append("LEVEL=").append(levelId).toString(), beans, levelEntityId, pageContext,
              this);
          // Registers this level so later levels can name it as their parent.
          beansByLevel.put(levelId, beans);

          for (Iterator it = beansByParent.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object parentBean = entry.getKey();
            Object[] values = ((Collection) entry.getValue()).toArray();

            // Caps children per parent. For example, 7 children with maxResults 5 keep the first 5
            // in comparator order; a value of 0 or less means no cap.
            if (maxResults[i] > 0) {
              values = ArrayUtils.subarray(values, 0, Math.min(maxResults[i], values.length));
            }

            // For example, level id "l2" sets "l2data" and "l2dataSize". Parents that got no
            // children have neither property set.
            PropertyUtils.setProperty(parentBean, new StringBuffer().append(levelId).append("data").toString(), values);
            PropertyUtils.setProperty(parentBean, new StringBuffer().append(levelId).append("dataSize").toString(),
                new Integer(values.length));
          }
        }
      }
      return unitBean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    }
  }

  private void processRootLevel(PowerIndexUnitBean unitBean, Map beansByLevel, Map pageContext, Map sessionContext)
      throws Throwable {
    // The sort criteria are updated from the page context before the comparator is taken, so the
    // query uses the new order.
    rootSortHelper.computeNewSortCriteria(pageContext);
    if (selector[0].isEmptyPolicyApplicable(pageContext, sessionContext)) {
      // The root's data and dataSize stay unset, and createUnitBean then stops after the root.
      unitBean.setCurrentIndex(-1);
    } else {
      String levelId = levelElems[0].attributeValue("id");
      String levelEntityId = levelElems[0].valueOf("Entity");
      Comparator levelRowComp = rootSortHelper.getRowComparator(pageContext, sessionContext);
      // maxResults[0] limits the root query, and the dynamic comparator orders it.
      List data = selector[0].evaluate(pageContext, sessionContext, maxResults[0], levelRowComp, this);

      // The scroller returns the current block's rows as the first value (null becomes an empty
      // list) and the scroller state map as the second.
      Pair pair = scrollerHelper.computeBlockData(data.iterator(), pageContext, sessionContext);
      data = (pair.first != null ? (List) pair.first : ListUtils.EMPTY_LIST);
      Map scroller = (Map) pair.second;
      scrollerHelper.updateContext(data, scroller, unitBean, pageContext);

      List levelData = new ArrayList();
      Map beans = new HashMap();
      for (int j = 0; j < data.size(); j++) {
        Object rowBean = data.get(j);
        Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
        beans.put(levelBean, rowBean);
        levelData.add(levelBean);
      }

      logOIDs(new StringBuffer().append("LEVEL=").append(levelId).toString(), beans, levelEntityId, pageContext, this);
      beansByLevel.put(levelId, beans);
      unitBean.setData(levelData.toArray());
      unitBean.setDataSize(levelData.size());

      Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
      // The index is looked up in the original rows, not the clones; both lists keep the same
      // order, so the index also points at the matching clone in data.
      unitBean.setCurrentIndex(scrollerHelper.getIndex(data.toArray(), currentKeys));
    }
    // Runs in both branches, so sort properties are set even when the root is empty.
    rootSortHelper.updateSortProperties(unitBean, pageContext);
  }

  @SuppressWarnings("unchecked")
  private Object cloneVolatileBean(Object volatileBean, String entityId) throws Throwable {
    ModelService ms = getManager().getModelService();
    ExtendedContentUnitBean levelBean = new ExtendedContentUnitBean();
    Map props = PropertyUtils.describe(volatileBean);
    // Outgoing-role fields are removed, so the clone holds only the other described properties.
    List roles = ms.getOutgoingRoleIds(entityId);
    if (roles != null && !roles.isEmpty()) {
      roles = ms.toRoleFieldNames(roles);
      for (Iterator r = roles.iterator(); r.hasNext();) {
        props.remove(r.next());
      }
    }
    levelBean.putAll(props);
    return levelBean;
  }

  public void dispose() {
  }

}
