/*
 * Moves form values between a page-parameter context, the submitted request and a form bean, for
 * the fields and slots held in the inherited fields, fieldMap and slotMap. Before rendering,
 * execute and executePartial fill each field's bean property from its slot parameters, a "_presel"
 * parameter or the configured default. computeParameterValue and getFieldValue read a whole field
 * back, or one slot's piece of a separator-joined value. populateFields copies a submission into
 * the bean, keeping blob fields in step through companion properties named with the preload and
 * clear suffixes. getRTXBLOBData turns those companions back into one RTXBLOBData, which
 * getFieldValue and the XML document both use.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.EmptyBLOBData;
import com.cyderex.rtx.blob.UploadedBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.content.rtx.AbstractEntryUnitService.Field.Slot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Service layer for the Entry unit.
 */
public class EntryUnitService extends AbstractEntryUnitService {

    /**
     * Pseudo field name: when getFieldValue is asked for it, it returns a dom4j Document of the
     * whole form instead of a bean property.
     */
    protected static final String XML_FORM_PARAM      = "xmlForm";

    public EntryUnitService(String id, RTXManager mgr, Element descr)
        throws RTXException {
        super(id, mgr, descr);
    }

    /**
     * Refreshes the requested field first, then reads it. A slot name is checked before a field
     * name and yields only that slot's piece of the joined field value. A blob field yields its
     * preload companion rather than the raw property.
     */
    public Object computeParameterValue(String outputParamName, Map pageContext,
                                        Map sessionContext)
        throws RTXException {
        // Must run before the read, so that the returned value reflects the current page context.
        executePartial(pageContext, sessionContext, outputParamName);
        Object formBean = getFormBean(pageContext);
        if (formBean == null) {
            return null;
        }
        Slot slot = (Slot)slotMap.get(outputParamName);
        if (slot != null) {
            Object value = BeanHelper.getBeanProperty(formBean, ((Field)fieldMap
                .get(slot.id)).id, this);
            if (value == null) {
                return null;
            }
            // Multi-selection values arrive as arrays, so extract is applied across the elements
            // instead of splitting one string.
            if (value.getClass().isArray()) {
                return extract(BeanHelper.asStringArray(value),
                    VALUES_SEPARATOR, slot.index);
            } else {
                // splitPreserveAllTokens keeps empty tokens, so positions match slot.index: "a",
                // separator, separator, "c" gives ["a", "", "c"], and slot index 1 yields "". A
                // plain split would drop the empty token and shift later slots.
                String[] values = StringUtils.splitPreserveAllTokens(BeanHelper
                    .asString(value), VALUES_SEPARATOR);
                // An empty string splits to an empty array, which is returned as null rather than
                // being indexed.
                return ArrayUtils.isEmpty(values) ? null : values[slot.index];
            }
        }
        Field field = (Field)fieldMap.get(outputParamName);
        if (field == null) {
            return null;
        }
        // The preload companion holds the RTXBLOBData written by refreshField or populateFields.
        if (field.isBlobField) {
            return BeanHelper.getBeanProperty(formBean, new StringBuffer(String
                .valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(),
                this);
        } else {
            return BeanHelper.getBeanProperty(formBean, field.id, this);
        }
    }

    /**
     * Refreshes every field in declaration order and always returns null. Field types other than
     * the three handled here are skipped.
     */
    public Object execute(Map pageContext, Map sessionContext)
        throws RTXException {
        // Only exactly Boolean.TRUE under this key stops the refresh. A string "true" does not.
        if (Boolean.TRUE.equals(pageContext
            .get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
            return null;
        }
        Object formBean = getFormBean(pageContext);
        if (formBean == null) {
            return null;
        }
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            Field field = (Field)iter.next();
            if ("Field".equals(field.fieldType)) {
                if (isFieldRefreshable(field, pageContext)) {
                    refreshField(formBean, field, pageContext);
                }
                // Normalization runs even when the field was not refreshable, so the stored value
                // is normalized in both cases.
                normalizeSimpleFieldValue(formBean, field);
            } else if ("SelectionField".equals(field.fieldType)) {
                if (isFieldRefreshable(field, pageContext)) {
                    refreshSelectionField(formBean, field, pageContext);
                }
                // Option content is refreshed on every call, not only when the selected value is
                // refreshed.
                refreshMultiValueFieldContent(formBean, field, pageContext);
            } else if ("MultiSelectionField".equals(field.fieldType)) {
                if (isFieldRefreshable(field, pageContext)) {
                    refreshMultiSelectionField(formBean, field, pageContext);
                }
                refreshMultiValueFieldContent(formBean, field, pageContext);
            }
        }
        return null;
    }

    /**
     * Does the same as execute for a single named field, but skips refreshMultiValueFieldContent.
     * A name with no entry in fieldMap refreshes nothing.
     */
    protected void executePartial(Map pageContext, Map sessionContext,
                                  String outputParamName)
        throws RTXException {
        if (Boolean.TRUE.equals(pageContext
            .get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
            return;
        }
        Object formBean = getFormBean(pageContext);
        if (formBean == null) {
            return;
        }
        Field field = (Field)fieldMap.get(outputParamName);
        if (field == null) {
            return;
        }
        if (isFieldRefreshable(field, pageContext)) {
            if ("Field".equals(field.fieldType)) {
                refreshField(formBean, field, pageContext);
            } else if ("SelectionField".equals(field.fieldType)) {
                refreshSelectionField(formBean, field, pageContext);
            } else if ("MultiSelectionField".equals(field.fieldType)) {
                refreshMultiSelectionField(formBean, field, pageContext);
            }
        }
        if ("Field".equals(field.fieldType)) {
            normalizeSimpleFieldValue(formBean, field);
        }
    }

    /**
     * Builds the value by joining every slot in order. Each slot uses its page parameter under
     * slot.id, or slot.value when that parameter is missing or empty. Example: slot one has
     * parameter "12" and slot two has no parameter but default ":00", giving "12:00".
     */
    protected void refreshField(Object formBean, Field field, Map pageContext)
        throws RTXException {
        StringBuffer buf = new StringBuffer();
        for (Iterator iter = field.slots.iterator(); iter.hasNext();) {
            Slot slot = (Slot)iter.next();
            String slotValue = StringUtils.defaultIfEmpty(BeanHelper
                .asString(pageContext.get(slot.id)), slot.value);
            // A slot with neither a parameter nor a default contributes nothing, so later slots
            // move left in the result.
            if (slotValue != null) {
                buf.append(slotValue);
            }
        }
        String newValue = removeNullParameterValues(buf.toString());
        // A blank result clears the property, and for a blob field also clears its preload
        // companion.
        if (!StringUtils.isBlank(newValue)) {
            if (field.isBlobField) {
                // The blob is reloaded unless the value contains "?field=" and its text after the
                // last "." equals this field's id. Example: a value ending "?field=p1.f1" for
                // field f1 keeps the current bean state.
                if (newValue.indexOf("?field=") == -1
                    || !field.id.equals(StringUtils.substringAfterLast(
                        newValue, "."))) {
                    RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(newValue,
                        getManager());
                    // The raw property is nulled because getRTXBLOBData reads a raw FormFile
                    // before it reads the preload. If the raw property were left set, it would
                    // hide the new blob.
                    BeanHelper.setBeanProperty(formBean, field.id, null, this);
                    BeanHelper.setBeanProperty(formBean,
                        new StringBuffer(String.valueOf(field.id)).append(
                            BLOB_PRELOAD_SUFFIX).toString(), blobData, this);
                }
            } else {
                BeanHelper.setBeanProperty(formBean, field.id, newValue, this);
            }
        } else {
            BeanHelper.setBeanProperty(formBean, field.id, null, this);
            if (field.isBlobField) {
                BeanHelper.setBeanProperty(formBean, new StringBuffer(String
                    .valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX).toString(),
                    null, this);
            }
        }
    }

    /**
     * Works out the single preselected value. With split output, it joins each output slot's
     * "<slotId>_presel" parameter, treating a missing one as empty, with separators between them.
     * With three slots and only the second set to "b", this gives separator, "b", separator.
     */
    protected void refreshSelectionField(Object formBean, Field field,
                                         Map pageContext)
        throws RTXException {
        String preSelectValue = "";
        if (field.splitOutput) {
            for (Iterator iter = field.outputSlots.iterator(); iter.hasNext();) {
                Slot slot = (Slot)iter.next();
                String parameter = new StringBuffer(String.valueOf(slot.id))
                    .append("_presel").toString();
                String value = BeanHelper.asString(pageContext.get(parameter));
                preSelectValue = new StringBuffer(String
                    .valueOf(preSelectValue)).append(
                    StringUtils.defaultString(value)).toString();
                if (iter.hasNext()) {
                    preSelectValue = new StringBuffer(String
                        .valueOf(preSelectValue)).append(VALUES_SEPARATOR)
                        .toString();
                }
            }
            // The result is empty or only separators when no slot parameter was set.
            // StringUtils.containsOnly is also true for "", which covers a field with no output
            // slots. In either case field.value is used, and an empty default becomes null.
            if (StringUtils.containsOnly(preSelectValue,
                VALUES_SEPARATOR)) {
                preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
            }
        } else {
            // Without split output, one parameter "<fieldId>_presel" is used, falling back to
            // field.value when it is blank.
            preSelectValue = BeanHelper.asString(pageContext
                .get(new StringBuffer(String.valueOf(field.id)).append(
                    "_presel").toString()));
            if (StringUtils.isBlank(preSelectValue)) {
                preSelectValue = StringUtils.defaultIfEmpty(field.value, null);
            }
        }
        // The value is cleaned after the default is chosen, so a default that cleans to blank also
        // leaves the property null.
        preSelectValue = removeNullParameterValues(preSelectValue);
        if (!StringUtils.isBlank(preSelectValue)) {
            BeanHelper.setBeanProperty(formBean, field.id, preSelectValue, this);
        } else {
            BeanHelper.setBeanProperty(formBean, field.id, null, this);
        }
    }

    /**
     * Multi-selection form of refreshSelectionField: each output slot supplies a "_presel" array.
     * concat joins the arrays gathered so far with the next slot's array using VALUES_SEPARATOR.
     */
    protected void refreshMultiSelectionField(Object formBean, Field field,
                                              Map pageContext)
        throws RTXException {
        String[] preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
        if (field.splitOutput) {
            String[] values;
            boolean allNull;
            for (int i = 0; i < field.outputSlots.size(); i++) {
                String parameter = new StringBuffer(String
                    .valueOf(((Slot)field.outputSlots.get(i)).id))
                    .append("_presel").toString();
                values = BeanHelper
                    .asStringArray(pageContext.get(parameter));
                // The first slot's array is taken as it is, and later slots are joined onto it.
                preSelectValues = (i > 0) ? concat(preSelectValues, values,
                    VALUES_SEPARATOR) : values;
            }
            allNull = true;
            // Each combined entry is cleaned. An entry of only separators, meaning every slot was
            // empty at that position, becomes null. If all entries become null, or there are none,
            // the array is emptied so that the default applies.
            for (int i = 0; i < preSelectValues.length; i++) {
                preSelectValues[i] = removeNullParameterValues(preSelectValues[i]);
                if (StringUtils.containsOnly(preSelectValues[i],
                    VALUES_SEPARATOR)) {
                    preSelectValues[i] = null;
                } else {
                    allNull = false;
                }
            }
            if (allNull) {
                preSelectValues = ArrayUtils.EMPTY_STRING_ARRAY;
            }
        } else {
            preSelectValues = BeanHelper
                .asStringArray(pageContext.get(new StringBuffer(String
                    .valueOf(field.id)).append("_presel").toString()));
        }
        // Falls back to field.value split with empty tokens preserved. A null field.value splits
        // to null, which the next check treats as empty.
        if (ArrayUtils.isEmpty(preSelectValues)) {
            preSelectValues = StringUtils.splitPreserveAllTokens(field.value,
                VALUES_SEPARATOR);
        }
        // The property is never set to null here. When nothing usable remains, it gets an empty
        // array, so readers can count on an array.
        if (!ArrayUtils.isEmpty(preSelectValues)
            && !isNullParameterValue(preSelectValues)) {
            BeanHelper.setBeanProperty(formBean, field.id, preSelectValues, this);
        } else {
            BeanHelper.setBeanProperty(formBean, field.id,
                ArrayUtils.EMPTY_STRING_ARRAY, this);
        }
    }

    /**
     * Resolves a name to a value for consumers. The XML pseudo name builds a document, slot names
     * return their piece, blob fields return assembled RTXBLOBData, and a null multi-selection
     * becomes an empty array.
     */
    public Object getFieldValue(RTXFormBean formBean, String fieldName)
        throws RTXException {
        // custom property for xml representation of the content
        if (XML_FORM_PARAM.equals(fieldName)) {
            return computeResultXMLDocument(formBean);
        }
        Field field = (Field)fieldMap.get(fieldName);
        // The field's property is read before the slot check, using the field that fieldMap holds
        // under fieldName.
        Object value = BeanHelper.getBeanProperty(formBean, field.id, this);
        if (slotMap.containsKey(fieldName)) {
            Slot slot = (Slot)slotMap.get(fieldName);
            // For a slot, a null value gives an empty array for multi-selection and null
            // otherwise. A blank value is returned as it is, without splitting.
            if (value == null) {
                return "MultiSelectionField".equals(field.fieldType) ? ArrayUtils.EMPTY_STRING_ARRAY : null;
            } else if (isBlank(value)) {
                return value;
            } else if (value.getClass().isArray()) {
                return extract(BeanHelper.asStringArray(value),
                    VALUES_SEPARATOR, slot.index);
            } else {
                String[] values = StringUtils.splitPreserveAllTokens(BeanHelper
                    .asString(value), VALUES_SEPARATOR);
                return ArrayUtils.isEmpty(values) ? null : values[slot.index];
            }
        } else if (field.isBlobField) {
            return getRTXBLOBData(formBean, fieldName);
        } else if (value == null && "MultiSelectionField".equals(field.fieldType)) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        } else {
            return value;
        }
    }

    /**
     * Writes a localized copy for each localized field, leaving the source property unchanged.
     * Simple fields go to "<id>_locale". Other types localize their label list into "<id>" plus
     * LABEL_LIST_SUFFIX plus "_locale". A null bean does nothing.
     */
    public void localizeFields(RTXFormBean formBean, Locale locale,
                               Map pageContext)
        throws RTXException {
        if (formBean == null) {
            return;
        }
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            Field field = (Field)iter.next();
            if (field.isLocalizedField) {
                if ("Field".equals(field.fieldType)) {
                    String value = getLocalizedValue(BeanHelper
                        .asString(BeanHelper
                            .getBeanProperty(formBean, field.id, this)),
                        locale, field);
                    BeanHelper.setBeanProperty(formBean, new StringBuffer(
                        String.valueOf(field.id)).append("_locale").toString(),
                        value, this);
                } else {
                    String[] labels = getLocalizedValues(BeanHelper
                        .asStringArray(BeanHelper.getBeanProperty(formBean,
                            new StringBuffer(String.valueOf(field.id)).append(
                                LABEL_LIST_SUFFIX).toString(), this)), locale,
                        field);
                    BeanHelper.setBeanProperty(formBean, new StringBuffer(
                        String.valueOf(field.id)).append(LABEL_LIST_SUFFIX)
                        .append("_locale").toString(), labels, this);
                }
            }
        }
    }

    /**
     * Copies submitted values into the bean for fields visible in the form context. A hidden field
     * is cleared only when the project property clearHiddenFieldsOnSubmit is exactly "true".
     * Otherwise it keeps its earlier bean value.
     */
    @SuppressWarnings("unchecked")
    public void populateFields(RTXFormBean formBean, Map requestParameters,
                               String linkId)
        throws RTXException {
        // The page id forms the "<pageId>.<fieldId>" path for new uploads. A missing page id
        // becomes the text "null" through String.valueOf.
        String pageId = BeanHelper.asString(formBean.getFormContext().get(
            "com.cyderex.rtx.PAGE"));
        boolean clearHiddenFieldsOnSubmit = "true".equals(getManager()
            .getModelService().getProjectProperty("clearHiddenFieldsOnSubmit"));
        for (Iterator i = fields.iterator(); i.hasNext();) {
            Field field = (Field)i.next();
            if (validationSupport.isFieldVisible(field.getId(), formBean
                .getFormContext())) {
                if ("MultiSelectionField".equals(field.fieldType)) {
                    formBean.set(field.id, BeanHelper
                        .asStringArray(requestParameters.get(field.id)));
                } else if (field.isBlobField) {
                    // BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case. Clearing
                    // nulls the upload and the preload and records "true", so getRTXBLOBData then
                    // returns EmptyBLOBData.
                    Object clear = BeanHelper.asString(requestParameters
                        .get(new StringBuffer(String.valueOf(field.id))
                            .append(BLOB_CLEAR_SUFFIX).toString()));
                    if (BooleanUtils.toBoolean(BeanHelper
                        .asString(clear))) {
                        formBean.set(field.id, null);
                        formBean.set(new StringBuffer(String.valueOf(field.id))
                            .append(BLOB_PRELOAD_SUFFIX).toString(), null);
                        formBean.set(
                            new StringBuffer(String.valueOf(field.id)).append(
                                BLOB_CLEAR_SUFFIX).toString(), "true");
                    } else {
                        FormFile upload = (FormFile)BeanHelper
                            .asObject(requestParameters.get(field.id));
                        // A real upload is stored twice: as the raw FormFile, and wrapped as
                        // UploadedBLOBData in the preload companion.
                        if (!isNullFormFile(upload)) {
                            UploadedBLOBData blobData = new UploadedBLOBData(
                                upload.getFileName(), upload, upload
                                    .getFileSize(), new StringBuffer(String
                                    .valueOf(pageId)).append(".").append(
                                    field.id).toString(), getManager());
                            formBean.set(field.id, upload);
                            formBean.set(new StringBuffer(String
                                .valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX)
                                .toString(), blobData);
                        } else {
                            // With no new upload, the preload parameter is resolved through
                            // BLOBHelper. When it resolves, the caller's requestParameters entry
                            // for the field is overwritten with the bean's current raw value. That
                            // write into the caller's map is why unchecked warnings are
                            // suppressed.
                            Object preloadValue = BeanHelper
                                .asObject(requestParameters.get(new StringBuffer(String
                                    .valueOf(field.id)).append(
                                    BLOB_PRELOAD_SUFFIX).toString()));
                            RTXBLOBData preload = BLOBHelper.getRTXBLOBData(
                                preloadValue, getManager());
                            if (preload != null) {
                                requestParameters.put(field.id, formBean
                                    .get(field.id));
                            } else {
                                formBean.set(field.id, null);
                            }
                            formBean.set(new StringBuffer(String
                                .valueOf(field.id)).append(BLOB_PRELOAD_SUFFIX)
                                .toString(), preload);
                        }
                        // Both non-clear paths reset the clear flag to "false", so a clear from an
                        // earlier submission does not carry over.
                        formBean.set(new StringBuffer(String
                            .valueOf(field.id)).append(BLOB_CLEAR_SUFFIX)
                            .toString(), "false");
                    }
                } else {
                    formBean.set(field.id, BeanHelper.asString(requestParameters
                        .get(field.id)));
                    // Localized simple fields also take their "_locale" parameter. For boolean
                    // fields, a missing or empty locale value is stored as "false".
                    if ("Field".equals(field.fieldType)
                        && field.isLocalizedField) {
                        formBean.set(new StringBuffer(String
                            .valueOf(field.id)).append("_locale").toString(),
                            BeanHelper
                                .asString(requestParameters.get(new StringBuffer(
                                    String.valueOf(field.id)).append("_locale")
                                    .toString())));
                        if (field.isBooleanField) {
                            String value = BeanHelper.asString(formBean
                            	    .get(new StringBuffer(String.valueOf(field.id))
                            	        .append("_locale").toString()));
                            formBean.set(new StringBuffer(String.valueOf(field.id))
                            	        .append("_locale").toString(), 
                            	        StringUtils.defaultIfEmpty(value, "false"));
                        }
                    }
                }
            } else if (clearHiddenFieldsOnSubmit) {
                // Clearing a hidden field also resets its companions. The preload is nulled and
                // the clear flag set to "false" for blobs, and "_locale" is nulled for localized
                // simple fields.
                formBean.set(field.id, null);
                if (field.isBlobField) {
                    formBean.set(new StringBuffer(String.valueOf(field.id))
                        .append(BLOB_PRELOAD_SUFFIX).toString(), null);
                    formBean.set(new StringBuffer(String.valueOf(field.id))
                        .append(BLOB_CLEAR_SUFFIX).toString(), "false");
                } else if ("Field".equals(field.fieldType)
                    && field.isLocalizedField) {
                    formBean.set(new StringBuffer(String.valueOf(field.id))
                        .append("_locale").toString(), null);
                }
            }
        }
    }

    /**
     * Collects request values for server-only fields alone, using the same conversions as
     * populateFields: arrays for multi-selection, strings otherwise, plus "_locale" entries for
     * localized simple fields. The returned map cannot be modified.
     */
    public Map extractRequestedServerFormValues(Map requestParameters) {
        Map resultMap = new HashMap();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            Field field = (Field)i.next();
            if (!field.isServerOnly()) {
                continue;
            }
            if ("MultiSelectionField".equals(field.fieldType)) {
                resultMap.put(field.id, BeanHelper.asStringArray(requestParameters
                    .get(field.id)));
            } else {
                resultMap.put(field.id, BeanHelper.asString(requestParameters
                    .get(field.id)));
                if ("Field".equals(field.fieldType) && field.isLocalizedField) {
                    resultMap.put(new StringBuffer(String.valueOf(field.id))
                        .append("_locale").toString(), BeanHelper
                        .asString(requestParameters.get(new StringBuffer(String
                            .valueOf(field.id)).append("_locale").toString())));
                }
            }
        }
        return Collections.unmodifiableMap(resultMap);
    }

    /**
     * Collects the same server-only fields from the bean, without "_locale" entries. The raw
     * property is read, so a blob field gives its raw value, not RTXBLOBData.
     */
    public Map extractCurrentServerFormValues(RTXFormBean formBean)
        throws RTXException {
        Map resultMap = new HashMap();
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            Field field = (Field)iter.next();
            if (!field.isServerOnly()) {
                continue;
            }
            resultMap.put(field.id, BeanHelper.getBeanProperty(formBean,
                field.id, this));
        }
        return Collections.unmodifiableMap(resultMap);
    }

    /**
     * Precedence is a raw uploaded FormFile first, then a true clear flag, then the preload
     * companion resolved through BLOBHelper.
     */
    protected RTXBLOBData getRTXBLOBData(RTXFormBean formBean, String fieldId)
        throws RTXException {
        Object value = BeanHelper.getBeanProperty(formBean, fieldId, this);
        if (!isNullFormFile(value)) {
            FormFile formFile = (FormFile)value;
            // Builds the same "<pageId>.<fieldId>" path that populateFields uses for new uploads.
            String fieldPath = new StringBuffer(String.valueOf(BeanHelper
                .asString(formBean.getFormContext().get(
                    "com.cyderex.rtx.PAGE")))).append(".").append(
                fieldId).toString();
            return new UploadedBLOBData(formFile.getFileName(), formFile,
                formFile.getFileSize(), fieldPath, getManager());
        } else {
            Object clear = BeanHelper.getBeanProperty(formBean, new StringBuffer(String
                .valueOf(fieldId)).append(BLOB_CLEAR_SUFFIX).toString(), this);
            // A cleared blob is returned as EmptyBLOBData rather than null, so callers can tell a
            // cleared blob apart from one that was never set.
            if (BooleanUtils.toBoolean(BeanHelper.asString(clear))) {
                return new EmptyBLOBData(getManager());
            } else {
                Object preload = BeanHelper
                    .getBeanProperty(formBean, new StringBuffer(String
                        .valueOf(fieldId)).append(BLOB_PRELOAD_SUFFIX)
                        .toString(), this);
                return BLOBHelper.getRTXBLOBData(preload, getManager());
            }
        }
    }
    
    /**
     * Builds a Form element carrying the unit's id and name, with one child per field in
     * declaration order. The child's name is field.name made valid by ClassHelper and then
     * capitalized, and it carries the field id as an attribute.
     */
    private Object computeResultXMLDocument(RTXFormBean formBean) 
        throws RTXException {
        Document doc = DocumentHelper.createDocument();
        Element formElement = doc.addElement("Form").addAttribute("id", this.getId());
        formElement.addAttribute("name", this.getName());

        for (Iterator i = fields.iterator(); i.hasNext();) {
        		Field field = (Field)i.next();
            Object value = BeanHelper.getBeanProperty(formBean, field.id, this);
            if (field.isBlobField) {
                // Blob fields use the assembled RTXBLOBData in place of the raw property, so their
                // text is that object's string form.
                value = getRTXBLOBData(formBean, field.id);
            }
            Element fieldElement = formElement.addElement(StringUtils.capitalize(ClassHelper.toValidFieldName(field.name)));
            
            fieldElement.addAttribute("field", field.id);
            
            if ("MultiSelectionField".equals(field.fieldType)) {
                Object[] values = BeanHelper.asObjectArray(value);
                for (int j = 0; j < values.length; j++) {
                    // Multi-selection gives one Value child per element. ObjectUtils.toString
                    // writes null as an empty string, here and for single values.
                    fieldElement.addElement("Value").setText(ObjectUtils.toString(values[j]));
                }
            } else {
                fieldElement.setText(ObjectUtils.toString(value));
            }
        }

        return doc;
    }
}
