/*
 * Gives BPM code a Hibernate session tied to the per-request local context, either reusing a
 * DBTransaction already stored there or opening a new one. Call createNew first, then commit or
 * rollback, then dispose, passing the same local context each time. Sessions are wrapped in a
 * dynamic proxy whose clear() does nothing and which exposes the underlying session. For a
 * non-owner, commit and rollback put the unwrapped session back into the context instead of ending
 * the transaction.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.engine.jdbc.LobCreationContext;
import org.hibernate.event.EventSource;
import org.hibernate.jdbc.JDBCContext;

/**
 * Wraps the Hibernate session stored in the local context under "com.cyderex.rtx.TRANSACTION."
 * plus the service id. For id "db1" the key is "com.cyderex.rtx.TRANSACTION.db1". Only the owner
 * commits, rolls back and disposes.
 */
class TXSession {
    private static final Logger logger = new Logger(LogFactory.getLog(TXSession.class));

    public final Session session;
    public final boolean txOwner;
    public final HibernateService hbService;
    /**
     * Creation time, printed by toString so separate sessions can be told apart in debug logs.
     */
    public final Timestamp ts = new Timestamp(System.currentTimeMillis());

    private TXSession(Session session, boolean txOwner, HibernateService hbService) {
        this.session = session;
        this.txOwner = txOwner;
        this.hbService = hbService;
    }

    protected static TXSession createNew(HibernateService hbService, Map localContext) throws RTXException {
        TXSession txSession = null;
        // Read before a new session sets the flag, so it shows whether some earlier caller had
        // already marked a transaction active.
        boolean isInTransaction = Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_TRANSACTION"));
        String txKey = new StringBuffer().append("com.cyderex.rtx.TRANSACTION.").append(hbService.getId()).toString();

        DBTransaction tx = (DBTransaction) localContext.get(txKey);

        if (tx != null) {
            Session hbSession = tx.getSession();

            // A plain session found in the context is replaced there by a wrapped one, so later
            // callers on the same key share the proxy whose clear() is ignored.
            if (!(hbSession instanceof SafeBPMSession)) {
                hbSession = createSafeSession(tx.getSession());
                localContext.put(txKey, new DBTransaction(hbService.getId(), hbSession));
            }

            // A borrowed session is never owned, so commit and rollback only restore the original
            // session and dispose leaves the entry alone.
            txSession = new TXSession(hbSession, false, hbService);

            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer().append("Locating transaction session '").append(txSession).append("'").toString());

        } else {
            try {
                Session hbSession = createSafeSession(hbService.getSessionFactory().openSession());

                localContext.put(txKey, new DBTransaction(hbService.getId(), hbSession));
                localContext.put("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE);
                // Example: if another service's transaction already set the flag to TRUE, this
                // newly opened session is not owned, so its own commit, rollback and dispose do
                // not end it.
                txSession = new TXSession(hbSession, !isInTransaction, hbService);

                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer().append("Creating transaction session '").append(txSession).append("'").toString());

            } catch (Throwable e) {
                // Any Throwable, Errors included, is rethrown as an RTXException naming the
                // context key.
                throw new RTXException(new StringBuffer().append("Unable to locate transaction session '").append(txKey).append("'").toString(), e);
            }
        }

        return txSession;
    }

    protected void commit(Map localContext) throws RTXException {
        String txKey = "com.cyderex.rtx.TRANSACTION." + this.hbService.getId();

        // Only the owner commits; a non-owner just hands the unwrapped session back to the
        // context.
        if (this.txOwner) {
            RTXTransaction tx = (RTXTransaction) localContext.get(txKey);

            tx.commit();
            logger.debug(new StringBuffer().append("Commit transaction '").append(this).append("'").toString());
        } else {
            restoreOriginalDBTransaction(localContext);
        }
    }

    protected void rollback(Map localContext) {
        String txKey = "com.cyderex.rtx.TRANSACTION." + this.hbService.getId();

        try {
            if (this.txOwner) {
                RTXTransaction tx = (RTXTransaction) localContext.get(txKey);

                tx.rollback();
                logger.debug(new StringBuffer().append("Rolled back transaction '").append(this).append("'").toString());

            } else {
                restoreOriginalDBTransaction(localContext);
            }

        } catch (Exception e) {
            // Failures are logged at debug level and swallowed, so rollback never throws to its
            // caller.
            logger.debug(new StringBuffer().append("Ignoring exception occurred during rollback '").append(this).append("'").toString(), e);
        }
    }

    protected void dispose(Map localContext) {
        String txKey = new StringBuffer().append("com.cyderex.rtx.TRANSACTION.").append(hbService.getId()).toString();

        try {
            if (this.txOwner) {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer().append("Releasing transaction session '").append(this).append("'").toString());
                try {
                    RTXTransaction tx = (RTXTransaction) localContext.get(txKey);

                    tx.dispose();
                } finally {
                    localContext.remove(txKey);
                    localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
                }
            }
        } catch (Exception e) {
            logger.debug(new StringBuffer().append("Ignoring exception occurred during dispose '").append(this).append("'").toString(),
                    e);
        }
    }

    protected void restoreOriginalDBTransaction(Map localContext) {
        // Acts only when the held session is the proxy, replacing the context entry with a
        // DBTransaction over the underlying session.
        if (this.session instanceof SafeBPMSession) {
            logger.debug("Restoring original non safe transaction session");
            DBTransaction tx = new DBTransaction(this.hbService.getId(), ((SafeBPMSession) this.session).getWrappedSession());
            localContext.put(new StringBuffer().append("com.cyderex.rtx.TRANSACTION.").append(this.hbService.getId()).toString(), tx);
        }
    }

    public String toString() {
        // Uses the underlying session's hash, so a proxy and its raw session log the same number.
        int sessionHash = this.session.hashCode();

        if (this.session instanceof SafeBPMSession) {
            sessionHash = ((SafeBPMSession) this.session).getWrappedSession().hashCode();
        }

        return new StringBuffer().append(this.hbService.getId()).append("[txOwner:").append(this.txOwner).append("][ts:").append(this.ts).append("][#").append(sessionHash).append("]").toString();
    }

    private static Session createSafeSession(final Session session) throws RTXException {
        try {
            final SessionInvocationHandler h = new SessionInvocationHandler(session);
            ClassLoader cl = session.getClass().getClassLoader();
            // The proxy implements SafeBPMSession and so also Session, EventSource,
            // JDBCContext.Context and LobCreationContext, letting it be cast to those Hibernate
            // interfaces; it uses the session's own class loader.
            Class proxyClass = Proxy.getProxyClass(cl, new Class[] { SafeBPMSession.class });
            Class[] constructorTypes = new Class[] { InvocationHandler.class };
            Object obj = proxyClass.getConstructor(constructorTypes).newInstance(new Object[] { h });

            return (Session) obj;
        } catch (Exception e) {
            throw new RTXException("Unable to create the safe session wrapper", e);
        }
    }

    private static class SessionInvocationHandler implements InvocationHandler {
        private static final String GET_SESSION_METHOD_NAME = "getWrappedSession";
        private static final String CLEAR_METHOD_NAME = "clear";
        private Session session;

        private SessionInvocationHandler(Session session) {
            this.session = session;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // clear() is dropped and returns null, so code holding the proxy cannot empty the
            // shared session's cache.
            if ("clear".equals(method.getName())) {
                return null;
            }
            if ("getWrappedSession".equals(method.getName())) {
                return this.session;
            }

            try {
                // Every other call is forwarded, and the reflective wrapper exception is unwrapped
                // so callers see the session's own exception.
                return method.invoke(this.session, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() != null ? e.getCause() : e;
            }
        }
    }

    private static abstract interface SafeBPMSession extends Session, EventSource, JDBCContext.Context,
            LobCreationContext {
        public abstract Session getWrappedSession();
    }
}
