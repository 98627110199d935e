/*
 * Loads an XML document from the source named by the descriptor's sourceType (a fixed URL, a URL
 * passed in the context, a BLOB parameter or a text parameter) and evaluates the descriptor's
 * XPath expressions against it, storing each result in the bean under the XPath id. The resulting
 * XMLDocumentBean is cached in the local context, and both execute and computeParameterValue
 * obtain it through getUnitBean. Read and parse failures do not throw: fail logs them, records
 * them on the bean and marks it "error". Failures while evaluating an XPath do throw.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetXMLUnitService extends AbstractService implements
		RTXCachedContentUnitService, RTXOperationUnitService {
	/**
	 * The accepted sourceType values; any other value passes the constructor but yields a bean
	 * with result code "error" and no message.
	 */
	private static final String STATIC_URL = "static";
	private static final String DYNAMIC_URL = "dynamic";
	private static final String BLOB = "blob";
	private static final String TEXT = "text";

	/**
	 * Blank unless the descriptor gives a url; it is only required for the static source.
	 */
	private String staticUrl;
	private String sourceType;
	private List<XPath> xPathList;

	/**
	 * One XPath child of the descriptor: the id is the key of its result in the bean, the name is
	 * used only in error messages, and the element text is the expression.
	 */
	private static class XPath {
		private final String id;
		private final String name;
		private final String expression;
		private final String resultType;

		XPath(Element element) {
			this.id = element.attributeValue("id");
			this.name = element.attributeValue("name");
			this.resultType = element.attributeValue("resultType");
			this.expression = element.getText();
		}

		/**
		 * "array" returns the selected nodes as Object[], "boolean" wraps the expression, so
		 * "/a/b" becomes "boolean(/a/b)" and is true when any node matches, and any other or
		 * missing type returns the string value.
		 */
		public Object eval(Document doc) throws RTXException {
			try {
				if ("array".equals(resultType)) {
					List<?> list = doc.selectNodes(expression);
					return list.toArray();
				} else if ("boolean".equals(resultType)) {
					return Boolean.valueOf(doc.valueOf(new StringBuilder()
							.append("boolean(").append(expression).append(")")
							.toString()));
				} else {
					return doc.valueOf(expression);
				}
			} catch (Exception e) {
				throw new RTXException(new StringBuilder()
						.append("Unable to evaluate xpath '").append(name)
						.append("[id:").append(id).append("]").append("[expression:")
						.append(expression).append("]'").toString(), e);
			}
		}
	}

	public GetXMLUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// dom4j valueOf yields an empty string for a missing attribute, which is why a blank check
		// follows.
		staticUrl = descr.valueOf("Document/@url");
		sourceType = descr.valueOf("Document/@sourceType");
		if (StringUtils.isBlank(sourceType)) {
			throw new RTXException(
					"The required source type has not been set.");
		}
		if (STATIC_URL.equals(sourceType) && StringUtils.isBlank(staticUrl)) {
			throw new RTXException("The required static URL has not been set.");
		}

		xPathList = new ArrayList<XPath>();
		// XPath children are kept in document order, and their results are stored in that order.
		for (Iterator<?> iterator = descr.elementIterator("XPath"); iterator
				.hasNext();) {
			xPathList.add(new XPath((Element) iterator.next()));
		}

		xPathList = Collections.unmodifiableList(xPathList);
	}

	@Override
	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		// Fetches the cached or newly built bean and reads the requested output as one of its
		// properties.
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}

	@Override
	public Object execute(Map localContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}

	protected Object getUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		// The cache key is "_" plus the id, e.g. "_u1".
		Object unitBean = localContext.get(new StringBuilder()
				.append('_').append(getId()).toString());
		// Inside an operation the bean is always rebuilt so each run reloads the document;
		// otherwise a cached bean is reused.
		if ((unitBean == null)
				|| (Boolean.TRUE.equals(localContext
						.get("com.cyderex.rtx.IN_OPERATION")))) {
			unitBean = createUnitBean(localContext, sessionContext);
		}
		localContext.put(
				new StringBuilder().append('_').append(getId())
						.toString(), unitBean);
		return unitBean;
	}

	@Override
	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		XMLDocumentBean resultBean = new XMLDocumentBean();
		Document doc = null;
		if (STATIC_URL.equals(sourceType)) {
			doc = processURL(staticUrl, resultBean);
		} else if (DYNAMIC_URL.equals(sourceType)) {
			// The URL is read from "<id>.url"; a blank value fails without throwing and returns
			// the bean early.
			String paramName = new StringBuilder().append(getId())
					.append(".url").toString();
			String url = BeanHelper.asString(localContext.get(paramName));
			if (StringUtils.isBlank(url)) {
				fail(new StringBuilder()
						.append("Missing required URL input parameter (")
						.append(paramName).append(")").toString(), null,
						resultBean);
				return resultBean;
			}
			doc = processURL(url, resultBean);
		} else if (BLOB.equals(sourceType)) {
			String paramName = new StringBuilder().append(getId())
					.append(".blob").toString();
			// When this yields null, processBLOB returns an empty document rather than failing.
			RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(
					localContext.get(paramName), getManager());
			doc = processBLOB(blobData, resultBean, paramName, localContext);
		} else if (TEXT.equals(sourceType)) {
			String paramName = new StringBuilder().append(getId()).append(".text").toString();
			String text = BeanHelper.asString(localContext.get(paramName));
			doc = processText(text, resultBean, paramName);
		}
		// doc is null only after a failure or for an unknown source type; an empty document from
		// blank text or a missing BLOB still runs the XPaths and succeeds.
		if (doc != null) {
			resultBean.setXmlDocument(doc);
			for (Iterator<XPath> iterator = xPathList.iterator(); iterator
					.hasNext();) {
				XPath xPath = iterator.next();
				resultBean.put(xPath.id, xPath.eval(doc));
			}
			resultBean.setResultCode("success");
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder().append("Read document: ")
						.append(SystemUtils.LINE_SEPARATOR)
						.append(XMLUtils.toString(doc)).toString());
			}
		} else {
			resultBean.setResultCode("error");
		}
		return resultBean;
	}

	/**
	 * A string containing "://" is opened as a URL; any other string, e.g. "conf/a.xml", is
	 * resolved as a resource by the manager. MalformedURLException must be caught before
	 * IOException, its superclass, and the last catch handles parse errors. The stream is closed
	 * in every case.
	 */
	private Document processURL(String url, XMLDocumentBean resultBean) {
		InputStream inStream = null;
		try {
			if (StringUtils.contains(url, "://")) {
				inStream = new URL(url).openStream();
			} else {
				inStream = getManager().getResourceStream(url);
			}
			return XMLUtils.parse(inStream);
		} catch (MalformedURLException exc) {
			fail(new StringBuilder()
					.append("Could not open an input stream for the URL ").append(url).toString(),
					exc, resultBean);
			return null;
		} catch (IOException exc) {
			fail(new StringBuilder()
					.append("Could not open an input stream for the URL ").append(url).toString(),
					exc, resultBean);
			return null;
		} catch (Throwable exc) {
			fail(new StringBuilder()
					.append("Could not parse the document at the URL ").append(url).toString(),
					exc, resultBean);
			return null;
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Blank text gives an empty document instead of a failure.
	 */
	private Document processText(String text, XMLDocumentBean resultBean, String paramName) {
		if (StringUtils.isNotBlank(text)) {
			try {
				return XMLUtils.parse(text);
			} catch (Throwable exc) {
				fail(new StringBuilder()
						.append("Could not parse the text content associated to the input parameter '")
						.append(paramName).append("'").toString(), exc, resultBean);
				return null;
			}
		} else {
			return XMLUtils.newDocument();
		}
	}

	private Document processBLOB(RTXBLOBData blobData,
			XMLDocumentBean resultBean, String paramName,
			Map<Object, Object> localContext) throws RTXException {
		if (blobData != null) {
			// The BLOB is bound to the local context before its stream is opened.
			blobData.setTransaction(localContext);
			InputStream inStream = null;
			try {
				inStream = blobData.openFileInputStream();
				return XMLUtils.parse(inStream);
			} catch (Throwable exc) {
				fail(new StringBuilder()
						.append("Could not parse the BLOB content associated to the input parameter '")
						.append(paramName).append("'").toString(), exc,
						resultBean);
				return null;
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			return XMLUtils.newDocument();
		}
	}

	/**
	 * The stored message is prefixed with the unit id, e.g. "[u1] Could not parse ...", while the
	 * log gets the message without the prefix.
	 */
	private void fail(String msg, Throwable t, XMLDocumentBean resultBean) {
		logError(msg, t);
		resultBean.setErrorMessage(new StringBuilder().append("[").append(getId()).append("] ")
				.append(msg).toString());
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}

}
