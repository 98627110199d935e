package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the runtime host's body parameter of a web-service message, read from a
 * descriptor element: {@code <Parameter id="" name="price" nsURI="" type="decimal" minCard="0"
 * maxCard="1" value="default"/>}; the id defaults to the name, the type (an XSD base type) is
 * optional, maxCard "n" means many. A complex parameter also names an XSD file of the application
 * and the top-level element or type in it: {@code schema="xsd/user.xsd" mapping="user"}; its type
 * is then the base type of that element or type (anyType for a complex one).
 */
public class BodyParameter {

	private final String id;

	private final QName qName;

	private final XsdBaseType xsdBaseType;

	private final IXsdProvider xsdProvider;

	private final String xsdMapping;

	private final long minCard;

	private final int maxCard;

	private final Object value;

	private BodyParameter(Element descr, RTXService service) throws RTXException {
		String name = DescriptorHelper.getAttribute(descr, "name", true, service);
		this.qName = QName.get(name, descr.attributeValue("nsURI", ""));
		this.id = descr.attributeValue("id", name);
		String schema = descr.attributeValue("schema");
		this.xsdProvider = schema == null ? null : XsdService.getProvider(schema, service.getManager());
		this.xsdMapping = descr.attributeValue("mapping");
		XsdBaseType type = XsdBaseType.getByXsdName(descr.attributeValue("type"));
		if (type == null && xsdProvider != null) {
			XmlSchemaType schemaType = XsdHelper.getSchemaType(xsdProvider.getXmlSchemaObject(xsdMapping), xsdProvider.getXmlSchemas());
			type = XsdHelper.getBaseType(schemaType, xsdProvider.getXmlSchemas());
		}
		this.xsdBaseType = type;
		this.minCard = NumberUtils.toLong(descr.attributeValue("minCard"), 0);
		String max = descr.attributeValue("maxCard", "1");
		this.maxCard = NumberUtils.isDigits(max) ? Integer.parseInt(max) : Integer.MAX_VALUE;
		this.value = descr.attributeValue("value");
	}

	public static BodyParameter createNew(Element descr, RTXService service) throws RTXException {
		return new BodyParameter(descr, service);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return qName.getName();
	}

	public QName getQName() {
		return qName;
	}

	public XsdBaseType getXsdBaseType() {
		return xsdBaseType;
	}

	public IXsdProvider getXsdProvider() {
		return xsdProvider;
	}

	public String getXsdMapping() {
		return xsdMapping;
	}

	public long getMinCard() {
		return minCard;
	}

	public int getMaxCard() {
		return maxCard;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return qName.getName() + "[id:" + id + "]";
	}
}
