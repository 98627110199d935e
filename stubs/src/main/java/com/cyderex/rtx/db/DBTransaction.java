package com.cyderex.rtx.db;

import org.hibernate.Session;

/**
 * Stand-in for the runtime host's database transaction of an operation chain: the one session,
 * opened when a unit first asks for it, that the chain's units share on one database.
 */
public class DBTransaction {

	private final HibernateService hibernateService;

	private Session session;

	public DBTransaction(HibernateService hibernateService) {
		this.hibernateService = hibernateService;
	}

	public Session getSession() {
		if (session == null) {
			session = hibernateService.openSession();
		}
		return session;
	}
}
