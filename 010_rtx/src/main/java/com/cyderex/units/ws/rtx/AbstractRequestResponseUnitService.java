/*
 * Runs one outbound request/response call per execute, with subclasses supplying the steps in
 * between. The constructor reads the endpoint, one-way flag, timeouts, HTTP authentication
 * settings, request headers and compression from the descriptor, falling back to configuration
 * properties for the timeouts and header names. On the first call, execute runs initOperation once
 * under a lock. Each call then runs computeRequestMessage, createMessageDispatcher (whose
 * dispatcher gets the headers, gzip and ignore-response settings), dispatch and processResponse,
 * and returns a RequestResponseUnitBean. Failures are caught and recorded in the bean with result
 * code "error" rather than thrown; the remaining helpers convert binary values and serialize
 * messages for logging.
 */
package com.cyderex.units.ws.rtx;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.PasswordHelper;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.MessageDispatcher;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.RequestResponseUnitBean;
import com.cyderex.units.xsd.objects.XsdBinaryObject;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Branch;
import org.dom4j.Element;

public abstract class AbstractRequestResponseUnitService extends AbstractService
		implements RTXOperationUnitService {
	/**
	 * Read from the "Endpoint" child; for a subclass's use, since nothing in this class reads it.
	 */
	protected final String endpointURL;
	/**
	 * When true, the dispatcher is told to ignore the response and execute returns "success" right
	 * after dispatch, without calling processResponse.
	 */
	protected final boolean oneWay;
	protected final String httpAuthentication;
	protected final String httpUsername;
	protected final String httpPassword;
	protected final String httpHost;
	protected final String httpDomain;
	protected final boolean signRequestMsg;
	/**
	 * Timeouts in the numeric form given by the descriptor or configuration; 0 when neither gives
	 * a parseable number.
	 */
	protected final int timeout;
	protected final int soTimeout;
	/**
	 * Holds the configured headers first, then the descriptor's RequestHeaders/Header entries, in
	 * that order; execute sends them all in that order.
	 */
	protected final List<Header> requestHeaders = new ArrayList<Header>();
	protected final boolean compressRequest;

	/**
	 * Volatile so the unsynchronized first check in execute sees a true value written inside the
	 * synchronized block; together they form double-checked locking around initOperation.
	 */
	private volatile boolean operationInitialized = false;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the service id
	 * @param mgr
	 *            the RTXManager reference
	 * @param descr
	 *            the resource element
	 * @throws RTXException
	 */
	public AbstractRequestResponseUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);

		// get end point url
		endpointURL = descr.valueOf("Endpoint");

		// get one way
		oneWay = "true".equals(DescriptorHelper.getChildValue(descr, "OneWay", false, this));
		
		// get timeout
		String _timeout = descr.valueOf("Timeout");
		if (StringUtils.isBlank(_timeout)) {
			_timeout = mgr.getConfiguration().getStringProperty(
					"RequestResponseUnit.connection.timeout");
		}
		// A descriptor value wins over the configuration property; a blank or non-numeric result
		// becomes 0, so "abc" gives timeout 0.
		timeout = NumberUtils.toInt(_timeout, 0);

		// get soTimeout
		String _soTimeout = descr.valueOf("SOTimeout");
		if (StringUtils.isBlank(_soTimeout)) {
			_soTimeout = mgr.getConfiguration().getStringProperty(
					"RequestResponseUnit.connection.soTimeout");
		}
		soTimeout = NumberUtils.toInt(_soTimeout, 0);		

		// get security policy
		signRequestMsg = "true".equals(descr.valueOf("Authentication/@signRequestMsg"));
		
		// get http authentication
		httpAuthentication = StringUtils.defaultIfEmpty(descr
				.valueOf("Authentication/@httpAuthentication"), null);

		// Locals let the final fields be assigned exactly once after the branch; for any
		// httpAuthentication other than "Basic" or "NTLM", including none, all four stay null.
		String tempHttpUsername = null;
		String tempHttpPassword = null;
		String tempHttpHost = null;
		String tempHttpDomain = null;		

		if ("Basic".equals(httpAuthentication)) {
			tempHttpUsername = descr.valueOf("Authentication/@httpUsername");
			tempHttpPassword = descr.valueOf("Authentication/@httpPassword");
			// The password is decrypted only if it is non-blank and cryptedHttpPassword is exactly
			// "true"; otherwise it is kept as written.
			if (!StringUtils.isBlank(tempHttpPassword)) {
				if ("true".equals(descr.valueOf("Authentication/@cryptedHttpPassword"))) {
					tempHttpPassword = PasswordHelper.decrypt(tempHttpPassword, this);
				}
			}
		} else if ("NTLM".equals(httpAuthentication)) {
			tempHttpUsername = descr.valueOf("Authentication/@httpUsername");
			tempHttpPassword = descr.valueOf("Authentication/@httpPassword");			
			if (!StringUtils.isBlank(tempHttpPassword)) {
				if ("true".equals(descr.valueOf("Authentication/@cryptedHttpPassword"))) {
					tempHttpPassword = PasswordHelper.decrypt(tempHttpPassword, this);
				}
			}
			// Only NTLM also reads the host and domain; Basic leaves them null.
			tempHttpHost = descr.valueOf("Authentication/@httpHost");
			tempHttpDomain = descr.valueOf("Authentication/@httpDomain");
		}

		this.httpUsername = tempHttpUsername;
		this.httpPassword = tempHttpPassword;
		this.httpHost = tempHttpHost;
		this.httpDomain = tempHttpDomain;
		
		// http headers
		String[] headers = StringUtils.split(getManager().getConfiguration().getStringProperty("RequestResponseUnit.httpHeaderNames"), "|");
		// The configured names are split on "|", so "A|B" adds headers A and B with values from
		// properties "http.header.A" and "http.header.B".
		if (!ArrayUtils.isEmpty(headers)) {
			for (int i=0; i<headers.length; i++) {
				requestHeaders.add(new Header(headers[i], getManager().getConfiguration().getStringProperty("http.header." + headers[i])));
			}
		}
		for (Iterator<?> iterator = descr.selectNodes("RequestHeaders/Header").iterator(); iterator.hasNext();) {
			requestHeaders.add(new Header((Element) iterator.next()));	
		}		
		
		// get compress request
		compressRequest = "true".equals(descr.valueOf("CompressRequest"));
	}

	public Object execute(final Map opCtx, final Map sessionCtx)
			throws RTXException {

		// retrive the operation context
		@SuppressWarnings("unchecked")
		Map<Object, Object> operationContext = opCtx;

		// retrive the session context
		@SuppressWarnings("unchecked")
		Map<Object, Object> sessionContext = sessionCtx;

		// init operation
		if (!operationInitialized) {
			// clearDescriptorField runs only after initOperation succeeds.
			synchronized (this) {
				// Re-checked inside the lock so that a thread which waited while another thread
				// initialized does not run initOperation a second time.
				if (!operationInitialized) {
					initOperation(getDescriptor());
					operationInitialized = true;
					clearDescriptorField();
				}
			}
		}

		// prepare the result
		RequestResponseUnitBean resultBean = new RequestResponseUnitBean();

		// dispatch the message
		MessageDispatcher dispatcher = null;
		try {

			// compute request message
			Object requestMessage = computeRequestMessage(operationContext,
					sessionContext, resultBean);

			if (getLog().isTraceEnabled()) {
				logTrace("Request message: " + SystemUtils.LINE_SEPARATOR
						+ serializeMessage(requestMessage));
			}

			// create message dispatcher
			dispatcher = createMessageDispatcher(requestMessage,
					operationContext, sessionContext);

			// set http headers
			for (Iterator iterator = requestHeaders.iterator(); iterator.hasNext();) {
				Header header = (Header) iterator.next();
				
				// get header value
				String value = StringUtils.defaultIfEmpty(BeanHelper.asString(operationContext.get(header.getId())), header.getDefaultValue()); 
				
				dispatcher.setHttpHeader(header.getName(), value);
			}

			// set compress request
			dispatcher.setGzipRequest(compressRequest);
			
			// set ignore response
			dispatcher.setIgnoreResponse(oneWay);
			
			// dispatch the message
			long time1 = System.currentTimeMillis();
			dispatcher.dispatch();
			if (getLog().isInfoEnabled()) {
				logInfo("Web service executed in "
						+ (System.currentTimeMillis() - time1) + " ms");
			}

			// After a one-way dispatch the response is neither logged nor processed.
			if (oneWay) {
				resultBean.setResultCode("success");
				return resultBean;
			}

			if (getLog().isTraceEnabled()) {
				logTrace("Response message: " + SystemUtils.LINE_SEPARATOR
						+ dispatcher.getResponseMessage());
			}

			// process response message
			processResponse(dispatcher, operationContext, sessionContext,
					resultBean);
		} catch (Throwable e) {
			String message = "Unable to execute service";

			// check if is socket timeout exception
			int index = ExceptionUtils.indexOfThrowable(e,
					SocketTimeoutException.class);
			// A SocketTimeoutException anywhere in the cause chain has its message appended, e.g.
			// "Unable to execute service: Read timed out".
			if (index > -1) {
				message += ": "
						+ ExceptionUtils.getThrowables(e)[index].getMessage();
			}
			logError(message, e);

			// The dispatcher is null if the failure came from computeRequestMessage or
			// createMessageDispatcher. When it exists and reports an unexpected response code, the
			// response is still handed to processResponse.
			if (dispatcher != null) {
				// check unexpected response code
				if (dispatcher.unexpectedResponseCode()) {
					// process response message
					processResponse(dispatcher, operationContext,
							sessionContext, resultBean);
				}
			}

			// Set after any processResponse call, so the bean's result code always ends as "error"
			// on this path.
			resultBean.setErrorMessage(message);
			resultBean.setException(e);
			resultBean.setResultCode("error");
		}

		return resultBean;
	}

	/**
	 * Initializes the operation from the descriptor.
	 * 
	 * @param descr
	 */
	protected abstract void initOperation(Element descr) throws RTXException;

	/**
	 * Compute the request message.
	 * 
	 * @param operationContext
	 * @param sessionContext
	 * @param resultBean
	 * @return
	 */
	protected abstract Object computeRequestMessage(Map<Object, Object> operationContext,
			Map<Object, Object> sessionContext, RequestResponseUnitBean resultBean)
			throws RTXException;

	/**
	 * Creates the message dispatcher
	 * 
	 * @param requestMessage
	 * @param operationContext
	 * @param sessionContext
	 * @return
	 */
	protected abstract MessageDispatcher createMessageDispatcher(Object requestMessage,
			Map<Object, Object> operationContext, Map<Object, Object> sessionContext)
			throws RTXException;

	/**
	 * Process the response message and store output parameters.
	 * 
	 * @param dispatcher
	 * @param operationContext
	 * @param sessionContext
	 * @param resultBean
	 * @throws RTXException
	 */
	protected abstract void processResponse(MessageDispatcher dispatcher,
			Map<Object, Object> operationContext, Map<Object, Object> sessionContext,
			RequestResponseUnitBean resultBean) throws RTXException;

	/**
	 * Log the parameter
	 * 
	 * @param msg
	 * @param name
	 * @param value
	 */
	protected void logParameter(String msg, String name, Object value) {
		// The whole method does nothing unless trace logging is enabled.
		if (getLog().isTraceEnabled()) {
			try {
				// Single XML nodes are logged as XML; arrays whose first element is a node are
				// logged one element per line.
				if (value instanceof Branch) {
					logTrace(msg + name + "=" + ((Branch) value).asXML());
				} else if ((value != null) && value.getClass().isArray()) {
					// A primitive array fails this cast; the catch then logs it through
					// ArrayUtils.toString.
					Object[] values = (Object[]) value;
					if (!ArrayUtils.isEmpty(values)
							&& (values[0] instanceof Branch)) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < values.length; i++) {
							if (values[i] instanceof Branch) {
								sb.append(((Branch) values[i]).asXML());
							} else {
								sb.append(values[i]);
							}
							sb.append("\n");
						}
						logTrace(msg + name + "=\n" + sb.toString());
					} else {
						logTrace(msg + name + "=" + ArrayUtils.toString(value));
					}
				} else {
					logTrace(msg + name + "=" + ArrayUtils.toString(value));
				}
			} catch (Exception e) {
				logTrace(msg + name + "=" + ArrayUtils.toString(value));
			}
		}
	}

	/**
	 * Convert a value (IBinaryObject or byte[] or String or File) to XSDBinaryObject.
	 *
	 * @param value (IBinaryObject or byte[] or String or File or array of those)
	 * @return an instance of XsdBinaryObject
	 */
	protected Object convertToBinaryObject(Object value) throws RTXException {
		if (value == null) {
			return null;
		}
		
		// An Object[] is converted element by element into an array of the same length; an element
		// for which BLOBHelper yields null stays null.
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			Object[] result = new Object[values.length];
			for (int i=0; i<result.length; i++) {
				result[i] = BLOBHelper.getRTXBLOBData(values[i], getManager());
				result[i] = result[i] != null ? new XsdBinaryObject((RTXBLOBData)result[i]) : null;
			}
			return result;
		} else {
			return new XsdBinaryObject(BLOBHelper.getRTXBLOBData(value, getManager()));
		}
	}
	
	/**
	 * Convert a binary obejct to {@link RTXBLOBData}.
	 * 
	 * @param value contains a IBinaryObject or an array of those.
	 * @return an instance of {@link RTXBLOBData}.
	 */
	protected Object convertToBlobData(Object value) throws IOException, Exception {
		if (value == null) {
			return null;
		}
		
		// Array elements that are not IBinaryObject are left null in the result, and a single
		// non-IBinaryObject value returns null. ByteArrayBinaryObject bytes are used directly;
		// others are read fully from their stream.
		if (value.getClass().isArray()) {
			Object[] values = (Object[])value;
			Object[] result = new Object[values.length];
			for (int i=0; i<result.length; i++) {
				if (values[i] instanceof IBinaryObject) {
					IBinaryObject binaryObject = (IBinaryObject)values[i];
					if (binaryObject instanceof ByteArrayBinaryObject) {
						result[i] = new ByteArrayBLOBData(binaryObject.getName(), ((ByteArrayBinaryObject)binaryObject).getBytes());
					} else {
						result[i] = new ByteArrayBLOBData(binaryObject.getName(), readAndClose(binaryObject));
					}
				}
			}
			return result;
		} else {
			if (value instanceof IBinaryObject) {
				IBinaryObject binaryObject = (IBinaryObject)value;
				if (binaryObject instanceof ByteArrayBinaryObject) {
					return new ByteArrayBLOBData(binaryObject.getName(), ((ByteArrayBinaryObject)binaryObject).getBytes());
				} else {
					return new ByteArrayBLOBData(binaryObject.getName(), readAndClose(binaryObject));
				}			
			}
		}
					
		return null;
	}
	

	/**
	 * Reads the whole stream into memory and closes it whether or not the read succeeds.
	 */
	private static byte[] readAndClose(IBinaryObject binaryObject) throws Exception {
		InputStream in = binaryObject.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Serialize the message (document or string).
	 *
	 * @param message
	 */
	protected static String serializeMessage(final Object message) {
		// Dom4j nodes are serialized as XML, Jackson trees as JSON text, and anything else through
		// BeanHelper.asString.
		if (message instanceof Branch) {
			return XMLUtils.toString((Branch) message);
		}
			
		if (message instanceof JsonNode) {
			return JsonDocumentUtils.toString((JsonNode) message);
		}
		
		return BeanHelper.asString(message);
	}
}
