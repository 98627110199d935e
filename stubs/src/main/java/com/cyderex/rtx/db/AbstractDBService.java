package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's base of units that use a database: the sessions and
 * transactions they run in. A unit either runs in a database transaction held in the
 * operation context, whose session it shares, or opens its own session (its transaction begun);
 * the boolean of commit, rollback, close and flushAndClear says whether the session is the
 * unit's own, and only then do they act.
 */
public abstract class AbstractDBService extends AbstractService {

	public AbstractDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	private static String transactionKey(HibernateService hbService) {
		return "com.cyderex.rtx.TRANSACTION." + hbService.getId();
	}

	public static DBTransaction locateDBTransaction(HibernateService hbService, Map operationContext) {
		return (DBTransaction) operationContext.get(transactionKey(hbService));
	}

	public static DBTransaction createAndStoreDBTransaction(HibernateService hbService, Map operationContext) {
		DBTransaction tr = new DBTransaction(hbService);
		operationContext.put(transactionKey(hbService), tr);
		return tr;
	}

	/** The Hibernate service of the database, as the manager serves it. */
	public HibernateService getHibernateService(String databaseId) {
		return HibernateService.get(databaseId, this);
	}

	/** The session of the database transaction in the context, or null when there is none. */
	public Session locateTransactionSession(HibernateService hbService, Map operationContext) {
		DBTransaction tr = locateDBTransaction(hbService, operationContext);
		return tr == null ? null : tr.getSession();
	}

	public Session openSession(HibernateService hbService, Map operationContext, Map sessionContext) {
		return hbService.openSession();
	}

	public void flushAndClear(Session session, boolean doIt) {
		if (doIt && session != null) {
			session.flush();
			session.clear();
		}
	}

	public void commit(Session session, boolean doIt) {
		if (doIt && session != null && session.getTransaction().isActive()) {
			session.getTransaction().commit();
		}
	}

	public void rollback(Session session, boolean doIt) {
		if (doIt && session != null && session.isOpen() && session.getTransaction().isActive()) {
			session.getTransaction().rollback();
		}
	}

	/** Commits and closes the unit's own session (none when it is null). */
	public void commitAndClose(Session session, boolean doIt) {
		commit(session, doIt);
		close(session, doIt);
	}

	public void close(Session session, boolean doIt) {
		if (doIt && session != null && session.isOpen()) {
			session.close();
		}
	}
}
