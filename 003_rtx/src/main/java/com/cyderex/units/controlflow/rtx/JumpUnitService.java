/*
 * Implements a jump unit that sends the flow to a collector unit and later brings it back to where
 * the jump started, restoring the operation context saved at that moment. A forward execution
 * pushes this unit's qualified id and a filtered copy of the context onto a JumpHistory kept in
 * the session context under the id stored at the "history" key. A backward execution reads the
 * newest origin and routes to it, either by setting the BACKWARD_JUMP flag with result
 * "forward.<origin>" or by registering a cross-project redirect. When the origin unit runs again
 * and finds the flag, execute restores the saved context and pops the history, so the order is
 * forward jump, backward jump, then re-execution of the origin.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.struts.actions.RedirectAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class JumpUnitService extends AbstractService implements
        RTXOperationUnitService {
    /**
     * Operation-context key whose value names the session entry that holds the JumpHistory; the
     * constructor registers it as a link-preserved parameter.
     */
    public static final String JUMP_HISTORY_PARAMETER = "history";

    /**
     * Flag put in the operation context by a backward jump; isBackwardJump removes and reads it,
     * so it triggers exactly one context restore.
     */
    public static final String BACKWARD_JUMP = "jumpBack";

    /**
     * Key of the map that carries backward parameter values, keyed by Parameter.name, from the
     * backward unit to the restoring origin unit.
     */
    public static final String BACKWARD_PARAMETERS = "com.cyderex.rtx.jump."
            + "BACKWARD_PARAMETERS";

    /**
     * Names of values taken from the current request that override the saved context after a
     * restore; holds only "ajax".
     */
    private static final List PASSED_PARAMETERS;

    /**
     * False only when the Direction child is exactly "backward".
     */
    private final boolean forward;

    private final boolean ignoreHistory;

    /**
     * Project part of a "project:unit" CollectorUnit value; stays null for a collector in the same
     * project, which selects the non-redirect branch.
     */
    private String collectorProjectId;

    /**
     * Either "" or the model id followed by a dot; prepended to this unit's id to form the origin
     * recorded in the history.
     */
    private String projectIdPrefix;

    private String collectorId;

    private List forwardParameters;

    private List backwardParameters;

    static {
        List passparams = new ArrayList();
        passparams.add("ajax");
        PASSED_PARAMETERS = Collections.unmodifiableList(passparams);
    }

    /**
     * Keeps two parallel stacks that are pushed and popped together, so in memory entry i of the
     * context stack is the snapshot taken for origin i.
     */
    private static class JumpHistory implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Qualified ids of jump origins; the last element is the most recent forward jump.
         */
        private Stack jumpStack = new Stack();

        private transient Stack contextStack = new Stack();

        /**
         * The saved contexts are not serialized, so a restored history gets an empty context for
         * each recorded jump.
         */
        private Object readResolve() {
            // Pushing one map per recorded jump keeps both stacks the same size, which
            // backwardJumpDone relies on when it pops both.
            contextStack = new Stack();
            for (int i = 0; i < jumpStack.size(); i++) {
                contextStack.push(new HashMap());
            }
            return this;
        }

        /**
         * Stores a copy, not the live map, and drops the history key, the backward flag and the
         * servlet request/response, so a later putAll restore cannot bring back these per-request
         * objects or a stale flag.
         */
        void jumpForward(String jumpStart, Map context) {
            jumpStack.push(jumpStart);
            if (context != null) {
                Map filtered = new HashMap(context);
                filtered.remove(JUMP_HISTORY_PARAMETER);
                filtered.remove(BACKWARD_JUMP);
                filtered.remove("HTTP_SERVLET_REQUEST");
                filtered.remove("HTTP_SERVLET_RESPONSE");
                contextStack.push(filtered);
            }
            else {
                // A null context still pushes an empty map to keep the two stacks aligned.
                contextStack.push(new HashMap());
            }
        }

        public String getLastJumpStart() {
            if (jumpStack.isEmpty()) {
                return null;
            }
            return BeanHelper.asString(jumpStack.lastElement());
        }

        /**
         * Returns the "mc" value of the newest snapshot, the module context current at the forward
         * jump; restore uses it to decide which sub-contexts stay open.
         */
        public String getLastJumpModuleContextValue() {
            if (contextStack.isEmpty()) {
                return null;
            }
            return BeanHelper.asString(((Map) contextStack.lastElement())
                    .get("mc"));
        }

        public Map getLastContext() {
            if (contextStack.isEmpty()) {
                return null;
            }
            return ((Map) contextStack.lastElement());
        }

        /**
         * Pops both stacks together; does nothing when no jump is recorded.
         */
        public void backwardJumpDone() {
            if (jumpStack.isEmpty()) {
                return;
            }
            jumpStack.pop();
            contextStack.pop();
        }

        /**
         * Emptiness is judged by the jump stack alone.
         */
        boolean isEmpty() {
            return jumpStack.isEmpty();
        }
    }

    /**
     * Maps an operation-context key (id) to a key in the BACKWARD_PARAMETERS map (name); both come
     * from attributes of the descriptor element.
     */
    private static class Parameter {
        public final String id;

        public final String name;

        public Parameter(Element paramDescr) {
            id = paramDescr.valueOf("@id");
            name = paramDescr.valueOf("@name");
        }
    }

    public JumpUnitService(String id, RTXManager mgr, Element descr)
            throws RTXException {
        super(id, mgr, descr);
        // Without a model id the prefix is empty and the history key is registered with false;
        // with model id "shop" and unit id "j1" the recorded origin becomes "shop.j1".
        if (StringUtils.isBlank(getManager().getModelService().getModelId())) {
            getManager().getModelService().addLinkPreservedParameter(
                    JUMP_HISTORY_PARAMETER, false);
            projectIdPrefix = "";
        }
        else {
            getManager().getModelService().addLinkPreservedParameter(
                    JUMP_HISTORY_PARAMETER, true);
            projectIdPrefix = new StringBuffer().append(
                    getManager().getModelService().getModelId()).append(".")
                    .toString();
        }
        // Any Direction value other than "backward" yields a forward unit.
        forward = !"backward"
                .equals(DescriptorHelper.getChildValue(descr, "Direction",
                        true, this));
        // Only the exact text "true" disables history recording.
        ignoreHistory = "true".equals(DescriptorHelper.getChildValue(descr,
                "IgnoreHistory", false, this));
        if (forward) {
            collectorId = DescriptorHelper.getChildValue(descr,
                    "CollectorUnit", true, this);
            // A colon past the first character marks another project: "crm:collect" gives project
            // "crm" and collector "collect"; a leading colon is not split.
            if (collectorId.indexOf(":") > 0) { // interapp
                collectorProjectId = StringUtils.substringBefore(collectorId,
                        ":");
                collectorId = StringUtils.substringAfter(collectorId, ":");
            }
            // Forward parameters are read only for forward units, while backward parameters are
            // read for both directions because restorePreviousContext also uses them.
            forwardParameters = new ArrayList();
            Iterator paramIt = descr.elementIterator("ForwardParameter");
            while (paramIt.hasNext()) {
                forwardParameters
                        .add(new Parameter((Element) paramIt.next()));
            }
        }
        backwardParameters = new ArrayList();
        Iterator paramIt = descr.elementIterator("BackwardParameter");
        while (paramIt.hasNext()) {
            backwardParameters.add(new Parameter((Element) paramIt.next()));
        }
    }

    public Object execute(Map operationContext, Map sessionContext)
            throws RTXException {
        // The flag check comes before the direction, so a forward unit that is the origin of a
        // jump handles the returning backward jump by restoring instead of jumping again.
        if (isBackwardJump(operationContext, sessionContext)) {
            return restorePreviousContext(operationContext, sessionContext);
        }
        if (forward) {
            return executeForward(operationContext, sessionContext);
        }
        else {
            return executeBackward(operationContext, sessionContext);
        }
    }

    private Object executeForward(Map operationContext, Map sessionContext)
            throws RTXException {
        BasicOperationUnitBean bean = new BasicOperationUnitBean();
        HttpServletRequest req = (HttpServletRequest) operationContext
                .get("HTTP_SERVLET_REQUEST");
        // The snapshot is taken here, before sp, so and mc are changed below, so the saved context
        // still holds the module context in effect before the jump.
        if (!ignoreHistory) {
            locateJumpHistory(operationContext, sessionContext, true)
                    .jumpForward(
                            new StringBuffer().append(projectIdPrefix).append(
                                    getId()).toString(), operationContext);
            // "orig" is cleared from the context and the request; a null request or a failing
            // removal is swallowed by the empty catch.
            operationContext.remove("orig");
            try {
                if (req.getAttribute("orig") != null) {
                    req.removeAttribute("orig");
                }
            }
            catch (Exception ignored) {
            }
        }
        // The target starts from an empty module context with the chain marked as broken.
        operationContext.remove("sp");
        operationContext.remove("so");
        operationContext.put("com.cyderex.rtx.RTXConstants.BROKEN_CHAIN", Boolean.TRUE);
        operationContext.put("mc", ModuleContext.provideEmpty());
        // Cross-project case: each forward parameter value is copied by id (absent ones become
        // null), the origin is null when history is ignored, and the redirect target is
        // "project.collector"; any failure is logged and yields "error".
        if (!StringUtils.isBlank(collectorProjectId)) {
            try {
                Map forwardValues = new HashMap();
                Iterator paramIt = forwardParameters.iterator();
                while (paramIt.hasNext()) {
                    Parameter param = (Parameter) paramIt.next();
                    forwardValues.put(param.id, operationContext.get(param.id));
                }
                String originId = ignoreHistory ? null : new StringBuffer()
                        .append(projectIdPrefix).append(getId()).toString();
                RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(
                        originId, new StringBuffer().append(collectorProjectId)
                                .append(".").append(collectorId).toString(),
                        forwardValues, operationContext);
                redirectInfo.register(operationContext, sessionContext);
                bean.setResultCode("forward.wr_redirect");
                return bean;
            }
            catch (Exception ex) {
                logError(
                        new StringBuffer().append("Unable to move to '")
                                .append(collectorProjectId).append(".").append(
                                        collectorId).append("'").toString(), ex);
                bean.setResultCode("error");
            }
        }
        else {
            ((SubContextManagerService) getManager().getService(
                    "_subContextManager", SubContextManagerService.class))
                    .discardAllSubContexts(operationContext, sessionContext);
            // Same-project case: all sub-contexts are discarded first, then the result code is
            // "forward.<collectorId>".
            bean
                    .setResultCode(new StringBuffer().append("forward").append(
                            ".").append(collectorId).toString());
        }
        return bean;
    }

    /**
     * Runs in the origin unit after a backward jump: closes sub-contexts not shared with the saved
     * module context, overlays the saved snapshot on the current context, pops the history and
     * hands back backward parameters as bean values.
     */
    private Object restorePreviousContext(
            Map operationContext, Map sessionContext) throws RTXException {
        ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
        bean.setResultCode("success");
        // The current module context is dropped before merging, so only the saved snapshot can
        // supply "mc".
        operationContext.remove("mc");
        JumpHistory history = locateJumpHistory(
                operationContext, sessionContext, false);
        if (history != null) {
            // Built from the saved "mc" value, which is null when the snapshot had none.
            ModuleContext jumpModuleContext = ModuleContext.provideNew(
                    history.getLastJumpModuleContextValue(),
                    getManager());
            closeSubContexts(jumpModuleContext, operationContext,
                    sessionContext);
            Map passedValues = new HashMap();
            Iterator i = PASSED_PARAMETERS.iterator();
            while (i.hasNext()) {
                String name = (String) i.next();
                passedValues.put(name, operationContext.get(name));
            }
            Map prevContextValues = history.getLastContext();
            if (prevContextValues != null) {
                operationContext.putAll(prevContextValues);
            }
            // Re-applied after the snapshot so the current request's PASSED_PARAMETERS win over
            // the saved ones.
            operationContext.putAll(passedValues);
            history.backwardJumpDone();
        }
        // Removing the history key from the context returns its id, which is then used to drop the
        // session entry once no jumps remain.
        if (history == null || history.isEmpty()) {
            sessionContext.remove(operationContext
                    .remove(JUMP_HISTORY_PARAMETER));
        }
        if (backwardParameters != null) {
            Map parametersMap = (Map) operationContext.get(BACKWARD_PARAMETERS);
            if (parametersMap != null) {
                Iterator i = backwardParameters.iterator();
                while (i.hasNext()) {
                    Parameter param = (Parameter) i.next();
                    // With id "result" and name "r", the bean gets "result" set to the map's "r"
                    // value; without the map no values are added.
                    bean.put(param.id, parametersMap.get(param.name));
                }
                return bean;
            }
        }
        return bean;
    }

    /**
     * Returns to the newest origin without popping it; the pop happens in restorePreviousContext
     * when the origin unit re-executes.
     */
    private Object executeBackward(Map operationContext, Map sessionContext)
            throws RTXException {
        BasicOperationUnitBean bean = new BasicOperationUnitBean();
        JumpHistory history = locateJumpHistory(operationContext,
                sessionContext, false);
        // No recorded jump leaves nowhere to return, so the history reference is cleaned up and
        // "success" is returned.
        if (history == null || history.isEmpty()) {
            sessionContext.remove(operationContext
                    .get(JUMP_HISTORY_PARAMETER));
            operationContext.remove(JUMP_HISTORY_PARAMETER);
            bean.setResultCode("success");
        }
        else {
            // The project is the text before the first dot: "shop.j1" gives "shop", "j1" gives "",
            // compared against the model id with null read as "".
            int firstDot = history.getLastJumpStart().indexOf(".");
            String logicProj = firstDot > 0 ? history.getLastJumpStart()
                    .substring(0, firstDot) : "";
            if (ObjectUtils.equals(logicProj, StringUtils
                    .defaultString(getManager().getModelService().getModelId()))) {
                // Same project: the flag makes the origin restore on its next execution, and the
                // result routes to the origin id without the prefix, e.g. "forward.j1".
                operationContext.put(BACKWARD_JUMP, Boolean.TRUE);
                String targetId = StringUtils.removeStart(history.getLastJumpStart(),
                        projectIdPrefix);
                bean
                        .setResultCode(new StringBuffer().append("forward").append(
                                ".").append(targetId).toString());
                // Backward values are read from the context by id and published under their names
                // for restorePreviousContext.
                Map parametersMap = new HashMap();
                Iterator i = backwardParameters.iterator();
                while (i.hasNext()) {
                    Parameter param = (Parameter) i.next();
                    parametersMap.put(param.name, operationContext
                            .get(param.id));
                }
                operationContext.put(BACKWARD_PARAMETERS,
                        parametersMap);
            }
            else {
                // Other project: the flag and the parameter map travel inside the redirect
                // parameters, targeting the full origin id; a failure is logged and yields
                // "error".
                try {
                    Map parametersMap = new HashMap();
                    Iterator i = backwardParameters.iterator();
                    while (i.hasNext()) {
                        Parameter param = (Parameter) i.next();
                        parametersMap.put(param.name, operationContext
                                .get(param.id));
                    }
                    Map params = new HashMap();
                    params.put(BACKWARD_PARAMETERS,
                            parametersMap);
                    params.put(JumpUnitService.BACKWARD_JUMP, Boolean.TRUE);
                    RedirectAction.RedirectInfo redirectInfo = new RedirectAction.RedirectInfo(
                            new StringBuffer().append(projectIdPrefix).append(
                                    getId()).toString(), history
                                    .getLastJumpStart(), params,
                            operationContext);
                    redirectInfo.register(operationContext, sessionContext);

                    bean.setResultCode("forward.wr_redirect");
                }
                catch (Exception ex) {
                    logError(
                            new StringBuffer().append("Unable to move to '")
                                    .append(history.getLastJumpStart())
                                    .append("'").toString(), ex);
                    bean.setResultCode("error");
                }
            }
        }
        return bean;
    }

    /*
     * Closes the module instance units of the current ("smc") module context
     * that are not shared with the module context saved at the forward jump,
     * innermost first.
     */
    private void closeSubContexts(ModuleContext jumpModuleContext,
            Map operationContext, Map sessionContext) throws RTXException {
        // A blank "smc" returns before anything is closed, so clearRollbacks is skipped too.
        String currentContextValue = BeanHelper.asString(operationContext.get("smc"));
        if (StringUtils.isBlank(currentContextValue)) {
            return;
        }
        ModuleContext moduleContext = ModuleContext.provideNew(currentContextValue,
                getManager());
        SubContextManagerService subContextManager = (SubContextManagerService) getManager()
                .getService("_subContextManager",
                        SubContextManagerService.class);
        List closing = new ArrayList(Arrays.asList(moduleContext
                .getModuleInstanceUnitIds()));
        String[] jumpModuleContextIds = jumpModuleContext == null ? null
                : jumpModuleContext.getModuleInstanceUnitIds();
        // Drops the common leading ids: current [a,b,c] and saved [a,b] leave [c]; saved [a,x]
        // leaves [b,c].
        if (jumpModuleContextIds != null && !closing.isEmpty()) {
            for (int i = 0; i < jumpModuleContextIds.length
                    && !closing.isEmpty(); i++) {
                if (jumpModuleContextIds[i].equals(closing.get(0))) {
                    closing.remove(0);
                }
                else {
                    break;
                }
            }
        }
        if (!closing.isEmpty()) {
            // Closes from the end of the list so inner units close before outer ones, e.g. c then
            // b.
            for (int i = closing.size(); i > 0; i--) {
                String id = (String) closing.get(i - 1);
                subContextManager.closeSubContext(ScopedId.of(id), operationContext,
                        sessionContext);
            }
        }
        // Rollbacks are cleared even when no sub-context was closed.
        subContextManager.clearRollbacks(operationContext, sessionContext);
    }

    /*
     * Returns the JumpHistory instance identified in the operation context by
     * the "history" key, which anchors the history to the session context.
     * Each forward jump is added to the history; each backward jump removes
     * the last one.
     */
    private JumpHistory locateJumpHistory(Map operationContext,
            Map sessionContext, boolean createIfNeeded) throws RTXException {
        Object jumpHistoryId = operationContext
                .get(JUMP_HISTORY_PARAMETER);
        // Without a history id a lookup returns null, while a forward jump creates one.
        if (BeanHelper.isNullOrEmptyString(jumpHistoryId)) {
            if (createIfNeeded) {
                // Takes the first free "hN" key starting from h1: with h1 and h2 already in the
                // session it picks h3.
                int nextNumber = 2;
                jumpHistoryId = "h1";
                while (sessionContext.containsKey(jumpHistoryId)) {
                    jumpHistoryId = new StringBuffer().append("h").append(
                            nextNumber++).toString();
                }
                operationContext.put(JUMP_HISTORY_PARAMETER,
                        jumpHistoryId);
            }
            else {
                return null;
            }
        }
        JumpHistory history = (JumpHistory) sessionContext
                .get(jumpHistoryId);
        if (history == null) {
            if (createIfNeeded) {
                history = new JumpHistory();
                // With a model id set, the new history is stored under "WR_SHARED." plus the id
                // instead of the bare id.
                if (StringUtils.isBlank(projectIdPrefix)) {
                    sessionContext.put(jumpHistoryId, history);
                }
                else {
                    sessionContext.put(new StringBuffer().append(
                            "WR_SHARED.").append(jumpHistoryId).toString(),
                            history);
                }
            }
            else {
                return null;
            }
        }
        return history;
    }

    private boolean isBackwardJump(Map operationContext, Map sessionContext) {
        // Removing the flag consumes it; only Boolean.TRUE counts, so absence or any other value
        // means a normal execution.
        return Boolean.TRUE.equals(operationContext.remove(BACKWARD_JUMP));
    }

    public void dispose() {
        return;
    }

}
