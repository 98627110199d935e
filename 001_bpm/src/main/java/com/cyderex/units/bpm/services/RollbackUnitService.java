/*
 * Rolls back an activity instance by sending a rollback transition through the process controller,
 * then picks the unit's result code from the operation's outgoing links and the returned process.
 * Permission failures propagate as RTXException; other exceptions become an "error" result with an
 * errorInfo bean.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.exceptions.BPPermissionException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RollbackUnitService extends AbstractBPUnitService {

    public RollbackUnitService(String id, RTXManager rtxManager, Element descr) throws RTXException {
        super(id, rtxManager, descr);
    }

    public Object createUnitBean(Map localCtx, Map sessionCtx) throws RTXException {
        // Computed before the transition runs: a task OID in the local context marks the request
        // as coming from an activity module.
        final boolean inActivityModule = getTaskOid(localCtx, false) != null;
        Object activityInstanceOid = BeanHelper.asObject(localCtx.get(getId() + ".activityInstanceOid"));
        // The raw context value is converted to the type expected for an activity instance OID
        // before building the transition.
        activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid, "activityInstanceOid");
        ExtendedOperationUnitBean unit = new ExtendedOperationUnitBean();
        try {
            IProcessController controller = bpManager.createProcessController(this);
            ProcessTransition transition = ProcessTransition.createRollbackActivityTransition(activityInstanceOid);
            ProcessBean process = controller.handleProcessTransition(transition, localCtx, sessionCtx);
            // A configured "success" link wins; otherwise, only inside an activity module and when
            // the process asks to go home, the process's own result code is used, defaulting to
            // "success" when empty. In every other case the result code stays unset.
            if (getManager().getOperationContextService(getId()).getPrimaryOutgoingLink(
                "success") != null) {
                unit.setResultCode("success");
            } else if (inActivityModule && process.goToHome) {
                unit.setResultCode(StringUtils.defaultIfEmpty(process.resultCode, "success"));
            }
            return unit;
        } catch (RTXPermissionException ex) {
            throw new RTXException(ex);
        } catch (Exception ex) {
            return handleError(unit, localCtx, sessionCtx, ex);
        }
    }

    private Object handleError(ExtendedOperationUnitBean unit, Map localCtx, Map sessionCtx, Exception e) {
        unit.setResultCode("error");
        SessionBean error = new SessionBean("error" + System.currentTimeMillis(), sessionCtx);
        // The error bean is kept for the page's duration.
        error.setPageDuration(true);
        error.put("errorMessage", e.getMessage());
        error.put("exception", e);
        if (e instanceof BPPermissionException) {
            // Permission exceptions carry extra properties, which are copied into the error bean
            // next to the message and exception.
            error.putAll(((BPPermissionException) e).getProperties());
        }
        unit.put("errorInfo", error);
        return unit;
    }
}
