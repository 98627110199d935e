/*
 * Checks a form's reCAPTCHA token on the server. The token the browser posted is sent, together
 * with the configured secret, to a verify endpoint. The "success" flag in the JSON reply decides
 * the outcome: on failure the field gets the rule's bundle-key error and SKIP is returned, and on
 * success CONTINUE is returned. Transport and parse failures are rethrown as RTXException.
 */
package com.cyderex.units.content.rtx.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RecaptchaValidationRuleService extends AbstractFieldValidationRuleService {

  /**
   * Read once from the required SecretKey descriptor child and sent with every verification
   * request.
   */
  private final String secretKey;

  public RecaptchaValidationRuleService(String id, RTXManager mgr,
      Element descr) throws RTXException {
    super(id, mgr, descr);
    secretKey = DescriptorHelper.getChildValue(descr, "SecretKey", true, this);
  }

  @Override
  public NextValidationPolicy validate(RTXField field) throws RTXException {
    RTXForm form = field.getForm();
    // The token is read from the servlet request stored in the form context, not from the field's
    // own value.
    HttpServletRequest request = (HttpServletRequest) form.getFormContext().get("HTTP_SERVLET_REQUEST");
    String response = request.getParameter("g-recaptcha-response");
    // Verify the reCAPTCHA response.
    HttpClient client = new HttpClient();
    // A non-empty recaptcha.verifyUrl configuration property overrides the endpoint; if it is
    // missing or empty, the default verify address is used.
    String url = StringUtils.defaultIfEmpty(getManager().getConfiguration().getStringProperty("recaptcha.verifyUrl"),
        "https://www.google.com/recaptcha/api/siteverify");
    PostMethod method = new PostMethod(url);
    method.addParameter("secret", secretKey);
    // A missing token is posted as an empty string, so the parameter is always present.
    method.addParameter("response", (response != null ? response : ""));
    try {
      client.executeMethod(method);
      String json = method.getResponseBodyAsString();
      ObjectMapper mapper = new ObjectMapper();
      JsonNode jsonObject = mapper.readTree(json);
      // The flag is compared as text, so only a value whose text is "true" passes. If "success" is
      // absent, get returns null and the call throws, which the catch below wraps.
      String result = jsonObject.get("success").asText();
      if (!result.equals("true")) {
        field.addError(getBundleKey());
        return NextValidationPolicy.SKIP;
      }
    } catch (Exception e) {
      throw new RTXException(e);
    } finally {
      // Runs on success, failure and exception alike, so the connection is released on every path.
      method.releaseConnection();
    }
    return NextValidationPolicy.CONTINUE;
  }
}
