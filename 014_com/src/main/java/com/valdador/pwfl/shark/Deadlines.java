/*
 * Scans the workflow engine's running processes and runs deadline evaluation on each one. The list
 * of running processes is read in one Shark transaction through the instance persistence manager.
 * Each process is then handled in a separate transaction, so an exception for one process is
 * logged and the loop moves on to the next. Inside that per-process transaction the process is
 * looked up again by id, and its deadlines are checked only when its state is open.running.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;

import java.util.List;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.instancepersistence.ProcessPersistenceInterface;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class Deadlines {

    private Logger log = LoggerFactory.getLogger(Deadlines.class);

    public void checkDeadlines() throws Exception {

        final List pos = getRunningProcesses();

        // A null list ends the run after logging an error, while an empty list simply leaves
        // nothing to check.
        if( pos == null ) {
            log.error( "Process list can't be null." );
            return;
        }

        for( int i = 0; i < pos.size(); i++ ) {
            final ProcessPersistenceInterface process = ( ProcessPersistenceInterface ) pos.get( i );
            // Catching here keeps one failing process from stopping the scan; its transaction is
            // handled by the template while the loop continues.
            try {
                checkDeadlineForProcess( process );
            } catch( final Exception e ) {
                log.error( "Nie udało się przetworzyć deadline'u dla procesu: " + process.getId(), e );
            }
        }
    }

    private List getRunningProcesses() throws Exception {
        SharkTransactionTemplate tx = new SharkTransactionTemplate();

        // The template runs the callback inside a Shark transaction and hands back the callback's
        // return value.
        return tx.execute( new SharkTransactionCallback<List>() {

            @Override
            public List doInSharkTransaction( SharkTransaction st, TransactionStatus status ) throws Exception {
                List list = SharkEngineManager.getInstance().getInstancePersistenceManager().getAllRunningProcesses( st );
                return list;
            }
        } );
    }

    private void checkDeadlineForProcess( final Object pos ) throws Exception {
        SharkTransactionTemplate tx = new SharkTransactionTemplate();
        tx.execute( new SharkTransactionCallbackWithoutResult() {

            public void doInSharkTransactionWithoutResult( SharkTransaction st, TransactionStatus status ) throws Exception {
                ProcessPersistenceInterface po = ( ProcessPersistenceInterface ) pos;
                log.debug( "Check deadline for process:" + po.getId() );
                WfProcessInternal proc = SharkUtilities.getProcess( st, po.getId() );
                // The state is read again in the new transaction, so a process that left
                // open.running after the list was read is skipped.
                if( proc.state( st ).equals( "open.running" ) ) {
                    proc.checkDeadlines( st );
                }
            }
        } );
    }
}
