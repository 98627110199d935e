/*
 * Lists the rows of a configured query into a bean cached in the page context, tags each row with
 * a composite key built from the entity's key fields, and acts as a form unit whose one field
 * holds the checked keys. The constructor reads the Query, MaxResults and optional
 * PreSelectionQuery elements and resolves the key fields once. execute goes through getUnitBean to
 * createUnitBean, which opens a session, lists rows, builds keys and pre-checked keys, and may
 * push the pre-checked keys into the page form bean. populateFields copies the submitted
 * "<id>Checked" values into the form bean, and getFieldValue splits those keys back apart.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.content.rtx.beans.MultiChoiceIndexUnitBean;

import java.util.ArrayList;
import java.util.Collections;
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
import org.hibernate.Session;

public class MultiChoiceIndexUnitService extends AbstractDBService implements
		RTXCachedContentUnitService, RTXFormUnitService {
	/**
	 * Both getCompositeOid and splitCompositeOid use this separator, so a key built by one can be
	 * taken apart by the other.
	 */
	protected static final String OID_SEPARATOR = "|";
	protected static final String CHECKED_SUFFIX = "Checked";
	protected DataProvider dataProvider;
	protected DataProvider preDataProvider;
	/**
	 * Holds -1 when MaxResults is not a number, since NumberUtils.toInt falls back to its default;
	 * a page context value can override it per call.
	 */
	protected int maxResults;
	/**
	 * These are the key attribute ids of the query's entity, and keyFields holds the field names
	 * for them in the same order; an attribute's index here is also its position inside a
	 * composite key.
	 */
	private List keyAttributes;
	private List keyFields;
	protected ValidationSupport validationSupport;
	/**
	 * There is only one field, a CheckedObjectField, which is why getFieldById can return the
	 * first element.
	 */
	protected List fields;

	public MultiChoiceIndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr,
				"Query", true, this), this);
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr,
				"MaxResults", true, this), -1);
		Element preselectionQuery = DescriptorHelper.getChild(descr,
				"PreSelectionQuery", false, this);
		if (preselectionQuery != null) {
			preDataProvider = new DataProvider(preselectionQuery, this);
		}
		ModelService ms = getManager().getModelService();
		keyAttributes = ms.getKeyAttributeIds(dataProvider.getEntityId());
		keyFields = ms.toFieldNames(keyAttributes);
		fields = new ArrayList();
		fields.add(new CheckedObjectField(this));
		validationSupport = new ValidationSupport(this);
	}

	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// The bean is cached under "_" + id, so repeated calls while one page is built run the
		// query only once.
		Object unitBean = pageContext.get(new StringBuffer(String.valueOf('_'))
				.append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put(new StringBuffer(String.valueOf('_')).append(getId())
				.toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// When the empty policy applies, no session is opened and the bean gets zero rows, with no
		// keys and no checked values set.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		} else {
			// A "<id>.maxResults" entry in the page context overrides the configured limit; for
			// example "20" gives 20, while an absent or non-numeric entry keeps maxResults.
			int maxResultsValue = NumberUtils.toInt(BeanHelper.asString(pageContext
					.get(new StringBuffer(String.valueOf(getId())).append(".maxResults")
							.toString())), maxResults);
			Session hbSession = null;
			try {
				hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
				List data = dataProvider.list(hbSession, maxResultsValue, pageContext, sessionContext);
				String[] preCheck = null;
				if (preDataProvider != null) {
					boolean emptyPreSelectorPolicy = preDataProvider
							.isEmptyPolicyApplicable(pageContext,
									sessionContext);
					// Pre-selection runs only when the main query returned rows and the
					// pre-selection's own empty policy does not apply; otherwise preCheck stays
					// null.
					if (!emptyPreSelectorPolicy && !data.isEmpty()) {
						List preCheckedOids = new ArrayList(data.size() / 2);
						Iterator iterator = preDataProvider.iterate(hbSession, pageContext,
								sessionContext);
						while (iterator.hasNext()) {
							// Each pre-selection row is reduced to the same key fields as the main
							// rows and joined, so key values 7 and "en" become "7|en" and can be
							// compared with the keys built below.
							preCheckedOids.add(getCompositeOid(BeanHelper
									.getBeanProperties(iterator.next(),
											keyFields, this).toArray()));
						}
						preCheck = (String[]) preCheckedOids
								.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
					}
				}
				List keys = new ArrayList(data.size());
				// With no key fields the keys array stays empty, although data is still filled.
				if (keyFields != null) {
					Iterator i = data.iterator();
					while (i.hasNext()) {
						keys.add(getCompositeOid(BeanHelper.getBeanProperties(
								i.next(), keyFields, this).toArray()));
					}
				}
				logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
				MultiChoiceIndexUnitBean bean = new MultiChoiceIndexUnitBean();
				bean.setData(data);
				bean.setDataSize(data.size());
				bean.setChecked(preCheck);
				bean.setKey((String[]) keys
						.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				Object formBean = pageContext
						.get("com.cyderex.rtx.PAGE_FORM_BEAN");
				// The form bean's "<id>Checked" value is replaced by the pre-selection, which may
				// be null, only when a refresh was requested; otherwise the user's earlier checks
				// are kept.
				if (formBean != null && refreshCheckedObjects(pageContext)) {
					BeanHelper.setBeanProperty(formBean,
							new StringBuffer(String.valueOf(getId()))
									.append("Checked").toString(), preCheck,
							this);
				}
				return bean;
			} catch (Throwable e) {
				logError("Could not execute service", e);
				throw new RTXException(e);
			} finally {
				commitAndClose(hbSession, true);
			}
		}
	}

	/**
	 * Returns true when the page context holds "<id>.refresh-form-all", or when the
	 * "<id>.refresh-form" set contains a parameter of the pre-selection query.
	 */
	public boolean refreshCheckedObjects(Map pageContext) {
		if (pageContext.get(new StringBuffer(String.valueOf(getId()))
				.append(".refresh-form-all").toString()) != null) {
			return true;
		} else {
			if (preDataProvider != null) {
				Set renewedInputs = (Set) pageContext.get(new StringBuffer(
						String.valueOf(getId())).append(".refresh-form")
						.toString());
				if (renewedInputs != null) {
					// Scans the pre-selection parameters and returns true at the first one found
					// in the refreshed set, or false once none is left.
					Iterator i = preDataProvider.getParameters().iterator();
					String param;
					do {
						if (!i.hasNext())
							return false;
						param = (String) i.next();
					} while (!renewedInputs.contains(param));
					return true;
				}
			}
			return false;
		}
	}

	public Object getFieldValue(RTXFormBean formBean, String fieldName)
			throws RTXException {
		// The name may be an attribute id or the same id with the "Checked" suffix. For example,
		// with key attributes [id, lang], "langChecked" gives index 1, and each checked key "7|en"
		// yields "en"; a name that is not a key attribute returns null.
		boolean getChecked = fieldName.endsWith("Checked");
		String attrId = getChecked ? StringUtils.removeEnd(fieldName, "Checked") : fieldName;
		int index = keyAttributes.indexOf(attrId);
		if (index != -1) {
			String[] checkedObjs = BeanHelper.asStringArray(BeanHelper
					.getBeanProperty(formBean, new StringBuffer(String
							.valueOf(getId())).append("Checked").toString(),
							this));
			String[] result = new String[checkedObjs.length];
			for (int i = 0; i < checkedObjs.length; i++) {
				result[i] = splitCompositeOid(checkedObjs[i])[index];
			}
			return result;
		} else {
			return null;
		}
	}

	public void localizeFields(RTXFormBean formBean, Locale locale,
			Map pageContext) throws RTXException {
	}

	public void populateFields(RTXFormBean formBean, Map requestParameters,
			String linkId) throws RTXException {
		// Checked values are taken from the request only when the unit is visible in the form
		// context; a hidden unit leaves the form bean's value as it was.
		if (validationSupport.isUnitVisible(getId(), formBean
				.getFormContext())) {
			formBean.set(
					new StringBuffer(String.valueOf(getId())).append("Checked")
							.toString(),
					BeanHelper.asStringArray(requestParameters
							.get(new StringBuffer(String.valueOf(getId()))
									.append("Checked").toString())));
		}
	}

	/**
	 * This unit adds no server form values of its own, either requested or current.
	 */
	public Map extractRequestedServerFormValues(Map requestParameters) {
		return Collections.EMPTY_MAP;
	}

	public Map extractCurrentServerFormValues(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}

	private String getCompositeOid(Object[] oidValues) {
		return StringUtils.join(oidValues, OID_SEPARATOR);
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
		return ListUtils.unmodifiableList(fields);
	}

	public RTXFormUnitField getFieldById(String fieldId) {
		// The id is ignored, and the single checked-objects field is returned for any id.
		return (RTXFormUnitField) fields.get(0);
	}

	public void dispose() {
	}
}
