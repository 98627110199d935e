/*
 * Adds dynamic sorting, a current-row index and optional checkbox selection of rows to a paged,
 * database-backed list unit. The constructor reads the descriptor options. createUnitBean opens a
 * Hibernate session, applies the sort criteria and fetches one block of rows through the scroller
 * helper. When the unit is checkable, it also builds one composite id per row and a preselection
 * from a second query. The checked composite ids travel through the form bean property named by
 * the unit id plus "Checked", which populateFields fills and getFieldValue splits back into single
 * key attributes.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.IQueryTextExpander;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A specialization of IndexUnit that offers support for selecting objects and
 * validation.
 */
public class PowerIndexUnitService extends ScrollerUnitService
	implements RTXCachedContentUnitService, RTXDynamicFormUnitService {

	/**
	 * Separator between key attribute values in a composite object id; for example, key values 12
	 * and 7 become "12|7".
	 */
	protected static final String OID_SEPARATOR = "|";
	/**
	 * Appended to the unit id to name the form bean property and request parameter that hold
	 * checked composite ids; for example, unit "u1" uses "u1Checked".
	 */
	protected static final String CHECKED_SUFFIX = "Checked";

	/**
	 * Runs the optional PreSelectionQuery. It is set only when the unit is checkable and the
	 * descriptor has that element; null means no preselection.
	 */
	protected DataProvider preDataProvider;
	protected DynamicSortHelper sortHelper;
	protected ValidationSupport validationSupport;
	/**
	 * True only when the descriptor's Checkable value is exactly "true". It decides isFormBased
	 * and whether fields and validationSupport are created.
	 */
	private boolean checkable = false;
	/**
	 * Holds a single CheckedObjectField when checkable; otherwise it stays null.
	 */
	protected List fields;
	final boolean useFirstRowAsDefaultCurrent;
	/**
	 * The super constructor already calls the overridden createDataProvider and getScrollerHelper
	 * before this body runs. Both only capture this and read sortHelper and
	 * useFirstRowAsDefaultCurrent later, when queries run, because those fields are still unset at
	 * that point.
	 */
	public PowerIndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Is the unit checkable?
		checkable = "true".equals(DescriptorHelper.getChildValue(descr, "Checkable", false, this));
		if (checkable) {
			Element preselectionQuery =
				DescriptorHelper.getChild(descr, "PreSelectionQuery", false, this);
			if (preselectionQuery != null)
				this.preDataProvider = new DataProvider(preselectionQuery, this);
		}
		// Read special attributes
		int sortHistorySize =
			NumberUtils.toInt(
				DescriptorHelper.getChildValue(descr, "SortHistorySize", false, this),
				1);
		// SortHistorySize falls back to 1 when it is missing or not a number, and it is passed to
		// the helper as its sort attribute count.
		sortHelper = new DynamicSortHelper(this);
		sortHelper.setSortAttributesNumber(sortHistorySize);
		// Each SortAttributes/Attribute element supplies an id, an order, ignoreCase and dynamic
		// flags, and its text. The flags are true only for the exact value "true".
		List sortAttributes = descr.selectNodes("SortAttributes/Attribute");
		for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
			Element sortAttribute = (Element) iterator.next();
			String attId = sortAttribute.attributeValue("id");
			String order = sortAttribute.attributeValue("order");
			boolean ignoreCase = "true".equals(sortAttribute.attributeValue("ignoreCase"));
			boolean dynamic = "true".equals(sortAttribute.attributeValue("dynamic"));
			sortHelper.addSortAttribute(attId, sortAttribute.getText(), order, ignoreCase, dynamic);
		}
		// Created only for checkable units; populateFields checks fields before it touches
		// validationSupport.
		if (checkable) {
			fields = new ArrayList();
			fields.add(new CheckedObjectField(this));
			validationSupport = new ValidationSupport(this);
		}

		if ("true".equals(DescriptorHelper.getChildValue(descr, "UseFirstRowAsDefaultCurrent", true, this)))
			useFirstRowAsDefaultCurrent=true;
		else
			useFirstRowAsDefaultCurrent=false;
	}

    /**
     * Routes query text expansion through this unit's getQueryTextExpander, which delegates to the
     * sort helper.
     */
    protected DataProvider createDataProvider(Element queryElement) throws RTXException {
		return new DataProvider(queryElement, this) {

			public IQueryTextExpander getQueryTextExpander(
				HibernateService hibernateService,
				Map pageContext,
				Map sessionContext)
				throws RTXException {
				return
					PowerIndexUnitService.this.getQueryTextExpander(pageContext, sessionContext);
			}
		};
    }

    /**
     * The helper turns each result row into a map with dataProvider.toMap and reports
     * useFirstRowAsDefaultCurrent when asked whether the first row is current.
     */
    protected ScrollerHelper getScrollerHelper() throws RTXException {

        return new ScrollerHelper(PowerIndexUnitService.this, dataProvider.getEntityId(),
                blockFactor, blockWindow) {
            protected Object convertToBean(Object resultRow, RTXService service) throws RTXException
            {
                return PowerIndexUnitService.this.dataProvider.toMap(resultRow);
            }

            public boolean useFirstElementAsCurrent()
            {
                return useFirstRowAsDefaultCurrent;
            }
        };
    }

    /**
     * Returns the unit bean, computing the current index when it is not set yet.
     */
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		// In form bean refresh mode only form based units are executed.
		if (Boolean.TRUE.equals(pageContext.get("REFRESH_FORM_BEAN_MODE")) && !isFormBased()) {
			return null;
		}

		// Returns the bean cached in the page context under "_" + id, creating it on the first
		// call.
		Object unitBean = super.execute(pageContext, sessionContext);
		if (unitBean instanceof PowerIndexUnitBean) {
		    PowerIndexUnitBean indexBean = (PowerIndexUnitBean) unitBean;
	        Object[] data = (Object[]) ((PowerIndexUnitBean) unitBean).getData();

			// An index of -1 means no current row was matched. The bean is matched again against
			// the current keys in the page context, and getIndex may still give -1.
			if (indexBean.getCurrentIndex() == -1)
			{
	            Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
                indexBean.setCurrentIndex(scrollerHelper.getIndex(data, currentKeys));
			}
		}
		return unitBean;
	}

    /**
     * "dataSize" returns the row count, or 0 when the bean has none. Other names are answered only
     * when there are rows. A name without "[" is read straight from the bean. A name with "["
     * reads an attribute of the current row, taking the text from three characters after the first
     * "[": for "a[b]c" the index is 1, so the name becomes "c".
     */
    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        if (unitBean == null)
            return null;

        Integer dataSize = (Integer) ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean, "dataSize", this), NumberUtils.INTEGER_ZERO);
        if("dataSize".equals(outputParamName))
            return dataSize;
        if(dataSize.intValue() > 0) {
            int index = outputParamName.indexOf("[");
            if(index == -1) {
                return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
            } else {
                ModelService ms = getManager().getModelService();
                String fieldName = outputParamName.substring(index + 3);
                fieldName = ms.getAttributeFieldName(fieldName);

                Object data[] = (Object[])BeanHelper.getBeanProperty(unitBean, "data", this);

                // The current row is located by matching the current keys against the data array;
                // when nothing matches, the method returns null.
                Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
                int currentIndex = scrollerHelper.getIndex(data, currentKeys);

                if(currentIndex != -1) {
                    return BeanHelper.getBeanProperty(data[currentIndex], fieldName, this);
                }
            }
        }

        return null;
    }
    public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
        PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
		// Under the empty policy, an empty bean is returned without opening a session.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			return unitBean;
		}

        // Max results override for this execution
        int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(pageContext.get(getId() + ".maxResults")), maxResults);
		// A page-context value "<id>.maxResults" overrides maxResults for this execution only. A
		// missing or non-numeric value keeps the descriptor setting.
		Session hbSession = null;
		try {
		    HibernateService hbService = dataProvider.getHibernateService();
            hbSession = openSession(hbService, pageContext, sessionContext);
            // New sort criteria are computed before the queries are built, because query text is
            // expanded through the sort helper.
            sortHelper.computeNewSortCriteria(pageContext);
            Query query = dataProvider.getQuery(hbSession, pageContext, sessionContext);
            Query countQuery = dataProvider.getCountQuery(hbSession, pageContext, sessionContext);
            Pair pair = scrollerHelper.computeBlockData(hbService, query, countQuery, maxResultsValue, pageContext, sessionContext);
			// A null row list becomes an empty list, so toArray and isEmpty below can be called
			// safely.
			List data = pair.first != null ? (List) pair.first : ListUtils.EMPTY_LIST;
			Map scroller = (Map) pair.second;
            scrollerHelper.updateContext(data, scroller, unitBean, pageContext);

            sortHelper.updateSortProperties(unitBean, pageContext);

            Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
            unitBean.setCurrentIndex(scrollerHelper.getIndex(data.toArray(), currentKeys));

			// Keys and checks are built only for checkable units that returned rows; the key array
			// follows row order.
			if (checkable && !data.isEmpty()) {
				List keyFields = getManager().getModelService().getKeyAttributeFieldNames(dataProvider.getEntityId());
                // Null when there is no preselection query or its empty policy applies.
                String[] preCheck = computePreselection(pageContext, sessionContext, hbSession);
				List key = new ArrayList(data.size());
				for (Iterator iterator = data.iterator(); iterator.hasNext();) {
					key.add(
						getCompositeOid(BeanHelper
							.getBeanProperties(iterator.next(), keyFields, this)
							.toArray()));
				}
				unitBean.setChecked(preCheck);
				unitBean.setKey((String[])key.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
                // Set pre-selection into form bean.
                Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
                if(formBean != null) {
                    // The preselection is copied into the form bean only when
                    // refreshCheckedObjects reports a changed input. Otherwise the checked ids
                    // already in the form bean are left as they are.
                    if (refreshCheckedObjects(pageContext)) {
                        BeanHelper.setBeanProperty(formBean, new StringBuffer(String
                            .valueOf(getId())).append(CHECKED_SUFFIX).toString(), preCheck, this);
					}
                }
			}
            logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
		} catch (Throwable e) {
			// Any failure is logged and rethrown wrapped in RTXException; the finally block
			// commits and closes the session in every case.
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
    
        return unitBean;
    }

    /**
     * Runs the preselection query in the caller's session and joins each result's key values with
     * the main entity's key fields. The ids therefore match the ones built for listed rows. The
     * result is null without a provider or under its empty policy, and may be an empty array.
     */
    protected String[] computePreselection(Map pageContext, Map sessionContext, Session hbSession) throws RTXException
    {
        if (preDataProvider==null) return null;
        String[] preCheck = null;
        boolean emptyPreSelectorPolicy =
                    preDataProvider.isEmptyPolicyApplicable(pageContext, sessionContext);
        if (!emptyPreSelectorPolicy) {
            List preCheckedOids = new ArrayList();
            List keyFields = getManager().getModelService().getKeyAttributeFieldNames(dataProvider.getEntityId());
            for (Iterator iterator =
                preDataProvider.iterate(hbSession, pageContext, sessionContext);
                iterator.hasNext();
                ) {
                preCheckedOids.add(
                    getCompositeOid(BeanHelper
                        .getBeanProperties(iterator.next(), keyFields, this)
                                .toArray()));
            }
            preCheck = (String[])preCheckedOids.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        }
        return preCheck;
    }
    
    /**
     * True when "<id>.refresh-form-all" is present, or when the "<id>.refresh-form" set contains
     * any parameter of the preselection query.
     */
    public boolean refreshCheckedObjects(Map pageContext) {
		if (pageContext.get(getId() + ".refresh-form-all") != null) {
			return true;
		}
		if (preDataProvider != null) {
			Set renewedInputs = (Set) pageContext.get(getId() + ".refresh-form");
			if (renewedInputs != null) {
				for (Iterator i = preDataProvider.getParameters().iterator(); i.hasNext();) {
					String param = (String) i.next();
					if (renewedInputs.contains(param))
						return true;
				}
			}
		}
		return false;
	}
	protected IQueryTextExpander getQueryTextExpander(Map pageContext, Map sessionContext) throws RTXException {
		return sortHelper.getQueryTextExpander(pageContext, sessionContext);
	}

	/**
	 * Accepts a key attribute id with or without the "Checked" suffix. Its position among the
	 * entity's key ids selects one part of each checked composite id. With keys [id, lang] and
	 * checked "5|en", asking for "lang" gives ["en"]. Non-key names give null.
	 */
	public Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException {
		boolean getChecked = fieldName.endsWith(CHECKED_SUFFIX);
		String attrId =
			getChecked ? StringUtils.removeEnd(fieldName, CHECKED_SUFFIX) : fieldName;
		int index = getManager()
			.getModelService()
			.getKeyAttributeIds(dataProvider.getEntityId())
			.indexOf(attrId);
		if (index != -1) {
			String[] checkedObjs =
				BeanHelper.asStringArray(
					BeanHelper.getBeanProperty(
						formBean,
						new StringBuffer(String.valueOf(getId())).append(CHECKED_SUFFIX).toString(),
						this));
			String[] result = new String[checkedObjs.length];
			for (int i = 0; i < checkedObjs.length; i++) {
				result[i] = splitCompositeOid(checkedObjs[i])[index];
			}
			return result;
		}
		return null;
	}

	public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext)
		throws RTXException {
	}

	/**
	 * Copies the "<id>Checked" request parameter into the form bean only for checkable units that
	 * are visible in the form context.
	 */
	public void populateFields(RTXFormBean formBean, Map requestParameters, String linkId)
		throws RTXException {
		if (fields != null
			&& !fields.isEmpty()
			&& validationSupport.isUnitVisible(getId(), formBean.getFormContext())) {
		    formBean.set(new StringBuffer(String.valueOf(getId())).append(CHECKED_SUFFIX).toString(), BeanHelper.asStringArray(requestParameters
					.get(new StringBuffer(String.valueOf(getId())).append(CHECKED_SUFFIX).toString())));
		}
	}

	public Map extractRequestedServerFormValues(Map requestParameters) {
		return Collections.EMPTY_MAP;
	}

	public Map extractCurrentServerFormValues(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}

	/**
	 * A unit is form-based exactly when it is checkable.
	 */
	public boolean isFormBased() {
		return checkable;
	}

	/**
	 * Any name ending in "Checked" counts, whatever unit id precedes it.
	 */
	public boolean isFormBasedParameter(String parameterName) {
		if (parameterName != null && parameterName.endsWith(CHECKED_SUFFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * StringUtils.join writes null values as empty text between separators.
	 */
	private String getCompositeOid(Object[] oidValues) {
		return StringUtils.join(oidValues, OID_SEPARATOR);
	}

	private String[] splitCompositeOid(String compositeOid)
	{
		// StringUtils.split treats adjacent separators as one, so empty key parts are dropped.
		return StringUtils.split(compositeOid, OID_SEPARATOR);
	}

	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}

	public String getIndexedListProperty() {
		return null;
	}

	public List getFields() {
		// Returns a read-only view, or an empty list when the unit is not checkable.
		return fields != null ? ListUtils.unmodifiableList(fields) : ListUtils.EMPTY_LIST;
	}

	/**
	 * Ignores fieldId and returns the single checked-object field when there is one.
	 */
	public RTXFormUnitField getFieldById(String fieldId) {
		if (fields != null && !fields.isEmpty())
			return (RTXFormUnitField) fields.get(0);
		return null;
	}

}
