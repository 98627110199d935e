/*
 * Sanitizes a field's HTML value in place using an OWASP HTML sanitizer policy that is built once
 * for each rule instance. The constructor collects the text of each HTML5DataAttribute child in
 * the descriptor. The nested helper merges those names, allowed on every element, with fixed
 * policies for blocks, formatting, images, styles, tables, links, HTML5 elements, common
 * attributes and ARIA attributes. Validation replaces the value with the sanitized string and
 * returns CONTINUE. It never adds an error.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.owasp.html.AttributePolicy;
import org.owasp.html.CssSchema;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class HTMLSanitizerValidationRuleService
  extends AbstractFieldValidationRuleService
{
  /**
   * Built once in the constructor and reused by every validate call on this instance.
   */
  private final PolicyFactory policy;
  
  public HTMLSanitizerValidationRuleService(String id, RTXManager mgr, Element descr)
    throws RTXException
  {
    super(id, mgr, descr);
    List allowAttributes = new ArrayList();
    // Each child's text becomes one attribute name allowed on every element. With no children the
    // list stays empty, and only the fixed policies decide which attributes survive.
    List children = DescriptorHelper.getChildren(descr, "HTML5DataAttribute", false, this);
    if (children.size() > 0)
    {
      Iterator iterator = children.iterator();
      while (iterator.hasNext())
      {
        Element current = (Element)iterator.next();
        allowAttributes.add(current.getText());
      }
    }
    // Later descriptor changes have no effect on this instance, because the names are read only
    // here.
    this.policy = HTMLSanitizerValidationRuleService.PolicyFactoryHelper.toFactory(allowAttributes);
  }
  
  public NextValidationPolicy validate(RTXField field)
    throws RTXException
  {
    // The value must be a String, or the cast throws ClassCastException.
    String untrustedHTML = (String)field.getValue();
    String cleanValue = this.policy.sanitize(untrustedHTML);
    // Overwrites the raw input, so rules later in the chain see only the sanitized markup.
    field.setValue(cleanValue);
    return NextValidationPolicy.CONTINUE;
  }
  
  private static final class PolicyFactoryHelper
  {
    /**
     * Keeps only non-negative whole numbers and cuts a decimal part at the first dot: "12" gives
     * "12" and "12.5" gives "12". "", ".5" and "-3" give null, which makes the sanitizer drop the
     * attribute.
     */
    private static final AttributePolicy INTEGER = new AttributePolicy()
    {
      public String apply(String elementName, String attributeName, String value)
      {
        int i = 0;
        int n = value.length();
        if (n == 0) {
          return null;
        }
        for (; i < n; i++)
        {
          char ch = value.charAt(i);
          if (ch == '.')
          {
            if (i == 0) {
              return null;
            }
            // Characters after the dot are never checked, so "3.abc" also yields "3".
            return value.substring(0, i);
          }
          if (('0' > ch) || (ch > '9')) {
            return null;
          }
        }
        return value;
      }
    };
    /**
     * Lets these four elements stay in the output even when they carry no attributes.
     */
    private static final PolicyFactory COMMON_ELEMENTS = 
      new HtmlPolicyBuilder()
      .allowWithoutAttributes(new String[] { "span", "pre", "address", "noscript" }).toFactory();
    /**
     * These attribute names are allowed on any element that some other policy in the union lets
     * through.
     */
    private static final PolicyFactory COMMON_ATTRIBUTES = 
      new HtmlPolicyBuilder()
      .allowAttributes(new String[] { "color", "tabindex", "align", "style", "role", "lang", "translate", "dir", "class", "id", "title" })
      .globally().toFactory();
    /**
     * Widens the sanitizer's default CSS property set with display, cursor, left and top.
     */
    private static final PolicyFactory COMMON_STYLE_PROPERTIES = 
      new HtmlPolicyBuilder()
      .allowStyling(CssSchema.union(new CssSchema[] { CssSchema.DEFAULT, CssSchema.withProperties(
      
        Arrays.asList(new String[] { "display", "cursor", "left", "top" })) })).toFactory();
    /**
     * border, cellpadding and cellspacing on table, and colspan and rowspan on td, pass only
     * through INTEGER, so a value like "2px" drops the attribute. allowTextIn lets text appear
     * directly inside table.
     */
    private static final PolicyFactory TABLES = 
      new HtmlPolicyBuilder()
      .allowStandardUrlProtocols()
      .allowElements(new String[] { "table", "tr", "td", "th", "colgroup", "caption", "col", "thead", "tbody", "tfoot" })
      .allowAttributes(new String[] { "summary" }).onElements(new String[] { "table" })
      .allowAttributes(new String[] { "border", "cellpadding", "cellspacing" })
      .matching(INTEGER).onElements(new String[] { "table" })
      .allowAttributes(new String[] { "height" }).onElements(new String[] { "table" })
      .allowAttributes(new String[] { "width" }).onElements(new String[] { "table", "td" })
      .allowAttributes(new String[] { "align", "valign" }).onElements(new String[] { "table", "tr", "td", "th", "colgroup", "col", "thead", "tbody", "tfoot" })
      .allowTextIn(new String[] { "table" }).allowAttributes(new String[] { "colspan", "rowspan" }).matching(INTEGER).onElements(new String[] { "td" })
      .toFactory();
    /**
     * allowStandardUrlProtocols limits href to http, https and mailto URLs. target is allowed
     * without any check on its value.
     */
    private static final PolicyFactory LINKS = 
      new HtmlPolicyBuilder().allowStandardUrlProtocols()
      
      .allowElements(new String[] { "a" })
      .allowAttributes(new String[] { "href", "target" })
      .onElements(new String[] { "a" })
      .toFactory();
    /**
     * Allows only the elements themselves. Attributes on them come from the global policies merged
     * in toFactory.
     */
    private static final PolicyFactory HTML5 = 
      new HtmlPolicyBuilder()
      .allowElements(new String[] { "pre", 
      "article", "aside", "bdi", "details", "dialog", "figcaption", "figure", "footer", "header", "main", 
      "mark", "menuitem", "meter", "nav", "progress", "rp", "rt", "ruby", "section", "time", "wbr", "datalist", 
      "output", "canvas", "audio", "embed", "source", "track", "video", "summary", "time" })
      .toFactory();
    
    private static final PolicyFactory ARIA_ATTRIBUTES = new HtmlPolicyBuilder()
      .allowAttributes(new String[] { "aria-label", "aria-labelledby", "aria-expanded", "aria-hidden" })
      .globally().toFactory();
    
    /**
     * Wraps the configured data attribute names in a global attribute policy and unions it with
     * every fixed policy. An element or attribute survives if any of the merged policies allows
     * it.
     */
    static PolicyFactory toFactory(List allowAttributes)
    {
      PolicyFactory dataAttributes = 
        new HtmlPolicyBuilder().allowAttributes((String[])allowAttributes.toArray(new String[0]))
        .globally().toFactory();
      

      return Sanitizers.BLOCKS.and(Sanitizers.FORMATTING).and(Sanitizers.IMAGES).and(Sanitizers.STYLES)
        .and(TABLES).and(LINKS).and(COMMON_ELEMENTS)
        .and(HTML5).and(COMMON_ATTRIBUTES)
        .and(ARIA_ATTRIBUTES)
        .and(COMMON_STYLE_PROPERTIES)
        .and(dataAttributes);
    }
  }
}
