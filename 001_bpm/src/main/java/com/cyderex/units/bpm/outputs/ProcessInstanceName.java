/*
 * Turns a query column into a display name for a process instance, and resolves that name lazily.
 * getValue finds the row's process oid among the sibling outputs, either by key flag or by a
 * shared name prefix. It wraps that oid, together with the row's stored name, in a DeferredValue
 * whose toString calls computeValue. computeValue accepts either a process oid or an activity oid,
 * maps an activity to its process, and resolves the name through the message resolver. Names are
 * memoized by process oid in a map kept in the local context. Callers that already hold a
 * Hibernate session can pass it in, so no session is opened or closed for them.
 */
package com.cyderex.units.bpm.outputs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.OutputTransformer;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class ProcessInstanceName extends OutputTransformer {

    private static final Logger logger = new Logger(LogFactory
            .getLog(ProcessInstanceName.class));
    /**
     * Key of the map from process oid to name, stored in localContext and living as long as that
     * context object does.
     */
    private static final String PROCESS_INSTANCE_NAMES_CACHE_KEY = "com.cyderex.bpm.PROCESS_INSTANCE_NAMES_CACHE";

    /**
     * @param output
     * @param outputs
     * @param rtx
     */
    public ProcessInstanceName(DataProvider.Output output, List outputs, RTXManager rtx) throws RTXException{
        super(output, outputs, rtx);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cyderex.rtx.db.OutputTransformer#getValue(java.lang.Object[],
     *      java.util.Map, java.util.Map)
     */
    protected Object getValue(Object[] tuple, Map localContext,
            Map sessionContext) throws RTXException{
        // A non-blank value in the transformed column wins over any lookup.
        String defName = BeanHelper.asString(tuple[output.index]);
        Object processInstanceOid = null;
        for (Iterator iter = outputs.iterator(); iter.hasNext();) {
            DataProvider.Output keyOutput = (DataProvider.Output) iter.next();
            // When this output has no prefix, the oid comes from the first unprefixed output
            // flagged as key; prefixed outputs are skipped.
            if (output.namePrefix == null && keyOutput.namePrefix == null) {
                if (!keyOutput.key) {
                    continue;
                }
                processInstanceOid = tuple[keyOutput.index];
                break;
            }
            if (output.namePrefix == null) {
                continue;
            }
            // With a prefix, the oid comes from the first output, in list order, whose name is the
            // prefix plus a suffix containing no underscore; for prefix "pi_", "pi_oid" matches
            // but "pi_def_oid" does not.
            if (keyOutput.name.startsWith(output.namePrefix)
                    && keyOutput.name.substring(output.namePrefix.length())
                            .indexOf('_') == -1) {
                processInstanceOid = tuple[keyOutput.index];
                break;
            }
        }
        // If no output matched, the oid is null, so the rendered name is the stored name or else
        // an empty string.
        return new DeferredValue(processInstanceOid, defName, localContext,
                sessionContext, rtx);
    }

    /**
     * For internal use only.
     */
    private static class DeferredValue implements Serializable {

        private static final long serialVersionUID = 1L;
        private String defName;
        private Object processInstanceOid;
        /**
         * Transient like their counterparts in the activity transformer: after deserialization,
         * toString works only if value was already set.
         */
        private transient Map localContext;
        private transient Map sessionContext;
        private transient RTXManager rtx;
        private String value;

        /**
         * @param processInstanceOid
         * @param defName
         * @param localContext
         * @param sessionContext
         * @param rtx
         */
        DeferredValue(Object processInstanceOid, String defName,
                Map localContext, Map sessionContext, RTXManager rtx) {
            this.processInstanceOid = processInstanceOid;
            this.defName = defName;
            this.localContext = localContext;
            this.sessionContext = sessionContext;
            this.rtx = rtx;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        public String toString() {
            try {
                if (value == null) {
                    Locale locale = (Locale) localContext
                            .get("com.cyderex.struts.LOCALE");
                    // The oid found by getValue is always treated as a process oid, and no session
                    // is given, so computeValue finds or opens one itself.
                    value = computeValue(processInstanceOid, defName, locale, true,
                            localContext, sessionContext, null, rtx);
                }
                return StringUtils.defaultString(value);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Given a process instance returns its name.
     * @param instanceOid (process instance "oid" or activity instance "oid")
     * @param defaultName
     * @param locale
     * @param isProcessInstanceOid (specifies if the "instanceOid" is a "process instance oid" or an "activity instance oid")
     * @param localContext
     * @param sessionContext
     * @param hbSession
     * @param rtx
     * @return the name of the process instance
     * @throws RTXException
     */
    public static String computeValue(Object instanceOid, String defaultName,
            Locale locale, boolean isProcessInstanceOid, Map localContext, Map sessionContext,
            Session hbSession, RTXManager rtx)
            throws RTXException{
        if (!StringUtils.isBlank(defaultName)) {
            return defaultName;
        }
        if (BeanHelper.isNullOrEmptyString(instanceOid)) {
            return null;
        }
        Map cache = (Map) localContext
                .get(PROCESS_INSTANCE_NAMES_CACHE_KEY);
        if (cache == null) {
            cache = new HashMap();
            localContext.put(PROCESS_INSTANCE_NAMES_CACHE_KEY, cache);
        }
        // The early cache hit applies only to process oids; an activity oid is never a cache key,
        // so it is first resolved to its process oid below.
        if (isProcessInstanceOid && cache.containsKey(instanceOid)) {
            return (String) cache.get(instanceOid);
        }
        HibernateService hbService = null;
        // A session supplied by the caller, like a located transaction session, counts as owned
        // elsewhere and is never closed here; only a session opened in this call is closed in
        // finally.
        boolean inTransaction = hbSession != null;
        Object processInstance = null;
        try {
            BPManager bpmManager = BPManager.get(rtx);
            hbService = bpmManager.getHibernateService();
            if (hbSession == null) {
                hbSession = hbService.locateTransactionSession(localContext);
                if (hbSession != null) {
                    inTransaction = true;
                } else {
                    hbSession = hbService.openSession(localContext, sessionContext);
                }
            }
            ExecutionContext exeCtx = new ExecutionContext(localContext,
                    sessionContext, hbSession, bpmManager);
            BPHelper bpHelper = new BPHelper(bpmManager);
            if (isProcessInstanceOid) {
                processInstance = bpHelper.getProcessInstanceByOid(instanceOid,
                        hbSession);
            } else {
                Object activityInstance = bpHelper.getActivityInstanceByOid(instanceOid,
                        hbSession);
                processInstance = bpHelper.getProcessInstance(activityInstance);
            }
            if (!isProcessInstanceOid) {
                // instanceOid is replaced by the process oid, so the cache check and the cache
                // entry use it, and so does the fallback name if a later step fails. Two
                // activities of one process therefore share one lookup.
                instanceOid = bpHelper
                        .getProcessInstanceOid(processInstance);
                if (cache.containsKey(instanceOid)) {
                    return (String) cache.get(instanceOid);
                }
            }
            String instanceName = exeCtx
                    .getMessageResolver()
                    .getProcessInstanceName(processInstance, locale);
            cache.put(instanceOid, instanceName);
            return instanceName;
        } catch (Throwable e) {
            // Failures are logged and, if the process instance was loaded, replaced by the
            // process's name plus oid, for example "Order handling # 7". If building that name
            // fails too, an RTXException is thrown with the second failure as its cause.
            logger.error("An error occurred computing the process instance name",
                    e);
            // When loading failed, processInstance is still null and control reaches the
            // placeholder below.
            if (processInstance != null) {
                try {
                    BPHelper bpHelper = new BPHelper(BPManager.get(rtx));
                    Object process = bpHelper.getConnectedObject(processInstance,
                            "processInstance2Process");
                    String instanceName = bpHelper.getAttributeValue(process,
                            "processName")
                            + " # " + instanceOid;
                    cache.put(instanceOid, instanceName);
                    return instanceName;
                } catch (Throwable t) {
                    throw new RTXException(
                            "Unable to compute name for process instance '"
                                    + instanceOid + "'", t);
                }
            }
        } finally {
            // Closes only a session opened in this call; an error on close is logged and does not
            // replace the result already returned.
            if (hbSession != null && !inTransaction) {
                try {
                    hbSession.close();
                } catch (Throwable e) {
                    logger.error("Could not close the Hibernate session", e);
                }
            }
        }
        // Placeholder used when nothing could be loaded, for example "<process[7]>"; instanceOid
        // may still be the caller's activity oid if mapping to the process did not complete.
        return "<process[" + instanceOid + "]>";
    }

}
