/*
 * Base for process operations. Subclasses implement execute, which receives a local context, a
 * session context and the application service, and may return a ProcessTransition.
 * getHibernateSession picks a Hibernate session in priority order: a DB transaction already
 * located from the local context, then a new stored transaction when the context's IN_TRANSACTION
 * flag is TRUE, otherwise a freshly opened session with its own transaction. The HibernateSession
 * wrapper records which case applied, so commit, rollback and close only act on sessions opened
 * here. Callers commit or roll back, then close in a finally block.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessTransition;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class AbstractProcessOperation {

	protected AbstractProcessOperation() {
	}

	/**
	 * Created per instance and named after the runtime subclass through getClass().
	 */
	protected final Logger logger = new Logger(LogFactory.getLog(getClass()));

	public abstract ProcessTransition execute(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException;

	/**
	 * Fetches the manager service registered as "_bpm" and casts it, so a different service under
	 * that id fails with a ClassCastException.
	 */
	protected BPManager getBPManager(RTXService applicationService) throws RTXException {
		return (BPManager)applicationService.getManager().getService("_bpm");
	}

	/**
	 * Inner, not static, so that rollback and close can log through the enclosing operation's
	 * logError.
	 */
	protected class HibernateSession {
		public final Session session;
		public final boolean inTransaction;

		public HibernateSession(Session session, boolean inTransaction) {
			this.session = session;
			this.inTransaction = inTransaction;
		}

		/**
		 * Failures are wrapped in RTXException, and an inactive transaction is skipped, so a
		 * second commit does nothing.
		 */
		public void commit() throws RTXException {
			if (!inTransaction) {
				try {
					Transaction transaction = session.getTransaction();
					if (transaction.isActive()) {
						transaction.commit();
					}
				} catch (Throwable e) {
					throw new RTXException("Could not commit the Hibernate session", e);
				}
			}
		}

		/**
		 * Errors are only logged, so this can run inside a catch block without replacing the
		 * exception being handled.
		 */
		public void rollback() {
			if (!inTransaction) {
				try {
					Transaction transaction = session.getTransaction();
					if (transaction.isActive()) {
						transaction.rollback();
					}
				} catch (Throwable e) {
					logError("Could not rollback the Hibernate session", e);
				}
			}
		}

		/**
		 * A shared session is left open because the located or stored DB transaction still holds
		 * it.
		 */
		public void close() {
			if (!inTransaction) {
				try {
					session.close();
				} catch (Throwable e) {
					logError("Could not close the Hibernate session", e);
				}
			}
		}
	}

	protected HibernateSession getHibernateSession(Map localContext, RTXService applicationService) throws RTXException {
		try {
			HibernateService hibernateService = getBPManager(applicationService).getHibernateService();
			DBTransaction dbtransaction = hibernateService.locateDBTransaction(localContext);
			if (dbtransaction != null) {
				return new HibernateSession(dbtransaction.getSession(), true);
			}
			// Only Boolean.TRUE selects this branch; a String "true" falls through to a private
			// session.
			if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_TRANSACTION"))) {
				return new HibernateSession(hibernateService.createAndStoreDBTransaction(localContext).getSession(), true);
			}
			Session session = hibernateService.getSessionFactory().openSession();
			HibernateSession hibernateSession = new HibernateSession(session, false);
			// If beginTransaction fails, the new session is closed before rethrowing so it is not
			// left open; the outer catch then wraps the error.
			try {
				session.beginTransaction();
			} catch (Throwable beginError) {
				hibernateSession.close();
				throw beginError;
			}
			return hibernateSession;
		} catch (Throwable e) {
			throw new RTXException("Could not locate an Hibernate session", e);
		}
	}

	public void logDebug(Object message) {
		logger.debug(message);
	}

	public void logError(Object message, Throwable t) {
		logger.error(message, t);
	}

}
