package com.cyderex.commons.dom;

import org.dom4j.DocumentFactory;

/**
 * Stand-in for the maker's dom4j document factory: one shared factory of plain dom4j documents.
 */
public class FastDocumentFactory extends DocumentFactory {

	private static final FastDocumentFactory INSTANCE = new FastDocumentFactory();

	public static DocumentFactory getInstance() {
		return INSTANCE;
	}
}
