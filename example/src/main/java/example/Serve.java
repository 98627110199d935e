package example;

import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.units.bpm.servlets.BPMServlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves an application folder as the runtime host's web application does, in a servlet
 * container on loopback: the process engine's servlet (BPMServlet) mapped at /bpm/*, with the
 * manager, the request helper and the HTTP port in the servlet context, and the servlet context
 * in the manager's application context; and the application's pages at /app/*, where a request
 * runs one step of the example in the session context of its HTTP session (e.g. a login). Usage:
 * APP_FOLDER; it answers at the port of the setting bpm.port until it is stopped.
 */
public class Serve {

	/**
	 * A request /app/STEP?name=value runs the example's step STEP (a unit id) with the request's
	 * parameters as inputs, in the session context of the request's HTTP session, and answers what
	 * the unit gave (an operation chain: the units passed and the last result).
	 */
	public static class StepServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			RTXManager mgr = (RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX");
			Map session = ((HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER"))
					.locateSessionContext(req);
			List step = new ArrayList();
			step.add(StringUtils.removeStart(req.getPathInfo(), "/"));
			for (Iterator iter = req.getParameterMap().entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String[] values = (String[]) entry.getValue();
				for (int i = 0; i < values.length; i++) {
					step.add(entry.getKey() + "=" + values[i]);
				}
			}
			resp.setContentType("text/plain;charset=UTF-8");
			try {
				Object result = Main.step(mgr, session, (String[]) step.toArray(new String[step.size()]));
				if (result instanceof Main.Chain) {
					resp.getWriter().println(((Main.Chain) result).trace);
					result = ((Main.Chain) result).result;
				}
				resp.getWriter().println(Main.describe(result));
			} catch (Exception e) {
				resp.sendError(500, e.toString());
			}
		}
	}

	/** Starts the container at the port (0: any free one) and returns it. */
	public static Server start(RTXManager mgr, int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setAttribute("com.cyderex.struts.RTX", mgr);
		context.setAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER", new HttpRequestHelper());
		context.addServlet(BPMServlet.class, "/bpm/*");
		context.addServlet(StepServlet.class, "/app/*");
		server.setHandler(context);
		server.start();
		context.setAttribute("com.cyderex.struts.HTTP_PORT", Integer.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort()));
		mgr.getApplicationContext().put("SERVLET_CONTEXT", context.getServletContext());
		return server;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: APP_FOLDER");
			System.exit(2);
		}
		final RTXManager mgr = new RTXManager(args[0]);
		final Server server = start(mgr, Integer.parseInt(mgr.getConfiguration().getStringProperty("bpm.port")));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					System.err.println("Stopping the container: " + e);
				}
				mgr.stop();
			}
		});
		String root = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		System.out.println("The process engine's servlet answers at " + root + "/bpm/, the application's pages at " + root
				+ "/app/ (Ctrl-C stops)");
		server.join();
	}
}
