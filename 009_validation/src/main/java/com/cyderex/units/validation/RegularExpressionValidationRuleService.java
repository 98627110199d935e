/*
 * Rejects a non-blank field input that has no match for a configured Perl5 regular expression.
 * Blank input passes. The constructor wraps the pattern in Perl match syntax, adding the i flag
 * when IgnoreCase is "true".
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.dom4j.Element;

public class RegularExpressionValidationRuleService
  extends AbstractFieldValidationRuleService
{
  private final String regexp;
  
  public RegularExpressionValidationRuleService(String id, RTXManager mgr, Element descr)
    throws RTXException
  {
    super(id, mgr, descr);
    // Regex "[0-9]+" with IgnoreCase becomes "/[0-9]+/i".
    String regex = "/" + DescriptorHelper.getChildValue(descr, "Regex", true, this) + "/";
    if ("true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this))) {
      regex = regex + "i";
    }
    this.regexp = regex;
  }
  
  public NextValidationPolicy validate(RTXField field)
    throws RTXException
  {
    if (getLog().isTraceEnabled()) {
      logTrace("Regular Expression: " + this.regexp);
    }
    String value = BeanHelper.asString(field.getInputValue());
    if (StringUtils.isBlank(value)) {
      return NextValidationPolicy.CONTINUE;
    }
    Perl5Util matcher = new Perl5Util();
    // A match anywhere in the input counts unless the pattern is anchored with ^ and $, so
    // "/[0-9]+/" accepts "ab1".
    if (!matcher.match(this.regexp, value))
    {
      field.addError(getBundleKey());
      return NextValidationPolicy.SKIP;
    }
    return NextValidationPolicy.CONTINUE;
  }
}
