/*
 * Extends Shark's tool agent manager so that activities marked with the ACCEPT_SEQUENTIALLY
 * extended attribute run their tools one at a time per activity definition. executeActivity first
 * registers a ProcessIndexesSynchronization on the Shark transaction and then reads the attribute
 * from the activity's XPDL definition. When the attribute is true, the superclass call runs inside
 * ActivityLocking's row lock, keyed by process and activity definition ids; otherwise it runs
 * directly.
 */
package com.valdador.pwfl.workflow.activity.locking;

import static com.valdador.pwfl.util.Throwing.throwing;

import com.talrarex.util.ProcessIndexesSynchronization;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.SpringContext;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.ToolAgentManagerImpl;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

@Slf4j
public class LockingToolAgentManager
        extends ToolAgentManagerImpl {

    /**
     * Name of the extended attribute looked up on the XPDL activity definition.
     */
    public static final String ACCEPT_SEQUENTIALLY = "ACCEPT_SEQUENTIALLY";

    @SneakyThrows
    @Override
    public void executeActivity(SharkTransaction sharkTransaction, final WfActivityInternal wfActivityInternal) {
        // the process's index row takes the tools' results when the transaction commits
        SharkTransactionInternalUtils.getAsExtendedSharkTransaction(sharkTransaction).addTransactionSynchronization(
                new ProcessIndexesSynchronization(wfActivityInternal.container(sharkTransaction).key(sharkTransaction)));
        boolean acceptSequentially = readExternalAttribute(ACCEPT_SEQUENTIALLY, sharkTransaction, wfActivityInternal);
        if (acceptSequentially) {
            ActivityLocking activityLocking = SpringContext.getBean(ActivityLocking.class);
            // The lock key uses definition ids, not instance ids, so two process instances that
            // reach the same activity of one definition also wait for each other.
            ActivityLocking.ActivityLock lock = activityLocking.onActivityDefinition(processDefinitionId(sharkTransaction, wfActivityInternal), activityDefinitionId(sharkTransaction, wfActivityInternal));
            // throwing turns the superclass call into the Runnable that lockAndRun takes; the
            // tools then run inside the lock's separate Hibernate transaction while the row is
            // held.
            lock.lockAndRun(throwing(() -> super.executeActivity(sharkTransaction, wfActivityInternal)));
        } else {
            super.executeActivity(sharkTransaction, wfActivityInternal);
        }
    }

    @SneakyThrows
    private boolean readExternalAttribute(String name, SharkTransaction transaction, WfActivityInternal activity) {
        // The definition is looked up through the container process's package id, manager version
        // and process definition id, plus the activity's block_activity value.
        Activity activityDefinition = SharkUtilities.getActivityDefinition(transaction, activity,
                SharkUtilities.getWorkflowProcess(
                    activity.container(transaction).package_id(transaction),
                    activity.container(transaction).manager_version(transaction),
                    activity.container(transaction).process_definition_id(transaction)
                ),
                activity.block_activity(transaction)
        );
        ExtendedAttribute ea = activityDefinition.getExtendedAttributes().getFirstExtendedAttributeForName(name);
        // Only a value that Boolean.parseBoolean accepts, meaning true in any letter case, enables
        // locking; a missing attribute, an empty value or a value such as yes gives false.
        return ea != null && Boolean.parseBoolean(ea.getVValue());
    }
    
    private String activityDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.activity_definition_id(sharkTransaction);
    }

    private String processDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.container(sharkTransaction).process_definition_id(sharkTransaction);
    }
    
}
