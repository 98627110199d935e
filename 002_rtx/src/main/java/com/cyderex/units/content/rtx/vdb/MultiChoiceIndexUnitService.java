/*
 * Runs a configured selector to list entity rows as choices, identifying each row by a composite
 * id that joins its key attribute values with "|". It also acts as a form unit whose one field
 * holds the checked composite ids. An optional pre-selector supplies rows whose ids become the
 * initially checked set, copied into the form property "<id>Checked" only when the page form bean
 * exists and a refresh is requested. The bean is built once per page context and cached under "_"
 * plus the unit id. populateFields later fills the checked property from the request, and
 * getFieldValue splits those ids back into per-attribute values.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.beans.MultiChoiceIndexUnitBean;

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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class MultiChoiceIndexUnitService extends AbstractVDBService implements
		RTXCachedContentUnitService, RTXFormUnitService {

	/**
	 * Used both to join key values in getCompositeOid and to split them in splitCompositeOid, so
	 * the two must stay in step.
	 */
	protected static final String OID_SEPARATOR = "|";

	/**
	 * Appended to the unit id to name the form property and request parameter holding checked ids;
	 * unit "u1" uses "u1Checked".
	 */
	protected static final String CHECKED_SUFFIX = "Checked";


	protected String entityId;

	protected Selector selector;

	protected Selector preSelector;

	protected Comparator rowComparator;

	/**
	 * Key attribute ids in composite id order; getFieldValue maps an attribute id to its position
	 * in this list.
	 */
	private List keyAttributes;

	/**
	 * Field names derived from keyAttributes and read from each row to build its composite id.
	 */
	private List keyFields;
	
	protected int maxResults; 
	
	protected ValidationSupport validationSupport;
	
	protected List fields;


	public MultiChoiceIndexUnitService(String id, RTXManager manager,
			Element descriptor) throws RTXException {
		super(id, manager, descriptor);

		entityId = DescriptorHelper.getChildValue(descriptor, "Entity", true, this);
		selector = new Selector(descriptor.element("Selector"), entityId, this);
		rowComparator = createComparator(descriptor.elements("SortAttribute"));
		Element preSelectorElement = descriptor.element("PreSelector");
		if (preSelectorElement != null) {
			preSelector = new Selector(preSelectorElement, entityId, this);
		}
		maxResults = NumberUtils.toInt(
				DescriptorHelper.getChildValue(descriptor, "MaxResults", true, this),
				-1);

		ModelService ms = getManager().getModelService();
		keyAttributes = ms.getKeyAttributeIds(entityId);
		keyFields = ms.toFieldNames(keyAttributes);
		
		fields = new ArrayList();
		// The one form field; getFieldById returns it whatever id is asked for.
		fields.add(new CheckedObjectField(this));
		
		validationSupport = new ValidationSupport(this);
	}

	public void dispose() {
	}

	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		Object unitBean = pageContext.get("_" + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put("_" + getId(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		}
		
		// A page-context value under "<id>.maxResults" overrides the descriptor cap when it parses
		// as a number.
		int maxResultsValue = NumberUtils.toInt(
				BeanHelper.asString( pageContext.get(getId() + ".maxResults") ),
				maxResults);
		
		try {

			List data = selector.evaluate(pageContext, sessionContext,
					maxResultsValue, rowComparator, this);
			
			String[] preCheck = null;

			// Handle preselector
			if (preSelector != null) {
				boolean emptyPreSelectorPolicy = preSelector
						.isEmptyPolicyApplicable(pageContext, sessionContext);
				// The pre-selector runs only when the main query returned rows and its own empty
				// policy does not apply; otherwise preCheck stays null and no row is pre-checked.
				if (!emptyPreSelectorPolicy && !data.isEmpty()) {
					// Called with -1 as the cap and without a comparator, unlike the main query,
					// since only key values are read from its rows.
					List preData = preSelector.evaluate(pageContext,
							sessionContext, -1, this);
					preCheck = new String[preData.size()];
					for (int i = 0; i < preCheck.length; i++) {
						// With key fields a and b and a row holding 3 and 7, the composite id is
						// "3|7".
						preCheck[i] = getCompositeOid(preData.get(i));
					}
				}
			}
			
			List key = new ArrayList(data.size());
			for (Iterator i = data.iterator(); i.hasNext();) {
				Object tupleBean = i.next();
				// Get selectable values
				if (keyAttributes != null) {
					key.add(getCompositeOid(tupleBean));
				}
			}

			
			logOIDs("", data, entityId, pageContext, this);
			bean.setData(data);
			bean.setDataSize(data.size());
			bean.setChecked(preCheck);
			bean.setKey((String[])key.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
			Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
			// Pre-checked ids replace the form's checked property only on a refresh; otherwise
			// whatever the form bean already holds is left alone, and a null preCheck is written
			// as it is.
			if (formBean != null && refreshCheckedObjects(pageContext)) {
				BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX, preCheck, this);
			}
			return bean;
		} catch (Throwable t) {
			logError("Could not execute service", t);
			throw new RTXException(t);
		}
	}

	/**
	 * Returns true when a full refresh is requested for this unit, or when a partial refresh
	 * renews one of the preselector parameters.
	 */
	public boolean refreshCheckedObjects(Map pageContext) {
		// Only the presence of this entry matters, not its value.
		if (pageContext.get(getId() + ".refresh-form-all") != null) {
			return true;
		}
		if (preSelector != null) {
			Set renewedInputs = (Set) pageContext.get(getId()
					+ ".refresh-form");
			// A partial refresh counts only when one of the renewed inputs is a pre-selector
			// parameter.
			if (renewedInputs != null) {
				for (Iterator i = preSelector.getParameters().iterator(); i
						.hasNext();) {
					String param = (String) i.next();
					if (renewedInputs.contains(param)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Object getFieldValue(RTXFormBean formBean, String fieldName)
			throws RTXException {
		
		// Both "code" and "codeChecked" resolve to the attribute id "code".
		boolean getChecked = fieldName.endsWith( CHECKED_SUFFIX );
		String attrId = getChecked ? StringUtils.removeEnd( fieldName, CHECKED_SUFFIX ) : fieldName;
		// Names that are not key attributes give null.
		int index = keyAttributes.indexOf( attrId );
		if (index != -1) {
			// Each checked id is split and the part at the attribute's position kept, so checked
			// ids "3|7" and "4|9" give ["7", "9"] for the second key attribute.
			String[] checkedObjs = BeanHelper.asStringArray( BeanHelper.getBeanProperty( formBean, getId() + CHECKED_SUFFIX, this ) );
			String[] result = new String[checkedObjs.length];
			for (int i = 0; i < checkedObjs.length; i++) {
				result[i] = splitCompositeOid( checkedObjs[i] )[index];
			}
			return result;
		}
		else {
			return null;
		}
	}

	public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext)
			throws RTXException {
		// Nothing to do here
	}
	
	public void populateFields(RTXFormBean formBean,
			Map requestParameters, String linkId) throws RTXException {
		// The checked property is overwritten from the request only when the unit is visible in
		// the form context; for a hidden unit it is left unchanged.
		if ( validationSupport.isUnitVisible(getId(), formBean.getFormContext()) ) {
			formBean.set(getId() + CHECKED_SUFFIX, 
					BeanHelper.asStringArray( requestParameters.get( getId() + CHECKED_SUFFIX ) ));
		}
	}

	public Map extractRequestedServerFormValues(Map requestParameters) {
		return Collections.EMPTY_MAP;
	}
	
	public Map extractCurrentServerFormValues(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}

	private String getCompositeOid(Object bean) throws RTXException {
		List values = BeanHelper.getBeanProperties(bean, keyFields, this);
		return StringUtils.join(values, OID_SEPARATOR);
	}

	private String[] splitCompositeOid(String compositeOid) {
		return StringUtils.split(compositeOid, OID_SEPARATOR);
	}

	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}

	public String getIndexedListProperty() {
		return null;
	}
	
	public List getFields() {
		// Callers get a read-only view of a list filled only in the constructor.
		return ListUtils.unmodifiableList( fields );
	}
	
	public RTXFormUnitField getFieldById(String fieldId) {
		return (RTXFormUnitField) fields.get(0);
	}
}
