package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.SerializableLock;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Constants;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.BPHelper;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * It is an {@link ILockHandler} implementation which use RTX locking infrastructure to handle 
 * locks on database-like applications.<br> 
 * It uses the RTX's {@link HibernateService} to play with locks. An SQL query to insert and one to delete are precomputed. 
 * Thread-locks caching information is held in-memory. A lock is obtained with a successful execution of the insert query otherwise
 * a procurable exception is thrown [used to retry the insertion query]. The lock releasing is managed executing the delete query, if
 * something fail is thrown an exception. 
 */
public class DBLockHandler implements ILockHandler {

    /**
     * The $$...$$ placeholders are filled once in the constructor with the quoted table and column
     * names. lockName and lockTimestamp stay bound query parameters.
     */
    public static final String INSERT_LOCK = "INSERT INTO $$TABLE$$($$NAME_COLUMN$$, $$TS_COLUMN$$ ) VALUES (:lockName, :lockTimestamp)";

    public static final String DELETE_LOCK = "DELETE FROM $$TABLE$$ WHERE $$NAME_COLUMN$$ = :lockName";

    private static final Logger logger = new Logger(LogFactory.getLog(DBLockHandler.class));

    /**
     * Guards the single shared session, so doInsert and deleteLock never run their transactions
     * concurrently.
     */
    private final Object LOCK = new SerializableLock();
    private HibernateService hbService;
    
    // Information about already obtained locks
    private ThreadLocal lockOwners = new ThreadLocal();

    // Useful information to perform locking
    private String insertSql;
    private String deleteSql;
    private String table;
    /**
     * One Hibernate session is shared by all threads. It is opened lazily and reopened by
     * initHibernateSession.
     */
    private Session session;
    
    /**
     * Constructs this {@link ILockHandler} on the database holding the lock entity
     * 
     * @param bpHelper the helper used to resolve the lock attribute fields
     * @param rtx the {@link RTXManager}
     * @throws RTXException if a grave error occurs
     */
    public DBLockHandler(BPHelper bpHelper, RTXManager rtx) throws RTXException {
        // The Lock entity may live in its own database. Its Hibernate service is looked up as
        // "<database id>.hibernate".
        final String lockDB = rtx.getModelService().getDatabaseId("Lock");
        final String s = new StringBuffer(String.valueOf(lockDB)).append(".hibernate").toString();
        this.hbService = (HibernateService) rtx.getService(s, HibernateService.class);
        
        /*
         * Lock infrastructure initialization
         */
        PersistentClass mapping = hbService.getEntityMapping("Lock");
        table = getQualifiedTable(mapping, hbService.getDialect());
        Property property = mapping.getProperty(bpHelper.getAttributeFieldName("lockName"));
        // Only the first mapped column of each attribute is used in the SQL.
        Column column = (Column) property.getColumnIterator().next();
        String nameColumn = column.getQuotedName(hbService.getDialect());
        property = mapping.getProperty(bpHelper.getAttributeFieldName("lockTimestamp"));
        column = (Column) property.getColumnIterator().next();
        String tsColumn = column.getQuotedName(hbService.getDialect());
        insertSql = StringUtils.replace(INSERT_LOCK, "$$TABLE$$", table);
        insertSql = StringUtils.replace(insertSql, "$$NAME_COLUMN$$", nameColumn);
        insertSql = StringUtils.replace(insertSql, "$$TS_COLUMN$$", tsColumn);
        deleteSql = StringUtils.replace(DELETE_LOCK, "$$TABLE$$", table);
        deleteSql = StringUtils.replace(deleteSql, "$$NAME_COLUMN$$", nameColumn);

    }
    
    /**
     * Qualifies the table with the schema only when the mapping declares one, e.g. schema S and
     * table LOCKS give S.LOCKS, quoted as the dialect requires.
     */
    private String getQualifiedTable(PersistentClass entityMapping, Dialect dialect) {
        String schema = entityMapping.getTable().getSchema();
        if (StringUtils.isEmpty(schema))
            return entityMapping.getTable().getQuotedName(dialect);
        
        return new StringBuffer(String.valueOf(entityMapping.getTable().getQuotedSchema(dialect)))
            .append(".")
            .append(entityMapping.getTable().getQuotedName(dialect)).toString();
    }

    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#obtainLock(java.lang.String, boolean)
     */
    public boolean obtainLock(String lockName, boolean wait) throws RTXException {
        // Interning makes equal names share one String instance, so synchronized(lockName) below
        // makes same-name callers in this JVM wait for each other.
        lockName = lockName.intern();

        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer(Thread.currentThread().getName()).append(" obtaining lock '").append(lockName).append("'").toString());
        }

        // If the calling thread is the current lock owner just return true.
        if (isLockOwner(lockName)) {
            // Reentrant but not counted: repeated obtainLock calls by the owner add nothing, and a
            // single releaseLock frees the lock.
            return true;
        }

        // Otherwise proceed to obtain the lock
        synchronized (lockName) {

            // Try do obtain the lock until it was acquired.
            // The operation is retried for a reasonable time before raising an exception
            long time = System.currentTimeMillis();
            // Any failure of the insert is treated as "lock held elsewhere" and retried. The lock
            // row itself is what excludes other nodes.
            Throwable insertError = doInsert(lockName);
            while(true) {
                try {
                    // Retries every 100 ms for up to 100000 ms (100 s, about 1000 attempts), then
                    // gives up with the last insert error.
                    if(insertError == null || !wait || System.currentTimeMillis() - time > Constants.LOCK_MAX_WAIT_TIME){ 
                        break;
                    }
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // stop retrying and keep the interrupt status
                    Thread.currentThread().interrupt();
                    break;
                }
                insertError = doInsert(lockName);
            }

            if (insertError != null) {
                // Without waiting, failure returns false. Otherwise it is reported by throwing.
                if (!wait) {
                    return false;
                }
                throw new RTXException(new StringBuffer("Unable to obtaining a lock for : ").append(lockName).toString(), insertError);
            }

            // Remember the lock as owned by the calling thread
            getThreadLocks().add(lockName);
        }

        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer("Lock '").append(lockName).append("' obtained by: ").append(Thread.currentThread().getName()).toString());
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#releaseLock(java.lang.String)
     */
    public void releaseLock(String lockName) throws RTXException {
        lockName = lockName.intern();

        if( logger.isDebugEnabled() ) {
            logger.debug(
                new StringBuffer(Thread.currentThread().getName())
                    .append(" releasing lock '").append(lockName).append("'").toString());
        }

        // If the calling thread has not the lock, raise an exception
        // otherwise release it
        if (isLockOwner(lockName)) {
            // The row is deleted before the thread's record is dropped. If the delete throws, the
            // thread still counts as the owner.
            deleteLock(lockName);
            getThreadLocks().remove(lockName);

            if( logger.isDebugEnabled() ) {
                logger.debug(
                    new StringBuffer("Lock '").append(lockName).append("' released by: ")
                        .append(Thread.currentThread().getName()).toString());
            }
        } else {
            // Releasing a name this thread does not hold is an error, even if another thread holds
            // it.
            throw new RTXException(
                new StringBuffer("Lock '").append(lockName)
                    .append("' attempted to be released by: ").append(Thread.currentThread().getName())
                    .append(" which is not the owner").toString());
        }
    }

    /**
     * Asks if the current thread owns the incoming lock
     * 
     * @param lockName the lock name
     * @return {@code true} if the current thread owns the given lock, {@code false} otherwise
     */
    private boolean isLockOwner(String lockName) {
        return getThreadLocks().contains(lockName);
    }

    /**
     * Insert the lock in the database
     * 
     * @param lockName the lock name
     * @return the error occurred during the insertion, or {@code null} if the lock was inserted
     */
    private Throwable doInsert(String lockName) {
        synchronized(LOCK) {
            try {
                initHibernateSession();
                // Each insert commits in its own transaction, so the row is visible to other
                // connections as soon as this returns null.
                session.beginTransaction();
                Query insertQuery = session.createSQLQuery(insertSql);
                insertQuery.setParameter("lockName", lockName);
                insertQuery.setParameter("lockTimestamp", new Timestamp(System.currentTimeMillis()));
                insertQuery.executeUpdate();
                session.getTransaction().commit();
                return null;
            } catch (Throwable t) {
                try {
                    // A rollback failure is only logged, and the caller still receives the
                    // original insert error.
                    session.getTransaction().rollback();
                } catch (Throwable t2) {
                    logger.error("Unable to rollback transaction", t2);
                }
                return t;
            }
        }
    }

    /**
     * Delete the lock from the database
     * 
     * @param lockName the lock name
     * @throws RTXException in case an error occurs
     */
    private void deleteLock(String lockName) throws RTXException {
        synchronized(LOCK) {
            initHibernateSession();
            try {
                int numUpdate;
                session.beginTransaction();
                Query query = session.createSQLQuery(deleteSql);
                query.setParameter("lockName", lockName);
                numUpdate = query.executeUpdate();
                session.getTransaction().commit();
                                
                // Zero deleted rows means no lock row existed. The commit has already happened,
                // but this still counts as a failed release.
                if (numUpdate < 1) {
                    // This exception is caught by the block below and rethrown wrapped as "Unable
                    // to release the lock".
                    throw new RTXException(
                            new StringBuffer("No row found in table ")
		                    .append(table)
		                    .append(" for lock: ")
		                    .append(lockName).toString()
                    );
                }
            } catch (Throwable t) {
                try {
                    session.getTransaction().rollback();
                } catch (Throwable t2) {
                    logger.error("Unable to rollback transaction", t2);
                }

                if( logger.isDebugEnabled() ) {
                    logger.debug(
                        new StringBuffer("Lock '").append(lockName).append("' was not released by: ")
                            .append(Thread.currentThread().getName()).toString());
                }

                throw new RTXException(
                    new StringBuffer("Unable to release the lock for : ").append(lockName).toString(), t);
            }
        }
    }

    /**
     * Get the current thread's {@link Set} of acquired locks
     * 
     * @return the current thread's acquired locks
     */
    private Set getThreadLocks() {
        // Each thread lazily gets its own set, so no synchronization is needed on it.
        Set threadLocks = (Set) lockOwners.get();
        if (threadLocks == null) {
            threadLocks = new HashSet();
            lockOwners.set(threadLocks);
        }
        return threadLocks;
    }
    
    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#dispose()
     */
    public void dispose() {
        // Close errors are swallowed. The field is reset only when close succeeds.
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (Throwable t) {}
        }        
    }
    
    /**
     * A session that was never opened, or is closed, is replaced. A stale session is closed first,
     * ignoring errors.
     */
    private void initHibernateSession() throws RTXException {
        if (session == null || !session.isOpen()) {
            try {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Throwable t) {}
                } 
                session = hbService.getSessionFactory().openSession();
            } catch (HibernateException e) {
                throw new RTXException(
                    "Unable to obtaining the Hibernate session", e);
            }
        }
    }       
}
