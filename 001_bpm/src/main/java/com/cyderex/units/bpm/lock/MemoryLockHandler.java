package com.cyderex.units.bpm.lock;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Constants;
import com.cyderex.units.bpm.Logger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.set.SynchronizedSet;

/**
 * It is an {@link ILockHandler} implementation which use in-memory locking structures.<br> 
 * It uses a {@link Set} to hold locks information and a {@link ThreadLocal} for caching. 
 * Thread-locks caching information is held in-memory. A lock is obtained when a record is added to 
 * the lock set, otherwise a procurable exception is thrown [used to retry the insertion]. The lock releasing is managed
 * deleting the lock from set, if he it is not found is thrown a procurable exception  
 */
public class MemoryLockHandler implements ILockHandler {

    private static final Logger logger = new Logger(LogFactory.getLog(MemoryLockHandler.class));
    
    // Information about already obtained locks
    private ThreadLocal lockOwners = new ThreadLocal();

    // In-Memory locking structure
    private Set locks = SynchronizedSet.decorate(new HashSet());

    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#obtainLock(java.lang.String, boolean)
     */
    public boolean obtainLock(String lockName, boolean wait) throws RTXException {
        // Interning makes equal names share one String instance, so synchronized(lockName) below
        // makes same-name callers wait for each other.
        lockName = lockName.intern();

        if (logger.isDebugEnabled()) {
            logger.debug(
                new StringBuffer(Thread.currentThread().getName()).append(" obtaining lock '").append(lockName).append("'").toString());
        }

        // If the calling thread is the current lock owner just return true.
        if (isLockOwner(lockName)) {
            // Reentrant but not counted: a single releaseLock frees the lock no matter how many
            // obtainLock calls succeeded.
            return true;
        }

        // Otherwise proceed to obtain the lock
        synchronized (lockName) {
            if (!wait && locks.contains(lockName)) {
                return false;
            }

            // Try do obtain the lock until it was acquired.
            // The operation is retried for a reasonable time before raising an exception
            insertLock(lockName);
            // Recorded only after insertLock returns. If insertLock throws, the thread is not
            // marked as owner.
            getThreadLocks().add(lockName);
        }        

        if( logger.isDebugEnabled() ) {
            logger.debug(new StringBuffer("Lock '").append(lockName).append("' obtained by: ")
                .append(Thread.currentThread().getName()).toString());
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#releaseLock(java.lang.String)
     */
    public void releaseLock(String lockName) throws RTXException {
        lockName = lockName.intern();

        if (logger.isDebugEnabled()) {
            logger.debug(
                new StringBuffer(Thread.currentThread().getName())
                    .append(" releasing lock '").append(lockName).append("'").toString());
        }

        // If the calling thread has not the lock, raise an exception
        // otherwise release it
        if (isLockOwner(lockName)) {
            deleteLock(lockName);
            getThreadLocks().remove(lockName);

            if( logger.isDebugEnabled() ) {
            	logger.debug(
                    new StringBuffer("Lock '").append(lockName).append("' released by: ")
                        .append(Thread.currentThread().getName()).toString());
            }
        } else {
            throw new RTXException(
                new StringBuffer("Lock '").append(lockName)
                    .append("' attempted to be released by: ").append(Thread.currentThread().getName())
                    .append(" which is not the owner").toString());
        }
    }

    /* (non-Javadoc)
     * @see com.cyderex.units.bpm.lock.ILockHandler#dispose()
     */
    public void dispose() {
        // Clears every name from the shared set but only the calling thread's own set. Other
        // threads that still list a name will get "not found" from their releaseLock.
        getThreadLocks().clear();
        locks.clear();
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
     * Insert the lock in memory
     * 
     * @param lockName the lock name
     * @throws RTXException in case the insertion fails within the retrying time limit
     */
    private void insertLock(String lockName) throws RTXException {
        // Polls every 100 ms for up to 100000 ms (100 s) while another holder keeps the name in
        // the set.
        long time = System.currentTimeMillis();
        
        //Wait until the lock is released
        while (locks.contains(lockName)) {
            try {
                if (System.currentTimeMillis() - time > Constants.LOCK_MAX_WAIT_TIME){
                    break;
                }
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // stop waiting and keep the interrupt status
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        //If no one else had the lock, locks the resource
        if (locks.contains(lockName)) {
            // The name is still held after the time limit, so acquisition fails.
            throw new RTXException(
                    new StringBuffer("Unable to obtaining a lock for : ").append(lockName).toString());
        } else {
            locks.add(lockName);
        }
    }
    
    /**
     * Delete the lock from memory
     * 
     * @param lockName the lock name
     * @throws RTXException in case the lock is not found
     */
    private void deleteLock(String lockName) throws RTXException {
        // A missing name means no one holds the lock, and the release is rejected.
        if (locks.contains(lockName)) {
            locks.remove(lockName);
        } else { 
            throw new RTXException(
                    new StringBuffer("Unable to release the lock, '")
                    	.append(lockName).append("' not found in locks")
                    .toString());
        }
    }

    /**
     * Get the current thread's {@link Set} of acquired locks
     * 
     * @return the current thread's acquired locks
     */
    private Set getThreadLocks() {
        Set threadLocks = (Set) lockOwners.get();
        if (threadLocks == null) {
            threadLocks = new HashSet();
            lockOwners.set(threadLocks);
        }
        return threadLocks;
    }
}
