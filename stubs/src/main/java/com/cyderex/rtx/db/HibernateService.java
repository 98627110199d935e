package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.h2.tools.RunScript;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * Stand-in for the runtime host's Hibernate service of one database, served as
 * "<db>.hibernate". Its settings are those of app.properties named "db.<db>.*":
 * the Hibernate properties (hibernate.*), "mappings" (mapping files of the application folder,
 * comma-separated), "seed" (an SQL script of the application folder, run once the schema is
 * made) and the host's own settings (cyderex.*). An in-memory H2 database gets a name of its
 * own per manager, so that each manager starts from the seeded database.
 */
public class HibernateService extends AbstractService {

	private static int instances;

	private final Properties settings;

	private final SessionFactory sessionFactory;

	private final Configuration configuration;

	public HibernateService(String databaseId, RTXManager manager) {
		super(databaseId, manager, null);
		this.settings = manager.getConfiguration().getProperties("db." + databaseId + ".");
		Configuration cfg = new Configuration();
		for (Iterator iter = settings.stringPropertyNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			if (name.startsWith("hibernate.")) {
				cfg.setProperty(name, settings.getProperty(name));
			}
		}
		synchronized (HibernateService.class) {
			cfg.setProperty("hibernate.connection.url", settings.getProperty("hibernate.connection.url").replaceFirst(
					"^jdbc:h2:mem:([^;]*)", "jdbc:h2:mem:$1_" + (++instances)));
		}
		String[] mappings = StringUtils.split(settings.getProperty("mappings", ""), ", ");
		for (int i = 0; i < mappings.length; i++) {
			cfg.addFile(new File(manager.getApplicationDirectory(), mappings[i]));
		}
		sessionFactory = cfg.buildSessionFactory();
		configuration = cfg;
		if (settings.getProperty("seed") != null) {
			Session session = openSession();
			Reader script = null;
			try {
				script = new FileReader(new File(manager.getApplicationDirectory(), settings.getProperty("seed")));
				RunScript.execute(session.connection(), script);
				session.getTransaction().commit();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot seed the database " + databaseId + ": " + e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(script);
				session.close();
			}
		}
	}

	/** The Hibernate service of the database, as the manager serves it. */
	public static HibernateService get(String databaseId, RTXService service) {
		return (HibernateService) service.getManager().getService(databaseId + ".hibernate", HibernateService.class);
	}

	/** A setting of this database (e.g. cyderex.inClauseMaxCardinality), or null. */
	public String getConfigProperty(String name) {
		return settings.getProperty(name);
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public Dialect getDialect() {
		return ((SessionFactoryImplementor) sessionFactory).getDialect();
	}

	/** The Hibernate type of a model attribute's values (from its Java type). */
	public Type getAttributeType(String attrId) {
		return sessionFactory.getTypeHelper().heuristicType(getManager().getModelService().getAttributeJavaType(attrId).getName());
	}

	/** The mapping of the entity's class. */
	public PersistentClass getEntityMapping(String entityId) {
		return getEntityMappingByName(getManager().getModelService().getEntityClassName(entityId));
	}

	public PersistentClass getEntityMappingByName(String className) {
		return configuration.getClassMapping(className);
	}

	/** The database transaction that the operation context holds on this database, or null. */
	public DBTransaction locateDBTransaction(Map operationContext) {
		return AbstractDBService.locateDBTransaction(this, operationContext);
	}

	public DBTransaction createAndStoreDBTransaction(Map operationContext) {
		return AbstractDBService.createAndStoreDBTransaction(this, operationContext);
	}

	/** A new session whose transaction is begun. */
	public Session openSession() {
		Session session = sessionFactory.openSession();
		session.beginTransaction();
		return session;
	}

	/** The session of the context's database transaction, or null when there is none. */
	public Session locateTransactionSession(Map operationContext) {
		DBTransaction tr = locateDBTransaction(operationContext);
		return tr == null ? null : tr.getSession();
	}

	/** A new session of a unit's request (its transaction begun), which close ends. */
	public Session openSession(Map operationContext, Map sessionContext) {
		return openSession();
	}

	/** Whether the session is a unit's own: not that of the context's transaction, which ends it. */
	private boolean isOwn(Session session, Map operationContext) {
		DBTransaction tr = locateDBTransaction(operationContext);
		return session != null && (tr == null || tr.getSession() != session);
	}

	public void commit(Session session, Map operationContext) {
		if (isOwn(session, operationContext) && session.getTransaction().isActive()) {
			session.getTransaction().commit();
		}
	}

	public void rollback(Session session, Map operationContext) {
		if (isOwn(session, operationContext) && session.isOpen() && session.getTransaction().isActive()) {
			session.getTransaction().rollback();
		}
	}

	/**
	 * Closes a unit's own session, committing its transaction if still active (none when it is
	 * null); the session of the context's transaction is left to the transaction.
	 */
	public void close(Session session, Map operationContext) {
		if (isOwn(session, operationContext) && session.isOpen()) {
			if (session.getTransaction().isActive()) {
				session.getTransaction().commit();
			}
			session.close();
		}
	}

	/** True for an in-memory database, whose data lives no longer than the application. */
	public boolean isVolatileDatabase() {
		return settings.getProperty("hibernate.connection.url").startsWith("jdbc:h2:mem:");
	}

	public RTXLobPersister createBlobPersister() {
		return new RTXLobPersister(false, null);
	}

	public RTXLobPersister createClobPersister() {
		return new RTXLobPersister(true, null);
	}
}
