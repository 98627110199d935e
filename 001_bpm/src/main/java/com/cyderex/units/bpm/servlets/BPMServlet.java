/*
 * Serves the BPM HTTP endpoints: web-service calls, a plain-text check of whether a user's task or
 * data is stale, an XML list of BAM measurement variables built from the process model, and
 * process diagram images. doGet trims the path, picks a handler by request kind or path, and wraps
 * every failure in a ServletException. Each request runs with this servlet's name pushed on
 * ThreadLocalContext and the RTX manager set, and the pushed name is popped in a finally block.
 * XML responses go through serializeDocument, and the BPManager is looked up from the RTX manager
 * on each use.
 */
package com.cyderex.units.bpm.servlets;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.servlets.AbstractWRServlet;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.UserNotifier;
import com.cyderex.units.bpm.diagram.DiagramHelper;
import com.cyderex.units.bpm.diagram.ProcessDiagram;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.MeasurementVariable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.hibernate.Session;

public final class BPMServlet extends AbstractWRServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = new Logger(LogFactory.getLog(BPMServlet.class));
    /**
     * Paths are compared after the leading slash and any query part are removed, so these
     * constants carry no slash.
     */
    private static final String CHECK_USER_DATA_PATH = "checkUserData.service";
    private static final String BAM_VARS_PATH = "BAMVariables.xml";
    /**
     * Kept in lower case because the request's extension is lowercased before the lookup.
     */
    private static final String[] DIAGRAM_IMAGE_EXTENSIONS = new String[] { "png", "jpg", "bmp", "gif" };

    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
        // Publishes the servlet mapping as a servlet-context attribute, readable by anything with
        // access to the servlet context.
        getServletContext().setAttribute("BPM_SERVLET_PATH_KEY", servletMapping);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST and GET share one handler, so every endpoint accepts both methods.
        doGet(req, resp);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            ThreadLocalContext.pushService(getServletName());
            ThreadLocalContext.setRTXManager(getRTXManager());
            setNoCacheHeaders(response);
            // Example: path info "/checkUserData.service" becomes "checkUserData.service";
            // anything after a "?" is also cut off.
            String path = StringUtils.removeStart(request.getPathInfo(), "/");
            path = StringUtils.substringBefore(path, "?");
            // The web-service check comes first, so such requests are handled whatever their path;
            // only they get a fresh service session context.
            if (WSRequestHelper.isWebServiceRequest(request)) {
                ThreadLocalContext.setSessionContext(Contexts.newServiceSessionContext());
                Document doc = WSRequestHelper.handleRequest(request, getRTXManager());
                serializeDocument(doc, response);
            } else if (CHECK_USER_DATA_PATH.equals(path)) {
                doCheckUserData(request, response);
            } else if (BAM_VARS_PATH.equals(path)) {
                doBAMVariables(request, response);
            } else if (path.indexOf(".") > 0) {
                String ext = StringUtils.substringAfterLast(path, ".");
                // Example: "order.PNG" gives extension "PNG", lowercased to "png", which is
                // listed, so the whole path is passed on as the diagram name.
                if (!StringUtils.isBlank(ext) && ArrayUtils.contains(DIAGRAM_IMAGE_EXTENSIONS, ext.toLowerCase()))
                    doDiagramImage(path, request, response);
            } else {
                throw new RTXException("Invalid request, incomplete path");
            }
        } catch (Exception ex) {
            throw new ServletException(ex);
        } finally {
            // Runs on success and failure alike, so the service pushed at the start never stays on
            // the thread's stack.
            ThreadLocalContext.popService();
        }
    }

    /**
     * Answers with "up-to-date", "out-of-date", or "warning|" followed by a localized message.
     * With no HTTP session the answer stays "up-to-date". A task.oid parameter switches the check
     * from the user's data to whether that activity instance is still alive.
     */
    private void doCheckUserData(HttpServletRequest request, HttpServletResponse response) {
        String userStatus = "up-to-date";
        try {
            response.setContentType("text/plain;charset=UTF-8");
            String activityOid = request.getParameter("task.oid");
            // Passing false keeps this check from creating a session.
            final HttpSession session = request.getSession(false);
            if (session != null) {
                Map contextAttr = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
                UserNotifier userNotifier = getBPManager().getUserNotifier();
                if (!StringUtils.isBlank(activityOid)) {
                    if (!userNotifier.isActivityAlive(activityOid)) {
                        userStatus = "warning";
                        Locale locale = I18NUtils.getLocale(contextAttr, getRTXManager().getLocalizationService());
                        // The status word and the localized text are joined with a pipe in a
                        // single response string.
                        userStatus += "|" + I18NUtils.localize("ActivityInstanceNotAvailable", locale, getRTXManager());
                    }
                } else {
                    // Without a session context map the user data is not checked and the status
                    // stays "up-to-date".
                    if (contextAttr != null) {
                        final Object userCtx = contextAttr.get("UserCtxParam");
                        if (userNotifier.isUserDataChanged(userCtx))
                            userStatus = "out-of-date";
                    }
                }
            }
        } catch (Exception e) {
            // the status computed so far is still reported
        } finally {
            try {
                // The finally block always writes the status, so a failure midway still reports
                // the value reached before it; write errors are ignored.
                response.getWriter().print(userStatus);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a Variables document whose version attribute is the current time in milliseconds, so
     * it changes on every call. For each process in model order it emits a process variable
     * running from active to completed. Each measurement variable becomes a custom variable from
     * its source status to its target status. Per-activity timing variables follow.
     */
    private void doBAMVariables(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            logger.debug("Creating BAM variables definition");
            final Document doc = DocumentFactory.getInstance().createDocument();
            final Element vars = doc.addElement("Variables").addAttribute("version", Long.toString(System.currentTimeMillis()));
            final List processes = getBPManager().getBPModel().getProcesses();
            for (Iterator i = processes.iterator(); i.hasNext();) {
                final com.cyderex.units.bpm.model.Process process = (com.cyderex.units.bpm.model.Process) i.next();
                Element processVarElem = vars.addElement("Variable").addAttribute("name", process.getName()).addAttribute("type",
                    "process");
                addWatchPoint(processVarElem, process.getUUID(), "active", true);
                addWatchPoint(processVarElem, process.getUUID(), "completed", false);
                for (Iterator j = process.getMeasurementVariables().iterator(); j.hasNext();) {
                    final MeasurementVariable var = (MeasurementVariable) j.next();
                    final Element varElem = vars.addElement("Variable").addAttribute("name", var.name).addAttribute("type", "custom");
                    addWatchPoint(varElem, var.sourceUUID, var.sourceStatus, true);
                    addWatchPoint(varElem, var.targetUUID, var.targetStatus, false);
                }
                // The LinkedHashSet keeps the activities in type order (task, subprocess,
                // exclusive gateway, inclusive gateway) and drops any activity equal to one
                // already added.
                final Set activities = new LinkedHashSet();
                activities.addAll(process.getActivitiesByType("task"));
                activities.addAll(process.getActivitiesByType("subprocess"));
                activities.addAll(process.getActivitiesByType("exclusivegateway"));
                activities.addAll(process.getActivitiesByType("inclusivegateway"));
                for (Iterator j = activities.iterator(); j.hasNext();) {
                    final Activity activity = (Activity) j.next();
                    // User-executed activities get three timers: wait time from ready to active,
                    // execution time from active to completed, and life time from ready to
                    // completed. Service-executed ones get only a life time from active to
                    // completed, and any other activity gets none.
                    if (activity.isUserExecution()) {
                        // The XML comment names the process, lane and activity ahead of the
                        // variables generated for it.
                        vars.addComment(activity.getProcess().getName() + " - " + activity.getLane().getName() + " - " + activity.getName());
                        Element var = vars.addElement("Variable").addAttribute("name",
                            getActivityName(activity) + " - Wait time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "ready", true);
                        addWatchPoint(var, activity.getUUID(), "active", false);
                        var = vars.addElement("Variable").addAttribute("name",
                            getActivityName(activity) + " - Execution time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "active", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);
                        var = vars.addElement("Variable").addAttribute("name",
                            getActivityName(activity) + " - Life time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "ready", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);
                    } else if (activity.isServiceExecution()) {
                        vars.addComment(activity.getProcess().getName() + " - " + activity.getLane().getName() + " - " + activity.getName());
                        Element var = vars.addElement("Variable").addAttribute("name",
                            getActivityName(activity) + " - Life time").addAttribute("type", "predefined");
                        addWatchPoint(var, activity.getUUID(), "active", true);
                        addWatchPoint(var, activity.getUUID(), "completed", false);
                    }
                }
            }
            serializeDocument(doc, response);
        } catch (Exception ex) {
            throw new ServletException("Unable to generate the BAM variables definition", ex);
        }
    }

    /**
     * Adds a Start element when start is true and a Stop element otherwise, each holding the
     * watched element's UUID and the triggering status. For example, (uuid, "ready", true) yields
     * a Start element whose Status child is "ready".
     */
    private void addWatchPoint(final Element var, final String uuid, final String status, final boolean start) {
        final Element watchPoint = var.addElement(start ? "Start" : "Stop");
        watchPoint.addElement("UUID").setText(uuid);
        watchPoint.addElement("Status").setText(status);
    }

    /**
     * Writes the document as UTF-8 XML. A null document writes nothing, and serialization errors
     * are logged rather than thrown, so callers never see them.
     */
    private void serializeDocument(Document doc, HttpServletResponse response) {
        if (doc != null) {
            try {
                response.setContentType("text/xml;charset=UTF-8");
                XMLUtils.serialize(doc, response.getWriter(), "UTF-8");
                if (logger.isDebugEnabled())
                    logger.debug(XMLUtils.toString(doc));
            } catch (Exception ex) {
                logger.error("Unable to serialize document", ex);
            }
        }
    }

    /**
     * Streams a diagram image for a process instance, a process by OID, or a process by UUID,
     * taken in that order of precedence when several parameters are present. Returns without
     * writing anything when the name is blank, all three parameters are blank, or no diagram is
     * produced.
     */
    private void doDiagramImage(String diagramName, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        Session session = null;
        try {
            if (StringUtils.isBlank(diagramName))
                return;
            final String processUUID = request.getParameter("processUUID");
            final String processOid = request.getParameter("processOid");
            final String processInstanceOid = request.getParameter("processInstanceOid");
            if (StringUtils.isBlank(processOid) && StringUtils.isBlank(processInstanceOid) && StringUtils.isBlank(processUUID))
                return;
            final Map localContext = Contexts.newLocalContext();
            final Map sessionContext = getHttpRequestHelper().locateSessionContext(request);
            final RTXManager rtxManager = getRTXManager();
            // A dedicated Hibernate session is opened for building the diagram and closed in the
            // finally block; a close failure is only logged, so it cannot replace the original
            // error.
            session = BPManager.get(rtxManager).getHibernateService().getSessionFactory().openSession();
            ProcessDiagram processDiagram = null;
            if (!StringUtils.isBlank(processInstanceOid)) {
                processDiagram = DiagramHelper.createProcessInstanceDiagram(processInstanceOid, localContext, sessionContext,
                    session, rtxManager);
            } else if (!StringUtils.isBlank(processOid)) {
                processDiagram = DiagramHelper.createProcessDiagramByOid(processOid, localContext, sessionContext, session, rtxManager);
            } else if (!StringUtils.isBlank(processUUID)) {
                processDiagram = DiagramHelper.createProcessDiagramByUUID(processUUID, localContext, sessionContext, session,
                    rtxManager);
            }
            if (processDiagram == null)
                return;
            // The content type comes from the container's MIME mapping for the file name and
            // defaults to image/png. The renderer's format is the extension, so "flow.jpg" gives
            // "jpg".
            String contentType = StringUtils.defaultIfEmpty(getServletContext().getMimeType(diagramName), "image/png");
            response.setContentType(contentType);
            String format = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(diagramName, "."), "png");
            processDiagram.computeImage(response.getOutputStream(), format);
        } catch (Exception ex) {
            throw new ServletException("Unable to compute process diagram", ex);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ex) {
                    logError("Could not close the Hibernate session", ex);
                }
            }
        }
    }

    private String getActivityName(Activity activity) {
        // Falls back to the activity id when the name is null or empty.
        return StringUtils.defaultIfEmpty(activity.getName(), activity.getId());
    }

    private BPManager getBPManager() throws RTXException {
        // Looked up under the "_bpm" service name on every call rather than cached.
        return (BPManager) getRTXManager().getService("_bpm");
    }
}
