/*
 * Requires a field's input to be non-blank, either always or only when a companion field meets a
 * condition. The companion condition compares the companion's value with the configured Value,
 * converted to the companion value's runtime type, with today() and now() for dates. A blank
 * predicate means "companion is filled". eq and neq test equality, optionally ignoring case. lt,
 * lteq, gt and gteq compare order. When the condition holds and the input is blank, an error is
 * added and the chain is told to SKIP.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class MandatoryValidationRuleService
  extends AbstractFieldValidationRuleService
{
  private static final String TODAY = "today()";
  private static final String NOW = "now()";
  private final String companionFieldId;
  private final String predicate;
  private final boolean ignoreCase;
  private final String expCompanionValueStr;
  
  public MandatoryValidationRuleService(String id, RTXManager mgr, Element descr)
    throws RTXException
  {
    super(id, mgr, descr);
    this.companionFieldId = DescriptorHelper.getChildValue(descr, "CompanionField", false, this);
    this.predicate = DescriptorHelper.getChildValue(descr, "Predicate", false, this);
    this.ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this));
    this.expCompanionValueStr = DescriptorHelper.getChildValue(descr, "Value", false, this);
  }
  
  @SuppressWarnings("unchecked")
  public NextValidationPolicy validate(RTXField field)
    throws RTXException
  {
    boolean companionOk = true;
    // With no CompanionField configured, companionOk stays true and the field is required in every
    // case.
    if (!StringUtils.isBlank(this.companionFieldId))
    {
      RTXField companionField = (RTXField)field.getElementById(this.companionFieldId);
      // An id that resolves to no element also leaves the field unconditionally required.
      if (companionField != null)
      {
        Object companionValue = companionField.getValue();
        Object expCompanionValue = computeExpCompanionValue(companionValue);
        // When both the companion value and the expected value are empty, the rule passes whatever
        // the predicate. For a blank predicate with no Value, this is the case where the companion
        // is not filled.
        if ((BeanHelper.isNullOrEmptyString(companionValue)) && 
          (BeanHelper.isNullOrEmptyString(expCompanionValue))) {
          return NextValidationPolicy.CONTINUE;
        }
        if (getLog().isTraceEnabled()) {
          logTrace("Comparison companion value: " + expCompanionValue);
        }
        companionOk = isCompanionOk(companionValue, expCompanionValue, this.predicate);
      }
    }
    // Tests the raw input text rather than the typed value.
    if ((StringUtils.isBlank(field.getInputValue())) && (companionOk))
    {
      field.addError(getBundleKey());
      return NextValidationPolicy.SKIP;
    }
    return NextValidationPolicy.CONTINUE;
  }
  
  @SuppressWarnings("unchecked")
  private Object computeExpCompanionValue(Object companionValue)
    throws RTXException
  {
    // With no Value or a null companion, the raw string, which may be null or blank, is used
    // without conversion.
    if ((StringUtils.isBlank(this.expCompanionValueStr)) || (companionValue == null)) {
      return this.expCompanionValueStr;
    }
    try
    {
      if (((companionValue instanceof Date)) && (TODAY.equalsIgnoreCase(this.expCompanionValueStr)))
      {
        // Rebuilding from the year, month and day drops the time, giving midnight today.
        GregorianCalendar cal = new GregorianCalendar();
        // Rebuilding from the year, month and day drops the time, giving midnight today.
        cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return new java.sql.Date(cal.getTimeInMillis());
      }
      // now() keeps the current instant, including the time, for comparisons against timestamps.
      if (((companionValue instanceof Date)) && (NOW.equalsIgnoreCase(this.expCompanionValueStr))) {
        return new Timestamp(System.currentTimeMillis());
      }
      // Converts the text to the companion value's class so equality and ordering compare like
      // types: a companion Integer 5 and Value "10" give Integer 10. Any failure is wrapped in an
      // RTXException.
      return ConvertUtils.convert(this.expCompanionValueStr, companionValue
        .getClass());
    }
    catch (Exception e)
    {
      throw new RTXException("Incompatible comparison value '" + this.expCompanionValueStr + "' for type '" + companionValue.getClass() + "'", e);
    }
  }
  
  private boolean isCompanionOk(Object companionValue, Object expCompanionValue, String predicate)
  {
    boolean companionOk = true;
    if (StringUtils.isBlank(predicate)) {
      // Blank predicate: the condition holds when the companion's string form is non-blank.
      companionOk = !StringUtils.isBlank(BeanHelper.asString(companionValue));
    } else if ("eq".equals(predicate)) {
      if (this.ignoreCase) {
        // Ignore-case equality compares string forms, and a null value becomes "".
        companionOk = StringUtils.equalsIgnoreCase(ObjectUtils.toString(companionValue), 
          ObjectUtils.toString(expCompanionValue));
      } else {
        // Strict equality depends on the conversion above producing the same class as the
        // companion value.
        companionOk = ObjectUtils.equals(expCompanionValue, companionValue);
      }
    } else if ("neq".equals(predicate)) {
      if (this.ignoreCase) {
        companionOk = !StringUtils.equalsIgnoreCase(ObjectUtils.toString(expCompanionValue), 
          ObjectUtils.toString(companionValue));
      } else {
        companionOk = !ObjectUtils.equals(expCompanionValue, companionValue);
      }
    } else
    {
      try
      {
        // Two numeric strings are compared as BigDecimal, so "9" is less than "10", where plain
        // string order would put "10" first. Parse failures are ignored and the values stay
        // strings.
        if (((companionValue instanceof String)) && ((expCompanionValue instanceof String)) && 
          (NumberUtils.isNumber(companionValue.toString())) && 
          (NumberUtils.isNumber(expCompanionValue.toString())))
        {
          BigDecimal expNumber = new BigDecimal(expCompanionValue.toString());
          companionValue = new BigDecimal(companionValue.toString());
          expCompanionValue = expNumber;
        }
      }
      catch (Exception e) {}
      // Values that are not Comparable fall back to their string form.
      @SuppressWarnings("rawtypes")
	Comparable comparableCompanion = companionValue instanceof Comparable ? (Comparable)companionValue : ObjectUtils.toString(companionValue);
      
      @SuppressWarnings("rawtypes")
	Comparable comparableExpCompanion = expCompanionValue instanceof Comparable ? (Comparable)expCompanionValue : ObjectUtils.toString(expCompanionValue);
      // lt accepts only sign -1, lteq accepts -1 or 0, gt only 1, and gteq 1 or 0. A predicate
      // outside this list leaves companionOk true.
      if ("lt".equals(predicate)) {
        companionOk = compare(comparableCompanion, -1, comparableExpCompanion, -1);
      } else if ("lteq".equals(predicate)) {
        companionOk = compare(comparableCompanion, -1, comparableExpCompanion, 0);
      } else if ("gt".equals(predicate)) {
        companionOk = compare(comparableCompanion, 1, comparableExpCompanion, 1);
      } else if ("gteq".equals(predicate)) {
        companionOk = compare(comparableCompanion, 1, comparableExpCompanion, 0);
      }
    }
    return companionOk;
  }
  @SuppressWarnings("unchecked")
  private static boolean compare(Comparable value1, int allowedSign1, Comparable value2, int allowedSign2)
  {
    // signum normalizes any compareTo magnitude: a String compareTo result of 7 becomes 1. With
    // gteq, companion 5 and expected 3, the sign 1 matches and the result is true.
    int signum = Integer.signum(value1.compareTo(value2));
    if ((signum != allowedSign1) && (signum != allowedSign2)) {
      return false;
    }
    return true;
  }
}
