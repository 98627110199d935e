package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXTransaction;

import org.hibernate.Session;

/**
 * Stand-in for the runtime host's database transaction of an operation chain: the one session,
 * opened when a unit first asks for it (or given, with its transaction begun), that the chain's
 * units share on one database. Its owner commits or rolls it back and disposes of it.
 */
public class DBTransaction implements RTXTransaction {

	private final HibernateService hibernateService;

	private Session session;

	public DBTransaction(HibernateService hibernateService) {
		this.hibernateService = hibernateService;
	}

	/** The transaction of a session of the Hibernate service of this id. */
	public DBTransaction(String hibernateServiceId, Session session) {
		this.hibernateService = null;
		this.session = session;
		session.beginTransaction();
	}

	public Session getSession() {
		if (session == null) {
			session = hibernateService.openSession();
		}
		return session;
	}

	public void commit() {
		if (session != null && session.getTransaction().isActive()) {
			session.getTransaction().commit();
		}
	}

	public void rollback() {
		if (session != null && session.isOpen() && session.getTransaction().isActive()) {
			session.getTransaction().rollback();
		}
	}

	public void dispose() {
		if (session != null && session.isOpen()) {
			session.close();
		}
	}
}
