/*
 * Checks that a field's text starts with, contains or ends with at least one of several comparison
 * tokens, optionally inverted. The constructor splits the Predicate into an upper-cased core word
 * and a negate flag. The comparison text comes from the fixed Value, or from another field named
 * by ValueField, which wins when both are set. Uploaded files and BLOBs are compared by name,
 * blank values pass, and a failure adds an error and returns SKIP.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.ValidationError;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class LikeValidationRuleService
  extends AbstractFieldValidationRuleService
{
  private final String predicate;
  private final boolean negate;
  private final boolean ignoreCase;
  private final String testValue;
  private final String testFieldId;
  private final String bundleSuffix;
  
  public LikeValidationRuleService(String id, RTXManager mgr, Element descr)
    throws RTXException
  {
    super(id, mgr, descr);
    String rawPredicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
    // Keeps the predicate as configured, for example "notContains", so negated forms get their own
    // message keys.
    this.bundleSuffix = rawPredicate;
    // "notEndsWith" becomes "ENDSWITH" with negate set, and "contains" becomes "CONTAINS". The
    // prefix check is case-sensitive.
    this.predicate = StringUtils.removeStart(rawPredicate, "not").toUpperCase();
    this.negate = rawPredicate.startsWith("not");
    this.ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this));
    this.testValue = DescriptorHelper.getChildValue(descr, "Value", false, this);
    this.testFieldId = DescriptorHelper.getChildValue(descr, "ValueField", false, this);
    if ((StringUtils.isBlank(this.testValue)) && (StringUtils.isBlank(this.testFieldId))) {
      throw new RTXException("At least 'Comparison Value' or 'Comparison Field' property must be specified for validation rule " + getName() + "[" + getId() + "]");
    }
  }
  
  public NextValidationPolicy validate(RTXField field)
    throws RTXException
  {
    if (getLog().isTraceEnabled()) {
      logTrace("Like Predicate: " + this.predicate + (this.ignoreCase ? " ignore case" : ""));
    }
    Object typedValue = field.getValue();
    // Files and BLOBs are matched by name, so, for example, an extension rule can check an
    // uploaded file's name.
    if ((typedValue instanceof FormFile)) {
      typedValue = ((FormFile)typedValue).getFileName();
    } else if ((typedValue instanceof RTXBLOBData)) {
      typedValue = ((RTXBLOBData)typedValue).getName();
    }
    String value = BeanHelper.asString(typedValue);
    // Blank input passes, leaving emptiness checks to a separate rule.
    if (StringUtils.isBlank(value)) {
      return NextValidationPolicy.CONTINUE;
    }
    String compareValue = this.testValue;
    if (!StringUtils.isBlank(this.testFieldId))
    {
      RTXField testField = (RTXField)field.getElementById(this.testFieldId);
      compareValue = BeanHelper.asString(testField.getValue());
      if (getLog().isTraceEnabled()) {
        logTrace("Like Field: " + testField);
      }
    }
    // A null comparison value becomes "", which yields no tokens below.
    compareValue = StringUtils.defaultString(compareValue);
    if (getLog().isTraceEnabled()) {
      logTrace("Like Value: " + compareValue);
    }
    // Keeps the comparison text in its original case for the error message, before any
    // upper-casing.
    String msgValue = compareValue;
    if (this.ignoreCase)
    {
      value = value.toUpperCase();
      compareValue = compareValue.toUpperCase();
    }
    boolean validationOk = false;
    // Splits on any of , ; | and treats runs of separators as one, so "jpg,png||gif" gives jpg,
    // png, gif.
    String[] tokens = StringUtils.split(compareValue, ",;|");
    // Tokens are OR-ed: with ENDSWITH, ignoreCase and value "photo.PNG", the tokens "JPG,PNG"
    // pass. With no tokens, or a predicate matching none of the three branches, the result stays
    // false.
    for (int i = 0; i < tokens.length; i++) {
      if ("STARTSWITH".equals(this.predicate)) {
        validationOk |= value.startsWith(tokens[i]);
      } else if ("CONTAINS".equals(this.predicate)) {
        validationOk |= value.indexOf(tokens[i]) > -1;
      } else if ("ENDSWITH".equals(this.predicate)) {
        validationOk |= value.endsWith(tokens[i]);
      }
    }
    if (this.negate) {
      validationOk = !validationOk;
    }
    if (!validationOk)
    {
      // Without a custom message the key is the type name, the predicate as configured, and
      // ".field" when a comparison field is used, for example "<type>.notStartsWith.field".
      String bundleKey = hasCustomErrorMessage() ? getBundleKey() : getTypeName() + "." + this.bundleSuffix + (StringUtils.isBlank(this.testFieldId) ? "" : ".field");
      
      ValidationError error = field.addError(bundleKey).arg("value", msgValue);
      if (!StringUtils.isBlank(this.testFieldId)) {
        error.arg("otherFieldName", ((RTXField)field.getElementById(this.testFieldId)).getName());
      }
      return NextValidationPolicy.SKIP;
    }
    return NextValidationPolicy.CONTINUE;
  }
}
