package com.cyderex.rtx;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.struts.actions.RedirectAction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.groovy.ScriptHelperService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the runtime host's manager. It is created over an application folder and reads
 * from it: app.properties (configuration), messages.properties (message bundle) and descr/*.xml
 * (one descriptor per unit or service, whose root element carries the id and the class to
 * create). It creates a unit or service from its descriptor, through its
 * (String id, RTXManager mgr, Element descr) constructor, when first asked for by id. It runs
 * operation chains: a unit's Link children say which unit follows for which result code. It also
 * holds the host services: the model (model.xml), the BLOB service over the upload folder
 * (setting upload.folder, by default "upload"), one Hibernate service per database, served
 * as "<db>.hibernate" and created when first asked for, the script helper ("_scriptHelper"),
 * the job manager ("_job.manager") and the XSD service ("_xsd"). When it starts, it creates and
 * starts the auto-load services of the descriptors; stop() stops them and the job manager's
 * scheduler.
 */
public class RTXManager {

	private final File applicationDirectory;

	private static final int MAX_CHAIN_LENGTH = 10000;

	private final RTXConfiguration configuration;

	private final Map descriptors = new HashMap();

	private final Map services = new HashMap();

	private final RTXLocalizationService localizationService;

	private final ModelService modelService;

	private final RTXBLOBService blobService;

	private final Map applicationContext = new HashMap();

	private final List autoLoadServices = new ArrayList();

	public RTXManager(String applicationDirectory) throws RTXException {
		this.applicationDirectory = new File(applicationDirectory).getAbsoluteFile();
		this.configuration = new RTXConfiguration(loadProperties("app.properties"));
		this.localizationService = new RTXLocalizationService(loadProperties("messages.properties"), configuration.getStringProperty("locale"), this);
		this.modelService = new ModelService(this);
		services.put("_model", modelService);
		services.put("_subContextManager", new SubContextManagerService("_subContextManager", this, null));
		services.put("_multiPageManager", new MultiPageManagerService("_multiPageManager", this, null));
		services.put("_ws", new WSService("_ws", this, null));
		services.put("_job.manager", new RTXJobManagerService("_job.manager", this, null));
		services.put("_xsd", new XsdService("_xsd", this, null));
		services.put("_scriptHelper", new ScriptHelperService("_scriptHelper", this, null));
		this.blobService = new RTXBLOBService(new File(this.applicationDirectory, StringUtils.defaultIfEmpty(
				configuration.getStringProperty("upload.folder"), "upload")), modelService);
		// values that do not convert give null, as the units expect, instead of 0
		BeanUtilsBean.getInstance().getConvertUtils().register(false, true, 0);
		File[] files = new File(this.applicationDirectory, "descr").listFiles();
		if (files == null) {
			throw new RTXException("No descr folder in " + this.applicationDirectory);
		}
		Arrays.sort(files);
		SAXReader reader = new SAXReader();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".xml")) {
				try {
					Element root = reader.read(files[i]).getRootElement();
					descriptors.put(root.attributeValue("id"), root);
				} catch (DocumentException e) {
					throw new RTXException("Invalid descriptor " + files[i], e);
				}
			}
		}
		startAutoLoadServices();
	}

	/** Creates and starts the services of the descriptors whose class is an auto-load service. */
	private void startAutoLoadServices() throws RTXException {
		for (Iterator iter = new TreeMap(descriptors).entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String className = ((Element) entry.getValue()).attributeValue("class");
			Class clazz;
			try {
				clazz = className == null ? Object.class : Class.forName(className, false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (RTXAutoLoadService.class.isAssignableFrom(clazz)) {
				RTXAutoLoadService service = (RTXAutoLoadService) getService((String) entry.getKey());
				service.start();
				autoLoadServices.add(service);
			}
		}
	}

	/** Stops the auto-load services, last started first, then the job manager's scheduler. */
	public void stop() {
		for (int i = autoLoadServices.size() - 1; i >= 0; i--) {
			((RTXAutoLoadService) autoLoadServices.get(i)).stop(ContextFactory.createNewLocalContext());
		}
		autoLoadServices.clear();
		((RTXJobManagerService) services.get("_job.manager")).dispose();
	}

	/** The application's values (e.g. a servlet container's SERVLET_CONTEXT); none outside one. */
	public Map getApplicationContext() {
		return applicationContext;
	}

	public File getApplicationDirectory() {
		return applicationDirectory;
	}

	public RTXLocalizationService getLocalizationService() {
		return localizationService;
	}

	public RTXConfiguration getConfiguration() {
		return configuration;
	}

	public RTXAccessService getAccessService() {
		return new RTXAccessService(this);
	}

	public RTXAuthenticationService getAuthenticationService() {
		return new RTXAuthenticationService(this);
	}

	public RTXApplication getApplication() {
		return new RTXApplication(this);
	}

	public ModelService getModelService() {
		return modelService;
	}

	public RTXBLOBService getBLOBService() {
		return blobService;
	}

	/** The path of the upload folder. */
	public String getUploadDirectory() {
		return blobService.getUploadDirectory().getPath();
	}

	/** A file of the application folder (path relative to it), or null when there is none. */
	public InputStream getResourceStream(String path) throws IOException {
		File file = new File(applicationDirectory, path);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/** The variables that templates may name as ${name}: the settings. */
	public Map getVariableProperties() {
		return configuration.getProperties("");
	}

	/** What creates the units and services: the manager itself (see createServiceFromDescr). */
	public RTXManager getServiceProvider() {
		return this;
	}

	/** A new instance of the unit or service of this id, created from its descriptor and not kept. */
	public Object createServiceFromDescr(String id) {
		return createService(getDescriptor(id));
	}

	/** The descriptor of a unit or service, or null. */
	public Element getDescriptor(String id) {
		return (Element) descriptors.get(id);
	}

	/**
	 * The unit or service of this id, created from its descriptor when first asked for; null when
	 * it has none. An id of this project may be qualified as "model:id".
	 */
	public synchronized RTXService getService(String id) {
		id = StringUtils.removeStart(id, modelService.getModelId() + ":");
		RTXService service = (RTXService) services.get(id);
		if (service == null && descriptors.containsKey(id)) {
			service = createService(getDescriptor(id));
			services.put(id, service);
		} else if (service == null && id.endsWith(".hibernate")
				&& configuration.getProperties("db." + StringUtils.removeEnd(id, ".hibernate") + ".").containsKey("hibernate.connection.url")) {
			service = new HibernateService(StringUtils.removeEnd(id, ".hibernate"), this);
			services.put(id, service);
		}
		return service;
	}

	public Object getService(String id, Class type) {
		return type.cast(getService(id));
	}

	/** The operation context (outgoing links, protection) of a unit, or null. */
	public RTXOperationContextService getOperationContextService(String unitId) {
		Element descr = getDescriptor(unitId);
		return descr == null ? null : new RTXOperationContextService(unitId, descr);
	}

	/** The link of this id, among the outgoing links of all units; or null. */
	public RTXLinkService getLinkService(String linkId) {
		for (Iterator iter = descriptors.keySet().iterator(); iter.hasNext();) {
			RTXLinkService link = getOperationContextService((String) iter.next()).getLink(linkId);
			if (link != null) {
				return link;
			}
		}
		return null;
	}

	public RTXPageService getPageService(String pageId) {
		return (RTXPageService) getService(pageId);
	}

	/**
	 * Runs the operation chain that starts at the unit: executes each unit on the context and goes
	 * on with the unit that its result code names: "forward.X" goes to unit X, "forward.wr_redirect"
	 * follows the registered redirect when it leads to a unit of this project (as a new request:
	 * a new context with "orig" naming the redirect and holding its parameters), any other code
	 * follows the unit's outgoing link for it (or for the code up to its first dot). The chain ends
	 * when no unit follows or a page (not an operation unit) is reached. Each unit passed is added
	 * to trace (when given) as "unitId: resultCode". Returns the last unit's result.
	 */
	public Object executeChain(String unitId, Map context, Map sessionContext, List trace) throws RTXException {
		Object bean = null;
		for (int length = 0; unitId != null; length++) {
			Object unit = getService(unitId);
			if (length == MAX_CHAIN_LENGTH || !(unit instanceof RTXOperationUnitService)) {
				if (trace != null) {
					// a site view of the model is shown as its page
					boolean page = unit != null || modelService.getSiteViewIds().contains(unitId);
					trace.add(unitId + ": " + (page ? "page" : "no such unit"));
				}
				break;
			}
			context.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			if (unit instanceof RTXAccessAware && !((RTXAccessAware) unit).isAccessible(context, sessionContext)) {
				throw new RTXException("Unit " + unitId + " is not accessible");
			}
			bean = ((RTXOperationUnitService) unit).execute(context, sessionContext);
			String code = BeanHelper.asString(BeanHelper.getBeanProperty(bean, "resultCode", (RTXService) unit));
			if (trace != null) {
				trace.add(unitId + ": " + code);
			}
			unitId = nextUnit(unitId, code, bean, context);
			if (unitId == null && "forward.wr_redirect".equals(code) && trace != null) {
				Object ri = context.get(RedirectAction.REDIRECT_INFO);
				trace.add("redirect to " + (ri == null ? null : ((RedirectAction.RedirectInfo) ri).getTo()) + " (another project)");
			}
		}
		return bean;
	}

	private String nextUnit(String unitId, String code, Object bean, Map context) throws RTXException {
		if (code == null) {
			return null;
		}
		if ("forward.wr_redirect".equals(code)) {
			RedirectAction.RedirectInfo ri = (RedirectAction.RedirectInfo) context.get(RedirectAction.REDIRECT_INFO);
			String prefix = modelService.getModelId() + ".";
			if (ri == null || ri.getTo() == null || !ri.getTo().startsWith(prefix)) {
				return null;
			}
			context.clear();
			if (ri.getCrossContextParameters() != null) {
				context.putAll(ri.getCrossContextParameters());
			}
			context.put("orig", ri.getId());
			return ri.getTo().substring(prefix.length());
		}
		if (code.startsWith("forward.")) {
			context.remove("com.cyderex.rtx.RTXConstants.BROKEN_CHAIN");
			return code.substring("forward.".length());
		}
		RTXOperationContextService ocs = getOperationContextService(unitId);
		String linkId = ocs.getPrimaryOutgoingLink(code);
		if (linkId == null && code.indexOf('.') > 0) {
			linkId = ocs.getPrimaryOutgoingLink(StringUtils.substringBefore(code, "."));
		}
		if (linkId == null) {
			return null;
		}
		RTXLinkService link = ocs.getLink(linkId);
		link.passParameters(bean, context, getService(unitId));
		return link.getLinkInfo().getTargetId();
	}

	private RTXService createService(Element descr) {
		String id = descr.attributeValue("id");
		try {
			Class clazz = Class.forName(descr.attributeValue("class"));
			return (RTXService) clazz.getConstructor(new Class[] { String.class, RTXManager.class, Element.class })
					.newInstance(new Object[] { id, this, descr });
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create " + id + ": " + e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + id + ": " + e, e);
		}
	}

	/** The properties of a file of the application folder; none when it has no such file. */
	Properties loadProperties(String name) throws RTXException {
		Properties properties = new Properties();
		File file = new File(applicationDirectory, name);
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				throw new RTXException("Cannot read " + file, e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return properties;
	}
}
