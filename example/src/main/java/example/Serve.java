package example;

import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.units.bpm.servlets.BPMServlet;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves an application folder as the runtime host's web application does, in a servlet
 * container on loopback: the process engine's servlet (BPMServlet) mapped at /bpm/*, with the
 * manager, the request helper and the HTTP port in the servlet context, and the servlet context
 * in the manager's application context. Usage: APP_FOLDER; it answers at the port of the setting
 * bpm.port until it is stopped.
 */
public class Serve {

	/** Starts the container at the port (0: any free one) and returns it. */
	public static Server start(RTXManager mgr, int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setAttribute("com.cyderex.struts.RTX", mgr);
		context.setAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER", new HttpRequestHelper());
		context.addServlet(BPMServlet.class, "/bpm/*");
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
		System.out.println("The process engine's servlet answers at http://127.0.0.1:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/bpm/ (Ctrl-C stops)");
		server.join();
	}
}
