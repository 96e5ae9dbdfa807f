/*
 * Static helpers for code that works inside a Shark transaction. They narrow a SharkTransaction to
 * the extended type and obtain the internal transaction manager. They also find process and
 * activity data objects among the entities held by a transaction. The id and version getters build
 * on the two find methods and throw IllegalStateException when nothing matches, while the find
 * methods themselves return null.
 */
package com.valdador.pwfl.transaction.support;

import com.lutris.dods.builder.generator.query.DataObjectException;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.springframework.util.Assert;

public abstract class SharkTransactionInternalUtils {

    /**
     * A null transaction fails the Spring assertion with IllegalArgumentException. Any other type
     * that is not an ExtendedSharkTransaction raises IllegalStateException, which names the actual
     * class.
     */
    public static ExtendedSharkTransaction getAsExtendedSharkTransaction(SharkTransaction transaction) {
        Assert.notNull(transaction, "Transaction must not be null");
        if (transaction instanceof ExtendedSharkTransaction) {
            return ((ExtendedSharkTransaction) transaction);
        } else {
            throw new IllegalStateException("Given SharkTransaction [" + transaction.getClass().getName() +
                    "] expected to be subclass of [" + ExtendedSharkTransaction.class + "]. " +
                    "Please check PlusWorkflow.conf configuration file");
        }
    }

    public static InternalSharkTransactionManager getInternalSharkTransactionManager() {
        // The cast throws ClassCastException if the configured manager is not the internal type.
        return (InternalSharkTransactionManager) SharkTransactionUtils.getTransactionManager();
    }

    /**
     * Assert.hasText rejects null, empty or whitespace-only ids. The scan is linear over the
     * transaction's ProcessDO entities, and the first id match is returned. An entity whose id
     * read throws DataObjectException is skipped, and null means no match.
     */
    public static ProcessDO findProcessDO(String processId, ExtendedSharkTransaction transaction) {
        Assert.hasText(processId, "ProcessId must not be null");
        for (ProcessDO processDO : transaction.getEntities(ProcessDO.class)) {
            try {
                if (!processId.equals(processDO.getId())) {
                    continue;
                }
                return processDO;
            } catch (DataObjectException ignored) {
            }
        }
        return null;
    }

    /**
     * Both ids must match on the same ActivityDO, so an activity id that belongs to another
     * process is not found. Entities that fail to read are skipped, as in findProcessDO.
     */
    public static ActivityDO findActivityDO(String processId, String activityId, ExtendedSharkTransaction transaction) {
        Assert.hasText(processId, "Process id must not be empty");
        Assert.hasText(activityId, "Activity id must not be empty");
        for (ActivityDO activityDO : transaction.getEntities(ActivityDO.class)) {
            try {
                if (!processId.equals(activityDO.getProcessId()) || !activityId.equals(activityDO.getId())) {
                    continue;
                }
                return activityDO;
            } catch (DataObjectException ignored) {
            }
        }
        return null;
    }

    public static Long getProcessObjectId(String processId, ExtendedSharkTransaction transaction) {
        ProcessDO processDO = findProcessDO(processId, transaction);
        if (processDO != null) {
            // The object id goes through BigDecimal to a long.
            return processDO.get_OId().toBigDecimal().longValue();
        } else {
            throw new IllegalStateException("Process [" + processId + "] not found in given transaction");
        }
    }

    public static Long getProcessObjectVersion(String processId, ExtendedSharkTransaction transaction) {
        ProcessDO processDO = findProcessDO(processId, transaction);
        if (processDO != null) {
            // The int version is widened to a Long.
            return (long) processDO.getVersion();
        } else {
            throw new IllegalStateException("Process [" + processId + "] not found in given transaction");
        }
    }

    public static Long getActivityObjectId(String processId, String activityId, ExtendedSharkTransaction transaction) {
        ActivityDO activityDO = findActivityDO(processId, activityId, transaction);
        if (activityDO != null) {
            return activityDO.get_OId().toBigDecimal().longValue();
        } else {
            throw new IllegalStateException("Activity [" + processId + ":" + activityId + "] not found in given transaction");
        }
    }

    public static Long getActivityObjectVersion(String processId, String activityId, ExtendedSharkTransaction transaction) {
        ActivityDO activityDO = findActivityDO(processId, activityId, transaction);
        if (activityDO != null) {
            return (long) activityDO.getVersion();
        } else {
            throw new IllegalStateException("Activity [" + processId + ":" + activityId + "] not found in given transaction");
        }
    }
}
