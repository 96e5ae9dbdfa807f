/*
 * Serializes work per activity definition with a database row lock. onActivityDefinition builds an
 * ActivityLock for a pair of definition ids, and lockAndRun locks the matching pm_activity_lock
 * row inside a new Hibernate transaction, creating the row first if needed, then runs the given
 * code while the lock is held.
 */
package com.valdador.pwfl.workflow.activity.locking;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class ActivityLocking {
    
    public ActivityLock onActivityDefinition(String processDefId, String activityDefId) {
        return new ActivityLock(processDefId, activityDefId);
    }
    
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefinitionId", "activityDefinitionId"})))
    static class ActivityLock {
        
        String processDefinitionId;
        String activityDefinitionId;
        
        void lockAndRun(Runnable criticalSection) {
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                ActivityLockEntity activityLockEntity = new ActivityLockEntity(processDefinitionId, activityDefinitionId);
                log.debug("Acquiring {} lock", this);
                // A PESSIMISTIC_WRITE read blocks while another transaction holds the same row, so
                // callers on the same pair run one after another; a null result means the row does
                // not exist yet.
                Object lockedEntity = selectWithLock(session, activityLockEntity);
                if (lockedEntity == null) {
                    // The insert runs in its own transaction so that it is committed before the
                    // second locked read, and so that a duplicate-key failure from a concurrent
                    // insert stays out of this session.
                    ensureLockEntityExists(activityLockEntity);
                    lockedEntity = selectWithLock(session, activityLockEntity);
                    // If the row still cannot be read, checkState throws IllegalStateException and
                    // the critical section does not run.
                    Preconditions.checkState(lockedEntity != null);
                }
                log.debug("Lock {} acquired - invoking critical section", this);
                // The row lock lasts until the surrounding transaction ends, that is, after run
                // returns or throws.
                criticalSection.run();
            });
            log.debug("Lock {} released", this);
        }

        private Object selectWithLock(Session session, ActivityLockEntity entity) {
            return session.get(ActivityLockEntity.class, entity, new LockOptions(LockMode.PESSIMISTIC_WRITE));
        }
        
        private void ensureLockEntityExists(ActivityLockEntity lock) {
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                log.debug("Lock entity not found - inserting {}", lock);
                try {
                    session.save(lock);
                    session.flush();
                } catch (ConstraintViolationException e) {
                    /* It means that someone already created the entity. */
                }
            });
        }
        
    }
}
