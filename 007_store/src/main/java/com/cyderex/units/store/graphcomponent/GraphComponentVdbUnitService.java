/*
 * Builds the same undirected node and edge graph as the query-based unit, but from entity beans
 * returned by a Selector. Each bean, and each bean in its Set-valued edge relationship, is
 * flattened into a map of the fields collected by the constructor and then keyed by its key field
 * values. The built bean is cached in the page map under "_" plus the unit id. The current node is
 * kept there under id + ".current." + attribute id, which computeParameterValue writes and
 * getCurrentIndex reads.
 */
package com.cyderex.units.store.graphcomponent;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.vdb.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class GraphComponentVdbUnitService extends AbstractDBService implements  RTXCachedContentUnitService {
	protected String entityId;
	protected Class outputClass;
	protected Selector selector;
	private String edgeRoleId;
	private String edgeRoleName;

	private List keyAttributeIds;
	private List keyAttributeFieldNames;
	/**
	 * Field names copied when a bean is flattened: every attribute of the entity, plus roleId +
	 * "_" + each key attribute id of the target for each single-valued outgoing relationship.
	 */
	private List fieldList;

	public GraphComponentVdbUnitService(String id, RTXManager manager, Element descr) throws RTXException {
		   super(id, manager, descr);
		   ModelService m = getManager().getModelService();
		   edgeRoleId = DescriptorHelper.getChildValue(descr,"EdgeRelationship",true,this);
		   edgeRoleName =  m.getRoleFieldName(edgeRoleId);
		   entityId = DescriptorHelper.getChildValue(descr,"Entity",true,this);
		   outputClass =  m.getEntityClass(entityId);
		   selector = new Selector(descr.element("Selector"),entityId,this);
		   keyAttributeIds = m.getKeyAttributeIds(entityId);
		   keyAttributeFieldNames = m.getKeyAttributeFieldNames(entityId);   
		   fieldList = new ArrayList();
		   Iterator iter = m.getAttributeIds(entityId).iterator();
		   while(iter.hasNext()){
			   String attrId = (String)iter.next();
			   fieldList.add(m.getAttributeFieldName(attrId));
		   }
		   Iterator i = m.getOutgoingRoleIds(entityId).iterator();
		   while(i.hasNext()){
			   String roleId = (String)i.next();
			   // Only relationships whose maxCard property is the string "1" add foreign key
			   // fields.
			   if("1".equals(m.getRoleProperty(roleId,"maxCard"))){
				   String targetEntity = m.getRoleProperty(roleId,"target");
				   Iterator targetIter = m.getKeyAttributeIds(targetEntity).iterator();
				   while(targetIter.hasNext()){
					   String attrId = (String)targetIter.next();
					   fieldList.add(roleId + "_" + attrId);					   
				   }
			   }
		   }
	}
	
	/**
	 * Returns "dataSize" directly. A name without '[' is read from the unit bean. A name with '['
	 * reads an attribute of the current node, falling back to the first node. Returns null when
	 * there is no bean or no nodes.
	 */
	public Object computeParameterValue(String paramName, Map currentPage, Map virtuals) throws RTXException {
			Object unitBean = getUnitBean(currentPage,virtuals);
			if (unitBean == null) 
		    return null;
			Integer dataSize = (Integer)ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean,"dataSize",this),NumberUtils.INTEGER_ZERO);
			if ("dataSize".equals(paramName)) 
		   return dataSize;
			if (dataSize.intValue()>0) {
		    int index = paramName.indexOf("[");
		    if(index==-1){
		    	return BeanHelper.getBeanProperty(unitBean,paramName,this);
	        }
		    ModelService m = getManager().getModelService();
				// For "data[].name" the '[' is at index 4, so substring(7) yields the attribute id
				// "name".
				String attName = paramName.substring(index+3);
				attName = m.getAttributeFieldName(attName);
				List data = Arrays.asList((Object[])BeanHelper.getBeanProperty(unitBean,"data",this)); 
				int currentIndex = getCurrentIndex(data, currentPage);
				if(currentIndex!=-1){
					Object cur = data.get(currentIndex); 
					return BeanHelper.getBeanProperty(cur,attName,this);
				}
				// No stored key matches, so the first node's keys are recorded as current for
				// later lookups on this page.
				if(keyAttributeIds!=null && !keyAttributeIds.isEmpty()){
					  Iterator iter = keyAttributeIds.iterator();
					  while(iter.hasNext()){
						  String attr = (String)iter.next();
						  String value = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(0), m.getAttributeFieldName(attr), this));
						  currentPage.put(getId()+".current."+attr, value);
					  }
				}	
				return BeanHelper.getBeanProperty(data.get(0),attName,this);
			}
			return null;
	}
	
	public Object execute(Map currentPage, Map virtuals) throws RTXException {
			return getUnitBean(currentPage,virtuals);
	}
	
	protected Object getUnitBean(Map currentPage, Map virtuals) throws RTXException {
				Object pbean = currentPage.get("_" + this.getId());
				if(pbean==null)
					  pbean = createUnitBean(currentPage, virtuals);
				currentPage.put("_" + this.getId(),pbean);
				return pbean;
	}

	public Object createUnitBean(Map currentPage, Map virtuals) throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
		// With the empty policy the selector is not evaluated, and the bean gets no "edge" or
		// "edgeSize" entries.
		if(selector.isEmptyPolicyApplicable(currentPage, virtuals)){
			unitBean.setDataSize(0);
			unitBean.setData(ArrayUtils.EMPTY_OBJECT_ARRAY);
			return unitBean;
		}
		try {
			List data = selector.evaluate(currentPage, virtuals, -1, null, this);
			List nodesDataList = new ArrayList();
			List edgesDataList = new ArrayList();
			List keysList = new ArrayList();
			List edgeKeysList = new ArrayList();
			Iterator i = data.iterator();
			while(i.hasNext()) {
				Map rowBean = entityBeanToMapBean(i.next());
				String nodeKey = getKey(rowBean);
				// Beans sharing a node key keep only the first map, so dataSize counts distinct
				// nodes.
				if(!keysList.contains(nodeKey)){
					keysList.add(nodeKey);
					nodesDataList.add(rowBean);
				}
				Object edges = BeanHelper.getBeanProperty(rowBean,edgeRoleName,this);
				// A null or non-Set value adds no edges. Every member of the Set adds an edge,
				// with no null check on its key.
				if(edges!=null && edges instanceof Set){
					Iterator edgeIter = ((Set)edges).iterator();
					while(edgeIter.hasNext()){
						Map edgeBean = entityBeanToMapBean(edgeIter.next());
						// The linked bean is keyed with this entity's key field names, so its key
						// has the same form as the node keys it is matched against.
						String edgeKey = getKey(edgeBean);
						Map edgeKeyMap = new HashMap(2);
						edgeKeyMap.put("key",nodeKey);
						edgeKeyMap.put("edgeKey",edgeKey);
						Map reverseEdgeKeyMap = new HashMap(2);
						reverseEdgeKeyMap.put("key",edgeKey);
						reverseEdgeKeyMap.put("edgeKey",nodeKey);
						// Edges are undirected: 1 linking 2 and 2 linking 1 store only {key 1,
						// edgeKey 2}.
						if(!edgesDataList.contains(edgeKeyMap) && !edgesDataList.contains(reverseEdgeKeyMap)){
							edgesDataList.add(edgeKeyMap);
							if(!edgeKeysList.contains(edgeKey)){
								edgeKeysList.add(edgeKey);
							}
						}
					}
				}
			}
			// drop edges that point to nodes outside the result
			edgeKeysList.removeAll(keysList);
			// Only linked keys that are not nodes remain here. With nodes 1 and 2 and edges 1-2
			// and 2-3, {2, 3} becomes {3}, and edge 2-3 is removed.
			if(edgeKeysList.size()>0){
				List toRemove = new ArrayList();
				for(int edgeIndex=0;edgeIndex<edgesDataList.size();edgeIndex++){
					Map edgeMap = (Map)edgesDataList.get(edgeIndex);
					if(edgeKeysList.contains(edgeMap.get("key")) || edgeKeysList.contains(edgeMap.get("edgeKey"))){
						toRemove.add(edgeMap);
					}
				}
				edgesDataList.removeAll(toRemove);
			}
			logOIDs("", nodesDataList, entityId, currentPage, this);
			unitBean.setData(nodesDataList.toArray());
			unitBean.setDataSize(nodesDataList.size());
			unitBean.put("edge",edgesDataList.toArray());
			unitBean.put("edgeSize",new Integer(edgesDataList.size()));
			return unitBean;
		}
		catch(Throwable e){ 
			logError("Could not execute service",e); 
			throw new RTXException(e);
		}
    }
	
	
	/**
	 * Joins the key field values with '_' in list order, so 5 and "A" give "5_A". A null value
	 * appends as "null".
	 */
	private String getKey(Map rowBean){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<keyAttributeFieldNames.size();i++){
			buf.append(rowBean.get(keyAttributeFieldNames.get(i)));
			if(i<keyAttributeFieldNames.size()-1){
				buf.append('_');
			}
		}
		return buf.toString();
	}
	
	/**
	 * Copies each field in fieldList, then the edge relationship property, into a new map, so
	 * nodes and linked beans are read and keyed the same way.
	 */
	private Map entityBeanToMapBean(Object bean) throws RTXException{
		 Map result = new HashMap();
		 Iterator iter = fieldList.iterator();
		 while(iter.hasNext()){
			 String fieldName = (String)iter.next();
			 result.put(fieldName, BeanHelper.getBeanProperty(bean, fieldName, this));
		 }
		 result.put(edgeRoleName, BeanHelper.getBeanProperty(bean, edgeRoleName, this));
		 return result;
	}

	/**
	 * Returns the index of the first row whose key fields, compared as strings, equal the keys
	 * stored as current in the page map. It returns -1 for empty data, no key attributes, a key
	 * not yet stored, or no match.
	 */
	public int getCurrentIndex(List data, Map currentPage) throws RTXException{
			if(data==null || data.isEmpty())
			   return -1;
			ModelService m = getManager().getModelService();
			if(keyAttributeIds!=null && !keyAttributeIds.isEmpty()){
			    Map currentKeys = new HashMap();
			    Iterator iter = keyAttributeIds.iterator();
			    while(iter.hasNext()){
			    	String attr = (String)iter.next();
			    	String value = BeanHelper.asString(currentPage.get(getId()+".current."+attr));
			    	if(value==null)
			    		return -1;
			    	currentKeys.put(m.getAttributeFieldName(attr), value);
			    }		    
			    for(int i=0;i<data.size();i++){
			    	boolean found = true;
			    	Iterator keyIter = currentKeys.keySet().iterator();
			    	while(keyIter.hasNext()){
			    		String fieldName = (String)keyIter.next();
			    		Object value = currentKeys.get(fieldName);
			    		Object fieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(i), fieldName, this));
			    		if(!ObjectUtils.equals(value, fieldValue)){
				    		found = false;
				    		break;
			    		}
			    	}
			    	if(found){
			    		return i;
			    	}
			    }
			    return -1;
			}		
			return -1;
	}

	public void dispose(){
		
	}
	
}
