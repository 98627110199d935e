/*
 * Builds an XML document from the entity and relationship instances named in the XMLOutUnit
 * descriptor and returns it in an XMLDocumentBean. The constructor reads the OutEntity and
 * OutRelationship elements and gathers the Hibernate services of the ones whose model item has a
 * database id. inTransaction gives each gathered service a DB transaction in the operation
 * context. execute adds the root and exports every entity and then every relationship, choosing
 * the volatile or persistent path by the duration attribute. The oldDocStyle flag switches every
 * tag and marker attribute between the lowercase and capitalised forms.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * <p>
 * This unit service exports entity instances and relationship instances into an XML document.
 * The descriptor contains the set of entities and relationships that should be exported.
 * In order to run the unit service the following descriptor is required:
 * <pre>
 *     <b>&lt;XMLOutUnit oldDocStyle="..."&gt;</b>
 *
 *         <i>&lt;!-- one of the entities to be exported --&gt;</i>
 *         <b>&lt;OutEntity entity="..." name="..." duration="..." useNames="..."&gt;</b>
 *
 *             <i>&lt;!-- maximum number of instances to export (-1 if not a number) --&gt;</i>
 *             <b>&lt;MaxResults&gt;</b>...<b>&lt;/MaxResults&gt;</b>
 *
 *             <b>&lt;Query&gt;</b>
 *                 * a DataProvider descriptor, used only if the entity is persistent *
 *             <b>&lt;/Query&gt;</b>
 *             <b>&lt;Selector&gt;</b>
 *                 * a Selector, used only if the entity is volatile *
 *             <b>&lt;/Selector&gt;</b>
 *
 *             <i>&lt;!-- the attributes to be extracted from a volatile entity --&gt;</i>
 *             <b>&lt;QueryOutput id="..." name="..."/&gt;</b>
 *             <b>&lt;QueryOutput id="..." name="..."/&gt;</b>
 *
 *         <b>&lt;/OutEntity&gt;</b>
 *
 *         <i>&lt;!-- one of the relationships to be exported --&gt;</i>
 *         <b>&lt;OutRelationship rel="..." duration="..."&gt;</b>
 *
 *             <i>&lt;!-- the source entity, used in case of a volatile relationship --&gt;</i>
 *             <b>&lt;SourceEntity&gt;</b>...<b>&lt;/SourceEntity&gt;</b>
 *             <b>&lt;Selector&gt;</b><i>&lt;!-- a volatile query --&gt;</i><b>&lt;/Selector&gt;</b>
 *
 *             <i>&lt;!-- an HQL query, used in case of a persistent relationship --&gt;</i>
 *             <b>&lt;Query&gt;</b>...<b>&lt;/Query&gt;</b>
 *
 *             <i>&lt;!-- the attributes to be extracted --&gt;</i>
 *             <b>&lt;QueryOutput type="source|target" attribute="..." name="..."/&gt;</b>
 *
 *         <b>&lt;/OutRelationship&gt;</b>
 *
 *     <b>&lt;/XMLOutUnit&gt;</b>
 * </pre>
 *
 * <b>Input Parameters</b>
 *
 * No input parameters are required. All information that is required to run
 * this operation unit are provided in the descriptor.
 *
 * <br/>
 * <b>Output</b>
 *
 * An {@link XMLDocumentBean} holding the generated document and the result code.
 *
 * <br/>
 */
public class XMLOutUnitService
    extends AbstractDBService
    implements RTXOperationUnitService, RTXTransactionAware {

    /**
     * OutEntity descriptor elements in document order, as the raw list returned by dom4j
     * selectNodes; execute walks them and the constructor reads their entity attribute.
     */
    private List entities;

    /**
     * OutRelationship descriptor elements in document order, keyed in the model by their rel
     * attribute.
     */
    private List relationships;

    /**
     * True only when the attribute is exactly "true"; it selects lowercase tags such as root,
     * entity, instance, the type plus "-oid" tags and the blob-name marker.
     */
    private boolean oldDocStyle;
    
    /**
     * Hibernate services that need a DB transaction before execution; it is a set, so a service
     * returned again for another entry is held once.
     */
    private Set hbServices;

    public XMLOutUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);

        // The XMLOutUnit child of the service descriptor holds every setting this unit reads.
        Element unit = DescriptorHelper.getChild(descr, "XMLOutUnit", true, this);
        entities = unit.selectNodes("OutEntity");
        relationships = unit.selectNodes("OutRelationship");
        // dom4j valueOf yields an empty string for a missing attribute, so an absent oldDocStyle
        // means the new style.
        oldDocStyle = "true".equals(unit.valueOf("@oldDocStyle"));
        
        hbServices = new HashSet();
        ModelService ms = getManager().getModelService();
        // Entries whose model database id is blank get no Hibernate service here.
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            Element entity = (Element) iter.next();
            String db = ms.getDatabaseId(entity.attributeValue("entity"));
            if (!StringUtils.isBlank(db)) {
                hbServices.add(HibernateService.get(db, this));
            }
        }
        // Relationships take part the same way, looked up by their rel id instead of an entity id.
        for (Iterator iter = relationships.iterator(); iter.hasNext();) {
            Element rel = (Element) iter.next();
            String db = ms.getDatabaseId(rel.attributeValue("rel"));
            if (!StringUtils.isBlank(db)) {
                hbServices.add(HibernateService.get(db, this));
            }
        }
    }

    /**
     * Creates a DB transaction only for services that have none yet in the operation context, so
     * calling this again keeps the existing transactions.
     */
    public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
        for (Iterator iter = hbServices.iterator(); iter.hasNext();) {
            HibernateService hbService = (HibernateService) iter.next();
            DBTransaction tr = locateDBTransaction(hbService, operationContext);
            if (tr == null) {
                createAndStoreDBTransaction(hbService, operationContext);
            }
        }
    }

    /**
     * The method that does the execution of this operation unit service.
     */
    public Object execute(Map operationContext,
                          Map sessionContext) throws RTXException {

        // The bean is returned on both success and failure, and errors are recorded on it instead
        // of being thrown to the caller.
        XMLDocumentBean bean = new XMLDocumentBean();

        try {
            Document doc = XMLUtils.newDocument();
            Element root = doc.addElement(oldDocStyle ? "root" : "Root");

            // An exception from any export stops all later ones, and the partly built document is
            // then never set on the bean.
            for (Iterator iter = entities.iterator(); iter.hasNext();) {
                Element entity = (Element) iter.next();
                // Only the exact value "volatile" selects the volatile path; any other or missing
                // duration is exported as persistent.
                if ("volatile".equals(entity.valueOf("@duration"))) {
                    exportVolatileEntity(root, entity, operationContext,
                            sessionContext);
                } else {
                    exportPersistentEntity(root, entity, operationContext,
                            sessionContext);
                }
            }

            for (Iterator relIter = relationships.iterator(); relIter.hasNext();) {
                Element rel = (Element) relIter.next();
                if ("volatile".equals(rel.valueOf("@duration"))) {
                    exportVolatileRelationship(root, rel, operationContext, sessionContext);
                } else {
                    exportPersistentRelationship(root, rel, operationContext, sessionContext);
                }
            }

            // The document and the "success" code are set only after every entity and relationship
            // has been exported.
            bean.setXmlDocument(doc);
            bean.setResultCode("success");

            // The guard avoids serialising the whole document to a string when trace logging is
            // off.
            if (getLog().isTraceEnabled()) {
                logTrace(new StringBuilder("Output document: ").append(SystemUtils.LINE_SEPARATOR).append(XMLUtils.toString(doc)).toString());
            }
        } catch (RTXException e) {
            fail("An exception occurred exporting elements", e, bean);
        } catch (Throwable e) {
            // Catching Throwable also turns runtime exceptions and errors into an "error" result,
            // so the caller always receives the bean.
            fail("An exception occurred exporting elements", e, bean);
        }

        return bean;
    }

    /**
     * Adds one entity element with one instance per row read through a DataProvider built from the
     * required Query child, then logs the collected rows.
     */
    protected void exportPersistentEntity(Element root, Element outEntity,
            Map operationContext, Map sessionContext) throws RTXException {
        DataProvider dataProvider = new DataProvider(DescriptorHelper.getChild(
                outEntity, "Query", true, this), this);
        // A MaxResults value that is not a number falls back to -1 through NumberUtils.toInt, e.g.
        // "abc" gives -1 and "50" gives 50.
        int maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(
                outEntity, "MaxResults", true, this), -1);
        boolean useNames = "true".equals(outEntity.valueOf("@useNames"));
        // This early return comes before any element is added, so unlike the volatile path no
        // entity element appears at all when the empty policy applies.
        if (dataProvider.isEmptyPolicyApplicable(operationContext,
                sessionContext)) {
            return;
        }

        boolean inTransaction = false;
        Session hbSession = null;

        try {
            try {
                ModelService ms = getManager().getModelService();
                HibernateService hbService = dataProvider.getHibernateService();
                
                // A session taken from an outer transaction sets inTransaction. Only a session
                // opened here passes true as the second argument to flushAndClear and
                // commitAndClose.
                hbSession = locateTransactionSession(hbService, operationContext);
                if (hbSession != null) {
                    inTransaction = true;
                } else {
                    hbSession = openSession(hbService, operationContext, sessionContext);
                }

                // The tag is "entity" in the old style, the entity class's short name when
                // useNames is set (class a.b.Customer gives "Customer"), and "Entity" otherwise.
                String tagName = oldDocStyle ? "entity" : (useNames ? ClassUtils.getShortClassName(ms.getEntityClass(dataProvider.getEntityId())) : "Entity");
                Element entity = root.addElement(tagName);
                entity.addAttribute("id", dataProvider.getEntityId());
                // A missing name attribute gives an empty xmlOutEntityName rather than no
                // attribute.
                entity.addAttribute("xmlOutEntityName", outEntity.attributeValue("name", ""));

                // Rows are kept only so that logOIDs can report them after the loop.
                List data = new ArrayList();
                Iterator iter = dataProvider.iterate(hbSession, maxResults, operationContext, sessionContext);
                while (iter.hasNext()) {
                    Map rowBean = (Map) iter.next();
                    // The DataProvider's Output objects are passed as the output list, and
                    // createEntityInstance reads their id and name fields.
                    createEntityInstance(entity, rowBean, dataProvider.getOutputs(),
                            useNames, operationContext);
                    data.add(rowBean);
                }

                logOIDs(new StringBuilder("ENTITY=")
                    .append(dataProvider.getEntityId()).toString(), data,
                        dataProvider.getEntityId(), operationContext, this);
                
                flushAndClear(hbSession, !inTransaction);
            } finally {
                // Running this in finally means the session is handled even when iteration or
                // flushing throws, before the outer catch logs and wraps the error.
                commitAndClose(hbSession, !inTransaction);
            }
        } catch (Throwable e) {
            logError(new StringBuilder("Unable to extract entity '")
                .append(dataProvider.getEntityId()).append("'").toString(), e); 
            // Every failure is rethrown as an RTXException, which execute turns into an error
            // result.
            throw new RTXException(e);
        }
    }

    /**
     * Adds one entity element whose instances come from a Selector evaluated in memory, with
     * attributes taken from the QueryOutput children.
     */
    protected void exportVolatileEntity(Element root, Element outEntity,
            Map operationContext, Map sessionContext) throws RTXException {
        String entityId = DescriptorHelper.getAttribute(outEntity, "entity",
                true, this);
        int maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(
                outEntity, "MaxResults", true, this), -1);

        Selector selector = new Selector(outEntity.element("Selector"),
                entityId, this);

        // QueryOutput children are optional; with none, each instance element is written empty.
        List queryOutputs = DescriptorHelper.getChildren(outEntity,
                "QueryOutput", false, this);
        boolean useNames = "true".equals(outEntity.valueOf("@useNames"));
        
        ModelService ms = getManager().getModelService();
        String tagName = oldDocStyle ? "entity" : (useNames ? ClassUtils.getShortClassName(ms.getEntityClass(entityId)) : "Entity");
        // The entity element is added before the empty-policy check, so an empty element stays in
        // the document when the policy applies.
        Element entity = root.addElement(tagName);
        entity.addAttribute("id", entityId);
        entity.addAttribute("xmlOutEntityName", outEntity.attributeValue("name", ""));

        if (selector.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return;
        }

        try {
            // The Selector receives the parsed MaxResults value, including -1 when the text was
            // not a number.
            List data = selector.evaluate(operationContext, sessionContext,
                    maxResults, this);
            for (Iterator iter = data.iterator(); iter.hasNext();) {
                Object rowBean = iter.next();
                createEntityInstance(entity, rowBean, queryOutputs, useNames,
                        operationContext);
            }
            // The evaluated rows are logged under the label "ENTITY=" followed by the entity id.
            logOIDs(new StringBuilder("ENTITY=")
                .append(entityId).toString(), data, entityId,
                    operationContext, this);
        } catch (Throwable e) {
            logError(new StringBuilder("Unable to extract entity '")
                .append(entityId).append("'").toString(), e); 
            throw new RTXException(e);
        }
    }

    protected void exportPersistentRelationship(Element root, Element outRel,
            Map operationContext, Map sessionContext) throws RTXException {
        // Adds one relationship element filled from an HQL query on the database that owns the
        // relationship.
        String relId = DescriptorHelper.getAttribute(outRel, "rel", true, this);
        String dbId = getManager().getModelService().getDatabaseId(relId);
        // The service id is the database id plus ".hibernate", e.g. "main" gives "main.hibernate".
        // String.valueOf turns a null id into "null.hibernate" instead of throwing at this point.
        HibernateService hbService = (HibernateService) getManager().getService(
                new StringBuilder(String.valueOf(dbId)).append(".hibernate").toString(),
                HibernateService.class);

        Element queryElem = DescriptorHelper.getChild(outRel, "Query", true,
                this);
        List queryOutputs = DescriptorHelper.getChildren(outRel,
                "QueryOutput", false, this);

        boolean inTransaction = false;
        Session hbSession = null;
        try {
            try {
                hbSession = locateTransactionSession(hbService, operationContext);
                if (hbSession != null) {
                    inTransaction = true;
                } else {
                    hbSession = openSession(hbService, operationContext, sessionContext);
                }

                // expandHQLQuery may return null, in which case the empty list is used and the
                // relationship element gets no instances.
                Query query = QueryHelper.expandHQLQuery(queryElem, null, hbSession, operationContext, sessionContext, this);
                List queryResult = Collections.EMPTY_LIST;
                if (query != null) {
                    queryResult = query.list();
                }

                ModelService ms = getManager().getModelService();
                String tagName = oldDocStyle ? "relationship" : "Relationship";
                Element relationship = root.addElement(tagName);
                relationship.addAttribute("id", relId);
                // The name attribute holds the role field name that the model gives for the
                // relationship.
                relationship.addAttribute("name", ms.getRoleFieldName(relId));

                for (Iterator iter = queryResult.iterator(); iter.hasNext();) {
                    Element instance = relationship.addElement(oldDocStyle ? "instance" : "Instance");
                    // Each result row becomes a string array that is paired with the QueryOutputs
                    // by position. With "select a.oid, b.oid" and outputs source then target,
                    // values[0] is the source oid and values[1] the target oid.
                    String[] values = BeanHelper.asStringArray(iter.next());
                    // The flag turns false as soon as any output of the row has a blank value.
                    boolean allValid = true;
                    for (int i = 0; i < queryOutputs.size(); i++) {
                        Element queryOutput = (Element) queryOutputs.get(i);
                        String id = queryOutput.valueOf("@attribute");
                        String type = queryOutput.valueOf("@type");
                        // The old style tag is the type plus "-oid", e.g. "source-oid". The new
                        // style capitalises the type, e.g. "Source".
                        String attrTagName = oldDocStyle ? new StringBuilder(String.valueOf(type)).append("-oid").toString() : StringUtils.capitalize(type);
                        if (!StringUtils.isBlank(values[i])) {
                            Element oidElem = instance.addElement(attrTagName);
                            oidElem.addAttribute("id", id);
                            oidElem.addAttribute("name", queryOutput.valueOf("@name"));
                            oidElem.addText(values[i]);
                        } else {
                            allValid = false;
                        }
                    }
                    // instances with a missing value are dropped
                    if (!allValid) {
                        // The instance is added before its values are checked, so dropping a row
                        // means removing an element that is already attached.
                        relationship.remove(instance);
                    }
                }

                // The session is flushed and cleared after all rows are written; commitAndClose in
                // the finally block follows the same local-session rule as the entity export.
                flushAndClear(hbSession, !inTransaction);
            } finally {
                commitAndClose(hbSession, !inTransaction);
            }
        } catch (Throwable e) {
            logError(new StringBuilder("Unable to extract entity '").append(relId).append("'").toString(), e); 
            throw new RTXException(e);            
        }
    }

    /**
     * Exports a relationship held in memory by walking, for each source chosen by a Selector, the
     * targets connected to it through the relationship.
     */
    protected void exportVolatileRelationship(Element root, Element outRel,
            Map operationContext, Map sessionContext) throws RTXException {

        String relId = DescriptorHelper.getAttribute(outRel, "rel", true, this);

        // The required SourceEntity value names the entity used by both the Selector and the
        // VirtualEntityTable.
        String entityId = DescriptorHelper.getChildValue(outRel, "SourceEntity",
                true, this);
        List queryOutputs = DescriptorHelper.getChildren(outRel,
                "QueryOutput", false, this);

        ModelService ms = getManager().getModelService();
        String tagName = oldDocStyle ? "relationship" : "Relationship";
        // As with volatile entities, the relationship element is added before the empty-policy
        // check and stays empty when the policy applies.
        Element relationship = root.addElement(tagName);
        relationship.addAttribute("id", relId);
        relationship.addAttribute("name", ms.getRoleFieldName(relId));

        Selector selector = new Selector(outRel.element("Selector"), entityId, this);
        if (selector.isEmptyPolicyApplicable(operationContext, sessionContext)) {
            return;
        }

        try {
            // No MaxResults is read for relationships, so the Selector always gets -1.
            List data = selector.evaluate(operationContext, sessionContext, -1, this);
            VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, this);

            for (Iterator iter = data.iterator(); iter.hasNext();) {
                Object source = iter.next();
                // Each connected target becomes one instance, so a source with no connections adds
                // nothing and a source with three targets adds three instances.
                Set relObjects = table.getConnectedObjects(source, relId);
                for (Iterator relIter = relObjects.iterator(); relIter.hasNext();) {
                    Object target = relIter.next();
                    Element instance = relationship.addElement(oldDocStyle ? "instance" : "Instance");
                    for (Iterator pIter = queryOutputs.iterator(); pIter.hasNext();) {
                        Element queryOutput = (Element) pIter.next();
                        String id = queryOutput.valueOf("@attribute");
                        String name = queryOutput.valueOf("@name");
                        String type = queryOutput.valueOf("@type");
                        // The tag is built from the type in the same way as in the persistent
                        // path, e.g. "target-oid" in the old style or "Target" in the new style.
                        String attrTagName = oldDocStyle ? new StringBuilder(String.valueOf(type)).append("-oid").toString() : StringUtils.capitalize(type);
                        Element oidElem = instance.addElement(attrTagName);
                        oidElem.addAttribute("id", id);
                        oidElem.addAttribute("name", name);
                        // Only the type "source" reads from the source bean; any other type,
                        // including a blank one, reads the property named by @name from the
                        // target. Unlike the persistent path, no instance is dropped for blank
                        // values.
                        if ("source".equals(type)) {
                            oidElem.addText(BeanHelper.asString(BeanHelper.getBeanProperty(source, name, this)));
                        } else {
                            oidElem.addText(BeanHelper.asString(BeanHelper.getBeanProperty(target, name, this)));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logError(new StringBuilder("Unable to extract entity '").append(entityId).append("'").toString(), e);
            throw new RTXException(e);
        }
    }

    /**
     * Adds one instance element to the entity, with one child per output holding the attribute id
     * and the bean's value for that output.
     */
    protected void createEntityInstance(Element entity, Object bean,
                                        List queryOutputs, boolean useNames, Map operationContext) throws RTXException {
        ModelService ms = getManager().getModelService();
        Element instance = entity.addElement(oldDocStyle ? "instance" : "Instance");
        for (int i = 0; i < queryOutputs.size(); i++) {
            Object obj = queryOutputs.get(i);
            String attr = null;
            String name = null;
            // Persistent exports pass DataProvider.Output objects, and volatile exports pass
            // QueryOutput elements that carry the same id and name as attributes.
            if (obj instanceof DataProvider.Output) {
                attr = ((DataProvider.Output) obj).id;
                name = ((DataProvider.Output) obj).name;
            } else {
                attr = ((Element) obj).attributeValue("id");
                name = ((Element) obj).attributeValue("name");
            }
            // The old style always uses "attribute". The new style uses the output's name when
            // useNames is set, and "Attribute" otherwise.
            String attrTagName = oldDocStyle ? "attribute" : (useNames ? name : "Attribute");
            Element attribute = instance.addElement(attrTagName);
            attribute.addAttribute("id", attr);
            // For blob attributes, the bean property is read through the model's fieldName instead
            // of the output name, and in the new style with useNames the element is renamed to
            // that field name.
            if ("blob".equals(ms.getAttributeProperty(attr, "type"))) {
                name = ms.getAttributeProperty(attr, "fieldName");
                if (!oldDocStyle && useNames) {
                    attribute.setName(name);
                }
                RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(BeanHelper.getBeanProperty(bean, name, this), getManager());
                String blobRefAttr = oldDocStyle ? "blob-name" : "blob";
                if (blobData != null) {
                    // The blob is bound to the operation context's transaction before its content
                    // is read as Base64.
                    blobData.setTransaction(operationContext);
                    String base64 = BLOBHelper.toBase64(blobData);
                    // The blob marker attribute and the Base64 text are added only when the
                    // encoded content is not blank, so an empty blob leaves just the id attribute.
                    if (!StringUtils.isBlank(base64)) {
                        attribute.addAttribute(blobRefAttr, blobData.toString());
                        attribute.addText(base64);
                    }
                }
            } else {
                // A null value leaves the attribute element without text rather than adding an
                // empty string.
                String value = BeanHelper.asString(BeanHelper.getBeanProperty(bean, name, this));
                if (value != null) {
                    attribute.addText(value);
                }
            }
        }
    }

    /**
     * Records the failure on the bean, prefixing the message with the service id, e.g. id "exp1"
     * gives "[exp1] An exception occurred exporting elements".
     */
    private void fail(String msg, Throwable t, XMLDocumentBean resultBean) {
        logError(msg, t);
        resultBean.setErrorMessage(new StringBuilder("[").append(getId()).append("] ").append(msg).toString());
        resultBean.setException(t);
        resultBean.setResultCode("error");
    }

    /**
     * Releases the descriptor lists and the service set gathered by the constructor.
     */
    public void dispose() {
        hbServices = null;
        relationships = null;
        entities = null;
    }
}
