/*
 * Copies the parameters named in the descriptor from the operation context into the result bean,
 * one bean entry per parameter, using each parameter's default value when the context lacks one.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ParameterCollectorUnitService extends AbstractService implements
        RTXOperationUnitService {
    private List parameters;

    public ParameterCollectorUnitService(String id, RTXManager mgr,
            Element descr) throws RTXException {
        super(id, mgr, descr);
        // Each Parameter element's text is the context key and its value attribute the default.
        this.parameters = DescriptorHelper.getChildren(descr, "Parameter",
                false, this);
    }

    public Object execute(Map operationContext, Map sessionContext)
            throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        for (Iterator it = this.parameters.iterator(); it.hasNext();) {
            Element param = (Element) it.next();
            String parameterName = param.getText();
            String defValue = param.valueOf("@value");
            Object retrieved = operationContext.get(parameterName);
            // The default applies only to a null value and only if it is not blank; an empty
            // string found in the context is kept, and a missing value without default is stored
            // as null.
            if (retrieved == null && !StringUtils.isBlank(defValue)) {
                retrieved = defValue;
            }
            bean.put(parameterName, retrieved);
            // The level check avoids building the message when debug logging is off.
            if (this.getLog().isDebugEnabled()) {
                this.logDebug(new StringBuffer().append(parameterName).append(
                        "=").append(
                        ArrayUtils.toString(BeanHelper.asString(retrieved))).toString());
            }
        }
        return bean;
    }

    public void dispose() {
        return;
    }

}
