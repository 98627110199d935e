package com.cyderex.units.ws.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;

public class HierarchicalXMLOutUnitService extends AbstractDBService implements RTXOperationUnitService,
		RTXTransactionAware {

	/**
	 * Taken from the first level's data provider; the queries of all levels run on the one session
	 * located or opened through it.
	 */
	protected HibernateService hbService;

	protected Element[] levelElems;

	protected DataProvider[] dataProviders;

	/**
	 * Per level, the names of the trailing query outputs that hold the parent entity's key; index
	 * 0 stays null because the root has no parent.
	 */
	protected List[] parentLevelKeyFieldNames;

	protected int[] maxResults;

	/**
	 * Maps a level id to its position in the per-level arrays.
	 */
	protected Map levelIndicesByIds;

	/**
	 * Maps a parent level id to the ids of its child levels, kept in descriptor order by the
	 * LinkedHashSet.
	 */
	protected Map levelIdsByParent;

	public HierarchicalXMLOutUnitService( String id, RTXManager mgr, Element descr ) throws RTXException {
		super( id, mgr, descr );
		List levels = DescriptorHelper.getChildren( descr, "Level", true, this );
		levelElems = new Element[levels.size()];
		dataProviders = new DataProvider[levels.size()];
		levelIndicesByIds = new HashMap();
		levelIdsByParent = new HashMap();
		maxResults = new int[levels.size()];
		parentLevelKeyFieldNames = new List[levels.size()];

		ModelService ms = getManager().getModelService();

		for ( int i = 0; i < levels.size(); i++ ) {
			Element level = (Element) levels.get( i );
			levelElems[i] = level;
			levelIndicesByIds.put( level.attributeValue( "id" ), new Integer( i ) );
			dataProviders[i] = new DataProvider( DescriptorHelper.getChild( level, "Query", true, this ), this );
			Element results = DescriptorHelper.getChild( level, "Results", true, this );
			// A missing or non-numeric maxResults gives -1; child levels trim only when the value
			// is above zero.
			maxResults[i] = NumberUtils.toInt( results.valueOf( "@maxResults" ), -1 );
			if ( i > 0 ) {
				// Expects the child query to list the parent's key fields last, in the parent's
				// key attribute order: with outputs [name, qty, orderId] and a parent entity with
				// one key attribute, the names kept are [orderId].
				int size = ms.getKeyAttributeIds( level.element( "ParentEntity" ).getText() ).size();
				List outputNames = dataProviders[i].getOutputNames();
				parentLevelKeyFieldNames[i] = new ArrayList();
				for ( int j = outputNames.size() - size; j < outputNames.size(); j++ )
					parentLevelKeyFieldNames[i].add( outputNames.get( j ) );
			}
			String parentLevel = level.valueOf( "Parent" );
			if ( !StringUtils.isBlank( parentLevel ) ) {
				Set childLevelIds = (Set) levelIdsByParent.get( parentLevel );
				if ( childLevelIds == null ) {
					childLevelIds = new LinkedHashSet();
					levelIdsByParent.put( parentLevel, childLevelIds );
				}
				childLevelIds.add( level.attributeValue( "id" ) );
			}
		}
		hbService = dataProviders[0].getHibernateService();
	}

	public Object execute( Map operationContext, Map sessionContext ) throws RTXException {
		XMLDocumentBean bean = new XMLDocumentBean();
		try {
			Object out = doExecute( operationContext, sessionContext );
			bean.setXmlDocument( toDocument( out ) );
			bean.setResultCode( "success" );
			if ( getLog().isTraceEnabled() )
				logTrace( "Output document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString( bean.getXmlDocument() ) );
		} catch ( Throwable e ) {
			String msg = "Unable to execute the hierarchical XML out unit service";
			bean.setErrorMessage( "[" + getId() + "] " + msg );
			bean.setException( e );
			bean.setResultCode( "error" );
			logError( msg, e );
		}
		return bean;
	}

	private Document toDocument( Object bean ) throws RTXException {
		ModelService ms = getManager().getModelService();
		Document doc = XMLUtils.newDocument();
		if ( levelElems.length > 0 ) {
			String levelEntityId = levelElems[0].valueOf( "Entity" );
			Element rootElem = doc.addElement( ClassUtils.getShortClassName( ms.getEntityClass( levelEntityId ) ) );
			Object data[] = (Object[]) BeanHelper.getBeanProperty( bean, "data", this );
			if ( data != null ) {
				for ( int i = 0; i < data.length; i++ ) {
					toInstance( levelElems[0].attributeValue( "id" ), data[i], rootElem, dataProviders[0].getOutputs() );
				}
			}
		}
		return doc;
	}

	/**
	 * Writes one Instance element with a child per output holding the value as text (null becomes
	 * an empty string), then recurses into every child level of parentLevel whose rows this row
	 * carries under the key levelId + "data".
	 */
	private void toInstance( String parentLevel, Object bean, Element entityElem, List outputs ) throws RTXException {
		ModelService ms = getManager().getModelService();
		Element instance = entityElem.addElement( "Instance" );
		for ( Iterator iterator = outputs.iterator(); iterator.hasNext(); ) {
			DataProvider.Output output = (DataProvider.Output) iterator.next();
			String propName = output.name;
			String value = ObjectUtils.toString( BeanHelper.getBeanProperty( bean, propName, this ) );
			instance.addElement( propName ).addText( value );
		}
		Set subLevels = (Set) levelIdsByParent.get( parentLevel );
		// Child rows can be attached only when the row is a Map, because doExecute stores them as
		// entries on the row; other rows get no nested elements.
		if ( subLevels != null && bean instanceof Map ) {
			Map map = (Map) bean;
			for ( Iterator i = subLevels.iterator(); i.hasNext(); ) {
				String levelId = (String) i.next();
				Object value = map.get( levelId + "data" );
				if ( value instanceof Object[] ) {
					Integer levelIndex = (Integer) levelIndicesByIds.get( levelId );
					if ( levelIndex != null ) {
						String levelEntityId = levelElems[levelIndex.intValue()].valueOf( "Entity" );
						Element subEntityElem = instance.addElement( ClassUtils.getShortClassName( ms
								.getEntityClass( levelEntityId ) ) );
						subEntityElem.addAttribute( "level", levelElems[levelIndex.intValue()].attributeValue( "name",
								"" ) );
						Object[] data = (Object[]) value;
						List levelOutputs = dataProviders[levelIndex.intValue()].getOutputs();
						// Drops the trailing parent-key outputs, so the parent's key columns are
						// not repeated inside each child Instance.
						levelOutputs = levelOutputs.subList(
								0,
								levelOutputs.size()
										- parentLevelKeyFieldNames[levelIndex.intValue()].size() );
						for ( int j = 0; j < data.length; j++ ) {
							toInstance( levelId, data[j], subEntityElem, levelOutputs );
						}
					}
				}
			}
		}
	}

	protected Object doExecute( Map operationContext, Map sessionContext ) throws Throwable {
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		ModelService ms = getManager().getModelService();
		// Locate and/or open new Transaction
		boolean inTransaction = false;
		Session hbSession = null;
		try {
			// inTransaction records whether the session came from an existing transaction; the
			// finally block passes its negation to commitAndClose, telling it whether this call
			// opened the session.
			hbSession = locateTransactionSession( hbService, operationContext );
			if ( hbSession != null )
				inTransaction = true;
			else
				hbSession = openSession( hbService, operationContext, sessionContext );
			Map levelBeansByKey = new HashMap();
			// Process the first level (root)
			Map localContext = processRootLevel( unitBean, hbSession, levelBeansByKey, operationContext, sessionContext );
			// An empty root, including one skipped by its empty policy, ends the run before any
			// child query is made.
			if ( isEmpty( unitBean ) ) {
				return unitBean;
			}
			// Process the child levels
			for ( int i = 1; i < levelElems.length; i++ ) {
				String levelId = levelElems[i].attributeValue( "id" );
				String levelEntityId = levelElems[i].valueOf( "Entity" );
				String parentLevelId = levelElems[i].element( "Parent" ).getText();

				if ( dataProviders[i].isEmptyPolicyApplicable( localContext, sessionContext ) )
					continue;
				{
					// The query receives localContext, which already holds the distinct key values
					// gathered from the earlier levels.
					List queryResult = dataProviders[i].list( hbSession, localContext, sessionContext );
					List data = new ArrayList( queryResult.size() );
					Map beans = new HashMap();
					MultiMap valuesByKeys = new MultiValueMap();
					Map parentBeans = (Map) levelBeansByKey.get( parentLevelId );

					levelBeansByKey.put( levelId, beans );

					List keyAtts = ms.getKeyAttributeIds( levelEntityId );
					List keyFields = ms.toFieldNames( keyAtts );
					Object[][] keyAttrValues = new Object[keyAtts.size()][queryResult.size()];
					for ( int j = 0; j < queryResult.size(); j++ ) {
						Map rowBean = (Map) queryResult.get( j );
						List key = new ArrayList( keyAtts.size() );
						for ( int k = 0; k < keyAtts.size(); k++ ) {
							Object keyAttrValue = rowBean.get( keyFields.get( k ) );
							keyAttrValues[k][j] = keyAttrValue;
							key.add( keyAttrValue );
						}

						List parentKey = BeanHelper.getBeanProperties( rowBean, parentLevelKeyFieldNames[i], this );
						// Rows with the same key collapse to the first bean seen, so data may list
						// that bean more than once, while the identity check below attaches it to
						// each parent only once.
						if ( beans.containsKey( key ) ) {
							rowBean = (Map) beans.get( key );
						} else {
							beans.put( key, rowBean );
						}
						data.add( rowBean );
						if ( parentBeans != null ) {
							// A row whose parent key matches no parent row stays in data but is
							// attached to no parent.
							Object parentBean = parentBeans.get( parentKey );
							if ( parentBean != null ) {
								Collection rowBeans = (Collection) valuesByKeys.get( parentKey );
								boolean toAdd = true;
								if ( rowBeans != null && !rowBeans.isEmpty() ) {
									for ( Iterator k = rowBeans.iterator(); k.hasNext(); ) {
										if ( k.next() == rowBean ) {
											toAdd = false;
											break;
										}
									}
								}
								if ( toAdd ) {
									valuesByKeys.put( parentKey, rowBean );
								}
							}
						}
					}
					logOIDs( "LEVEL=" + levelId, data, levelEntityId, localContext, this );

					for ( Iterator it = valuesByKeys.keySet().iterator(); it.hasNext(); ) {
						Object key = it.next();
						Object[] values = ( (Collection) valuesByKeys.get( key ) ).toArray();
						// parentBeans cannot be null here, because valuesByKeys is only filled
						// when the parent level's beans were found.
						Object parentBean = parentBeans.get( key );
						if ( maxResults[i] > 0 ) {
							// Trimming happens per parent after the query: with maxResults 2 and
							// five matching children, the parent gets the first two, and dataSize
							// is 2, not 5.
							values = ArrayUtils.subarray( values, 0, Math.min( maxResults[i], values.length ) );
						}
						// On the Map row beans these become entries, which toInstance later reads
						// back under the same levelId + "data" key.
						PropertyUtils.setProperty( parentBean, levelId + "data", values );
						PropertyUtils.setProperty( parentBean, levelId + "dataSize", new Integer( values.length ) );
					}
					KeySet keySet = new KeySet( keyAttrValues, keyAtts.size(), queryResult.size() );
					for ( int k = 0; k < keyAtts.size(); k++ ) {
						// Each key attribute goes into the context under levelId.attributeId as
						// the array of its values over the distinct keys, for the queries of
						// deeper levels.
						localContext.put( levelId + '.' + keyAtts.get( k ), keySet.getKeyValues( k ) );
					}
				}
			}
			return unitBean;
		} finally {
			commitAndClose( hbSession, !inTransaction );
		}
	}

	private Map processRootLevel( ExtendedOperationUnitBean unitBean, Session hbSession, Map levelBeansByKey,
			Map operationContext, Map sessionContext ) throws RTXException {
		// A copy, so the keys added for later levels never reach the caller's operation context.
		Map localContext = new HashMap( operationContext );
		// Process the first level (root)
		if ( dataProviders[0].isEmptyPolicyApplicable( operationContext, sessionContext ) ) {
			return localContext;
		}
		{
			String levelId = levelElems[0].attributeValue( "id" );
			String levelEntityId = levelElems[0].valueOf( "Entity" );
			// Unlike the child levels, the root passes its limit to the query itself.
			List data = dataProviders[0].list( hbSession, maxResults[0], localContext, sessionContext );
			Map beans = new HashMap();
			levelBeansByKey.put( levelId, beans );
			ModelService ms = getManager().getModelService();
			List keyAtts = ms.getKeyAttributeIds( levelEntityId );
			List keyFields = ms.toFieldNames( keyAtts );
			Object[][] keyAttrValues = new Object[keyAtts.size()][data.size()];
			for ( int j = 0; j < data.size(); j++ ) {
				Map rowBean = (Map) data.get( j );
				data.set( j, rowBean );
				List key = new ArrayList( keyAtts.size() );
				for ( int k = 0; k < keyAtts.size(); k++ ) {
					Object keyAttrValue = rowBean.get( keyFields.get( k ) );
					keyAttrValues[k][j] = keyAttrValue;
					key.add( keyAttrValue );
				}
				// Root rows are indexed by the list of their key values, the same form a child
				// level builds from its trailing parent-key columns.
				beans.put( key, rowBean );
			}
			logOIDs( "LEVEL=" + levelId, data, levelEntityId, localContext, this );
			KeySet keySet = new KeySet( keyAttrValues, keyAtts.size(), data.size() );
			for ( int k = 0; k < keyAtts.size(); k++ ) {
				localContext.put( levelId + '.' + keyAtts.get( k ), keySet.getKeyValues( k ) );
			}
			unitBean.put( "data", data.toArray() );
		}
		return localContext;
	}

	/**
	 * True when data is absent, null or of length zero.
	 */
	private boolean isEmpty( ExtendedOperationUnitBean unitBean ) {
		Object[] data = (Object[]) unitBean.get( "data" );
		return ArrayUtils.isEmpty( data );
	}

	/**
	 * Creates and stores a DB transaction only when none is found for this operation, so repeated
	 * calls keep the first one.
	 */
	public void inTransaction( Map operationContext, Map sessionContext ) throws RTXException {
		DBTransaction tr = locateDBTransaction( hbService, operationContext );
		if ( tr == null )
			createAndStoreDBTransaction( hbService, operationContext );
	}

	public void dispose() {
	}

	/**
	 * Picks the rows whose full key tuple appears for the first time and reads each key
	 * attribute's values at exactly those rows, so the per-attribute arrays stay aligned by
	 * position. Keys (1,a), (1,a), (2,b) give row indices [0, 2], values [1, 2] for attribute 0
	 * and [a, b] for attribute 1; keys (1,a), (1,b) give [1, 1] for attribute 0, because only
	 * whole tuples are deduplicated.
	 */
	private static final class KeySet {
		private Object[][] keyAttrValues;

		private int rowCount;

		private List uniqueIndices;

		KeySet( Object[][] keyAttrValues, int keyAttrCount, int rowCount ) {
			this.keyAttrValues = keyAttrValues;
			this.rowCount = rowCount;
			this.uniqueIndices = new ArrayList();
			Set uniqueKeys = new HashSet();
			for ( int j = 0; j < rowCount; j++ ) {
				List key = new ArrayList( keyAttrCount );
				for ( int i = 0; i < keyAttrCount; i++ )
					key.add( keyAttrValues[i][j] );
				if ( uniqueKeys.add( key ) )
					uniqueIndices.add( new Integer( j ) );
			}
		}

		Object[] getKeyValues( int keyAttrIndex ) {
			List values = new ArrayList();
			for ( int j = 0; j < rowCount; j++ ) {
				if ( uniqueIndices.contains( new Integer( j ) ) )
					values.add( keyAttrValues[keyAttrIndex][j] );
			}
			return values.toArray();
		}
	}
}
