package com.cyderex.rtx.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the runtime host's XML helpers, on dom4j. The parser reads no external entity
 * and no external DTD; documents are serialized indented.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	public static Document newDocument() {
		return DocumentHelper.createDocument();
	}

	public static Document parse(String text) throws DocumentException {
		return reader().read(new StringReader(text));
	}

	public static Document parse(InputStream in) throws DocumentException {
		return reader().read(in);
	}

	public static String toString(Node node) {
		return node == null ? null : node.asXML();
	}

	/** Writes the document, declared in the encoding, to the writer (which stays open). */
	public static void serialize(Document document, Writer writer, String encoding) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(encoding);
		XMLWriter xmlWriter = new XMLWriter(writer, format);
		xmlWriter.write(document);
		xmlWriter.flush();
	}

	private static SAXReader reader() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			throw new DocumentException("Cannot set up the XML parser", e);
		}
		return reader;
	}
}
