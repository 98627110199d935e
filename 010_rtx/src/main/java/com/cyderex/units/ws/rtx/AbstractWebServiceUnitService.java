/*
 * Collects header, query-string and body parameter definitions once, at construction time, and
 * exposes them through the WebServiceParameterProvider getters. Each of the optional Headers,
 * QueryStringParameters and BodyParameters descriptor children contributes one entry per child
 * element, in document order. The lists are wrapped as unmodifiable, so the getters return the
 * same fixed lists on every call.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WebServiceParameterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Abstract Web service unit service implementation.
 */
public abstract class AbstractWebServiceUnitService extends AbstractService implements RTXOperationUnitService, WebServiceParameterProvider {

	/** the headers */
	protected final List<Header> headers;

	/** the query string parameters */
	protected final List<QueryStringParameter> queryStringParameters;
	
	/** the body parameters */
	protected final List<BodyParameter> bodyParameters;	
	
	/**
	 * Constructor.
	 *
	 * @param id
	 * @param mgr
	 * @param descr
	 */
	public AbstractWebServiceUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		
		// store headers
		List<Header> tempHeaders = new ArrayList<Header>();		
		// The child is optional: when it is absent the list stays empty rather than null.
		Element headersElement = DescriptorHelper.getChild(descr, "Headers", false, this);
		if (headersElement != null) {
			for (Iterator<?> iterator = headersElement.elementIterator(); iterator.hasNext();) {
				// Every child element of Headers becomes a Header, whatever its element name.
				tempHeaders.add(new Header((Element)iterator.next()));
				
			}
		}
		headers = Collections.unmodifiableList(tempHeaders);
		
		// store query string parameters
		List<QueryStringParameter> tempQueryStringParameters = new ArrayList<QueryStringParameter>();		
		Element queryStringParams = DescriptorHelper.getChild(descr, "QueryStringParameters", false, this);
		if (queryStringParams != null) {
			for (Iterator<?> iterator = queryStringParams.elementIterator(); iterator.hasNext();) {
				// Each parameter is built by the factory with this service as its provider, so
				// construction can fail with an RTXException from the factory.
				tempQueryStringParameters.add(QueryStringParameter.createNew((Element)iterator.next(), this));
			}			
		}
		queryStringParameters = Collections.unmodifiableList(tempQueryStringParameters);

		// store body parameters
		List<BodyParameter> tempBodyParameters = new ArrayList<BodyParameter>();		
		Element bodyParams = DescriptorHelper.getChild(descr, "BodyParameters", false, this);
		if (bodyParams != null) {
			for (Iterator<?> iterator = bodyParams.elementIterator(); iterator.hasNext();) {
				tempBodyParameters.add(BodyParameter.createNew((Element)iterator.next(), this));
			}			
		}
		bodyParameters = Collections.unmodifiableList(tempBodyParameters);
	}	
		
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.ws.WebServiceParameterProvider#getHeaders()
	 */
	public List<Header> getHeaders() {
		return headers;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.ws.WebServiceParameterProvider#getQueryStringParameter()
	 */
	public List<QueryStringParameter> getQueryStringParameter() {
		// Returns the unmodifiable list built in the constructor; callers cannot add or remove
		// parameters.
		return queryStringParameters;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.ws.WebServiceParameterProvider#getBodyParameters()
	 */
	public List<BodyParameter> getBodyParameters() {
		return bodyParameters;
	}
}
