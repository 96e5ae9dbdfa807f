/*
 * Serializes work per activity definition by taking a pessimistic write lock on the matching
 * pm_activity_lock row inside a new Hibernate transaction and running the critical section while
 * holding it. A missing row is inserted in a separate transaction. A duplicate-key failure from a
 * concurrent insert is ignored, so both callers end up locking the same row.
 */
package com.valdador.pwfl.workflow.activity.locking;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import jakarta.persistence.PersistenceException;

import lombok.AllArgsConstructor;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class ActivityLocking {
    private final static Logger log = LoggerFactory.getLogger(ActivityLocking.class);

    public ActivityLock onActivityDefinition(String processDefinitionId, String activityDefinitionId) {
        return new ActivityLock(processDefinitionId, activityDefinitionId);
    }

    @AllArgsConstructor
    static class ActivityLock {

        private final String processDefinitionId;
        private final String activityDefinitionId;

        /**
         * The row lock lasts until the new transaction ends, which is after criticalSection
         * returns, so "released" is logged only once it has finished.
         */
        void lockAndRun(Runnable criticalSection) {
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                ActivityLockEntity entity = new ActivityLockEntity(processDefinitionId, activityDefinitionId);
                log.info("Acquiring {} lock", this);
                Object lockedRow = selectWithLock(session, entity);
                // Null means no row exists yet for this definition pair.
                if (lockedRow == null) {
                    // The insert commits in its own transaction, so the re-select sees the row and
                    // blocks while another holder has it locked.
                    ensureLockEntityExists(entity);
                    lockedRow = selectWithLock(session, entity);
                    // Throws IllegalStateException if the row is still absent after the insert.
                    Preconditions.checkState(lockedRow != null);
                }
                log.info("Lock {} acquired - invoking critical section", this);
                criticalSection.run();
            });
            log.info("Lock {} released", this);
        }

        private Object selectWithLock(Session session, ActivityLockEntity entity) {
            // The entity doubles as the composite id because it is its own IdClass.
            return session.get(ActivityLockEntity.class, entity, new LockOptions(LockMode.PESSIMISTIC_WRITE));
        }

        private void ensureLockEntityExists(ActivityLockEntity lock) {
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                log.info("Lock entity not found - inserting {}", lock);
                try {
                    session.save(lock);
                    session.flush();
                } catch (PersistenceException e) {
                    // row already exists - ignore (the session's flush hands the key violation on wrapped)
                    if (!(e instanceof ConstraintViolationException)
                            && !(e.getCause() instanceof ConstraintViolationException)) {
                        throw e;
                    }
                }
            });
        }
    }
}
