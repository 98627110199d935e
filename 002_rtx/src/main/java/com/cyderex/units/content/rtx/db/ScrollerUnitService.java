/*
 * Runs a descriptor-configured Hibernate query and exposes one block of its results, along with
 * scrolling data, as a unit bean. The constructor reads the Query and Results elements and then
 * builds the scroller helper. Subclasses can replace both the provider and the helper through
 * createDataProvider and getScrollerHelper, which this constructor calls. execute and
 * computeParameterValue share one bean through getUnitBean, which caches it in the page context
 * under "_" + id, so later calls on the same page reuse it instead of querying again.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

public class ScrollerUnitService extends AbstractDBService implements RTXCachedContentUnitService {

	protected DataProvider dataProvider;
	protected int maxResults;
	protected int blockFactor;
	protected int blockWindow;
	protected ScrollerHelper scrollerHelper;

	public ScrollerUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);

		// Read data provider
		dataProvider = createDataProvider(DescriptorHelper.getChild(descr, "Query", true, this));

		// Read attributes
		Element results = DescriptorHelper.getChild(descr, "Results", true, this);
		// Missing or non-numeric Results attributes become -1.
		maxResults = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
		blockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
		blockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);

		// Built only after the block settings are read, because the helper receives blockFactor
		// and blockWindow.
		scrollerHelper = getScrollerHelper();
	}

	protected DataProvider createDataProvider(Element queryElement) throws RTXException {
		return new DataProvider(queryElement, this);
	}

    protected ScrollerHelper getScrollerHelper() throws RTXException {
        return new ScrollerHelper(this, dataProvider.getEntityId(),
                blockFactor, blockWindow) {
            protected Object convertToBean(Object resultRow, RTXService service) throws RTXException
            {
                return ScrollerUnitService.this.dataProvider.toMap(resultRow);
            }
        };
    }

    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);

        if (unitBean == null)
            return null;

        // Properties are read only when the block holds rows; otherwise the method returns null.
        int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();

        if(dataSize > 0)
            return BeanHelper.getBeanProperty(unitBean, outputParamName, this);

        return null;
    }

    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
        // The key is a char plus a String, so unit "u1" is cached under "_u1".
        Object unitBean = pageContext.get('_' + getId());
        if(unitBean == null) {
            unitBean = createUnitBean(pageContext, sessionContext);
        }
        // Stored on every call, whether the bean was found or newly created.
        pageContext.put('_' + getId(), unitBean);

        return unitBean;
    }

    public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
        // Check empty selector policy
        if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
            return new ExtendedContentUnitBean();
        }

        // Setting for this execution
        int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(pageContext.get(getId() + ".maxResults")), maxResults);

        // A page-context value "<id>.maxResults" overrides maxResults for this execution only,
        // falling back when missing or non-numeric.
        Session hbSession = null;
        try {
            HibernateService hbService = dataProvider.getHibernateService();
            hbSession = openSession(hbService, pageContext, sessionContext);
            Query query = dataProvider.getQuery(hbSession, pageContext, sessionContext);
            Query countQuery = dataProvider.getCountQuery(hbSession, pageContext, sessionContext);
            // computeBlockData returns the rows of the current block first and the scroller map
            // second; updateContext then stores both in the bean.
            Pair pair = scrollerHelper.computeBlockData(hbService, query, countQuery, maxResultsValue, pageContext, sessionContext);
            List data = (List) pair.first;
            Map scroller = (Map) pair.second;
            scrollerHelper.updateContext(data, scroller, unitBean, pageContext);

            logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
        }
        catch (Throwable e) {
            // Every failure is logged and rethrown as RTXException, and the finally block commits
            // and closes the session on both success and failure.
            logError("Could not execute service", e);
            throw new RTXException(e);
        }
        finally {
            commitAndClose(hbSession, true);
        }
        return unitBean;
	}

	public void dispose() {
	}

}
