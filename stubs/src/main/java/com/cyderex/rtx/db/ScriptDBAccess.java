package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXService;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * Stand-in for the runtime host's database access of a script: the script reaches the
 * application's databases through its variable "db", whose getSession(databaseId) gives a
 * Hibernate session of that database (e.g. db.getSession('db1')). In a transaction the session is
 * the transaction's, which its owner ends; otherwise it is the script's own, pending until the
 * caller commits or rolls back the script's sessions and closes them.
 */
public class ScriptDBAccess {

	private final boolean inTransaction;

	private final RTXService service;

	private final Map operationContext;

	private final List pendingSessions = new ArrayList();

	public ScriptDBAccess(GroovyScriptInstance script, boolean inTransaction, RTXService service, Map operationContext) {
		this.inTransaction = inTransaction;
		this.service = service;
		this.operationContext = operationContext;
		script.setProperty("db", this);
	}

	/** A session of the database, with its transaction begun. */
	public Session getSession(String databaseId) {
		HibernateService hbService = HibernateService.get(databaseId, service);
		if (inTransaction) {
			DBTransaction tr = AbstractDBService.locateDBTransaction(hbService, operationContext);
			return (tr == null ? AbstractDBService.createAndStoreDBTransaction(hbService, operationContext) : tr).getSession();
		}
		Session session = hbService.openSession();
		pendingSessions.add(session);
		return session;
	}

	public void commitAndClosePendingSessions() {
		while (!pendingSessions.isEmpty()) {
			Session session = (Session) pendingSessions.remove(0);
			try {
				session.getTransaction().commit();
			} finally {
				session.close();
			}
		}
	}

	public void rollbackAndClosePendingSessions() {
		while (!pendingSessions.isEmpty()) {
			Session session = (Session) pendingSessions.remove(0);
			try {
				if (session.getTransaction().isActive()) {
					session.getTransaction().rollback();
				}
			} finally {
				session.close();
			}
		}
	}
}
