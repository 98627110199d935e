/*
 * Builds a multi-level index from the descriptor's "Level" elements. The root level's query is
 * sorted dynamically and scrolled in blocks. Each deeper level's query runs with the key values of
 * the levels already loaded, and its rows are attached to their parent rows. The constructor
 * prepares one DataProvider, one row cap and one parent-key field list per level. createUnitBean
 * then runs the root through processRootLevel and the other levels in descriptor order, all inside
 * one Hibernate session. The resulting PowerIndexUnitBean is cached in the page context, and
 * execute and computeParameterValue read it and find the current root row through the
 * ScrollerHelper.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.IQueryTextExpander;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class HierarchicalIndexUnitService extends AbstractDBService implements RTXCachedContentUnitService {
	/** Collects the distinct key tuples of a level, keeping the order of first appearance. */
	private static final class KeySet {
		/**
		 * Indexed as [key attribute][row], the same layout the level loops fill.
		 */
		private Object[][] keyAttrValues;
		private int rowCount;
		/**
		 * Row indexes, in ascending order, of the first row carrying each distinct key tuple.
		 */
		private List uniqueIndices;

		KeySet(Object[][] keyAttrValues, int keyAttrCount, int rowCount) {
			this.keyAttrValues = keyAttrValues;
			this.rowCount = rowCount;
			uniqueIndices = new ArrayList();
			Set uniqueKeys = new HashSet();
			for(int j = 0; j < rowCount; j++) {
				List key = new ArrayList(keyAttrCount);
				for(int i = 0; i < keyAttrCount; i++) {
					key.add(keyAttrValues[i][j]);
				}
				// HashSet.add returns false for a tuple already seen, because List equality
				// compares elements; for keys (1,a),(2,b),(1,a), rows 0 and 1 are kept.
				if (uniqueKeys.add(key)) {
					uniqueIndices.add(new Integer(j));
				}
			}
		}
		
		/**
		 * Returns one attribute's column restricted to the unique rows, so with the rows above
		 * getKeyValues(0) gives [1, 2]; the arrays of the different attributes stay aligned by
		 * position.
		 */
		Object[] getKeyValues(int keyAttrIndex) {
			List values = new ArrayList();
			for(int j = 0; j < rowCount; j++) {
				if (uniqueIndices.contains(new Integer(j))) {
					values.add(keyAttrValues[keyAttrIndex][j]);
				}
			}
			return values.toArray();
		}
	}
	/**
	 * Session source for the database of the root level's entity; every level's query runs in a
	 * session opened from it.
	 */
	protected HibernateService hbService;

	protected Element[] levelElems;

	protected DataProvider[] dataProviders;

	/**
	 * Per level, the query output names holding the parent row's key; entry 0 stays null because
	 * the root has no parent.
	 */
	protected List[] parentLevelKeyFieldNames;

	protected int[] maxResults;

	final boolean useFirstRowAsDefaultCurrent;

	protected DynamicSortHelper rootSortHelper;

	protected ScrollerHelper scrollerHelper;

	/**
	 * Block size and window from the root level's Results element, handed to the ScrollerHelper;
	 * -1 when unset.
	 */
	protected int rootBlockFactor;

	protected int rootBlockWindow;

	public HierarchicalIndexUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
		List levels = DescriptorHelper.getChildren(descr, "Level", true, this);
		levelElems = new Element[levels.size()];
		dataProviders = new DataProvider[levels.size()];
		maxResults = new int[levels.size()];
		rootSortHelper = new DynamicSortHelper(this);
		
		// The first Level is the root, and its Entity decides the database used for all levels.
		String entityId = DescriptorHelper.getChildValue((Element)levels.get(0), "Entity", true, this);
		hbService = HibernateService.get(getManager().getModelService().getDatabaseId(entityId), this);
		parentLevelKeyFieldNames = new List[levels.size()];
		ModelService ms = getManager().getModelService();
		for (int i = 0; i < levels.size(); i++) {
			Element level = (Element) levels.get(i);
			levelElems[i] = level;
			if (i!=0) {
				dataProviders[i] = new DataProvider(DescriptorHelper.getChild(level, "Query", true, this), this);
				// the parent key fields are the last outputs of the level query
				int size = ms.getKeyAttributeIds(levelElems[i].element("ParentEntity").getText()).size();
				List outputNames = dataProviders[i].getOutputNames();
				parentLevelKeyFieldNames[i] = new ArrayList();
				for(int j = outputNames.size() - size; j < outputNames.size(); j++) {
					parentLevelKeyFieldNames[i].add(outputNames.get(j));
				}
			} else {
				// The root provider passes the scroll id list as a bracketed, comma-joined string
				// such as [4,7,9], and takes its query text from the dynamic sort helper.
				dataProviders[i] = new DataProvider(DescriptorHelper.getChild(
						level, "Query", true, this), this) {
					@Override
					protected void setStatementParameters(Map map,
							Properties parameters, Map pageContext) {
						super.setStatementParameters(map, parameters, pageContext);
						map.put(ScrollerHelper.ID_PROPERTY, "[" + StringUtils.join(((List) pageContext.get(SCROLL_ID_DATA))
								.iterator(), ",") + "]");
					}

					@Override
					public IQueryTextExpander getQueryTextExpander(HibernateService hibernateService,
							Map pageContext, Map sessionContext) throws RTXException {
						return rootSortHelper.getQueryTextExpander(pageContext, sessionContext);
					}
				};
			}
			Element results = DescriptorHelper.getChild(level, "Results", true, this);
			maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
			// Sort attributes and block settings are read only for the root level, since only the
			// root is sorted and scrolled.
			if (i==0) {
				List sortAttributes = level.selectNodes("SortAttributes/Attribute");
				for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
					Element sortAttribute = (Element) iterator.next();
					String attId = sortAttribute.valueOf("@id");
					String order = sortAttribute.valueOf("@order");
					boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
					String sortName = sortAttribute.valueOf(".");
					rootSortHelper.addSortAttribute(attId, sortName, order, dynamic);
				}
				rootBlockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
				rootBlockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
			}
		}
		// Created after the loop because the helper takes the root block factor and window read
		// inside it.
		scrollerHelper = getScrollerHelper();

		useFirstRowAsDefaultCurrent = "true".equals(DescriptorHelper
				.getChildValue(descr, "UseFirstRowAsDefaultCurrent", true,
						this));
	}

	/**
	 * Builds the scroller on the root entity; useFirstElementAsCurrent reads the flag each time it
	 * is called rather than copying it.
	 */
	protected ScrollerHelper getScrollerHelper() throws RTXException {
		String entityId = levelElems[0].valueOf("Entity");
		return new ScrollerHelper(HierarchicalIndexUnitService.this, entityId, rootBlockFactor, rootBlockWindow) {
			public boolean useFirstElementAsCurrent() {
				return useFirstRowAsDefaultCurrent;
			}
		};
	}

	/**
	 * Serves "dataSize" directly, a name without a bracket as a bean property, and a bracketed
	 * name as an attribute of the current root row. It returns null when the bean is missing,
	 * there is no data, no current row is found or a second bracket remains.
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);

		if (unitBean == null) {
			return null;
		}
		Integer dataSize = (Integer) ObjectUtils.defaultIfNull(
				BeanHelper.getBeanProperty(unitBean, "dataSize",
						this), NumberUtils.INTEGER_ZERO);
		if ("dataSize".equals(outputParamName)) {
			return dataSize;
		}
		if (dataSize.intValue() > 0) {
			int index = outputParamName.indexOf("[");
			if (index == -1) {
				return BeanHelper.getBeanProperty(unitBean, outputParamName,
						this);
			}

			ModelService ms = getManager().getModelService();
			// Drops the bracket and the two characters after it, so "data[].name" leaves the
			// attribute id "name", which is then mapped to its field name.
			outputParamName = outputParamName.substring(index + 3);
			if (outputParamName.indexOf("[") != -1) {
				return null;
			}
			Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean,
					"data", this);
			Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
			int currentIndex = scrollerHelper.getIndex(data, currentKeys);
			if (currentIndex != -1) {
				return BeanHelper.getBeanProperty(data[currentIndex], ms
						.getAttributeFieldName(outputParamName), this);
			}
		}
		return null;
	}

	/**
	 * Reuses the cached bean and only looks up the current row when none was set, using the
	 * current keys from the page context.
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		PowerIndexUnitBean unitBean = (PowerIndexUnitBean) getUnitBean(
				pageContext, sessionContext);
		if (unitBean.getCurrentIndex() == -1) {
			Object[] data = (Object[]) unitBean.getData();
			Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
			unitBean.setCurrentIndex(scrollerHelper.getIndex(data, currentKeys));
		}
		return unitBean;
	}

	/**
	 * Caches the bean under '_' plus the unit id, so execute and every computeParameterValue call
	 * in one page context share a single query run.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		PowerIndexUnitBean unitBean = (PowerIndexUnitBean) pageContext
				.get('_' + getId());
		if (unitBean == null) {
			unitBean = (PowerIndexUnitBean) createUnitBean(pageContext,
					sessionContext);
		}
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}

	/**
	 * Runs all levels in one session, which the finally block commits and closes even on the early
	 * return; any failure is logged and rethrown as RTXException.
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
		Session hbSession = null;
		ModelService ms = getManager().getModelService();
		try {
			hbSession = openSession(hbService, pageContext, sessionContext);
			Map levelBeansByKey = new HashMap();
			Map localContext = processRootLevel(unitBean, hbSession, levelBeansByKey, pageContext, sessionContext);
			// With no root rows there are no keys to feed the child queries, so those queries are
			// not run.
			if (unitBean.getDataSize() <= 0) {
				return unitBean;
			}
			// Levels are handled in descriptor order, so a parent level must be listed before its
			// children for its beans to be found in levelBeansByKey.
			for(int i = 1; i<levelElems.length; i++) {
				String levelId = levelElems[i].attributeValue("id");
				String levelEntityId = levelElems[i].valueOf("Entity");
				String parentLevelId = levelElems[i].element("Parent").getText();
				// A skipped level registers no beans and adds no keys to the context, so its own
				// children find no parent beans and attach nothing.
				if (dataProviders[i].isEmptyPolicyApplicable(localContext, sessionContext)) {
					continue;
				}
				// The query sees localContext, which holds the "levelId.keyAttr" value arrays of
				// every level loaded so far.
				List queryResult = dataProviders[i].list(hbSession, localContext, sessionContext);
				List data = new ArrayList(queryResult.size());
				Map beans = new HashMap();
				MultiMap valuesByKeys = new MultiValueMap();
				Map parentBeans = (Map) levelBeansByKey.get(parentLevelId);
				levelBeansByKey.put(levelId, beans);
				List keyAtts = ms.getKeyAttributeIds(levelEntityId);
				List keyFields = ms.getKeyAttributeFieldNames(levelEntityId);
				Object[][] keyAttrValues = new Object[keyAtts.size()][queryResult.size()];
				for(int j = 0; j<queryResult.size(); j++) {
					Map rowBean = (Map) queryResult.get(j);
					List key = new ArrayList(keyAtts.size());
					for(int k = 0; k<keyAtts.size(); k++) {
						keyAttrValues[k][j] = rowBean.get(keyFields.get(k));
						key.add(keyAttrValues[k][j]);
					}
					List parentKey = BeanHelper.getBeanProperties(rowBean, parentLevelKeyFieldNames[i], this);
					// A row repeating a key already seen is replaced by the first bean with that
					// key, so a child reached through several parents is one shared object.
					if (beans.containsKey(key)) {
						rowBean = (Map)beans.get(key);
					} else {
						beans.put(key, rowBean);
					}
					data.add(rowBean);
					if (parentBeans != null) {
						Object parentBean = parentBeans.get(parentKey);
						if (parentBean != null) {
							// Children are grouped under their parent key, and a bean already in
							// that group is skipped by identity; rows whose parent key matches no
							// parent bean are not attached.
							Collection rowBeans = (Collection) valuesByKeys.get(parentKey);
							boolean toAdd = true;
							if (rowBeans != null && !rowBeans.isEmpty()) {
								for (Iterator k = rowBeans.iterator(); k.hasNext();) {
									if (k.next() == rowBean) {
										toAdd = false;
										break;
									}
								}
							}
							if (toAdd) {
								valuesByKeys.put(parentKey, rowBean);
							}
						}
					}
				}
				logOIDs("LEVEL="+levelId, data, levelEntityId, localContext, this);
				// parentBeans is non-null here whenever valuesByKeys has entries, since entries
				// are only added when it exists.
				for(Iterator it = valuesByKeys.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					Object[] values = ((Collection) valuesByKeys.get(key)).toArray();
					Object parentBean = parentBeans.get(key);
					// Cap per parent: with maxResults 3 and 5 children, only the first 3 are kept
					// and dataSize becomes 3.
					if (maxResults[i]>0) {
						values = ArrayUtils.subarray(values, 0, Math.min(maxResults[i], values.length));
					}
					// Children are stored on the parent as the properties "<levelId>data" and
					// "<levelId>dataSize".
					PropertyUtils.setProperty(parentBean, levelId + "data", values);
					PropertyUtils.setProperty(parentBean, levelId + "dataSize", new Integer(values.length));
				}
				// The distinct key values of this level become the inputs for the levels below it.
				KeySet keySet = new KeySet(keyAttrValues, keyAtts.size(), queryResult.size());
				for(int k = 0; k<keyAtts.size(); k++) {
					localContext.put(levelId + '.' + keyAtts.get(k), keySet.getKeyValues(k));
				}
			}
			return unitBean;
		} catch(Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
	}

	/**
	 * Loads the root rows block by block through the scroller, registers them by key, publishes
	 * their distinct keys, and sets the bean's data, size and current index. It returns a copy of
	 * the page context extended with the root keys, which the child queries use.
	 */
	private Map processRootLevel(PowerIndexUnitBean unitBean,
			Session hbSession, Map levelBeansByKey, Map pageContext,
			Map sessionContext) throws RTXException {
		// A copy, so the level key arrays added here and by the child levels never enter the page
		// context itself.
		Map localContext = new HashMap(pageContext);
		// Sort criteria are computed before the query runs because the root provider takes its
		// query text from this helper.
		rootSortHelper.computeNewSortCriteria(pageContext);
		if (!dataProviders[0].isEmptyPolicyApplicable(pageContext, sessionContext)) {
			String levelId = levelElems[0].attributeValue("id");
			String levelEntityId = levelElems[0].valueOf("Entity");
			Iterator resultIterator = dataProviders[0].iterate(hbSession, maxResults[0], pageContext, sessionContext);
			Pair pair = scrollerHelper.computeBlockData(resultIterator, pageContext, sessionContext);
			// A null block from the scroller is treated as no rows.
			List data = pair.first != null  ? (List) pair.first : ListUtils.EMPTY_LIST;
			Map scroller = (Map) pair.second;
			scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
			
			Map beans = new HashMap();
			levelBeansByKey.put(levelId, beans);
			ModelService ms = getManager().getModelService();
			List keyAtts = ms.getKeyAttributeIds(levelEntityId);
			List keyFields = ms.toFieldNames(keyAtts);
			Object[][] keyAttrValues = new Object[keyAtts.size()][data.size()];
			for(int j = 0; j<data.size(); j++) {
				Map rowBean = (Map) data.get(j);
				List key = new ArrayList(keyAtts.size());
				for(int k = 0; k<keyAtts.size(); k++) {
					Object keyAttrValue = rowBean.get(keyFields.get(k));
					keyAttrValues[k][j] = keyAttrValue;
					key.add(keyAttrValue);
				}
				beans.put(key, rowBean);
			}
			logOIDs("LEVEL="+levelId, data, levelEntityId, localContext, this);
			KeySet keySet = new KeySet(keyAttrValues, keyAtts.size(), data.size());
			for(int k = 0; k<keyAtts.size(); k++) {
				localContext.put(levelId + '.' + keyAtts.get(k), keySet.getKeyValues(k));
			}
			unitBean.setData(data.toArray());
			unitBean.setDataSize(data.size());
			Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
			unitBean.setCurrentIndex(scrollerHelper.getIndex(data.toArray(), currentKeys));
		} else {
			// When the empty policy applies, no query runs and no current row is set; the sort
			// properties are still updated below.
			unitBean.setCurrentIndex(-1);
		}
		rootSortHelper.updateSortProperties(unitBean, pageContext);
		return localContext;
	}

	public void dispose() {
	}
}
