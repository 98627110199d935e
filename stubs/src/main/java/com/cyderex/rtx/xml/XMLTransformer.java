package com.cyderex.rtx.xml;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * Stand-in for the runtime host's XML transformer: an XSLT stylesheet of the application folder,
 * compiled once and run through javax.xml.transform. Its inputs are XSLT parameters (a document
 * is passed as a DOM node, an array as its first value). Its output parameters are the elements
 * {@code <out:param name="x">value</out:param>} in the namespace {@value #OUTPUT_NS} that the
 * result holds: they are taken out of the result, each adding its text to the list of its name.
 */
public class XMLTransformer {

	public static final String OUTPUT_NS = "urn:rtx:transformer-output";

	/** What a transformation gives. */
	public static class Result {

		private final Document document;

		private final Map outputParameters;

		Result(Document document, Map outputParameters) {
			this.document = document;
			this.outputParameters = outputParameters;
		}

		public Document getDocument() {
			return document;
		}

		/** Output parameter name to the List of its values. */
		public Map getOutputParameters() {
			return outputParameters;
		}
	}

	private final String path;

	private final Templates templates;

	public XMLTransformer(String path, RTXManager mgr) throws RTXException {
		this.path = path;
		File file = new File(mgr.getApplicationDirectory(), path);
		try {
			this.templates = TransformerFactory.newInstance().newTemplates(new StreamSource(file));
		} catch (Exception e) {
			throw new RTXException("Invalid transformer " + file, e);
		}
	}

	public Result transform(Document input, Map parameters, RTXService service, Map operationContext, Map sessionContext)
			throws RTXException {
		try {
			Transformer transformer = templates.newTransformer();
			if (parameters != null) {
				for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					Object value = BeanHelper.asObject(entry.getValue());
					if (value instanceof Document) {
						value = new DOMWriter().write((Document) value);
					} else if (value != null) {
						value = BeanHelper.asString(value);
					}
					if (value != null) {
						transformer.setParameter(entry.getKey().toString(), value);
					}
				}
			}
			DocumentResult result = new DocumentResult();
			transformer.transform(new DocumentSource(input), result);
			Document output = result.getDocument();
			Map outputParameters = new LinkedHashMap();
			List params = output.selectNodes("//*[local-name()='param' and namespace-uri()='" + OUTPUT_NS + "']");
			for (Iterator iter = params.iterator(); iter.hasNext();) {
				Element param = (Element) iter.next();
				List values = (List) outputParameters.get(param.attributeValue("name"));
				if (values == null) {
					values = new ArrayList();
					outputParameters.put(param.attributeValue("name"), values);
				}
				values.add(param.getText());
				param.detach();
			}
			return new Result(output, outputParameters);
		} catch (Exception e) {
			throw new RTXException("Unable to transform with " + path + ": " + e.getMessage(), e);
		}
	}
}
