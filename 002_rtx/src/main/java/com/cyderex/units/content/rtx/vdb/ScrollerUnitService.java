/*
 * Provides the base scrolling list unit. It reads the entity, selector, sort attributes and
 * Results limits from the descriptor, evaluates the selector and cuts the rows into a block window
 * through a ScrollerHelper. getUnitBean keeps the bean in the page context under "_" plus the unit
 * id, so execute, computeParameterValue and subclasses share one evaluation per page. Subclasses
 * replace createUnitBean and getScrollerHelper; the latter runs as the constructor's last step.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUnitService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class ScrollerUnitService  extends AbstractVDBService implements RTXCachedContentUnitService {
	
	protected Selector selector;
	/**
	 * Built once from the SortAttribute elements and passed to every selector evaluation.
	 */
	protected Comparator rowComparator;
	protected String entityId;
	protected Class outputClass;
	protected int maxResults;
	protected int blockFactor;
	protected int blockWindow;
	protected ScrollerHelper scrollerHelper;
	
	
	public ScrollerUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);

		this.entityId = DescriptorHelper.getChildValue( descr, "Entity", true, this );
        this.outputClass = mgr.getModelService().getEntityClass( this.entityId );
		this.selector = new Selector( descr.element("Selector"), this.entityId, this );
		this.rowComparator = createComparator( descr.elements("SortAttribute") );
		Element results = DescriptorHelper.getChild(descr, "Results", true, this);
		// Each Results attribute becomes -1 when it is absent or not a number.
		this.maxResults = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
		this.blockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
		this.blockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
		// Runs last because the helper is built from the entity id and block settings set above.
		this.scrollerHelper = getScrollerHelper();
	}

	protected ScrollerHelper getScrollerHelper() throws RTXException {
		return new ScrollerHelper(this, this.entityId, this.blockFactor, this.blockWindow){
					// Returns true only when the base helper does; the further lookups end in
					// false on every path.
					protected boolean theWindowNeedsToBeUpdated( 
				        Object currentRow, 
				        Object currentRef, 
				        Map cachedOIDs,
				        Map newOIDs, 
				        Map pageContext, 
				        RTXUnitService context 
					) throws RTXException {
						if( super.theWindowNeedsToBeUpdated( currentRow, currentRef, cachedOIDs, newOIDs, pageContext, context) )
							return true;
						Object[] currentRows = (Object[])BeanHelper.getBeanProperty( currentRow, "data", context );
						if( currentRows == null )
							return false;

						int currentIndex = getIndex( currentRows, currentRef );
						if( currentIndex == -1 )
							return false;
						else
							return false;
					}
		};
	}
	
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {

		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}

		// Properties are exposed only for a non-empty result; an empty one yields null.
		int dataSize = ((Integer) BeanHelper.getBeanProperty( unitBean, "dataSize", this )).intValue();
		if (dataSize > 0) {
			return  BeanHelper.getBeanProperty( unitBean, outputParamName, this );
		}
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return  getUnitBean(pageContext, sessionContext);
	}


	/**
	 * The bean is stored in the page context under "_" plus the id, so later calls in the same
	 * page reuse it instead of evaluating the selector again.
	 */
	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}


	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();

		// When the selector's empty policy applies, the returned bean carries no rows.
		if ( selector.isEmptyPolicyApplicable( pageContext, sessionContext) ) {
			return unitBean;
		}
		int maxResultsValue = NumberUtils.toInt(
				BeanHelper.asString(pageContext.get(getId() + ".maxResults")),
				maxResults);
		try {
			List virtualTableData = selector.evaluate(pageContext, sessionContext, maxResultsValue, rowComparator, this);
			if ( !virtualTableData.isEmpty() ) {
				Pair pair = this.scrollerHelper.computeBlockData(virtualTableData.iterator(), pageContext, sessionContext);
				List data = (List) pair.first;
				Map scroller = (Map) pair.second;
				this.scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
				// Logs the entity OIDs of the rows in the computed block.
				logOIDs( "", data, this.entityId, pageContext, this );
			}
			return unitBean;
		}catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
	}

	public void dispose() {
		//do nothing
	}



	
}
