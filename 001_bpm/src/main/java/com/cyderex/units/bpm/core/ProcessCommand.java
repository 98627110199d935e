/*
 * Base class for one step of process execution. A subclass names a lock and fills the operation
 * lists in computeOperations; execute then runs those operations and expands the transitions they
 * return into further commands. execute takes the subclass lock plus any added through addLock,
 * computes operations while holding them, releases every one, and then runs schedule, notification
 * and service-activity operations in that order. Each non-null transition is turned into a command
 * by the controller and gathered into a composite. The composite carries forward the user
 * activities, process instance oids and signals collected by this command and its children. A
 * command executes at most once.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.core.operations.ScheduleOperation;
import com.cyderex.units.bpm.core.operations.ServiceActivityOperation;
import com.cyderex.units.bpm.model.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public abstract class ProcessCommand {
    BPManager bpManager;

    /**
     * Filled by addServiceActivityOperation, one ServiceActivityOperation for each activity model
     * and instance oid pair.
     */
    List serviceActivities;

    List notifications;

    List scheduleOperations;

    /**
     * Insertion-ordered. ProcessSignal does not override equals, so only the same signal object is
     * dropped as a duplicate.
     */
    Set processSignals;

    Set userActivities;

    Set processInstanceOids;

    /**
     * Every lock obtained through addLock, recorded once per name. execute releases them after
     * computeOperations.
     */
    Set lockNames;

    Logger logger;

    /**
     * Set in execute's finally block, so a command that failed part way also counts as executed.
     */
    boolean executed = false;

    ProcessCommand(final BPManager bpManager) {
        this.bpManager = bpManager;
        serviceActivities = new ArrayList();
        notifications = new ArrayList();
        scheduleOperations = new ArrayList();
        processSignals = new LinkedHashSet();
        userActivities = new LinkedHashSet();
        processInstanceOids = new LinkedHashSet();
        lockNames = new HashSet();
        logger = new Logger(LogFactory.getLog(getClass()));
    }

    /**
     * Blank names are ignored, so a getLockName that returns null (as the composite's does) takes
     * no lock. A name is recorded only after obtainLock returns, so a lock that failed to be
     * obtained is not released later.
     */
    public final void addLock(String lockName) throws RTXException {
        if (!StringUtils.isBlank(lockName)) {
            bpManager.getLockHandler().obtainLock(lockName, true);
            lockNames.add(lockName);
        }
    }

    public void addServiceActivityOperation(Activity activityModel,
            Object activityInstanceOid) {
        serviceActivities.add(new ServiceActivityOperation(activityModel,
                activityInstanceOid));
    }

    public void addNotificationOperation(NotificationOperation notificationOperation) {
        if (notificationOperation != null) {
            notifications.add(notificationOperation);
        }
    }

    /**
     * Each element is cast to ScheduleOperation. An element of another type throws
     * ClassCastException, and the elements copied before it stay added.
     */
    public void addScheduleOperations(List scheduleOperations) {
        if (scheduleOperations != null) {
            for (Iterator i = scheduleOperations.iterator(); i.hasNext();) {
                this.scheduleOperations.add((ScheduleOperation) i.next());
            }
        }
    }

    public void addProcessSignal(ProcessSignal processSignal) {
        processSignals.add(processSignal);
    }

    public void registerProcessInstanceOid(Object processInstanceOid) {
        processInstanceOids.add(processInstanceOid);
    }

    public void registerUserActivity(Activity activityModel,
            Object activityInstanceOid) {
        userActivities.add(new Pair(activityModel, activityInstanceOid));
    }

    /**
     * These three getters return the live sets, not copies. Composites merge them with addAll.
     */
    public Set getProcessInstanceOids() {
        return processInstanceOids;
    }

    public Set getUserActivities() {
        return userActivities;
    }

    public Set getProcessSignals() {
        return processSignals;
    }

    /**
     * One-shot: a second call throws. The lock is taken inside the try, so executed is set even
     * when locking fails.
     */
    public ProcessCommand execute(Map localContext, Map sessionContext,
            ProcessController controller) throws RTXException {
        if (executed)
            throw new UnsupportedOperationException("The process command has already been executed");
        try {
            addLock(getLockName());
            try {
                computeOperations();
            } catch (Throwable e) {
                for (Iterator i = lockNames.iterator(); i.hasNext();)
                    bpManager.getLockHandler().releaseLock((String) i.next());
                throw e;
            }
            // The locks are released before the operations run, so executeOperations works without
            // them.
            for (Iterator i = lockNames.iterator(); i.hasNext();)
                bpManager.getLockHandler().releaseLock((String) i.next());
            logger.debug("Computes process next step transitions");
            List transitions = executeOperations(localContext, sessionContext,
                    controller);
            if (logger.isDebugEnabled()) {
                logger.debug((new StringBuffer("Computed transitions: ")).append(transitions.size()).toString());
                Iterator i = transitions.iterator();
                while (i.hasNext())
                    logger.debug((new StringBuffer("Next transition: ")).append(i.next()).toString());
            }
            // For two transitions the composite gets up to two child commands. add skips a null
            // command from the controller, and it does not queue a command that has already
            // executed, though it still merges that command's data.
            if (!transitions.isEmpty()) {
                CompositeProcessCommand command = new CompositeProcessCommand(
                        this, bpManager);
                for (Iterator i = transitions.iterator(); i.hasNext();) {
                    ProcessTransition transition = (ProcessTransition) i.next();
                    command.add(controller.createProcessCommand(transition,
                            localContext, sessionContext));
                }

                // This command's own collected data joins the data merged from the children, so
                // callers can read everything from the returned command.
                command.userActivities.addAll(getUserActivities());
                command.processInstanceOids.addAll(getProcessInstanceOids());
                command.processSignals.addAll(getProcessSignals());
                return command;
            } else {
                // When there are no transitions, this command itself is returned. It is now marked
                // executed, so canExecute reports false.
                return this;
            }
        } finally {
            executed = true;
        }
    }

    public abstract String getLockName() throws RTXException;

    /**
     * Opens its own TXSession, loads the process instance that owns the activity instance, and
     * builds "PROCESS_" followed by that instance's processInstanceOid. For oid 42 the name is
     * "PROCESS_42". All activity instances of one process therefore share one lock name. The
     * session is disposed in finally, even when the lookup fails.
     */
    protected String getProcessLockName(Object activityInstanceOid,
            Map localContext) throws RTXException {
        TXSession txSession = null;
        try {
            txSession = TXSession.createNew(bpManager.getHibernateService(),
                    localContext);
            Session session = txSession.session;
            BPHelper bpHelper = new BPHelper(bpManager);
            return (new StringBuffer("PROCESS_")).append(bpHelper.getAttributeValue(bpManager.getProcessInstanceByActivityInstanceOidQuery(session,
                    bpHelper.getTypedValue(activityInstanceOid,
                            "activityInstanceOid")).uniqueResult(),
                    "processInstanceOid")).toString();
        } finally {
            if (txSession != null)
                txSession.dispose(localContext);
        }
    }

    public abstract void computeOperations() throws RTXException;

    /**
     * Runs the schedule operations first, then notifications, then service activities. Transitions
     * keep that order, and null results are skipped.
     */
    private List executeOperations(Map localContext, Map sessionContext,
            IProcessController controller) throws RTXException {
        List transitions = new ArrayList();
        for (Iterator iterator = scheduleOperations.iterator(); iterator.hasNext();) {
            ScheduleOperation op = (ScheduleOperation) iterator.next();
            ProcessTransition transition = op.execute(localContext,
                    sessionContext, bpManager);
            if (transition != null)
                transitions.add(transition);
        }

        for (Iterator iterator = notifications.iterator(); iterator.hasNext();) {
            NotificationOperation op = (NotificationOperation) iterator.next();
            ProcessTransition transition = op.execute(localContext,
                    sessionContext, bpManager);
            if (transition != null)
                transitions.add(transition);
        }

        for (Iterator iterator = serviceActivities.iterator(); iterator.hasNext();) {
            ServiceActivityOperation op = (ServiceActivityOperation) iterator.next();
            ProcessTransition transition = op.execute(localContext,
                    sessionContext, bpManager);
            if (transition != null)
                transitions.add(transition);
        }

        return transitions;
    }

    public boolean canExecute() {
        return !executed;
    }

    /**
     * Groups follow-up commands. It has no operations or lock of its own, and its execute runs
     * each child in turn.
     */
    private static class CompositeProcessCommand extends ProcessCommand {
        private List commands;

        final ProcessCommand owner;

        CompositeProcessCommand(ProcessCommand command, BPManager bpManager) {
            super(bpManager);
            owner = command;
            commands = new ArrayList();
        }

        /**
         * Null commands are ignored. A child's data is merged even when the child has already
         * executed.
         */
        public void add(ProcessCommand command) {
            if (command != null) {
                if (command.canExecute())
                    commands.add(command);
                userActivities.addAll(command.getUserActivities());
                processInstanceOids.addAll(command.getProcessInstanceOids());
                processSignals.addAll(command.getProcessSignals());
            }
        }

        public void computeOperations() throws RTXException {
        }

        /**
         * Replaces the base execute completely, so no locks are taken here. A child with no
         * further transitions returns itself, already executed, and add keeps only its data. The
         * new composite therefore holds only the follow-up work. When there are no children, this
         * composite is returned.
         */
        public ProcessCommand execute(Map localContext, Map sessionContext,
                ProcessController controller) throws RTXException {
            if (executed)
                throw new UnsupportedOperationException("The process command has already been executed");
            try {
                if (!commands.isEmpty()) {
                    CompositeProcessCommand command = new CompositeProcessCommand(
                            this, bpManager);
                    for (Iterator i = commands.iterator(); i.hasNext();)
                        command.add(((ProcessCommand) i.next()).execute(
                                localContext, sessionContext, controller));

                    command.userActivities.addAll(userActivities);
                    command.processInstanceOids.addAll(processInstanceOids);
                    command.processSignals.addAll(processSignals);
                    return command;
                } else {
                    return this;
                }
            } finally {
                executed = true;
            }
        }

        /**
         * Returning null makes addLock skip locking for composites.
         */
        public String getLockName() throws RTXException {
            return null;
        }
    }
}
