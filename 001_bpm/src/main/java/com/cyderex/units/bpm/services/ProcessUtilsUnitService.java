/*
 * Runs one of three process-management actions, chosen by the descriptor's Mode value, and then
 * reports the managed process OIDs and UUIDs in an ExtendedOperationUnitBean. Each action reads
 * its inputs from the local context under keys prefixed with this unit's id. Each action goes
 * through a process controller created from bpManager for this unit. A failure is logged and then
 * either rethrown or, inside an operation, turned into an error result that carries an errorInfo
 * session bean.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.IProcessController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ProcessUtilsUnitService extends AbstractBPUnitService {

    /**
     * Read once at construction; a value matching none of the three known modes makes
     * createUnitBean skip straight to the managed-process entries.
     */
    private String mode;

    public ProcessUtilsUnitService(String id, RTXManager rtxManager, Element descr) throws RTXException {
        super(id, rtxManager, descr);
        mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
    }

    public Object createUnitBean(Map localCtx, Map sessionCtx) throws RTXException {
        ExtendedOperationUnitBean unit = new ExtendedOperationUnitBean();
        try {
            if ("cancelProcessInstance".equals(mode)) {
                final String[] processInstanceOids = BeanHelper.asStringArray(localCtx
                        .get(getId() + ".processInstanceOids"));
                if (!ArrayUtils.isEmpty(processInstanceOids)) {
                    final IProcessController processController = bpManager.createProcessController(this);
                    // Instances are cancelled one at a time in array order; blank entries are not
                    // filtered here, unlike in deleteProcess mode.
                    for (int i = 0; i < processInstanceOids.length; i++) {
                        processController.cancelProcessInstance(processInstanceOids[i], localCtx, sessionCtx);
                    }
                }
            } else if ("deleteProcess".equals(mode)) {
                final IProcessController processController = bpManager.createProcessController(this);
                // Blank OIDs are dropped first, so an input such as {"12", "", null} becomes
                // {"12"}; instances are deleted before processes, and each list is skipped on its
                // own when empty.
                final String[] processInstanceOids = removeNullValues(BeanHelper.asStringArray(localCtx
                        .get(getId() + ".processInstanceOids")));
                if (!ArrayUtils.isEmpty(processInstanceOids)) {
                    processController.deleteProcessInstances(processInstanceOids, localCtx, sessionCtx);
                }
                final String[] processOids = removeNullValues(BeanHelper
                        .asStringArray(localCtx.get(getId() + ".processOids")));
                if (!ArrayUtils.isEmpty(processOids)) {
                    processController.deleteProcesses(processOids, localCtx, sessionCtx);
                }
            } else if ("assignActivity".equals(mode)) {
                String acInstanceOid = BeanHelper.asString(localCtx.get(getId() + ".activityInstanceOid"));
                if (!StringUtils.isBlank(acInstanceOid)) {
                    String userOid = BeanHelper.asString(localCtx.get(getId() + ".userOid"));
                    // The literal marker string becomes a real null, so the controller receives
                    // null for the user rather than the marker text.
                    if ("$$NULL$$".equals(userOid))
                        userOid = null;
                    String groupOid = BeanHelper.asString(localCtx.get(getId() + ".groupOid"));
                    if ("$$NULL$$".equals(groupOid))
                        groupOid = null;
                    bpManager.createProcessController(this).assignActivity(acInstanceOid, groupOid, userOid, localCtx,
                        sessionCtx);
                }
            }
            // Only reached when the selected action did not throw, so an error result carries no
            // managed-process entries.
            unit.put("managedProcessOids", getManagedProcessOIDs(localCtx, sessionCtx));
            unit.put("managedProcessUUIDs", getManagedProcessUUIDs());
        } catch (Throwable t) {
            logError("Unable to execute the process utils unit service", t);
            // Outside an operation the error propagates as an RTXException; it is reported through
            // the bean only when the flag is exactly Boolean.TRUE.
            if (!Boolean.TRUE.equals(localCtx.get("com.cyderex.rtx.IN_OPERATION")))
                throw new RTXException(t);
            // The current time in the key gives each error bean its own name; it is kept for the
            // request's duration.
            final SessionBean errorInfo = new SessionBean("error" + System.currentTimeMillis(), sessionCtx);
            errorInfo.setRequestDuration(true);
            errorInfo.put("errorMessage", t.getMessage());
            errorInfo.put("exception", t);
            unit.setResultCode("error");
            unit.setErrorMessage(t.getMessage());
            unit.setException(t);
            unit.put("errorInfo", errorInfo);
        }
        return unit;
    }

    /**
     * Keeps non-blank entries in their original order; null, empty and whitespace-only strings are
     * all dropped, so an all-blank input yields an empty array.
     */
    private String[] removeNullValues(final String[] values) {
        final List result = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            if (!StringUtils.isBlank(values[i]))
                result.add(values[i]);
        }
        return (String[]) result.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
}
