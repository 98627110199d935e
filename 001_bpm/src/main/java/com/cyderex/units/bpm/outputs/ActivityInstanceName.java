/*
 * Turns a query column into a display name for an activity instance, and resolves that name
 * lazily. getValue pairs the row's own column value with the value of the sibling output whose id
 * is "activityInstanceOid", and wraps both in a DeferredValue. computeValue runs only when that
 * object is rendered with toString. computeValue prefers a non-blank stored name; otherwise it
 * loads the instance through Hibernate and asks the message resolver for its name. Results are
 * memoized in a map kept in the local context, so rows that share an oid cost one lookup.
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

public class ActivityInstanceName extends OutputTransformer {

    private static final Logger logger = new Logger(LogFactory
            .getLog(ActivityInstanceName.class));
    /**
     * Key under which the oid-to-name map is stored in localContext; the map lives as long as that
     * context object does.
     */
    private static final String ACTIVITY_INSTANCE_NAMES_CACHE_KEY = "com.cyderex.bpm.ACTIVITY_INSTANCE_NAMES_CACHE";

    /**
     * @param output
     * @param outputs
     * @param rtx
     */
    public ActivityInstanceName(DataProvider.Output output, List outputs, RTXManager rtx) throws RTXException{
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
        // The transformed column itself supplies the default name; when it is non-blank,
        // computeValue returns it unchanged and no lookup happens.
        String defName = BeanHelper.asString(tuple[output.index]);
        Object processInstanceOid = null;
        // Scans the sibling outputs for the one with id "activityInstanceOid" and takes its value
        // from the same row; if none matches, the oid stays null and computeValue returns null.
        for (Iterator iter = outputs.iterator(); iter.hasNext();) {
            DataProvider.Output keyOutput = (DataProvider.Output) iter.next();
            if ("activityInstanceOid".equals(keyOutput.id)) {
                processInstanceOid = tuple[keyOutput.index];
                break;
            }
        }
        // Nothing is computed here: the returned object captures the contexts and defers the
        // database work until it is printed.
        return new DeferredValue(processInstanceOid, defName, localContext,
                sessionContext, rtx);
    }

    /**
     * For internal use only.
     */
    private static class DeferredValue implements Serializable {

        private static final long serialVersionUID = 1L;
        private String defName;
        private Object activityInstanceOid;
        /**
         * The contexts and manager are transient, so after deserialization they are null; toString
         * then succeeds only if value was already computed before serializing.
         */
        private transient Map localContext;
        private transient Map sessionContext;
        private transient RTXManager rtx;
        /**
         * Memoized result. A null result, such as for a blank oid, is not remembered, so
         * computeValue is called again on every toString.
         */
        private String value;

        /**
         * @param activityInstanceOid
         * @param defName
         * @param localContext
         * @param sessionContext
         * @param rtx
         */
        DeferredValue(Object activityInstanceOid, String defName,
                Map localContext, Map sessionContext, RTXManager rtx) {
            this.activityInstanceOid = activityInstanceOid;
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
                    // The locale is read from the local context under the Struts key; a missing
                    // entry gives null, which is passed on to the message resolver as is.
                    Locale locale = (Locale) localContext
                            .get("com.cyderex.struts.LOCALE");
                    value = computeValue(activityInstanceOid, defName, locale,
                            localContext, sessionContext, rtx);
                }
                // Renders a null name as an empty string.
                return StringUtils.defaultString(value);
            } catch (Exception e) {
                // toString cannot throw checked exceptions, so RTXException and any other
                // exception are wrapped unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Given an activity instance returns its name.
     * 
     * @param instanceOid
     * @param defaultName
     * @param locale
     * @param localContext
     * @param sessionContext
     * @param rtx
     * @return the name of the activity instance
     * @throws RTXException
     */
    public static String computeValue(Object instanceOid, String defaultName,
            Locale locale, Map localContext, Map sessionContext, RTXManager rtx)
            throws RTXException{
        if (!StringUtils.isBlank(defaultName)) {
            return defaultName;
        }
        if (BeanHelper.isNullOrEmptyString(instanceOid)) {
            return null;
        }
        // The cache is created on first use and shared by every computeValue call on the same
        // localContext. A null name is cached too, because containsKey is tested rather than the
        // stored value.
        Map cache = (Map) localContext.get(ACTIVITY_INSTANCE_NAMES_CACHE_KEY);
        if (cache == null) {
            cache = new HashMap();
            localContext.put(ACTIVITY_INSTANCE_NAMES_CACHE_KEY, cache);
        }
        if (cache.containsKey(instanceOid)) { return (String) cache
                .get(instanceOid); }
        HibernateService hbService = null;
        Session hbSession = null;
        boolean inTransaction = false;
        Object activityInstance = null;
        try {
            BPManager bpmManager = BPManager.get(rtx);
            hbService = bpmManager.getHibernateService();
            // Reuses a session bound to a running transaction when there is one. Only a session
            // opened here is closed in finally, since closing the transaction's session would cut
            // off the caller's work.
            hbSession = hbService.locateTransactionSession(localContext);
            if (hbSession != null) {
                inTransaction = true;
            } else {
                hbSession = hbService.openSession(localContext, sessionContext);
            }
            BPHelper bpHelper = new BPHelper(bpmManager);
            activityInstance = bpHelper.getActivityInstanceByOid(instanceOid,
                    hbSession);
            ExecutionContext exeCtx = new ExecutionContext(localContext,
                    sessionContext, hbSession, bpmManager);
            String instanceName = exeCtx
                    .getMessageResolver()
                    .getActivityInstanceName(activityInstance, locale);
            cache.put(instanceOid, instanceName);
            return instanceName;
        } catch (Throwable e) {
            logger.error("An error occurred computing the activity instance name",
                    e);
            // If the instance itself could not be loaded there is nothing to build a name from, so
            // control leaves the try block and reaches the placeholder return below.
            if (activityInstance != null) {
                try {
                    BPHelper bpHelper = new BPHelper(BPManager.get(rtx));
                    Object activityType = bpHelper.getConnectedObject(
                            activityInstance, "activityInstance2ActivityType");
                    String instanceName = bpHelper.getAttributeValue(
                            activityType, "activityTypeName")
                            + " # " + instanceOid;
                    cache.put(instanceOid, instanceName);
                    return instanceName;
                } catch (Throwable t) {
                    throw new RTXException(
                            "Unable to compute name for activity instance '"
                                    + instanceOid + "'", e);
                }
            }
        } finally {
            if (hbSession != null && !inTransaction) {
                try {
                    hbSession.close();
                } catch (Throwable e) {
                    logger.error("Could not close the Hibernate session", e);
                }
            }
        }
        // Reached only when loading failed before activityInstance was set; for oid 42 this gives
        // "<activity[42]>".
        return "<activity[" + instanceOid + "]>";
    }

}
