package com.cyderex.units.ws.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class HierarchicalXMLOutUnitService extends AbstractVDBService
        implements RTXOperationUnitService {

    /**
     * Level elements in descriptor order; index 0 is the root level, and every other per-level
     * array is indexed the same way.
     */
    protected Element[] levelElems;

    protected List[] queryOutputs;

    protected Selector[] selector;

    protected Comparator[] rowComparator;

    protected int[] maxResults;

    /**
     * Level id to its Integer index in the per-level arrays; a later level with a repeated id
     * overwrites the earlier index.
     */
    protected Map levelIndicesByIds;

    /**
     * Parent level id to a LinkedHashSet of child level ids, so sublevels keep descriptor order
     * and a repeated id is stored once.
     */
    protected Map levelIdsByParent;

    public HierarchicalXMLOutUnitService(String id, RTXManager mgr, Element descr)
            throws RTXException {
        super(id, mgr, descr);
        List levels = DescriptorHelper.getChildren(descr, "Level", true, this);
        this.levelElems = new Element[levels.size()];
        this.levelIndicesByIds = new HashMap();
        this.levelIdsByParent = new HashMap();
        this.queryOutputs = new List[levels.size()];
        this.selector = new Selector[levels.size()];
        this.rowComparator = new Comparator[levels.size()];
        this.maxResults = new int[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            Element level = (Element) levels.get(i);
            this.levelElems[i] = level;
            this.levelIndicesByIds.put(level.attributeValue("id"), new Integer(i));
            String entityId = DescriptorHelper.getChildValue(level, "Entity", true, this);
            this.queryOutputs[i] =
                DescriptorHelper.getChildren(level, "QueryOutput", false, this);
            this.selector[i] = new Selector(level.element("Selector"), entityId, this);
            Element results = DescriptorHelper.getChild(level, "Results", true, this);
            // NumberUtils.toInt yields -1 when the attribute is empty or not a number.
            this.maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
            List sortAttributes = level.selectNodes("SortAttribute");
            this.rowComparator[i] = createComparator(sortAttributes);
            String parentLevel = level.valueOf("Parent");
            // A level with a blank Parent gets no entry here, so toInstance never nests it under
            // another level.
            if (!StringUtils.isBlank(parentLevel)) {
                Set childLevelIds = (Set) this.levelIdsByParent.get(parentLevel);
                if (childLevelIds == null) {
                    childLevelIds = new LinkedHashSet();
                    this.levelIdsByParent.put(parentLevel, childLevelIds);
                }
                childLevelIds.add(level.attributeValue("id"));
            }
        }
    }

    /**
     * Any Throwable from querying or rendering is caught and reported through the bean's error
     * fields and result code "error" rather than rethrown.
     */
    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        XMLDocumentBean bean = new XMLDocumentBean();
        try {
            bean.setXmlDocument(toDocument(doExecute(operationContext, sessionContext)));
            bean.setResultCode("success");
            if (getLog().isTraceEnabled()) {
                logTrace("Output document: " + SystemUtils.LINE_SEPARATOR
                        + XMLUtils.toString(bean.getXmlDocument()));
            }
        } catch (Throwable e) {
            String msg = "Unable to execute the hierarchical XML out unit service";
            bean.setErrorMessage("[" + getId() + "] " + msg);
            bean.setException(e);
            bean.setResultCode("error");
            logError(msg, e);
        }
        return bean;
    }

    private Document toDocument(Object bean) throws RTXException {
        ModelService ms = getManager().getModelService();
        Document doc = XMLUtils.newDocument();
        // With no levels configured, the returned document has no root element.
        if (levelElems.length > 0) {
            String levelEntityId = levelElems[0].valueOf("Entity");
            Element rootElem =
                doc.addElement(ClassUtils.getShortClassName(ms
                    .getEntityClass(levelEntityId)));
            // The data property holds the root clones set by processRootLevel; it stays null when
            // the root selector's empty policy applied.
            Object[] data = (Object[]) BeanHelper.getBeanProperty(bean, "data", this);
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    toInstance(levelElems[0].attributeValue("id"), data[i], rootElem, queryOutputs[0]);
                }
            }
        }
        return doc;
    }

    private void
        toInstance(String parentLevel, Object bean, Element entityElem, List outputs)
                throws RTXException {
        ModelService ms = getManager().getModelService();
        Element instance = entityElem.addElement("Instance");
        for (int i = 0; i < outputs.size(); i++) {
            String propName = ((Element) outputs.get(i)).attributeValue("name");
            String value =
                ObjectUtils.toString(BeanHelper.getBeanProperty(bean, propName, this));
            instance.addElement(propName).addText(value);
        }
        // parentLevel is the id of the level this bean belongs to; its child levels are looked up
        // here to nest their rows inside this Instance.
        Set subLevels = (Set) this.levelIdsByParent.get(parentLevel);
        // Recursion stops at leaf levels and at beans that are not maps, since child rows are read
        // by map key below.
        if (subLevels == null || !(bean instanceof Map)) {
            return;
        }
        Map map = (Map) bean;
        for (Iterator i = subLevels.iterator(); i.hasNext();) {
            String levelId = (String) i.next();
            // Child rows sit under the level id plus "data", e.g. level "items" is read from key
            // "itemsdata", as written by doExecute.
            Object value = map.get(levelId + "data");
            if (value instanceof Object[]) {
                Integer levelIndex = (Integer) this.levelIndicesByIds.get(levelId);
                if (levelIndex != null) {
                    String levelEntityId = levelElems[levelIndex.intValue()].valueOf("Entity");
                    Element subEntityElem =
                        instance.addElement(ClassUtils.getShortClassName(ms
                            .getEntityClass(levelEntityId)));
                    // The level attribute falls back to an empty string when the Level element has
                    // no name.
                    subEntityElem.addAttribute("level", this.levelElems[levelIndex
                        .intValue()].attributeValue("name", ""));
                    Object[] data = (Object[]) value;
                    for (int j = 0; j < data.length; j++) {
                        toInstance(levelId, data[j], subEntityElem, this.queryOutputs[levelIndex
                                .intValue()]);
                    }
                }
            }
        }
    }

    protected Object doExecute(Map pageContext, Map sessionContext) throws Throwable {
        ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
        Map beansByLevel = new HashMap();
        processRootLevel(unitBean, beansByLevel, pageContext, sessionContext);
        // Child levels are only queried when the root produced rows; otherwise the bean is
        // returned with its data as processRootLevel left it.
        if (unitBean.getDataSize() <= 0) {
            return unitBean;
        }
        // Levels are processed in descriptor order, so a child's parent must be declared earlier
        // for its clones to be in beansByLevel.
        for (int i = 1; i < this.levelElems.length; i++) {
            String levelId = this.levelElems[i].attributeValue("id");
            String levelEntityId = this.levelElems[i].valueOf("Entity");
            String parentLevelId = this.levelElems[i].element("Parent").getText();
            if (this.selector[i].isEmptyPolicyApplicable(pageContext, sessionContext)) {
                continue;
            }
            // The child query runs with no limit (-1) because maxResults is applied per parent
            // after grouping, not to the whole level.
            List data =
                    this.selector[i].evaluate(pageContext, sessionContext, -1,
                            this.rowComparator[i], this);
            List levelData = new ArrayList();
            Map beans = new HashMap();
            Map parentBeans = (Map) beansByLevel.get(parentLevelId);
            MultiMap beansByParent = new MultiValueMap();
            VirtualEntityTable table =
                    new VirtualEntityTable(levelEntityId, sessionContext, this);
            for (int j = 0; j < data.size(); j++) {
                Object rowBean = data.get(j);
                // parentBeans is null when the parent level was skipped by its empty policy or is
                // declared later; the rows are then cloned but attached to no parent.
                if (parentBeans != null) {
                    Set parents =
                            table.getConnectedObjects(rowBean, this.levelElems[i]
                                    .valueOf("Role"));
                    Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
                    // Each entry maps a parent clone to its raw row, and connected objects are
                    // compared with the raw rows. A child clone linked to several parents is the
                    // same object in each parent's list.
                    for (Iterator iter = parentBeans.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (parents.contains(entry.getValue())) {
                            beansByParent.put(entry.getKey(), levelBean);
                            beans.put(levelBean, rowBean);
                        }
                    }
                } else {
                    Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
                    beans.put(levelBean, rowBean);
                    levelData.add(levelBean);
                }
            }
            logOIDs("LEVEL=" + levelId, beans, levelEntityId, pageContext, this);
            // Registering this level's clones lets deeper levels whose Parent is this id match
            // against them.
            beansByLevel.put(levelId, beans);
            for (Iterator it = beansByParent.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Object parentBean = entry.getKey();
                Object[] values = ((Collection) entry.getValue()).toArray();
                // For example, with maxResults 3 and five connected rows, the first three in
                // comparator order are kept; a limit of 0 or -1 keeps all.
                if (this.maxResults[i] > 0) {
                    values =
                            ArrayUtils.subarray(values, 0, Math.min(this.maxResults[i],
                                    values.length));
                }
                // The property name matches what toInstance reads, e.g. "itemsdata" and
                // "itemsdataSize" for level "items".
                PropertyUtils.setProperty(parentBean, levelId + "data", values);
                PropertyUtils.setProperty(parentBean, levelId + "dataSize",
                        new Integer(values.length));
            }
        }
        return unitBean;
    }

    private void processRootLevel(ExtendedContentUnitBean unitBean, Map beansByLevel,
            Map pageContext, Map sessionContext) throws Throwable {
        // When the empty policy applies, the unit bean gets no data and doExecute then stops
        // before the child levels.
        if (this.selector[0].isEmptyPolicyApplicable(pageContext, sessionContext)) {
            return;
        }
        String levelId = this.levelElems[0].attributeValue("id");
        String levelEntityId = this.levelElems[0].valueOf("Entity");
        List data =
                this.selector[0].evaluate(pageContext, sessionContext, this.maxResults[0],
                        this.rowComparator[0], this);
        List levelData = new ArrayList();
        Map beans = new HashMap();
        for (int j = 0; j < data.size(); j++) {
            Object rowBean = data.get(j);
            Object levelBean = cloneVolatileBean(rowBean, levelEntityId);
            // Clones map to their raw rows so child levels can test connections against the
            // original objects.
            beans.put(levelBean, rowBean);
            levelData.add(levelBean);
        }
        logOIDs("LEVEL=" + levelId, beans, levelEntityId, pageContext, this);
        beansByLevel.put(levelId, beans);
        unitBean.setData(levelData.toArray());
        unitBean.setDataSize(levelData.size());
    }

    /** Copies the bean's properties into a new bean, leaving out the outgoing role fields. */
    private Object cloneVolatileBean(Object volatileBean, String entityId)
            throws Throwable {
        ModelService ms = getManager().getModelService();
        ExtendedContentUnitBean levelBean = new ExtendedContentUnitBean();
        Map props = PropertyUtils.describe(volatileBean);
        List roles = ms.getOutgoingRoleIds(entityId);
        // Role ids are turned into field names because PropertyUtils.describe keys the map by
        // property name.
        if (roles != null && !roles.isEmpty()) {
            roles = ms.toRoleFieldNames(roles);
            for (Iterator r = roles.iterator(); r.hasNext();) {
                props.remove(r.next());
            }
        }
        levelBean.putAll(props);
        return levelBean;
    }

    /**
     * The level tables are only written in the constructor, so there is nothing to release here.
     */
    public void dispose() {
    }
}
