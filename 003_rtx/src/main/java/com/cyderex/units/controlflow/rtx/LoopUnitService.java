/*
 * Runs a loop one iteration per execution: each call reads the "<id>.array" input and the
 * "<id>.currentIndex" counter kept in the operation context, advances the index and either emits
 * the next element with result "success.next" or ends the loop. The LoopHandler is told when an
 * iteration starts and when the loop ends, and the end clears the counter so the next run of the
 * loop starts at index 0. A "<id>.breakLoop" value of "true" ends the loop early.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LoopHandler;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class LoopUnitService extends AbstractService implements
        RTXOperationUnitService {
    /**
     * From IterationSize; 0, also the value for missing or non-numeric text, means no cap.
     */
    private int maxSize;

    public LoopUnitService(String id, RTXManager mgr, Element descr) {
        super(id, mgr, descr);
        this.maxSize = NumberUtils.toInt(descr.valueOf("IterationSize"));
    }

    public Object execute(Map operationContext, Map sessionContext)
            throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        boolean breakLoop = "true".equals(BeanHelper.asString(operationContext
                .get(new StringBuffer().append(getId()).append(".breakLoop").toString())));
        Object[] objs = this.getArray(operationContext, new StringBuffer().append(
                getId()).append(".array").toString());
        // A missing index reads as -1, so the first execution yields index 0.
        int lastIdx = NumberUtils.toInt(BeanHelper.asString(operationContext
                .get(new StringBuffer().append(getId()).append(".currentIndex")
                        .toString())), -1);
        int count = objs.length;
        // An array of 10 with IterationSize 3 gives 3 iterations.
        if (this.maxSize > 0) {
            count = Math.min(this.maxSize, count);
        }
        // With no elements the count comes from "<id>.iterationCount", giving a counted loop that
        // emits only "index".
        if (count <= 0) {
            count = NumberUtils.toInt(BeanHelper.asString(operationContext
                    .get(new StringBuffer().append(getId())
                            .append(".iterationCount").toString())), 0);
        }
        lastIdx++;
        if (count > 0 && lastIdx < count && !breakLoop) {
            // Another iteration
            LoopHandler.get(operationContext).startLoop(getId(), operationContext);
            // Output parameters
            if (!ArrayUtils.isEmpty(objs)) {
                // A null element is emitted as ObjectUtils.NULL rather than null.
                bean.put("next", this.normalize(objs[lastIdx]));
            }
            for (Iterator it = this.getDescriptor().elementIterator(
                    "SecondaryArray"); it.hasNext();) {
                Element secArrayElem = (Element) it.next();
                String paramId = secArrayElem.attributeValue("id", "");
                Object[] secObjs = this.getArray(operationContext, paramId);
                // A secondary array shorter than the current index yields no value for its
                // parameter.
                if (lastIdx < secObjs.length) {
                    bean.put(paramId, this.normalize(secObjs[lastIdx]));
                }
            }
            Integer lastObj = new Integer(lastIdx);
            operationContext.put(new StringBuffer().append(getId()).append(
                    ".currentIndex").toString(), lastObj);
            bean.setResultCode("success.next");
            bean.put("index", lastObj);

        } else {
            // finished
            String resultCode = "success.end";
            if (breakLoop) {
                bean.put("loopBroken", Boolean.TRUE);
                String breakCode = "success.break";
                // "success.break" is used only when a primary outgoing link exists for it;
                // otherwise a broken loop still ends with "success.end".
                if (getManager().getOperationContextService(getId())
                        .getPrimaryOutgoingLink(breakCode) != null) {
                    resultCode = breakCode;
                }
            }
            LoopHandler.get(operationContext).endLoop(getId());
            operationContext.remove(new StringBuffer().append(getId()).append(
                    ".currentIndex").toString());
            bean.setResultCode(resultCode);
            // On a normal end the reported index is one past the last element: 3 iterations end
            // with index 3.
            bean.put("index", new Integer(lastIdx));
        }
        return bean;
    }

    private Object normalize(Object object) {
        return object != null ? object : ObjectUtils.NULL;
    }

    private Object[] getArray(Map operationContext, String id) {
        Object input = operationContext.get(id);
        if (input instanceof Object[]) {
            return (Object[]) input;
        }
        return BeanHelper.asObjectArray(input);
    }

    public void dispose() {
        return;
    }

}
