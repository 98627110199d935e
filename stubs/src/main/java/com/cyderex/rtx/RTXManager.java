package com.cyderex.rtx;

import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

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
 * (String id, RTXManager mgr, Element descr) constructor, when first asked for by id. It also
 * holds the host services: the model (model.xml), the BLOB service over the upload folder
 * (setting upload.folder, by default "upload") and one Hibernate service per database, served
 * as "<db>.hibernate" and created when first asked for.
 */
public class RTXManager {

	private final File applicationDirectory;

	private final Properties configuration;

	private final Map descriptors = new HashMap();

	private final Map services = new HashMap();

	private final RTXLocalizationService localizationService;

	private final ModelService modelService;

	private final RTXBLOBService blobService;

	public RTXManager(String applicationDirectory) throws RTXException {
		this.applicationDirectory = new File(applicationDirectory).getAbsoluteFile();
		this.configuration = loadProperties("app.properties");
		this.localizationService = new RTXLocalizationService(loadProperties("messages.properties"));
		this.modelService = new ModelService(this);
		services.put("_model", modelService);
		this.blobService = new RTXBLOBService(new File(this.applicationDirectory, configuration.getProperty(
				"upload.folder", "upload")), modelService);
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
	}

	public File getApplicationDirectory() {
		return applicationDirectory;
	}

	public RTXLocalizationService getLocalizationService() {
		return localizationService;
	}

	public ModelService getModelService() {
		return modelService;
	}

	public RTXBLOBService getBLOBService() {
		return blobService;
	}

	/** The settings of app.properties whose names start with the prefix, under their names less the prefix. */
	public Properties getProperties(String prefix) {
		Properties properties = new Properties();
		for (Iterator iter = configuration.stringPropertyNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			if (name.startsWith(prefix)) {
				properties.setProperty(name.substring(prefix.length()), configuration.getProperty(name));
			}
		}
		return properties;
	}

	/** The descriptor of a unit or service, or null. */
	public Element getDescriptor(String id) {
		return (Element) descriptors.get(id);
	}

	/** The unit or service of this id, created from its descriptor when first asked for; null when it has none. */
	public synchronized Object getService(String id) {
		Object service = services.get(id);
		if (service == null && descriptors.containsKey(id)) {
			service = createService(getDescriptor(id));
			services.put(id, service);
		} else if (service == null && id.endsWith(".hibernate")
				&& getProperties("db." + StringUtils.removeEnd(id, ".hibernate") + ".").containsKey("hibernate.connection.url")) {
			service = new HibernateService(StringUtils.removeEnd(id, ".hibernate"), this);
			services.put(id, service);
		}
		return service;
	}

	public Object getService(String id, Class type) {
		return type.cast(getService(id));
	}

	private Object createService(Element descr) {
		String id = descr.attributeValue("id");
		try {
			Class clazz = Class.forName(descr.attributeValue("class"));
			return clazz.getConstructor(new Class[] { String.class, RTXManager.class, Element.class })
					.newInstance(new Object[] { id, this, descr });
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create " + id + ": " + e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + id + ": " + e, e);
		}
	}

	private Properties loadProperties(String name) throws RTXException {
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
