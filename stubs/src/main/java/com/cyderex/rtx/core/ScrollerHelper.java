package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXUnitService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;

/**
 * Stand-in for the runtime host's scroller of a unit's rows, which shows them a block of
 * blockFactor rows at a time (all of them when it is not positive). The page asks for a block by
 * its number, from 1, in "&lt;unit&gt;.block"; without one the scroller shows the block of the
 * current row (the row whose key attributes have the values "&lt;unit&gt;.current.&lt;keyAttrId&gt;"),
 * else the first. The unit's bean gets the block's rows as its data, and the scroller's
 * properties: currentBlock, blockCount, blocks (the numbers of at most blockWindow blocks around
 * the current one; all when it is not positive), firstRow and lastRow (the block's row numbers,
 * from 1) and totalRows. The keys of the block's rows (key values joined with "|") stay in the
 * page context under DataProvider.SCROLL_ID_DATA.
 */
public class ScrollerHelper {

	/** The statement parameter through which a query may read the keys of the rows shown. */
	public static String ID_PROPERTY = "scrollIds";

	private final RTXService service;

	private final String entityId;

	private final int blockFactor;

	private final int blockWindow;

	public ScrollerHelper(RTXService service, String entityId, int blockFactor, int blockWindow) {
		this.service = service;
		this.entityId = entityId;
		this.blockFactor = blockFactor;
		this.blockWindow = blockWindow;
	}

	/** A row as the bean shows it; here the row itself. */
	protected Object convertToBean(Object row, RTXService service) throws RTXException {
		return row;
	}

	/** Whether the first row is current when no row has the current keys. */
	public boolean useFirstElementAsCurrent() {
		return false;
	}

	/**
	 * Whether the block shown must move to another current row; this scroller takes the block
	 * from the request alone, so it never must.
	 */
	protected boolean theWindowNeedsToBeUpdated(Object currentRow, Object currentRef, Map cachedOIDs, Map newOIDs,
			Map pageContext, RTXUnitService unitService) throws RTXException {
		return false;
	}

	/** The current row's key values by key field, or null unless the page gives them all. */
	public Map getCurrentKeys(Map pageContext, RTXService unitService) {
		ModelService ms = service.getManager().getModelService();
		Map keys = new HashMap();
		for (Iterator iter = ms.getKeyAttributeIds(entityId).iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			String value = BeanHelper.asString(pageContext.get(unitService.getId() + ".current." + attrId));
			if (value == null) {
				return null;
			}
			keys.put(ms.getAttributeFieldName(attrId), value);
		}
		return keys.isEmpty() ? null : keys;
	}

	/**
	 * The index of the first row whose fields have the values of the keys (a map of field to value,
	 * compared as text); when none has, 0 if the first row is current by default, else -1.
	 */
	public int getIndex(Object[] rows, Object keys) throws RTXException {
		if (rows == null || rows.length == 0) {
			return -1;
		}
		for (int i = 0; keys instanceof Map && i < rows.length; i++) {
			boolean found = true;
			for (Iterator iter = ((Map) keys).entrySet().iterator(); found && iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				found = ObjectUtils.equals(BeanHelper.asString(entry.getValue()), BeanHelper.asString(BeanHelper.getBeanProperty(
						rows[i], (String) entry.getKey(), service)));
			}
			if (found) {
				return i;
			}
		}
		return useFirstElementAsCurrent() ? 0 : -1;
	}

	/** The block's rows and the scroller's properties, of all the rows. */
	public Pair computeBlockData(Iterator rows, Map pageContext, Map sessionContext) throws RTXException {
		List all = new ArrayList();
		while (rows.hasNext()) {
			all.add(convertToBean(rows.next(), service));
		}
		int block = getRequestedBlock(pageContext);
		if (block == 0) {
			int index = getIndex(all.toArray(), getCurrentKeys(pageContext, service));
			block = index < 0 ? 1 : index / getBlockFactor(all.size()) + 1;
		}
		Map scroller = getScroller(all.size(), block);
		return new Pair(new ArrayList(all.subList(((Integer) scroller.get("firstRow")).intValue() - 1,
				((Integer) scroller.get("lastRow")).intValue())), scroller);
	}

	/** The block's rows and the scroller's properties, of the query's rows (at most max when positive). */
	public Pair computeBlockData(HibernateService hbService, Query query, Query countQuery, int max, Map pageContext,
			Map sessionContext) throws RTXException {
		if (getRequestedBlock(pageContext) == 0 && getCurrentKeys(pageContext, service) != null) {
			return computeBlockData(QueryHelper.list(query, max).iterator(), pageContext, sessionContext);
		}
		int total = ((Number) countQuery.uniqueResult()).intValue();
		total = max > 0 ? Math.min(total, max) : total;
		Map scroller = getScroller(total, Math.max(getRequestedBlock(pageContext), 1));
		int first = ((Integer) scroller.get("firstRow")).intValue();
		List data = new ArrayList();
		if (total > 0) {
			query.setFirstResult(first - 1);
			for (Iterator iter = QueryHelper.list(query, ((Integer) scroller.get("lastRow")).intValue() - first + 1).iterator(); iter
					.hasNext();) {
				data.add(convertToBean(iter.next(), service));
			}
		}
		return new Pair(data, scroller);
	}

	private int getRequestedBlock(Map pageContext) {
		return NumberUtils.toInt(BeanHelper.asString(pageContext.get(service.getId() + ".block")), 0);
	}

	private int getBlockFactor(int total) {
		return blockFactor > 0 ? blockFactor : Math.max(total, 1);
	}

	private Map getScroller(int total, int block) {
		int factor = getBlockFactor(total);
		int count = Math.max((total + factor - 1) / factor, 1);
		block = Math.min(Math.max(block, 1), count);
		int window = blockWindow > 0 ? Math.min(blockWindow, count) : count;
		int start = Math.max(1, Math.min(block - window / 2, count - window + 1));
		Integer[] blocks = new Integer[window];
		for (int i = 0; i < window; i++) {
			blocks[i] = new Integer(start + i);
		}
		Map scroller = new HashMap();
		scroller.put("currentBlock", new Integer(block));
		scroller.put("blockCount", new Integer(count));
		scroller.put("blocks", blocks);
		scroller.put("firstRow", new Integer(Math.min((block - 1) * factor + 1, total + 1)));
		scroller.put("lastRow", new Integer(Math.min(block * factor, total)));
		scroller.put("totalRows", new Integer(total));
		return scroller;
	}

	/** Gives the bean the block's rows and the scroller's properties; keeps the rows' keys in the page context. */
	public void updateContext(List data, Map scroller, ExtendedContentUnitBean bean, Map pageContext) throws RTXException {
		bean.setData(data.toArray());
		bean.setDataSize(data.size());
		if (scroller != null) {
			bean.putAll(scroller);
		}
		List keyFields = service.getManager().getModelService().getKeyAttributeFieldNames(entityId);
		List keys = new ArrayList();
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			keys.add(StringUtils.join(BeanHelper.getBeanProperties(iter.next(), keyFields, service), "|"));
		}
		pageContext.put(DataProvider.SCROLL_ID_DATA, keys);
	}
}
