package com.cyderex.rtx;

import com.cyderex.rtx.core.BeanHelper;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's link: an outgoing link of a unit, read from a Link child of the
 * unit's descriptor: {@code <Link id="" code="success" to="target"><Param from="output" to="key"/></Link>}.
 * Following it copies each Param's output of the source's result bean to a key of the context;
 * a form unit's link copies the field values of the submitted form bean.
 */
public class RTXLinkService {

	private final String id;

	private final Element descr;

	public RTXLinkService(String id, Element descr) {
		this.id = id;
		this.descr = descr;
	}

	public String getId() {
		return id;
	}

	public RTXLinkInfo getLinkInfo() {
		return new RTXLinkInfo(descr.attributeValue("to"));
	}

	/** Where the link leads from the page of the context: it leads to one target, whatever the page. */
	public RTXLinkInfo getLinkInfo(Map context) {
		return getLinkInfo();
	}

	/**
	 * Copies the link's parameters from the result bean (or a form unit's form bean) to the
	 * context; ObjectUtils.NULL becomes null.
	 */
	public void passParameters(Object bean, Map context, RTXService source) throws RTXException {
		for (Iterator iter = descr.elements("Param").iterator(); iter.hasNext();) {
			Element param = (Element) iter.next();
			Object value = source instanceof RTXFormUnitService && bean instanceof RTXFormBean
					? ((RTXFormUnitService) source).getFieldValue((RTXFormBean) bean, param.attributeValue("from"))
					: BeanHelper.getBeanProperty(bean, param.attributeValue("from"), source);
			context.put(param.attributeValue("to"), value == ObjectUtils.NULL ? null : value);
		}
	}
}
