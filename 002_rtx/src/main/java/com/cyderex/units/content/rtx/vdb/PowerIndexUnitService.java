/*
 * Builds an index unit over one entity that extends the scrolling list with request-driven
 * sorting, optional duplicate removal, a tracked current row and, when the descriptor marks it
 * checkable, a form field holding the checked rows. createUnitBean gets a comparator from the sort
 * helper, evaluates the selector, cuts the rows into a block through the inherited scroller
 * helper, and then records the current row. For checkable units it also records each row's
 * composite key and the preselected keys. Composite keys join the key attribute values with "|",
 * and getFieldValue splits checked keys back apart by the attribute's position among the key
 * attributes. execute and computeParameterValue can fall back to the first row when no current row
 * matches.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class PowerIndexUnitService extends ScrollerUnitService implements
		RTXCachedContentUnitService, RTXDynamicFormUnitService {
    protected static final String OID_SEPARATOR = "|";
    protected static final String CHECKED_SUFFIX = "Checked";
	/**
	 * Set only by an exact "true" in the Checkable child. It decides whether keyFields, fields and
	 * validationSupport are created, and isFormBased returns it.
	 */
	private boolean checkable = false;
	protected Selector preSelector;

    /**
     * Key attribute ids of the entity, always loaded. Their order fixes the position of each
     * component inside a composite key.
     */
    private List keyAttributes;
    /**
     * Stays null unless the unit is checkable, and createUnitBean skips all check handling while
     * it is null.
     */
    private List keyFields;
    protected List distinctFieldNames;
    protected DynamicSortHelper sortHelper;
    protected ValidationSupport validationSupport;
    protected List fields;
    private final boolean useFirstRowAsDefaultCurrent;
	
	public PowerIndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		
		checkable = "true".equals(DescriptorHelper.getChildValue(descr,
				"Checkable", false, this));

        ModelService ms = getManager().getModelService();
        this.keyAttributes = ms.getKeyAttributeIds(this.entityId);
		
		if (checkable) {
			Element preSelectorElement = descr.element("PreSelector");
			if (preSelectorElement != null) {
				this.preSelector = new Selector(preSelectorElement, entityId, this);
			}

            this.keyFields = ms.toFieldNames( this.keyAttributes);
		}

		this.distinctFieldNames = getDistinctFieldNames(descr);
		
		this.sortHelper = new DynamicSortHelper(this);
		// The history size defaults to 1 when SortHistorySize is absent or not a number.
		this.sortHelper.setSortAttributesNumber(NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "SortHistorySize", false, this), 1));
		List sortAttributes = getDescriptor().elements("SortAttribute");
		if (sortAttributes != null && !sortAttributes.isEmpty()) {
			Iterator iterator = sortAttributes.iterator();
			while (iterator.hasNext()) {
				Element sortAttribute = (Element) iterator.next();
				String attId = sortAttribute.valueOf("@attribute");
				String order = sortAttribute.valueOf("@order");
				boolean ignoreCase = "true".equals(sortAttribute.valueOf("@ignoreCase"));
				boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
				String sortName = sortAttribute.valueOf(".");
				sortHelper.addSortAttribute(attId, sortName, order, ignoreCase, dynamic);
			}
		}

        // Holds one CheckedObjectField, which getFieldById returns whatever id is asked for.
        if ( checkable ){
            this.fields = new ArrayList( );
            this.fields.add( new CheckedObjectField( this) );
            this.validationSupport = new ValidationSupport(this);
        }

        this.useFirstRowAsDefaultCurrent = "true".equals(DescriptorHelper.getChildValue(descr,
                "UseFirstRowAsDefaultCurrent", true, this));
	}

	/**
	 * The superclass constructor calls this, so it may only read the superclass fields already set
	 * by then (entity id, block factor, block window). It also replaces the superclass helper that
	 * has the extra window check.
	 */
	protected ScrollerHelper getScrollerHelper() throws RTXException {
		return new ScrollerHelper(this, this.entityId, this.blockFactor, this.blockWindow);
	}

    @Override
    public Object execute( Map pageContext, Map sessionContext ) throws RTXException{
        // In form-bean refresh mode, a unit that is not form based yields no bean at all.
        if( Boolean.TRUE.equals( pageContext.get( "REFRESH_FORM_BEAN_MODE" ) ) &&
                ! this.isFormBased() )
            return null;
        Object unitBean = super.execute(pageContext, sessionContext);
        if (unitBean instanceof PowerIndexUnitBean) {
            PowerIndexUnitBean indexBean = (PowerIndexUnitBean) unitBean;
            // A cached bean, or one built when no current keys matched, still has index -1, so the
            // current keys are looked up again in this bean's rows.
            if (indexBean.getCurrentIndex() == -1) {
                Object[] data = (Object[]) ((PowerIndexUnitBean) unitBean).getData();
                Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
                indexBean.setCurrentIndex(this.scrollerHelper.getIndex(data, currentKeys));
            }
            // Row 0 becomes current only after the key lookup has also missed.
            if (indexBean.getCurrentIndex() == -1 && this.useFirstRowAsDefaultCurrent) {
                indexBean.setCurrentIndex(0);
            }
        }
        return unitBean;
    }

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = this.getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		// A missing dataSize counts as 0, so an empty result answers null for every name except
		// "dataSize".
		Integer dataSize = (Integer)ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean, "dataSize", this), NumberUtils.INTEGER_ZERO);
		if ("dataSize".equals(outputParamName)) {
			return dataSize;
		}
		
		if (dataSize.intValue() > 0) {
			// A name without "[" is read directly as a bean property. Otherwise the attribute id
			// runs from three characters after the bracket to the end and is mapped to its field
			// name.
			int index = outputParamName.indexOf("[");
			
			if (index == -1) {
				return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
			}

            ModelService ms = this.getManager().getModelService();
            String fieldName = outputParamName.substring( index+3);
            fieldName = ms.getAttributeFieldName( fieldName);

            Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean, "data", this);
			Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
			// If no row matches the current keys, row 0 is used when the descriptor allows it;
			// otherwise the result is null.
			int currentIndex = this.scrollerHelper.getIndex(data, currentKeys);
			if ( currentIndex != -1 ){
                return BeanHelper.getBeanProperty(data[currentIndex], fieldName, this);
            } else if ( this.useFirstRowAsDefaultCurrent ){
                return BeanHelper.getBeanProperty(data[0], fieldName, this);
            }
		}
		return null;
	}


	
	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
		// When the selector's empty policy applies, the returned bean carries no rows.
		if (selector.isEmptyPolicyApplicable( pageContext, sessionContext) ) {
			return unitBean;
		}
		// A numeric "<id>.maxResults" entry in the page context overrides the descriptor limit;
		// anything else falls back to it.
		int maxResultsValue = NumberUtils.toInt(
				BeanHelper.asString(pageContext.get(getId() + ".maxResults")),
				maxResults);
		try {
			// The sort criteria are updated from the request first, so the comparator built next
			// reflects this request's sort.
			this.sortHelper.computeNewSortCriteria(pageContext);
			Comparator comp = this.sortHelper.getRowComparator(pageContext, sessionContext);
			List virtualTableData = selector.evaluate(pageContext, sessionContext, maxResultsValue, comp, this);
            // Duplicates are removed before the block is cut, so paging counts only the remaining
            // rows.
            if( this.distinctFieldNames != null )
                removeDuplicates( virtualTableData, this.distinctFieldNames );
			if( !virtualTableData.isEmpty() ){
				Pair pair = this.scrollerHelper.computeBlockData(virtualTableData.iterator(), pageContext, sessionContext);
				List data = (List) pair.first;
				Map scroller = (Map) pair.second;
				this.scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
				this.sortHelper.updateSortProperties(unitBean, pageContext);
				Map currentKeys = this.scrollerHelper.getCurrentKeys(pageContext, this);
				unitBean.setCurrentIndex(this.scrollerHelper.getIndex(data.toArray(), currentKeys));
			
				// Keys are built in block order, so key[i] is the composite key of row i of data.
				if( this.checkable && this.keyFields != null && ! data.isEmpty() ) {
					
					String[] preCheck = computePreselection(pageContext, sessionContext);
					
					List key = new ArrayList( data.size() );
					Iterator iterator = data.iterator();
					while ( iterator.hasNext() ){
						Object row = iterator.next();
						String oid = getCompositeOid( row );
						key.add( oid );
					}
					
					unitBean.setChecked( preCheck );
					unitBean.setKey( (String[])key.toArray(ArrayUtils.EMPTY_STRING_ARRAY) );
					
					// The form bean's "<id>Checked" property is overwritten with the preselection
					// only when a refresh is requested; otherwise the user's checks are kept.
					Object formBean = pageContext.get( "com.cyderex.rtx.PAGE_FORM_BEAN" );
					if ( formBean != null && refreshCheckedObjects( pageContext ))
						BeanHelper.setBeanProperty( formBean, getId() + CHECKED_SUFFIX, preCheck, this );
				}
			}
			return unitBean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
	}

	/**
	 * Returns null when there is no preselector or its empty policy applies. Otherwise it returns
	 * the composite keys of every preselected row, in evaluation order.
	 */
	protected String[] computePreselection(Map pageContext,	Map sessionContext) throws RTXException {
		if ( this.preSelector != null ){
            boolean emptyPreSelectorPolicy = this.preSelector.isEmptyPolicyApplicable(pageContext, sessionContext);
            if( !emptyPreSelectorPolicy ) {
                List preData = this.preSelector.evaluate( pageContext, sessionContext, -1, this );
				String[] preCheck = new String[ preData.size() ];
				for ( int i = 0; i < preCheck.length; i++)
					preCheck[ i] = getCompositeOid( preData.get( i ));
				return preCheck;
			}
		}
		return null;
	}

	/**
	 * True when "<id>.refresh-form-all" is present, or when any preselector parameter appears in
	 * the "<id>.refresh-form" set.
	 */
	public boolean refreshCheckedObjects( Map pageContext ){
		if ( pageContext.get( getId() + ".refresh-form-all" ) != null ) return true;
		
		if ( this.preSelector != null ){
			Set renewedInputs = (Set)pageContext.get( getId() + ".refresh-form" );
			if ( renewedInputs != null ){
				Iterator i = this.preSelector.getParameters().iterator( );
				while ( i.hasNext( )){
					String param = (String)i.next();
					if ( renewedInputs.contains( param ))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * For key attributes [a, b] and the checked key "7|x", both "b" and "bChecked" give ["x"], and
	 * "a" gives ["7"]. A name that is not a key attribute gives null.
	 */
	public Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException {
		boolean getChecked = fieldName.endsWith( CHECKED_SUFFIX );
        String attrId = getChecked ? StringUtils.removeEnd( fieldName, CHECKED_SUFFIX) : fieldName;

		int index = this.keyAttributes.indexOf( attrId );
		if ( index != -1 ){ 
			
			String[] checkedObjs = BeanHelper.asStringArray( BeanHelper.getBeanProperty( formBean, getId() + CHECKED_SUFFIX, this ));
			String[] result = new String[ checkedObjs.length ];
			
			for ( int i = 0; i < checkedObjs.length; i++ ){
				String[] components = splitCompositeOid( checkedObjs[i] );
                result[i] = components[ index ];
			}
			
			return result;
		}
		return null;
	}

	public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException {
		//do nothing
	}

	public void populateFields( RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException {
		// The request value of "<id>Checked" is copied into the form bean only for a checkable
		// unit that is visible in the form context.
		if ( this.fields != null && ! this.fields.isEmpty() && this.validationSupport.isUnitVisible( this.getId(), formBean.getFormContext( ))){
			formBean.set( getId() + CHECKED_SUFFIX, BeanHelper.asStringArray( requestParameters.get( getId() + CHECKED_SUFFIX )));
		}
	}

	/**
	 * This unit exchanges no server-side form values, so both extract methods return an empty map.
	 */
	public Map extractRequestedServerFormValues(Map requestParameters) {
		return Collections.EMPTY_MAP;
	}

	public Map extractCurrentServerFormValues(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}

	public boolean isFormBased() {
		return checkable;
	}

	public boolean isFormBasedParameter(String parameterName) {
		// Any name ending in "Checked" counts as form based, whatever unit id precedes it.
		if ( parameterName != null && parameterName.endsWith( CHECKED_SUFFIX )){
			return true;
		}
		return false;
	}

	/**
	 * Joins the key field values in keyFields order; for example, 7 and "x" give "7|x".
	 */
	private String getCompositeOid(Object bean) throws RTXException {
		List values = BeanHelper.getBeanProperties(bean, this.keyFields, this);
		return StringUtils.join(values, OID_SEPARATOR);
	}

	private String[] splitCompositeOid(String compositeOid) {
		return StringUtils.split(compositeOid, OID_SEPARATOR);
	}
    public ValidationSupport getValidationSupport() {
        return this.validationSupport;
    }

    public String getIndexedListProperty() {
        return null;
    }

    public List getFields() {
        // Callers get a read-only view, or an empty list when the unit is not checkable.
        return this.fields != null ? ListUtils.unmodifiableList( this.fields ) : ListUtils.EMPTY_LIST;
    }

    public RTXFormUnitField getFieldById(String fieldId ) {
        if (this.fields != null && !this.fields.isEmpty( )) {
            return (RTXFormUnitField) this.fields.get( 0 );
        }
        return null;
    }
}
