package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Iterator;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.persister.entity.AbstractEntityPersister;

/**
 * Stand-in for the runtime host's writer of persistent entities through SQL: deleting all the
 * objects of an entity by one SQL statement on its table of the database, after the targets of
 * its cascading roles are deleted as the HQL writer deletes them.
 */
public class SQLPersistentEntityHelper extends HQLPersistentEntityHelper {

	private final HibernateService hbService;

	public SQLPersistentEntityHelper(HibernateService hbService, RTXService serviceBean) {
		super(serviceBean);
		this.hbService = hbService;
	}

	public boolean deleteAll(String entityId, Session hbSession, Map ctx) throws RTXException {
		Class entityClass = serviceBean.getManager().getModelService().getEntityClass(entityId);
		for (Iterator iter = hbSession.createQuery("from " + entityClass.getName()).list().iterator(); iter.hasNext();) {
			delete(entityId, iter.next(), hbSession, false);
		}
		hbSession.flush();
		String table = ((AbstractEntityPersister) hbService.getSessionFactory().getClassMetadata(entityClass)).getTableName();
		hbSession.createSQLQuery("delete from " + table).executeUpdate();
		hbSession.clear();
		return true;
	}
}
