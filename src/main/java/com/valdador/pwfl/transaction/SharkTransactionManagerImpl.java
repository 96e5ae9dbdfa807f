/*
 * Adapts Shark workflow-engine transactions to Spring's AbstractPlatformTransactionManager, so
 * Spring transaction demarcation opens, commits, rolls back and releases a Shark transaction. The
 * Shark instance serves as the resource key: a SharkTransactionHolder is bound to the current
 * thread under it in TransactionSynchronizationManager, and getSharkTransaction,
 * getUserTransaction and getRepositoryTransaction read that binding. doBegin creates a transaction
 * and binds it. doSuspend and doResume move the binding aside and back, doCommit or doRollback end
 * the work, and doCleanupAfterCompletion unbinds and releases it. Outside simulation, when debug
 * logging is on, a per-thread commit start time is turned into a duration that is logged after
 * release.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.transaction.support.RepositoryTransactionAdapter;
import com.valdador.pwfl.transaction.support.SharkPerformanceLogger;
import com.valdador.pwfl.transaction.support.SharkTransactionHolder;
import com.valdador.pwfl.transaction.support.UserTransactionAdapter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceTransactionManager;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class SharkTransactionManagerImpl extends AbstractPlatformTransactionManager implements ResourceTransactionManager, SharkTransactionManager, InternalSharkTransactionManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Per-thread map from transactionId to the moment doCommit began. It is filled only when debug
     * logging is on, and releaseTransaction removes entries outside simulation.
     */
    private final ThreadLocal<Map<Integer, LocalDateTime>> transactionStartTimeMap = ThreadLocal.withInitial(HashMap::new);
    // resolved lazily from the Spring context
    private SharkPerformanceLogger sharkPerformanceLogger;

    /**
     * Resolved on first use by getShark from Shark.getInstance() and reused afterwards.
     */
    private Shark shark;

    public SharkTransactionManagerImpl() {
        super();
        // With this flag set, AbstractPlatformTransactionManager calls doRollback when doCommit
        // throws, so a failed Shark commit is rolled back before cleanup.
        setRollbackOnCommitFailure(true);
    }

    /**
     * Returns null during simulation, so callers may dereference the result only outside
     * simulation. Otherwise the bean is looked up once and cached.
     */
    private SharkPerformanceLogger getSharkPerformanceLogger() {
        if (SimulationUtils.isInSimulation()) {
            return null;
        }
        if (sharkPerformanceLogger != null) {
            return sharkPerformanceLogger;
        }
        sharkPerformanceLogger = SpringContext.getBean(SharkPerformanceLogger.class);
        return sharkPerformanceLogger;
    }

    private Shark getShark() {
        if (shark == null) {
            this.shark = Shark.getInstance();
        }
        return shark;
    }

    /**
     * The Shark instance is the key for every bind, unbind and lookup of the thread's holder, so
     * all of them must resolve to the same instance.
     */
    @Override
    public Object getResourceFactory() {
        return getShark();
    }

    @Override
    public boolean isSharkTransactionActive() {
        // True only when a holder is bound and still carries a transaction;
        // doCleanupAfterCompletion clears the holder's transaction.
        SharkTransactionHolder holder = getTransactionHolder();
        return holder != null && holder.getTransaction() != null;
    }

    @Override
    public ExtendedSharkTransaction getSharkTransaction() throws IllegalStateException {
        SharkTransactionHolder holder = getTransactionHolder();
        if (holder == null || holder.getTransaction() == null) {
            throw new IllegalStateException("No shark transaction active for current thread");
        }
        return holder.getTransaction();
    }

    /**
     * Wraps whichever transaction is bound to the thread. getSharkTransaction throws
     * IllegalStateException when none is active.
     */
    @Override
    public UserTransaction getUserTransaction() {
        return UserTransactionAdapter.create(getSharkTransaction());
    }

    public RepositoryTransaction getRepositoryTransaction() {
        return RepositoryTransactionAdapter.create(getSharkTransaction());
    }

    private SharkTransactionHolder getTransactionHolder() {
        return (SharkTransactionHolder) TransactionSynchronizationManager.getResource(getResourceFactory());
    }

    private void bindTransactionHolder(SharkTransactionHolder transactionHolder) {
        TransactionSynchronizationManager.bindResource(getResourceFactory(), transactionHolder);
    }

    private SharkTransactionHolder unbindTransactionHolder() {
        return (SharkTransactionHolder) TransactionSynchronizationManager.unbindResource(getResourceFactory());
    }

    @Override
    protected Object doGetTransaction() throws TransactionException {
        // A fresh transaction object picks up any holder already bound. A non-null holder makes
        // isExistingTransaction return true, so Spring applies propagation rules to the outer
        // transaction.
        SharkTransactionObject txObject = new SharkTransactionObject();
        txObject.setTransactionHolder(getTransactionHolder());
        return txObject;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        return txObject.getTransactionHolder() != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {

        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        ExtendedSharkTransaction sharkTransaction = null;

        try {
            // The created object must be an ExtendedSharkTransaction, because this class relies on
            // setReadOnly and getDODSTransaction.
            SharkTransaction createdTransaction = getShark().createTransaction();

            if (createdTransaction == null) {
                throw new CannotCreateTransactionException("Manager [" + getClass().getName() + "] did not create transaction");
            }
            if (!(createdTransaction instanceof ExtendedSharkTransaction)) {
                throw new CannotCreateTransactionException("Invalid transaction implementation class. Check your shark TransactionFactory configuration");
            }

            sharkTransaction = (ExtendedSharkTransaction) createdTransaction;
            logger.debug("Acquired new shark transaction [#{}:{}]",
                    transactionId(sharkTransaction),
                    sharkTransaction.getClass().getName());

            if (definition.isReadOnly()) {
                logger.debug("Transaction [{}] will be in read-only mode", transactionId(sharkTransaction));
                sharkTransaction.setReadOnly(true);
            }

            // Binding is the last step, so a failure in any earlier step leaves nothing bound to
            // the thread.
            txObject.setTransactionHolder(new SharkTransactionHolder(sharkTransaction));
            bindTransactionHolder(txObject.getTransactionHolder());

        } catch (Throwable t) {
            // A transaction that was created is rolled back and then released. Failures of either
            // step are only logged, so the original cause is the one wrapped and rethrown.
            if (sharkTransaction != null) {
                try {
                    try {
                        sharkTransaction.rollback();
                    } catch (org.enhydra.shark.api.TransactionException e) {
                        logger.error("Could not rollback transaction after transaction begin error", e);
                    }
                } finally {
                    try {
                        releaseTransaction(sharkTransaction);
                    } catch (org.enhydra.shark.api.TransactionException e) {
                        logger.error("Could not release transaction after transaction begin error", e);
                    }
                }
            }
            throw new CannotCreateTransactionException("Could not start shark transaction", t);
        }
    }


    /**
     * Unlocks the processes the transaction holds, then releases the transaction in finally even
     * if unlocking throws. Outside simulation, if doCommit stored a start time for this id, the
     * time from commit start to release is logged. For example, a start of 10:00:00.000 and a
     * release at 10:00:00.250 give 250 ms.
     */
    protected void releaseTransaction(SharkTransaction transaction) throws org.enhydra.shark.api.TransactionException {
        try {
            getShark().unlockProcesses(transaction);
        } finally {
            transaction.release();
            if (!SimulationUtils.isInSimulation()) {
                // remove both reads and drops the entry, so the per-thread map does not keep one
                // entry per commit.
                LocalDateTime startInclusive = transactionStartTimeMap.get().remove(transactionId((ExtendedSharkTransaction) transaction));
                if (startInclusive != null) {
                    Duration duration = Duration.between(startInclusive, LocalDateTime.now());
                    getSharkPerformanceLogger().info(duration, transactionId((ExtendedSharkTransaction) transaction));
                }
            }
        }
    }

    @Override
    protected Object doSuspend(Object transaction) throws TransactionException {
        // Clearing the holder on the object and unbinding it hands the holder to Spring as the
        // suspended resource, which leaves the thread free for a new binding. doResume binds it
        // back.
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        txObject.setTransactionHolder(null);
        return unbindTransactionHolder();
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) throws TransactionException {
        SharkTransactionHolder transactionHolder = (SharkTransactionHolder) suspendedResources;
        bindTransactionHolder(transactionHolder);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();
        if (logger.isDebugEnabled()) {
            // The start time is stored only under debug logging, so releaseTransaction logs timing
            // only in that case.
            transactionStartTimeMap.get().put(transactionId(transaction), LocalDateTime.now());
            logger.debug("Commiting shark transaction [{}]", transactionId(transaction));
        }
        try {
            transaction.commit();
        } catch (org.enhydra.shark.api.TransactionException e) {
            // Shark's checked exception is wrapped in Spring's unchecked
            // TransactionSystemException. The rollback-on-commit-failure setting then triggers
            // doRollback.
            throw new TransactionSystemException("Could not commit shark transaction [" + transactionId(transaction) + "]",
                    e);
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();
        if (logger.isDebugEnabled()) {
            logger.debug("Rolling back shark transaction [{}]", transactionId(transaction));
        }
        try {
            transaction.rollback();
        } catch (org.enhydra.shark.api.TransactionException e) {
            throw new TransactionSystemException("Cannot rollback transaction [" + transactionId(transaction) + "]",
                    e);
        }
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();
        if (logger.isDebugEnabled()) {
            logger.debug("Setting rollback-only on shark transaction [{}]", transactionId(transaction));
        }
        // Only the holder's flag is set and the Shark transaction is left alone. Spring reads
        // isRollbackOnly when deciding whether to commit or roll back.
        txObject.setRollbackOnly();
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        // The holder is unbound before release, so the thread loses the binding even when release
        // throws. txObject still references the holder.
        unbindTransactionHolder();
        ExtendedSharkTransaction sharkTransaction = txObject.getTransactionHolder().getTransaction();
        if (logger.isDebugEnabled()) {
            logger.debug("Releasing shark transaction [{}]", transactionId(sharkTransaction));
        }
        try {
            releaseTransaction(sharkTransaction);
        } catch (org.enhydra.shark.api.TransactionException e) {
            throw new TransactionSystemException("Cannot release shark transaction [" + transactionId(sharkTransaction) + "]",
                    e);
        } finally {
            // Runs in finally, so the holder drops its transaction even when release fails.
            txObject.getTransactionHolder().clear();
        }
    }

    /**
     * Identifies a transaction by the hash code of its DBTransaction, both in logs and as the
     * start-time map key. A null transaction gives -1.
     */
    private int transactionId(ExtendedSharkTransaction transaction) {
        if (transaction != null) {
            return transaction.getDODSTransaction().hashCode();
        }
        return -1;
    }

    /**
     * Per-scope transaction object for Spring. It only points to the holder, so rollback-only
     * state lives on the holder and every scope sharing that holder sees it. flush does nothing.
     */
    private static class SharkTransactionObject implements SmartTransactionObject {

        private SharkTransactionHolder transactionHolder;

        @Override
        public void flush() {
        }

        public void setTransactionHolder(SharkTransactionHolder transactionHolder) {
            this.transactionHolder = transactionHolder;
        }

        public SharkTransactionHolder getTransactionHolder() {
            return transactionHolder;
        }

        public void setRollbackOnly() {
            getTransactionHolder().setRollbackOnly();
        }

        @Override
        public boolean isRollbackOnly() {
            return getTransactionHolder().isRollbackOnly();
        }
    }

}
