/*
 * Keeps a multi-row entry form whose rows live in a MultiEntryDataBean stored on the page form
 * bean under the unit id. The constructor collects the page-context parameter names the unit
 * reads. execute sizes the row list from those parameters, fills keys through processKeys and
 * fields through processFields, trims trailing empty rows, then writes the rows and their count
 * back. populateFields rebuilds rows from submitted parameters named like id[n].value(field), and
 * getFieldValue, localizeFields and the two extract methods read rows back per field. The row bean
 * and the DataSize and Checked properties are the state these calls share.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.EmptyBLOBData;
import com.cyderex.rtx.blob.UploadedBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.content.rtx.beans.MultiEntryDataBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class MultiEntryUnitService extends AbstractEntryUnitService {

	/**
	 * Suffixes appended to the unit id to name the form-bean properties for the row count and for
	 * the checked keys; the key field is the field whose id is exactly "key".
	 */
	protected static String DATASIZE_SUFFIX = "DataSize";
	protected static String CHECKED_SUFFIX = "Checked";
	protected static String KEY_FIELD_ID = "key";

	/**
	 * Read from the descriptor's MinLength child; NumberUtils.toInt yields -1 when the value is
	 * absent or not a number, and only a positive value pads an empty row list.
	 */
	protected final int minLength;
	/**
	 * Page-context names, built once in the constructor, that execute scans to work out how many
	 * rows the input asks for.
	 */
	private Set inputParameters;
	/**
	 * Stays null when no field has the key id, in which case processKeys does nothing and returns
	 * false.
	 */
	protected AbstractEntryUnitService.Field keyField;
	/**
	 * Ids of boolean fields, so that isRowBeanEmpty can treat "false" in them as no value.
	 */
	private Set booleanFields;

	public MultiEntryUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.minLength = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MinLength", false, this), -1);
		this.inputParameters = new HashSet();
		this.booleanFields = new HashSet();
		Iterator iter = this.fields.iterator();
		while (iter.hasNext()) {
			AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) iter.next();
			// Key slots are looked up as unit id, dot, slot id (unit "u" with slot "k" gives
			// "u.k"), plain Field slots by their bare slot id, and SelectionFields by "_presel"
			// names, one per output slot when output is split, else one for the field.
			if (KEY_FIELD_ID.equals(field.id)) {
				this.keyField = field;
				Iterator i = this.keyField.slots.iterator();
				while (i.hasNext()) {
					this.inputParameters
							.add(this.getId() + "." + ((AbstractEntryUnitService.Field.Slot) i.next()).id);
				}
			} else if ("Field".equals(field.fieldType)) {
				Iterator i = field.slots.iterator();
				while (i.hasNext()) {
					this.inputParameters.add(((AbstractEntryUnitService.Field.Slot) i.next()).id);
				}
			} else if ("SelectionField".equals(field.fieldType)) {
				if (field.splitOutput) {
					Iterator i = field.outputSlots.iterator();
					while (i.hasNext()) {
						this.inputParameters.add(((AbstractEntryUnitService.Field.Slot) i.next()).id + "_presel");
					}
				} else {
					this.inputParameters.add(field.id + "_presel");
				}
			}
			if (field.isBooleanField) {
				this.booleanFields.add(field.id);
			}
		}
	}

	/**
	 * No output parameters are computed by this unit; every name yields null.
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext)
			throws RTXException {
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		// While a context is being restored, the form bean is left exactly as it is.
		if (Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
			return null;
		}
		Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
		if (formBean == null) {
			this.logWarning("Could not find the form bean: the page context does not include an object addressed by the key 'com.cyderex.rtx.PAGE_FORM_BEAN'");
			return null;
		}
		// -1 means no input parameter was found; otherwise this becomes the longest value array
		// seen.
		int size = -1;
		boolean redirect = false;
		boolean inputArrayFound = false;
		Iterator iter = this.inputParameters.iterator();
		while (iter.hasNext()) {
			Object obj = pageContext.get(iter.next());
			if (obj != null) {
				// Records whether any input arrived as a real array rather than a single value;
				// the refresh-mode check below depends on it.
				inputArrayFound |= obj.getClass().isArray();
				String[] values = BeanHelper.asStringArray(obj);
				// Once any redirect value has been seen, redirect stays true and every later
				// parameter whose value is not a null parameter value is skipped for sizing; since
				// inputParameters is a HashSet, which parameters come later follows hash order.
				redirect |= isRedirectValue(values);
				if (redirect && !this.isNullParameterValue(values)) {
					continue;
				}
				size = Math.max(size, values.length);
			}
		}
		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, this.getId(), this);
		// && binds tighter than ||, so a fresh bean is used when none exists, or when a form
		// refresh is needed and no redirect value was seen.
		if (data == null || !redirect && formRefreshRequired(pageContext)) {
			data = new MultiEntryDataBean();
		}
		// in refresh mode, keep the current rows when the input would shrink the data
		if ((redirect || size != 1 || !inputArrayFound) && size < data.size()
				&& Boolean.TRUE.equals(pageContext.get("REFRESH_FORM_BEAN_MODE"))) {
			// Example: 5 current rows and an input array of length 3 in refresh mode give size -1
			// here, so the else branch below restores size to 5; only a single-element array input
			// with no redirect can still shrink the rows.
			size = -1;
		}
		// A positive size cuts the rows down to that length; with no sizing input the current row
		// count becomes the size.
		if (size > 0) {
			data.truncate(size);
		} else {
			size = data.size();
		}
		// Only an empty list is raised to minLength; a list that already has rows is not padded up
		// to it.
		if (size == 0 && this.minLength > 0) {
			size = this.minLength;
		}
		// With nothing to show, the property is replaced by an empty bean and DataSize is left
		// unwritten.
		if (size < 1) {
			BeanHelper.setBeanProperty(formBean, this.getId(), new MultiEntryDataBean(), this);
			return null;
		}
		// New blank rows make up the shortfall; a negative gap adds none because truncation
		// already handled it.
		int gap = size - data.size();
		for (int i = 0; i < gap; ++i) {
			data.addRow();
		}
		// Keys go first, but generating them waits until trailing rows are removed so that the
		// numbers match the final row positions.
		boolean generateKeys = this.processKeys(formBean, data, pageContext);
		this.processFields(formBean, data, pageContext, sessionContext);
		// Walks backwards and removes empty rows only until the first non-empty one, so empty rows
		// between filled ones stay.
		ListIterator iter1 = data.listIterator(data.size());
		while (iter1.hasPrevious() && this.isRowBeanEmpty(iter1.previous())) {
			iter1.remove();
		}
		// If trimming left nothing, minLength blank rows are put back so the form still shows its
		// minimum.
		if (data.size() == 0 && this.minLength > 0) {
			for (int i = 0; i < this.minLength; ++i) {
				data.addRow();
			}
		}
		if (generateKeys) {
			this.generateKeys(data);
		}
		BeanHelper.setBeanProperty(formBean, this.getId(), data, this);
		// The count is stored beside the rows as the unit id plus DataSize, as an Integer.
		BeanHelper.setBeanProperty(formBean, this.getId() + DATASIZE_SUFFIX, new Integer(data.size()), this);
		return null;
	}

	/**
	 * Numbers the rows from zero by position, so three rows get keys 0, 1 and 2.
	 */
	protected void generateKeys(MultiEntryDataBean data) {
		for (int j = 0; j < data.size(); ++j) {
			data.getRowAt(j).setValue(KEY_FIELD_ID, new Integer(j));
		}
	}

	/**
	 * The key field and fields without an indexed list property are skipped. A Field is refreshed
	 * from the page context when refreshable and then normalized on every call; a SelectionField
	 * gets its preselection refreshed and its list content rebuilt; other field types are left
	 * alone.
	 */
	protected void processFields(Object formBean, MultiEntryDataBean data, Map pageContext, Map sessionContext)
			throws RTXException {
		Iterator iter = this.fields.iterator();
		while (iter.hasNext()) {
			AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) iter.next();
			if (KEY_FIELD_ID.equals(field.id) || StringUtils.isBlank(field.getIndexedListProperty())) {
				continue;
			}
			if ("Field".equals(field.fieldType)) {
				if (this.isFieldRefreshable(field, pageContext)) {
					this.refreshField(data, field, pageContext);
				}
				this.normalizeSimpleFieldValues(data, field);
				continue;
			}
			if (!"SelectionField".equals(field.fieldType)) {
				continue;
			}
			if (this.isFieldRefreshable(field, pageContext)) {
				this.refreshSelectionField(data, field, pageContext);
			}
			this.refreshMultiValueFieldContent(formBean, field, pageContext);
		}
	}

	/**
	 * Runs the base-class normalization on each row's value map in turn.
	 */
	protected void normalizeSimpleFieldValues(MultiEntryDataBean data, AbstractEntryUnitService.Field field)
			throws RTXException {
		Iterator i = data.iterator();
		while (i.hasNext()) {
			MultiEntryDataBean.MultiEntryRowBean row = (MultiEntryDataBean.MultiEntryRowBean) i.next();
			super.normalizeSimpleFieldValue(row.getMap(), field);
		}
	}

	/**
	 * Builds the key list and the pre-checked key list from the key slots, writes keys into rows
	 * and the checked list onto the form bean, and returns true when execute must number the rows
	 * itself.
	 */
	protected boolean processKeys(Object formBean, MultiEntryDataBean data, Map pageContext) throws RTXException {
		if (this.keyField == null) {
			return false;
		}
		boolean refreshKeys = false;
		boolean refreshPreKeys = false;
		boolean skipKeys = false;
		boolean skipPreKeys = false;
		String[] keys = ArrayUtils.EMPTY_STRING_ARRAY;
		String[] preKeys = ArrayUtils.EMPTY_STRING_ARRAY;
		boolean keysAllNullParameters = true;
		boolean preKeysAllNullParameters = true;
		// Per-slot arrays are joined with concat using VALUES_SEPARATOR; a slot holding only null
		// parameter values adds an empty array, and the all-null flags stay true only if no slot
		// gave a real value.
		for (int i = 0; i < this.keyField.slots.size(); ++i) {
			AbstractEntryUnitService.Field.Slot slot = (AbstractEntryUnitService.Field.Slot) this.keyField.slots.get(i);
			refreshKeys |= this.parameterRefreshRequired(this.getId() + "." + slot.id, pageContext);
			refreshPreKeys |= this.parameterRefreshRequired(this.getId() + ".pre." + slot.id, pageContext);
			String[] iKeys = BeanHelper.asStringArray(pageContext.get(this.getId() + "." + slot.id));
			String[] iPreKeys = BeanHelper.asStringArray(pageContext.get(this.getId() + ".pre." + slot.id));
			// A redirect value in any slot blocks all updates of that list, keys and pre-keys
			// being tracked separately.
			skipKeys |= isRedirectValue(iKeys);
			skipPreKeys |= isRedirectValue(iPreKeys);
			if (this.isNullParameterValue(iKeys)) {
				iKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				keysAllNullParameters = false;
			}
			if (this.isNullParameterValue(iPreKeys)) {
				iPreKeys = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				preKeysAllNullParameters = false;
			}
			keys = i == 0 ? iKeys : concat(keys, iKeys, VALUES_SEPARATOR);
			preKeys = i == 0 ? iPreKeys : concat(preKeys, iPreKeys, VALUES_SEPARATOR);
		}
		if (!skipKeys) {
			// Keys are written by position; a row keeps its existing key unless a refresh is
			// required or that key is blank.
			if (!ArrayUtils.isEmpty(keys) && !keysAllNullParameters) {
				for (int i = 0; i < keys.length; ++i) {
					MultiEntryDataBean.MultiEntryRowBean bean = data.getRowAt(i);
					if (refreshKeys || isBlank(bean.getValue(KEY_FIELD_ID))) {
						bean.setValue(KEY_FIELD_ID, keys[i]);
					}
				}
			} else if (refreshKeys) {
				for (int i = 0; i < data.size(); ++i) {
					data.getRowAt(i).setValue(KEY_FIELD_ID, null);
				}
			}
		}
		// The checked list is only replaced on a refresh; when all pre-key slots were null the
		// property is set to null.
		if (!skipPreKeys && refreshPreKeys) {
			BeanHelper.setBeanProperty(formBean, this.getId() + CHECKED_SUFFIX,
					preKeysAllNullParameters ? null : preKeys, this);
		}
		// Example: a refresh whose key parameter is empty clears the keys above and returns true,
		// so execute numbers the rows 0..n-1.
		return refreshKeys && !skipKeys && ArrayUtils.isEmpty(keys);
	}

	/**
	 * Values for each slot come from the page context under the slot id, falling back to the
	 * slot's default value split on the separator when that default is not "".
	 */
	protected void refreshField(MultiEntryDataBean data, AbstractEntryUnitService.Field field, Map pageContext)
			throws RTXException {
		String[][] slotValues = new String[field.slots.size()][];
		int length = data.size();
		for (int i = 0; i < field.slots.size(); ++i) {
			AbstractEntryUnitService.Field.Slot slot = (AbstractEntryUnitService.Field.Slot) field.slots.get(i);
			slotValues[i] = BeanHelper.asStringArray(pageContext.get(slot.id));
			if (ArrayUtils.isEmpty(slotValues[i]) && !"".equals(slot.value)) {
				slotValues[i] = StringUtils.splitPreserveAllTokens(slot.value, AbstractEntryUnitService.VALUES_SEPARATOR);
			}
			// The length starts at the row count, so input can add rows to the result but never
			// gives fewer values than rows.
			length = Math.max(length, slotValues[i].length);
		}
		// Single-value slots are spread across every row: slots A=[x] and B=[1,2,3] make A
		// [x,x,x].
		if (length > 1) {
			for (int i = 0; i < field.slots.size(); ++i) {
				if (slotValues[i].length != 1) {
					continue;
				}
				String value = slotValues[i][0];
				slotValues[i] = new String[length];
				for (int j = 0; j < length; ++j) {
					slotValues[i][j] = value;
				}
			}
		}
		// Each row's value is its slot values appended in slot order with no separator, skipping
		// slots that are too short; with A=[x,x,x] and B=[1,2,3] row 1 becomes "x2" before null
		// parameter values are removed.
		String[] newValues = new String[length];
		for (int i = 0; i < length; ++i) {
			StringBuffer buffer = new StringBuffer();
			for (int j = 0; j < field.slots.size(); ++j) {
				if (i >= slotValues[j].length) {
					continue;
				}
				buffer.append(StringUtils.defaultString(slotValues[j][i]));
			}
			newValues[i] = this.removeNullParameterValues(buffer.toString());
		}
		for (int i = 0; i < length; ++i) {
			MultiEntryDataBean.MultiEntryRowBean bean = data.getRowAt(i);
			String newValue = newValues[i];
			// For a blob field, a non-blank value that contains "?field=" and ends in a dot
			// followed by this field's id leaves the row untouched; any other value is resolved
			// into the preload BLOB and the raw value is cleared.
			if (!StringUtils.isBlank(newValue)) {
				if (field.isBlobField) {
					if (newValue.indexOf("?field=") != -1
							&& field.id.equals(StringUtils.substringAfterLast(newValue, "."))) {
						continue;
					}
					RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(newValue, this.getManager());
					bean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, blobData);
					bean.setValue(field.id, null);
					continue;
				}
				bean.setValue(field.id, newValue);
				continue;
			}
			// A blank value clears the row's value, and for a blob field its preload as well.
			bean.setValue(field.id, null);
			if (!field.isBlobField) {
				continue;
			}
			bean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, null);
		}
		// With no values, or only null parameter values, every row is reset: blob fields get clear
		// flag "false" and no preload, and boolean fields get "false" instead of null.
		if (length == 0 || this.isNullParameterValue(newValues)) {
			Iterator iter = data.iterator();
			while (iter.hasNext()) {
				MultiEntryDataBean.MultiEntryRowBean bean = (MultiEntryDataBean.MultiEntryRowBean) iter.next();
				if (bean == null) {
					continue;
				}
				bean.setValue(field.id, null);
				if (field.isBlobField) {
					bean.setValue(field.id + AbstractEntryUnitService.BLOB_CLEAR_SUFFIX, "false");
					bean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, null);
					continue;
				}
				if (!field.isBooleanField) {
					continue;
				}
				bean.setValue(field.id, "false");
			}
			return;
		}
	}

	protected void refreshSelectionField(MultiEntryDataBean data, AbstractEntryUnitService.Field field, Map pageContext)
			throws RTXException {
		String[] preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
		// With split output, each output slot's "_presel" array is joined with the previous ones
		// using concat and VALUES_SEPARATOR, giving one combined entry per row.
		if (field.splitOutput) {
			for (int i = 0; i < field.outputSlots.size(); ++i) {
				String parameter = ((AbstractEntryUnitService.Field.Slot) field.outputSlots.get(i)).id + "_presel";
				String[] values = BeanHelper.asStringArray(pageContext.get(parameter));
				preSelectValues = i > 0
						? concat(preSelectValues, values,
								AbstractEntryUnitService.VALUES_SEPARATOR)
						: values;
			}
			boolean allNull = true;
			// An entry that, after null parameter values are removed, holds only separators
			// becomes null; if every entry does, the list counts as empty.
			for (int i = 0; i < preSelectValues.length; ++i) {
				preSelectValues[i] = this.removeNullParameterValues(preSelectValues[i]);
				if (StringUtils.containsOnly(preSelectValues[i], AbstractEntryUnitService.VALUES_SEPARATOR))
					preSelectValues[i] = null;
				else
					allNull = false;
			}
			if (allNull) {
				preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
			}
		} else {
			preSelectValues = BeanHelper.asStringArray(pageContext.get(field.id + "_presel"));
		}
		// With no preselection input, the field's own default value, split on the separator, is
		// used.
		if (ArrayUtils.isEmpty(preSelectValues)) {
			preSelectValues = StringUtils.splitPreserveAllTokens(field.value,
					AbstractEntryUnitService.VALUES_SEPARATOR);
		}
		if (this.isNullParameterValue(preSelectValues) || ArrayUtils.isEmpty(preSelectValues)) {
			Iterator iter = data.iterator();
			while (iter.hasNext()) {
				((MultiEntryDataBean.MultiEntryRowBean) iter.next()).setValue(field.id, null);
			}
			return;
		}
		// A single value is preselected in every row.
		if (preSelectValues.length == 1) {
			Iterator iter = data.iterator();
			while (iter.hasNext()) {
				((MultiEntryDataBean.MultiEntryRowBean) iter.next()).setValue(field.id, preSelectValues[0]);
			}
			return;
		}
		// Otherwise values go to rows by position, and rows past the end of the values get null.
		int size = Math.max(data.size(), preSelectValues.length);
		for (int i = 0; i < size; ++i) {
			MultiEntryDataBean.MultiEntryRowBean bean = data.getRowAt(i);
			String value = i < preSelectValues.length ? preSelectValues[i] : null;
			bean.setValue(field.id, this.isNullParameterValue(value) ? null : value);
		}
	}

	public Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException {
		MultiEntryDataBean beanArray = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, this.getId(), this);
		if (beanArray == null) {
			return null;
		}
		// Lines the checked keys up with the rows: rows are walked in order and a row is marked
		// only when its key equals the next unmatched checked key. Rows with keys a, b, c and
		// checked [a, c] give [a, null, c]; this relies on the checked keys being in row order.
		if (fieldName.endsWith(CHECKED_SUFFIX)) {
            Object[] checked = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(formBean, this.getId() + CHECKED_SUFFIX, this));
            Object[] checkedWithNulls = new Object[beanArray.size()];
            int index = 0;
            for (int i = 0; i < checkedWithNulls.length; i++) {
                MultiEntryDataBean.MultiEntryRowBean bean = beanArray.getRowAt(i);
                if (bean != null) {
                    Object key = bean.getValue(KEY_FIELD_ID);
                    if (key != null && index < checked.length && key.equals(checked[index])) {
                        checkedWithNulls[i] = checked[index];
                        index++;
                    }
                }
            }
            // With a multi-slot key, the name minus the Checked suffix is taken as a slot id and
            // that slot's part of each joined key is extracted by its index.
            if (this.keyField.slots.size() > 1) {
                return extract(BeanHelper.asStringArray(checkedWithNulls), VALUES_SEPARATOR,
                        this.keyField.getSlot(StringUtils.removeEnd(fieldName, CHECKED_SUFFIX)).index);
            }
            return checkedWithNulls;
		}
		// Any name ending in "key" is read as the key field.
		if (fieldName.endsWith(KEY_FIELD_ID)) {
			fieldName = KEY_FIELD_ID;
		}
		// A slot name is mapped to its owning field, and the slot's part of each joined value is
		// extracted by index at the end.
		AbstractEntryUnitService.Field.Slot slot = (AbstractEntryUnitService.Field.Slot) this.slotMap.get(fieldName);
		if (slot != null) {
			fieldName = ((AbstractEntryUnitService.Field) this.fieldMap.get(fieldName)).id;
		}
		Object[] result = new Object[beanArray.size()];
		AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) this.fieldMap.get(fieldName);
		String pageId = BeanHelper.asString(formBean.getFormContext().get("com.cyderex.rtx.PAGE"));
		for (int i = 0; i < beanArray.size(); ++i) {
			MultiEntryDataBean.MultiEntryRowBean bean = beanArray.getRowAt(i);
			// Null rows leave null at their position, so the result always has one entry per row.
			if (bean == null) {
				continue;
			}
			Object obj = bean.getValue(fieldName);
			if (field != null && field.isBlobField) {
				obj = this.getRTXBLOBData(bean, fieldName, pageId, i);
			}
			result[i] = obj;
		}
		return slot != null ? extract(BeanHelper.asStringArray(result),
				AbstractEntryUnitService.VALUES_SEPARATOR, slot.index) : result;
	}

	/**
	 * Order of precedence: an uploaded file with a non-blank name becomes UploadedBLOBData with
	 * path page.unit[index].field; otherwise a clear flag of "true" gives EmptyBLOBData; otherwise
	 * the stored preload value is resolved through BLOBHelper.
	 */
	protected RTXBLOBData getRTXBLOBData(MultiEntryDataBean.MultiEntryRowBean rowBean, String fieldId, String pageId,
			int index) throws RTXException {
		Object obj = rowBean.getValue(fieldId);
		if (obj instanceof FormFile) {
			FormFile formFile = (FormFile) obj;
			if (!StringUtils.isBlank(formFile.getFileName())) {
				String fieldPath = new StringBuffer().append(pageId).append(".").append(this.getId()).append("[")
						.append(index).append("].").append(fieldId).toString();
				return new UploadedBLOBData(formFile.getFileName(), formFile, formFile.getFileSize(), fieldPath,
						this.getManager());
			}
		}
		if (BooleanUtils.toBoolean(BeanHelper.asString(rowBean.getValue(
				new StringBuffer().append(fieldId).append(AbstractEntryUnitService.BLOB_CLEAR_SUFFIX).toString())))) {
			return new EmptyBLOBData(this.getManager());
		}
		return BLOBHelper.getRTXBLOBData(
				rowBean.getValue(
						new StringBuffer().append(fieldId).append(AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX)
								.toString()),
				this.getManager());
	}

	public void populateFields(RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException {
		MultiEntryDataBean data = (MultiEntryDataBean) formBean.get(this.getId());
		if (data == null) {
			data = new MultiEntryDataBean();
		}
		// Indexes come from parameters starting with the unit id and "["; an index that does not
		// parse counts as 0. With "u[0].value(a)" and "u[3].value(a)" the indexes are {0, 3},
		// lastIndex 3 and size 4.
		int lastIndex = 0;
		Set indexes = new TreeSet();
		Iterator iter = requestParameters.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (!key.startsWith(this.getId() + "[")) {
				continue;
			}
			int index = NumberUtils.toInt(StringUtils.substringBetween(key, "[", "]"), 0);
			lastIndex = Math.max(lastIndex, index);
			if (index >= 0) {
				indexes.add(new Integer(index));
			}
		}
		int size = lastIndex + 1;
		data.truncate(size);
		int existingRows = data.size();
		String pageId = BeanHelper.asString(formBean.getFormContext().get("com.cyderex.rtx.PAGE"));
		boolean clearHiddenFieldsOnSubmit = "true"
				.equals(this.getManager().getModelService().getProjectProperty("clearHiddenFieldsOnSubmit"));
		// Existing rows with no submitted parameters are set to null and dropped by
		// removeNullRowBeans at the end.
		for (int i = 0; i < existingRows; ++i) {
			if (!indexes.contains(new Integer(i))) {
				data.set(i, null);
			}
		}
		// The TreeSet gives ascending order, so indexes past the existing rows fill the next free
		// positions in turn: index 7 with 2 existing rows goes to position 2.
		int nextRow = existingRows;
		Iterator indexIter = indexes.iterator();
		while (indexIter.hasNext()) {
			int i = ((Integer) indexIter.next()).intValue();
			MultiEntryDataBean.MultiEntryRowBean rowBean = data.getRowAt(i < existingRows ? i : nextRow++);
			String prefix = this.getId() + "[" + i + "].value(";
			Iterator iterator = this.fields.iterator();
			while (iterator.hasNext()) {
				AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) iterator.next();
				if (StringUtils.isBlank(field.getIndexedListProperty())) {
					continue;
				}
				// Fields that are not visible are not read from the request; only when the project
				// property clearHiddenFieldsOnSubmit is "true" are their values, blob preload and
				// clear flag, and localized Field text reset.
				if (!this.validationSupport.isFieldVisible(field.getId(), formBean.getFormContext())) {
					if (clearHiddenFieldsOnSubmit) {
						rowBean.setValue(field.id, null);
						if (field.isBlobField) {
							rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, null);
							rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_CLEAR_SUFFIX, "false");
							continue;
						}
						if (!"Field".equals(field.fieldType) || !field.isLocalizedField) {
							continue;
						}
						rowBean.setValue(field.id + "_locale", null);
					}
					continue;
				}
				String fieldParamName = prefix + field.id + ")";
				// The key is only overwritten when its parameter was sent, so a row keeps its key
				// otherwise.
				if (field.id.equals(KEY_FIELD_ID)) {
					if (requestParameters.containsKey(fieldParamName)) {
						rowBean.setValue(field.id, BeanHelper.asString(requestParameters.get(fieldParamName)));
					}
					continue;
				}
				// A ticked clear box wins over everything; otherwise a new upload is stored both
				// as the raw FormFile and as the preload.
				if (field.isBlobField) {
					boolean clear = BooleanUtils.toBoolean(BeanHelper
							.asString(requestParameters.get(prefix + field.id + AbstractEntryUnitService.BLOB_CLEAR_SUFFIX + ")")));
					if (clear) {
						rowBean.setValue(field.id, null);
						rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, null);
						rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_CLEAR_SUFFIX, "true");
						continue;
					}
					FormFile upload = (FormFile) BeanHelper.asObject(requestParameters.get(fieldParamName));
					if (!isNullFormFile(upload)) {
						String fieldPath = new StringBuffer().append(pageId).append(".").append(this.getId()).append("[")
								.append(i).append("].value(").append(field.id).append(")").toString();
						UploadedBLOBData blobData = new UploadedBLOBData(upload.getFileName(), upload,
								upload.getFileSize(), fieldPath, this.getManager());
						rowBean.setValue(field.id, upload);
						rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_PRELOAD_SUFFIX, blobData);
					} else {
                        // Without an upload, a resolvable preload parameter is kept and its entry
                        // in the caller's request map is replaced by the row's current value; an
                        // unresolvable one clears the raw value.
                        String preloadParamName = prefix + field.id + BLOB_PRELOAD_SUFFIX + ")";
                        Object preloadValue = BeanHelper.asObject(requestParameters.get(preloadParamName));
                        RTXBLOBData preload = BLOBHelper.getRTXBLOBData(preloadValue, this.getManager());
                        if (preload != null) {
                            requestParameters.put(preloadParamName, rowBean.getValue(field.id));
                        } else {
                            rowBean.setValue(field.id, null);
                        }
                        rowBean.setValue(field.id + BLOB_PRELOAD_SUFFIX, preload);
					}
					// Every path that does not clear resets the clear flag to "false".
					rowBean.setValue(field.id + AbstractEntryUnitService.BLOB_CLEAR_SUFFIX, "false");
					continue;
				}
				rowBean.setValue(field.id, BeanHelper.asString(requestParameters.get(fieldParamName)));
				if (!"Field".equals(field.fieldType) || !field.isLocalizedField) {
					continue;
				}
				// Localized Fields also take their display text from the "_locale" parameter,
				// which defaults to "false" for boolean fields when empty.
				rowBean.setValue(field.id + "_locale",
						BeanHelper.asString(requestParameters.get(prefix + field.id + "_locale" + ")")));
				if (!field.isBooleanField) {
					continue;
				}
				String value = BeanHelper.asString(rowBean.getValue(field.id + "_locale"));
				rowBean.setValue(field.id + "_locale", StringUtils.defaultIfEmpty(value, "false"));
			}
		}
		data.removeNullRowBeans();
		formBean.set(this.getId(), data);
		formBean.set(this.getId() + DATASIZE_SUFFIX, new Integer(data.size()));
		// The checked list is taken straight from the id plus Checked request parameter.
		formBean.set(this.getId() + CHECKED_SUFFIX,
				BeanHelper.asStringArray(requestParameters.get(this.getId() + CHECKED_SUFFIX)));
	}

	/**
	 * For localized, indexed, non-key fields: a Field gets a per-row "_locale" value, while any
	 * other type has its label list localized once onto the form bean under the label list name
	 * plus "_locale".
	 */
	public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException {
		MultiEntryDataBean data = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, this.getId(), this);
		if (data == null) {
			return;
		}
		Iterator i = this.fields.iterator();
		while (i.hasNext()) {
			AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) i.next();
			if (field.id.equals(KEY_FIELD_ID) || StringUtils.isBlank(field.getIndexedListProperty())
					|| !field.isLocalizedField) {
				continue;
			}
			if ("Field".equals(field.fieldType)) {
				Iterator iter = data.iterator();
				while (iter.hasNext()) {
					MultiEntryDataBean.MultiEntryRowBean rowBean = (MultiEntryDataBean.MultiEntryRowBean) iter.next();
					rowBean.setValue(field.id + "_locale",
							this.getLocalizedValue(BeanHelper.asString(rowBean.getValue(field.id)), locale, field));
				}
				continue;
			}
			String[] labels = this.getLocalizedValues(BeanHelper.asStringArray(BeanHelper.getBeanProperty(formBean,
					field.id + AbstractEntryUnitService.LABEL_LIST_SUFFIX, this)), locale, field);
			BeanHelper.setBeanProperty(formBean,
					field.id + AbstractEntryUnitService.LABEL_LIST_SUFFIX + "_locale", labels, this);
		}
	}

	/**
	 * Uses the same index scan as populateFields but touches only server-only indexed fields, and
	 * returns parameter names mapped to string values. The key is included only when sent; other
	 * fields are included even when their parameter is missing.
	 */
	public Map extractRequestedServerFormValues(Map requestParameters) {
		Map resultMap = new HashMap();
		Set indexes = new TreeSet();
		Iterator iter = requestParameters.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (!key.startsWith(this.getId() + "[")) {
				continue;
			}
			int index = NumberUtils.toInt(StringUtils.substringBetween(key, "[", "]"), 0);
			if (index >= 0) {
				indexes.add(new Integer(index));
			}
		}
		Iterator indexIter = indexes.iterator();
		while (indexIter.hasNext()) {
			int i = ((Integer) indexIter.next()).intValue();
			String prefix = this.getId() + "[" + i + "].value(";
			Iterator iter1 = this.fields.iterator();
			while (iter1.hasNext()) {
				AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) iter1.next();
				if (!field.isServerOnly() || StringUtils.isBlank(field.getIndexedListProperty())) {
					continue;
				}
				String fieldParamName = prefix + field.id + ")";
				if (field.id.equals(KEY_FIELD_ID)) {
					if (!requestParameters.containsKey(fieldParamName)) {
						continue;
					}
					resultMap.put(fieldParamName, BeanHelper.asString(requestParameters.get(fieldParamName)));
					continue;
				}
				resultMap.put(fieldParamName, BeanHelper.asString(requestParameters.get(fieldParamName)));
				if (!"Field".equals(field.fieldType) || !field.isLocalizedField) {
					continue;
				}
				resultMap.put(prefix + field.id + "_locale" + ")",
						BeanHelper.asString(requestParameters.get(prefix + field.id + "_locale" + ")")));
			}
		}
		return Collections.unmodifiableMap(resultMap);
	}

	/**
	 * Gives the current row values of server-only fields under the same id[n].value(field) names;
	 * null rows are skipped and an absent bean gives an empty map.
	 */
	public Map extractCurrentServerFormValues(RTXFormBean formBean) throws RTXException {
		MultiEntryDataBean beanArray = (MultiEntryDataBean) BeanHelper.getBeanProperty(formBean, this.getId(), this);
		if (beanArray == null) {
			return Collections.EMPTY_MAP;
		}
		Map resultMap = new HashMap();
		for (int i = 0; i < beanArray.size(); ++i) {
			MultiEntryDataBean.MultiEntryRowBean bean = beanArray.getRowAt(i);
			if (bean == null) {
				continue;
			}
			String prefix = this.getId() + "[" + i + "].value(";
			Iterator iter = this.fields.iterator();
			while (iter.hasNext()) {
				AbstractEntryUnitService.Field field = (AbstractEntryUnitService.Field) iter.next();
				if (!field.isServerOnly())
					continue;
				resultMap.put(prefix + field.id + ")", bean.getValue(field.id));
			}
		}
		return Collections.unmodifiableMap(resultMap);
	}

	/**
	 * Non-row objects and rows with an empty map count as empty. Keys ending in _locale, _presel
	 * or the blob clear suffix are ignored, and so are empty values and "false" in boolean fields,
	 * so a row holding name "" and boolean flag "false" is empty.
	 */
	private boolean isRowBeanEmpty(Object rowBean) {
		if (!(rowBean instanceof MultiEntryDataBean.MultiEntryRowBean)) {
			return true;
		}
		Map values = ((MultiEntryDataBean.MultiEntryRowBean) rowBean).getMap();
		if (values.isEmpty()) {
			return true;
		}
		Iterator iter = values.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key.endsWith("_locale") || key.endsWith("_presel") || key.endsWith(BLOB_CLEAR_SUFFIX)) {
				continue;
			}
			String value = BeanHelper.asString(values.get(key));
			if (BeanHelper.isNullOrEmptyString(value) || this.booleanFields.contains(key) && "false".equals(value))
				continue;
			return false;
		}
		return true;
	}

}
