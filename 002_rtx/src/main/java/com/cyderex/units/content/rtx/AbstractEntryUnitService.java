/*
 * Base runtime service for entry (form) units. The constructor reads the descriptor's FormFields
 * children into Field objects, each with its Slots. It indexes fields by their own id and by every
 * slot id, and keeps an optional captcha field apart. For each request, the protected helpers
 * inspect the page-context map: getFieldStatus and the refresh checks decide whether a field's
 * form-bean properties are refreshed, preserved or left unchanged. refreshMultiValueFieldContent
 * merges per-slot request values into parallel value and label arrays on the form bean. The
 * remaining helpers handle null markers, redirect values, joining and splitting separated strings,
 * and localizing values.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.validation.ValidationSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

/**
 * This class is the base class for all the RunTime service for Entry units.
 * It implements the RunTime interfaces RTXContentUnitService and RTXFormUnitService.
 */
public abstract class AbstractEntryUnitService
	extends AbstractService
	implements RTXContentUnitService, RTXFormUnitService {

	/**
	 * Appended to a blob field's id to name the bean property that normalizeSimpleFieldValue
	 * resets to "false".
	 */
	protected static String BLOB_CLEAR_SUFFIX = "_clear";
	protected static String BLOB_PRELOAD_SUFFIX = "_preload";
	/**
	 * Separates several values inside a slot's static value, joins output slots when splitOutput
	 * is set, and is checked when Field computes emptyValue.
	 */
	protected static String VALUES_SEPARATOR = "|";
	/**
	 * Appended to a field id to name the bean properties that refreshMultiValueFieldContent
	 * writes; for example, field "city" uses "cityList" for values and "cityLabelList" for labels.
	 */
	protected static String VALUE_LIST_SUFFIX = "List";
	protected static String LABEL_LIST_SUFFIX = "LabelList";

	protected static final String LOCALE_SUFFIX = "_locale";
	/**
	 * Appended to a field id, or to an output slot id when splitOutput is set, to name the
	 * preselection parameter read by getFieldStatus.
	 */
	protected static final String PRESEL_SUFFIX = "_presel";

	/**
	 * Declared form fields in descriptor order; the captcha field is not included here.
	 */
	protected final List fields;
	protected final RTXFormUnitField captchaField;
	/**
	 * Keyed by field ids and also by slot ids, each mapping to the owning Field; slotMap maps slot
	 * ids to their Slot.
	 */
	protected final Map fieldMap;
	protected final Map slotMap;
	protected final ValidationSupport validationSupport;

	/**
	 * Built lazily by getFields; volatile so a list built by one thread is seen by others, and two
	 * threads building it at once produce equal lists.
	 */
	private volatile List fieldsWithCaptcha = null;
	

	/**
	 * The constructor for an AbstractEntryUnitService object.
	 * It parses the XML used a template for creating this object.
	 * @param id The id of the ContentUnit
	 * @param mgr The RTXManager that contains this unit
	 * @param descr The AbstractEntryUnit/ServiceDescriptor XML used as template to create this unit
	 * @throws RTXException
	 */	
	@SuppressWarnings("unchecked")
	protected AbstractEntryUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		// Filled here and then wrapped as unmodifiable maps and lists, so the final fields only
		// expose read-only views.
		Map tempFieldMap = new HashMap();
		Map tempSlotMap = new HashMap();
		List tempFields = new ArrayList();

		// Create the fields 
		for (Iterator iter = descr.selectNodes("FormFields/*").iterator(); iter.hasNext();) {
			Element fieldElement = (Element) iter.next();
			// createField is an overridable factory; it runs before the subclass constructor body,
			// so an override must not rely on subclass instance state.
			Field field = createField(fieldElement);
			tempFields.add(field);
			tempFieldMap.put(field.id, field);
			for (Iterator i = field.slots.iterator(); i.hasNext();) {
				Field.Slot slot = (Field.Slot) i.next();
				// Slot ids are registered as keys too, so getFieldById with a slot id returns the
				// owning field; a repeated id silently overwrites, and the last one wins.
				tempFieldMap.put(slot.id, field);
				tempSlotMap.put(slot.id, slot);
			}
		}

		// The captcha field stays out of fields and fieldMap, so getFieldById cannot find it; only
		// getFields includes it.
		Element captchaFieldElement = (Element) descr.selectSingleNode("CaptchaField");
		if (captchaFieldElement != null) {
			captchaField = new CaptchaField(captchaFieldElement, this);
		} else {
			captchaField = null;
		}

		// Create the various maps and lists
		fieldMap = MapUtils.unmodifiableMap(tempFieldMap);
		slotMap = MapUtils.unmodifiableMap(tempSlotMap);
		fields = ListUtils.unmodifiableList(tempFields);
		// Created after the field collections are assigned, so it receives this with them already
		// in place.
		validationSupport = new ValidationSupport(this);
		
	}

	/*
	* This method returns the ValidationSupport that contains the form field validators.
	* @return The ValidationSupport
	*/
	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}
	
	/**
	 * This method returns all the form fields (including a possible captcha field).
	 * @return a list containing the AbstractEntryUnitService.Field objects of the unit service
	 */
	public List getFields() {
		// With fields [a, b] and captcha c, the result is the unmodifiable list [a, b, c]; without
		// a captcha, fields itself is returned.
		if(fieldsWithCaptcha == null) {
			if (captchaField != null) {
				List withCaptcha = new ArrayList(fields);
				withCaptcha.add(captchaField);
				fieldsWithCaptcha = Collections.unmodifiableList(withCaptcha);
			} else {
				fieldsWithCaptcha = fields;
			}			
		}
		return fieldsWithCaptcha;
	}

	/**
	 * This method returns the form field associated to a given ID.
	 * @param fieldId  The ID of the desired field.
	 * @return The associated field.
	 */
	public RTXFormUnitField getFieldById(String fieldId) {
		// Returns null for an unknown id; slot ids resolve to their owning field, just as in
		// getField.
		return (RTXFormUnitField) fieldMap.get(fieldId);
	}

	
	public  RTXFormUnitField getField(String id) {
		return (RTXFormUnitField) fieldMap.get(id);
	}
	
	protected Field createField(Element fieldElement) throws RTXException {
		return new Field(fieldElement, this);
	}

	/**
	 * A value whose array length is anything other than one is never a redirect; a single element
	 * counts only when its string form equals RTXConstants.IGNORE_PARAM_VALUE.
	 */
	protected final boolean isRedirectValue(Object value) {
		if (BeanHelper.getLengthAsArray(value) != 1) {
			return false;
		}
		return RTXConstants.IGNORE_PARAM_VALUE.equals(BeanHelper.asString(value));
	}

	/**
	 * Only null and "" count as blank; whitespace such as " " does not, unlike
	 * StringUtils.isBlank.
	 */
	protected final boolean isBlank(Object value) {
		if (value == null || "".equals(value)) {
			return true;
		}
		return false;
	}

	protected final boolean isNullParameterValue(Object value) {
		return "$$NULL$$".equals(BeanHelper.asString(value));
	}
	
	/**
	 * "$$NULL$$" becomes null, "a$$NULL$$b" becomes "ab", and "$$NULL$$$$NULL$$" becomes "" rather
	 * than null.
	 */
	protected final  String removeNullParameterValues(String value) {
		if(value!=null) {
			// Remove NullParameterValues around
			if("$$NULL$$".equals(value)) {
				return null;				
			} else {
				return StringUtils.remove(value, "$$NULL$$");
			}
		} else {
			return null;
		}
	}	

	/**
	 * Anything that is not a FormFile, null included, counts as a null file, and so does a
	 * FormFile with a blank file name.
	 */
	protected final boolean isNullFormFile(Object value) {
		if (value instanceof FormFile) {
			return StringUtils.isBlank(((FormFile) value).getFileName());
		}
		return true;
	}

	/**
	 * Logs a warning and returns null when the bean is missing, so callers must handle null.
	 */
	protected final Object getFormBean(Map pageContext) {
		final Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
		if (formBean == null) {
			logWarning(
				"Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'");
			return null;
		}
		return formBean;
	}

	/**
	 * This method establish if all the fields must be refreshed. 
	 * @param pageContext The page context containing the input fields received by the HTTP request
	 * @return true or false
	 */	
	public boolean formRefreshRequired(Map pageContext) {
		// #refresh-form-all
		return pageContext.containsKey(new StringBuffer(String.valueOf(getId())).append(".refresh-form-all").toString());
	}

	/**
	 * This method establish if a specific field of the form have to be refreshed. 
	 * It takes the fields and then inspects whether the field is refreshable or not.
	 * @param fieldName The name of the field to be verified
	 * @param pageContext The page context containing the input fields received by the HTTP request
	 * @return true or false
	 */		
	public boolean parameterRefreshRequired(String fieldName, Map pageContext) {
		// A whole-form refresh wins; otherwise the value under "<id>.refresh-form" must be a Set,
		// and it has to contain this field name.
		if (formRefreshRequired(pageContext)) {
			return true;
		}
		// #refresh-form
		Set renewedInputs = (Set) pageContext.get(new StringBuffer(String.valueOf(getId())).append(".refresh-form").toString());
		if (renewedInputs != null && renewedInputs.contains(fieldName)) {
			return true;
		}
		return false;
	}

	/**
	 * Pairs entries by index; a one-element array is repeated for every row, a shorter array is
	 * padded with "", and null is treated as empty. For example, ["a","b"] and ["x"] with "|" give
	 * ["a|x","b|x"], and ["a","b","c"] with ["x","y"] give ["a|x","b|y","c|"].
	 */
	protected final String[] concat(String[] array1, String[] array2, String separator) {
		if (array1 == null) {
			array1 = ArrayUtils.EMPTY_STRING_ARRAY;
		}
		if (array2 == null) {
			array2 = ArrayUtils.EMPTY_STRING_ARRAY;
		}
		String[] result = new String[Math.max(array1.length, array2.length)];
		for (int i = 0; i < result.length; ++i) {
			String v1 = (array1.length == 1) ? array1[0] : (i < array1.length ? array1[i] : "");
			String v2 = (array2.length == 1) ? array2[0] : (i < array2.length ? array2[i] : "");
			result[i] =
				new StringBuffer(StringUtils.defaultString(v1))
					.append(separator)
					.append(StringUtils.defaultString(v2))
					.toString();
		}
		return result;
	}

	/**
	 * Takes token index from each entry, keeping empty tokens. With "|" and index 1,
	 * ["a|b","c",""] gives ["b", null, ""]: a non-blank entry that is too short yields null, while
	 * a blank entry is returned as it is.
	 */
	protected final String[] extract(String[] values, String separator, int index) {
		if (ArrayUtils.isEmpty(values)) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			String[] iValues = StringUtils.splitPreserveAllTokens(values[i], separator);
			if (ArrayUtils.isEmpty(iValues) || iValues.length <= index) {
				result[i] = StringUtils.isBlank(values[i]) ? values[i] : null;
			} else {
				result[i] = iValues[index];
			}
		}
		return result;
	}

	/**
	 * Boolean fields use no pattern. Without a localizer for the generic type, or if localization
	 * throws, the input value is returned unchanged.
	 */
	protected String getLocalizedValue(String value, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern =
			field.isBooleanField ? null : getManager().getLocalizationService().getPattern(field.type, locale);
		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null) {
			try {
				value = localizer.localize(value, locale, pattern);
			} catch (RTXException e) {
				// Do nothing
			}
		}
		return value;
	}
	
	/**
	 * Localizes the array in place. If a call throws mid-loop, entries before it stay localized
	 * and the rest are left as they were.
	 */
	protected String[] getLocalizedValues(String[] values, Locale locale, Field field) throws RTXException {
		String genericType = getManager().getLocalizationService().getGenericType(field.type);
		String pattern =
			field.isBooleanField ? null : getManager().getLocalizationService().getPattern(field.type, locale);
		ValueLocalizer localizer = LocalizationHelper.getLocalizer(genericType);
		if (localizer != null) {
			try {
				for (int i = 0; i < values.length; ++i) {
					values[i] = localizer.localize(values[i], locale, pattern);					
				}
				return values;
			} catch (RTXException e) {
				// Do nothing
			}
		}
		return values;
	}	

	/**
	 * Builds one row per value index from all slots. Output slots are concatenated into the values
	 * array and label slots into the labels array. The arrays are written to the bean only when a
	 * refresh asks for them or the bean's current array is empty.
	 */
	protected void refreshMultiValueFieldContent(Object formBean, Field field, Map pageContext) throws RTXException {
		String[][] slotValues = new String[field.slots.size()][];
		boolean refreshValues = false;
		boolean refreshLabels = false;
		boolean allNullParameters = true;
		int length = 0;
		for (int i = 0; i < field.slots.size(); ++i) {
			Field.Slot slot = (Field.Slot) field.slots.get(i);
			// With no request values, a slot falls back to its static value split on "|", so "x|y"
			// becomes ["x","y"]; a redirect value in the request stops the whole method before the
			// bean is touched.
			slotValues[i] = BeanHelper.asStringArray(pageContext.get(slot.id));
			if (ArrayUtils.isEmpty(slotValues[i]) && !"".equals(slot.value)) {
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value, VALUES_SEPARATOR);
			} else if (isRedirectValue(slotValues[i])) {
				return;
			}
			// Only slots named in a refresh request matter here: an output slot marks the values
			// for refresh and a label slot marks the labels.
			if (parameterRefreshRequired(slot.id, pageContext)) {
				refreshValues |= slot.output;
				refreshLabels |= slot.label;
			}
			allNullParameters = (allNullParameters && isNullParameterValue(slotValues[i]));
			length = Math.max(length, slotValues[i].length);
		}
		// When every slot carries the null marker, the row count is zero, so empty arrays are
		// written.
		if (allNullParameters) {
			length = 0;
		}
		// Single values are repeated across rows: slot A ["1","2","3"] with slot B ["x"] turns B
		// into ["x","x","x"].
		if (length > 1) {
			for (int r = 0; r < field.slots.size(); ++r) {
				if (slotValues[r].length == 1) {
					String value = slotValues[r][0];
					slotValues[r] = new String[length];
					for (int j = 0; j < length; ++j) {
						slotValues[r][j] = value;
					}
				}
			}
		}
		String[] newValues = new String[length];
		String[] newLabels = new String[length];
		for (int r = 0; r < length; ++r) {
			StringBuffer outputBuffer = new StringBuffer();
			StringBuffer labelBuffer = new StringBuffer();
			for (int j = 0; j < field.slots.size(); ++j) {
				Field.Slot slot = (Field.Slot) field.slots.get(j);
				// Rows beyond a slot's own values contribute "".
				String value = (r < slotValues[j].length) ? slotValues[j][r] : "";

				if (slot.output) {
					// With splitOutput, each output slot gets a leading "|"; slots "1" and "x"
					// build "|1|x", and the first separator is removed below to give "1|x". Labels
					// are joined with no separator.
					if (field.splitOutput) {
						outputBuffer.append(VALUES_SEPARATOR);
					}					
					outputBuffer.append(StringUtils.defaultString(value));
				}
				if (slot.label) {
					labelBuffer.append(StringUtils.defaultString(value));
				}
				
			}
			// The null marker is stripped from each row; a row consisting only of the marker
			// becomes null.
			newValues[r] = removeNullParameterValues(outputBuffer.toString());
			newLabels[r] = removeNullParameterValues(labelBuffer.toString());
			
			if (field.splitOutput) {
				newValues[r] = newValues[r].substring(VALUES_SEPARATOR.length());
			}
		}
		// A single label row equal to the field's emptyValue means only static slot text was
		// present, so both arrays are cleared. For example, slots with values "" and "--" give
		// emptyValue "--".
		if (newLabels.length == 1 && !StringUtils.isEmpty(field.emptyValue) && field.emptyValue.equals(newLabels[0])) {
			newValues = newLabels = ArrayUtils.EMPTY_STRING_ARRAY;
		}

		// A whole-form refresh forces both arrays to be rewritten.
		if (formRefreshRequired(pageContext)) {
			refreshLabels = true;
			refreshValues = true;
		}
		String valuesFieldName = new StringBuffer(String.valueOf(field.id)).append(VALUE_LIST_SUFFIX).toString();
		// Values already on the bean survive a postback that did not target them, unless the bean
		// array is empty.
		String[] oldValues = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, valuesFieldName, this));
		if (refreshValues || ArrayUtils.isEmpty(oldValues)) {
			BeanHelper.setBeanProperty(formBean, valuesFieldName, newValues, this);
		}
		String labelsFieldName = new StringBuffer(String.valueOf(field.id)).append(LABEL_LIST_SUFFIX).toString();
		String[] oldLabels = BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean, labelsFieldName, this));
		if (refreshLabels || ArrayUtils.isEmpty(oldLabels)) {
			BeanHelper.setBeanProperty(formBean, labelsFieldName, newLabels, this);
		}
	}

	protected boolean isFieldRefreshable(Field field, Map pageContext) {
		if (getFieldStatus(field, pageContext) == Field.STATUS_REFRESHABLE) {
			return true;
		}
		return false;
	}

	/**
	 * Plain fields: with no slots, the field is refreshable only on a whole-form refresh;
	 * otherwise slots are checked in order, and the first one with a redirect value (preserved) or
	 * a refresh request (refreshable) decides. Selection fields check "<id>_presel", or each
	 * output slot's "<slotId>_presel" when splitOutput is set. Every other case is unchanged.
	 */
	protected int getFieldStatus(Field field, Map pageContext) {
		if (Field.TYPE_FIELD.equals(field.fieldType)) {

			// Il campo deve refreshare 
			if (field.slots.isEmpty() && formRefreshRequired(pageContext)) {
				return Field.STATUS_REFRESHABLE;
			}
			
			for (Iterator iter = field.slots.iterator(); iter.hasNext();) {
				Field.Slot slot = (Field.Slot) iter.next();
				if (isRedirectValue(pageContext.get(slot.id))) {
					return Field.STATUS_PRESERVED;
				} else if (parameterRefreshRequired(slot.id, pageContext)) {
					return Field.STATUS_REFRESHABLE;
				}
			}
		} else if (Field.TYPE_SELECTION_FIELD.equals(field.fieldType)
			|| Field.TYPE_MULTI_SELECTION_FIELD.equals(field.fieldType)) {

			if (field.splitOutput) {
				for (Iterator iter = field.outputSlots.iterator(); iter.hasNext();) {
					Field.Slot slot = (Field.Slot) iter.next();
					String parameter = slot.id + PRESEL_SUFFIX;
					if (isRedirectValue(BeanHelper.asString(pageContext.get(parameter)))) {
						return Field.STATUS_PRESERVED;
					} else if (parameterRefreshRequired(parameter, pageContext)) {
						return Field.STATUS_REFRESHABLE;
					}
				}
			} else {
				if (isRedirectValue(pageContext.get(field.id + PRESEL_SUFFIX))) {
					return Field.STATUS_PRESERVED;
				} else if (parameterRefreshRequired(field.id + PRESEL_SUFFIX, pageContext)) {
					return Field.STATUS_REFRESHABLE;
				}
			}
		}
		return Field.STATUS_UNCHANGED;
	}

	/**
	 * Boolean fields must hold a String property, which is rewritten as "true" or "false" through
	 * LocalizationHelper.toBoolean; blob fields get their "<id>_clear" property set to "false".
	 */
	protected void normalizeSimpleFieldValue(Object bean, Field field) throws RTXException {
		if (field.isBooleanField) {
			String value = (String) BeanHelper.getBeanProperty(bean, field.id, this);
			BeanHelper.setBeanProperty(bean, field.id, Boolean.toString(LocalizationHelper.toBoolean(value)), this);
		} else if (field.isBlobField) {
			BeanHelper.setBeanProperty(bean, new StringBuffer(String.valueOf(field.id)).append(BLOB_CLEAR_SUFFIX).toString(), "false", this);
		}
	}

	/**
	 * Disposes all the resources used by the service.
	 */		
	public void dispose() {
		// Releases only the validation support; the fields hold nothing that needs disposing.
		validationSupport.dispose();
	}

	/**
	 * Parsed from one descriptor element, whose element name becomes fieldType; nothing is
	 * reassigned after the constructor.
	 */
	protected static class Field implements RTXFormUnitField {

		/**
		 * Status codes returned by getFieldStatus.
		 */
		public static final int STATUS_REFRESHABLE = 1;
		public static final int STATUS_PRESERVED = 2;
		public static final int STATUS_UNCHANGED = -1;

		public static final String TYPE_FIELD = "Field";
		public static final String TYPE_SELECTION_FIELD = "SelectionField";
		public static final String TYPE_MULTI_SELECTION_FIELD = "MultiSelectionField";

		public final String fieldType;
		public final String id;
		public final String indexedListProperty;
		public final String name;
		public final String type;
		public final boolean serverOnly;
		public final boolean localized;
		public final boolean splitOutput;
		public final boolean isLocalizedField;
		public final List slots;
		public final List outputSlots;
		public final String value;
		public final String emptyValue;
		public final RTXFormUnitService service;
		public final boolean isBlobField;
		public final boolean isBooleanField;

		private final Map fieldSlotMap = new HashMap();
		
		protected Field(Element fieldElement, RTXFormUnitService service) {
			fieldType = fieldElement.getName();
			id = fieldElement.attributeValue("id");
			// An empty attribute is stored as null.
			indexedListProperty = StringUtils.defaultIfEmpty(fieldElement.attributeValue("indexedListProperty"), null);
			name = fieldElement.valueOf("@name");
			// subType takes precedence over type. isBlobField and isBooleanField test the raw type
			// attribute, so a "boolean" field that has a subType still counts as boolean.
			type = StringUtils.defaultIfEmpty(fieldElement.attributeValue("subType"), fieldElement.attributeValue("type"));
			serverOnly = "true".equals(fieldElement.attributeValue("serverOnly"));
			// localized holds only for plain Field elements, while isLocalizedField reflects the
			// attribute whatever the element name.
			localized = "true".equals(fieldElement.attributeValue("localized")) && TYPE_FIELD.equals(fieldType);
			isLocalizedField = "true".equals(fieldElement.attributeValue("localized"));
			this.value = StringUtils.defaultIfEmpty(fieldElement.valueOf("@value"), null);
			splitOutput = "true".equals(fieldElement.attributeValue("splitOutput"));
			isBlobField = "blob".equals(fieldElement.attributeValue("type"));
			isBooleanField = "boolean".equals(fieldElement.attributeValue("type"));
			this.service = service;

			int index = 0;
			List tempSlots = new ArrayList();
			List tempOutputSlots = new ArrayList();
			String tempEmptyValue = "";
			boolean allStatic = true;
			boolean allSingle = true;
			for (Iterator iterator = fieldElement.elementIterator("Slot"); iterator.hasNext();) {
				Element slotElement = (Element) iterator.next();
				String slotId = slotElement.attributeValue("id");
				// A missing value attribute becomes "", which refreshMultiValueFieldContent treats
				// as having no static value.
				String value = slotElement.attributeValue("value", "");
				boolean labelSlot = "true".equals(slotElement.attributeValue("label"));
				boolean outputSlot = "true".equals(slotElement.attributeValue("output"));
				int i;
				// Output slots of a splitOutput field are numbered 0, 1, 2 and so on in document
				// order; every other slot gets -1.
				if (splitOutput && outputSlot) {
					i = index++;
				} else {
					i = -1;
				}
				Slot slot = new Slot(slotId, value, labelSlot, outputSlot, i);
				tempSlots.add(slot);
				if (outputSlot) {
					tempOutputSlots.add(slot);
				}
				// emptyValue is the concatenation of the slot values, kept only if no value
				// contains "|" and at least one slot has no static value. Slots "" and "-" give
				// "-", while slots "a" and "b" give "".
				allStatic &= (!StringUtils.isEmpty(slot.value));
				allSingle &= (!StringUtils.contains(slot.value, VALUES_SEPARATOR));
				tempEmptyValue += slot.value;
				// A repeated slot id keeps both slots in the list, but the map keeps only the last
				// one.
				fieldSlotMap.put(slotId, slot);
			}
			this.slots = ListUtils.unmodifiableList(tempSlots);
			this.outputSlots = ListUtils.unmodifiableList(tempOutputSlots);
			this.emptyValue = (allSingle && !allStatic) ? tempEmptyValue : "";
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String getId() {
			return id;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return name;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getType() {
			return type;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isServerOnly() {
			return serverOnly;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isLocalized() {
			return localized;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getIndexedListProperty() {
			return indexedListProperty;
		}

		/**
		 * {@inheritDoc}
		 */
		public RTXFormUnitService getUnitService() {
			return service;
		}
		
		/**
		 * Returns null when this field has no slot with that id.
		 */
		public Slot getSlot(final String slotId) {
			return (Slot)fieldSlotMap.get(slotId);
		}

		/**
		 * To string.
		 * 
		 * @return a description of the field
		 */
		public String toString() {
			// A field named "City" of element Field, with id "f1" and type "string", prints as
			// "City[Field][id:f1][type:string]".
			StringBuffer buf = new StringBuffer(name);
			buf.append(new StringBuffer("[").append(fieldType).append("]").toString());
			buf.append(new StringBuffer("[id:").append(id).append("]").toString());
			buf.append(new StringBuffer("[type:").append(type).append("]").toString());
			return buf.toString();
		}

		/**
		 * Describes one slot; index is the position among split output slots, or -1.
		 */
		public static class Slot {
			public final String id;
			public final String value;
			public final boolean label;
			public final boolean output;
			public final int index;

			public Slot(String id, String value, boolean label, boolean output, int index) {
				this.id = id;
				this.value = value;
				this.label = label;
				this.output = output;
				this.index = index;
			}

			public String toString() {
				StringBuffer buf = new StringBuffer(id);
				buf.append(new StringBuffer("[value:").append(value).append("]").toString());
				buf.append(new StringBuffer("[label:").append(label).append(", output:").append(output).append("]").toString());
				return buf.toString();
			}
		}

	}
	
	/**
	 * Fixed string-typed field that is never server-only or localized and has no indexed list
	 * property; it is reachable only through getFields.
	 */
	private static class CaptchaField implements RTXFormUnitField {

		private final String id;
		private final String name;
		private final RTXFormUnitService service;

		private CaptchaField(Element captchaFieldElement, RTXFormUnitService service) {
			this.id = captchaFieldElement.attributeValue("id");
			this.name = captchaFieldElement.valueOf("@name");
			this.service = service;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String getId() {
			return id;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return name;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getType() {
			return "string";
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isServerOnly() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isLocalized() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getIndexedListProperty() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public RTXFormUnitService getUnitService() {
			return service;
		}

	}
	
}
