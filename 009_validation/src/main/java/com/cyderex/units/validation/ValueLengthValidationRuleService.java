/*
 * Checks a field's length against a configured bound. Plain input is measured in characters, while
 * uploaded files and BLOBs are measured in bytes. The constructor parses Value into a count with
 * optional K, M or G suffixes, each a power of 1024, plus an optional trailing B. validate applies
 * one of eq, neq, min or max. On failure it adds an error with both lengths and, for files, clears
 * the value.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class ValueLengthValidationRuleService
  extends AbstractFieldValidationRuleService
{
  private final String predicate;
  private final long compareLength;
  
  public ValueLengthValidationRuleService(String id, RTXManager mgr, Element descr)
    throws RTXException
  {
    super(id, mgr, descr);
    this.predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
    String value = DescriptorHelper.getChildValue(descr, "Value", true, this);
    try
    {
      // "2MB" becomes "2M", then 2 × 1024 × 1024 = 2097152. "500" stays 500. Suffixes are
      // case-insensitive because of the upper-casing. "1.5M" fails to parse and is rethrown as
      // RTXException.
      value = StringUtils.removeEnd(value.toUpperCase(), "B");
      if (value.endsWith("G")) {
        this.compareLength = (Long.parseLong(value.substring(0, value.length() - 1)) * 1024L * 1024L * 1024L);
      } else if (value.endsWith("M")) {
        this.compareLength = (Long.parseLong(value.substring(0, value.length() - 1)) * 1024L * 1024L);
      } else if (value.endsWith("K")) {
        this.compareLength = (Long.parseLong(value.substring(0, value.length() - 1)) * 1024L);
      } else {
        this.compareLength = Long.parseLong(value);
      }
    }
    catch (Exception e)
    {
      throw new RTXException(new StringBuilder().append("Invalid compare length value '").append(value).append("'").toString(), e);
    }
  }
  
  public NextValidationPolicy validate(RTXField field)
    throws RTXException
  {
    if (getLog().isTraceEnabled()) {
      logTrace(new StringBuilder().append("Length Validation: ").append(this.predicate).append(" ").append(this.compareLength).toString());
    }
    boolean blobType = false;
    long valueLength = 0L;
    Object typedValue = field.getValue();
    if ((typedValue instanceof FormFile))
    {
      valueLength = ((FormFile)typedValue).getFileSize();
      blobType = true;
    }
    else if ((typedValue instanceof RTXBLOBData))
    {
      valueLength = ((RTXBLOBData)typedValue).getLength();
      blobType = true;
    }
    else
    {
      // Blank or null input counts as length 0, with no early pass, so a min rule fails on empty
      // input.
      valueLength = StringUtils.defaultString(field.getInputValue()).length();
    }
    boolean validationOk = true;
    // A predicate other than these four leaves validationOk true.
    if ("eq".equals(this.predicate)) {
      validationOk = valueLength == this.compareLength;
    } else if ("neq".equals(this.predicate)) {
      validationOk = valueLength != this.compareLength;
    } else if ("min".equals(this.predicate)) {
      validationOk = valueLength >= this.compareLength;
    } else if ("max".equals(this.predicate)) {
      validationOk = valueLength <= this.compareLength;
    }
    if (!validationOk)
    {
      if (blobType)
      {
        // Without a custom message the key is, for example, "<type>.blob.max".
        String bundleKey = hasCustomErrorMessage() ? getBundleKey() : new StringBuilder().append(getTypeName()).append(".blob.").append(this.predicate).toString();
        
        // Sizes are shown in whole units rounded down: 2500000 bytes displays as "2 MB".
        field.addError(bundleKey)
          .arg("valueLength", FileUtils.byteCountToDisplaySize(valueLength))
          .arg("length", FileUtils.byteCountToDisplaySize(this.compareLength));
        // Clears the rejected file or BLOB from the field after the error is added.
        field.setValue(null);
      }
      else
      {
        String bundleKey = hasCustomErrorMessage() ? getBundleKey() : new StringBuilder().append(getTypeName()).append(".").append(this.predicate).toString();
        // Text lengths are passed as plain numbers for the message arguments.
        field.addError(bundleKey).arg("valueLength", valueLength).arg("length", this.compareLength);
      }
      return NextValidationPolicy.SKIP;
    }
    return NextValidationPolicy.CONTINUE;
  }
}
