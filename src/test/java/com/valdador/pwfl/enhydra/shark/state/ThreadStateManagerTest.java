/*
 * Tests ThreadStateManager together with the workflow engine's lock master. start configures the
 * engine from the default settings, builds the context from WorkflowTestContext and
 * ThreadStateManagerImpl, enables thread-state logging with the default monitoring properties, and
 * takes the engine's lock master. Each test uses random process ids and its own transactions, on
 * the test thread and on common-pool threads. Where one thread must be waiting, the test polls
 * snapshots until some ThreadState awaits a process lock. The tests cover lock counting, release,
 * timeouts, read-only and same-thread transactions, and the refusal of circular waits.
 */
package com.valdador.pwfl.enhydra.shark.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The engine on the start's settings: its lock master and transaction factories record what each
 * thread locks and holds, and the thread state manager merges them.
 */
class ThreadStateManagerTest {

    /**
     * Set once in start and shared by all tests: manager supplies the per-thread snapshots and
     * locks does the locking.
     */
    static AnnotationConfigApplicationContext context;
    static ThreadStateManager manager;
    static LockMaster locks;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = ThreadStateManagerTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
            settings.load(in);
        }
        Shark.configure(settings);
        context = new AnnotationConfigApplicationContext(WorkflowTestContext.class, ThreadStateManagerImpl.class);
        manager = context.getBean(ThreadStateManager.class);
        // Logging is turned on once, before any test takes a lock.
        manager.enableThreadStateLogging(DatabaseConfig.ThreadsMonitoring.getDefaultThreadsMonitoringProperties());
        locks = SharkEngineManager.getInstance().getLockMaster();
    }

    private static String processId() {
        // A random UUID keeps the tests from contending for the same process.
        return UUID.randomUUID() + "_proc";
    }

    @Test
    void snapshotShowsTheLocksAndTransactionsOfEachThreadUntilReleased() throws Exception {
        String process = processId();
        SharkTransaction t = Shark.getInstance().createTransaction();
        // Locking the same process twice in one transaction succeeds both times but counts as one
        // allocated lock.
        assertTrue(locks.lock(t, process, 1000L));
        assertTrue(locks.lock(t, process, 1000L));

        // Snapshots are keyed by thread id, so this reads the test thread's own entry.
        ThreadState state = manager.getThreadStateMapSnapshot().get(Thread.currentThread().getId());
        assertEquals(1, state.getAllocatedProcessLocksCount());
        assertEquals(process, state.getActiveProcessLocks().get(0).getProcessId());
        assertEquals(1, state.getAllocatedSharkTransactionsCount());
        assertFalse(state.hasDangerousState());

        // Once its locks are undone and its transaction released, the thread has no entry left in
        // the snapshot.
        Shark.getInstance().unlockProcesses(t);
        t.release();
        assertTrue(!manager.getThreadStateMapSnapshot().containsKey(Thread.currentThread().getId()));
    }

    @Test
    void anotherThreadsTransactionWaitsForTheLockTimesOutAndReadOnlyOnesAndTheHoldersThreadsPass() throws Exception {
        String process = processId();
        SharkTransaction holder = Shark.getInstance().createTransaction();
        locks.lock(holder, process, 1000L);
        // Another thread's transaction waits up to 5 seconds for the held lock, and its finally
        // block unlocks and releases it whatever lock returns.
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                SharkTransaction other = Shark.getInstance().createTransaction();
                try {
                    return locks.lock(other, process, 5000L);
                } finally {
                    locks.unlock(other);
                    other.release();
                }
            } catch (RootException e) {
                throw new IllegalStateException(e);
            }
        });
        // This loop has no time limit; it spins until the waiting thread is seen awaiting the
        // lock, so the steps below run while that wait is in progress.
        while (manager.getThreadStateMapSnapshot().values().stream().noneMatch(ThreadState::isAwaitingProcessLock)) {
            Thread.sleep(10);
        }
        // A third thread's transaction gives up after 50 ms, and the LockTimeoutException passes
        // the RootException catch unwrapped, so get reports it as the ExecutionException's cause.
        java.util.concurrent.ExecutionException late = assertThrows(java.util.concurrent.ExecutionException.class,
                () -> CompletableFuture.runAsync(() -> {
                    try {
                        SharkTransaction t = Shark.getInstance().createTransaction();
                        try {
                            locks.lock(t, process, 50L);
                        } finally {
                            t.release();
                        }
                    } catch (RootException e) {
                        throw new IllegalStateException(e);
                    }
                }).get());
        assertTrue(late.getCause() instanceof LockTimeoutException);
        // A read-only transaction is granted the lock at once but records none, so getLocks
        // returns an empty list.
        SharkTransaction readOnly = Shark.getInstance().createTransaction();
        ((com.valdador.pwfl.transaction.ExtendedSharkTransaction) readOnly).setReadOnly(true);
        assertTrue(locks.lock(readOnly, process, 50L));
        assertEquals(List.of(), locks.getLocks(readOnly));
        readOnly.release();
        // another transaction of the holder's thread (a tool's own) passes, and its unlock leaves the holder's lock
        SharkTransaction own = Shark.getInstance().createTransaction();
        assertTrue(locks.lock(own, process, 50L));
        locks.unlock(own);
        own.release();
        assertEquals(List.of(process), locks.getLocks(holder));

        // Releasing the holder's lock lets the waiting thread acquire it within its 5-second
        // limit, so its future completes with true.
        locks.unlock(holder);
        assertTrue(waiting.get(5, TimeUnit.SECONDS));
        holder.release();
    }

    @Test
    void aWaitThatClosesACircleOfThreadsIsRefused() throws Exception {
        // This transaction holds first while the other thread takes second and then waits for
        // first.
        String first = processId();
        String second = processId();
        SharkTransaction mine = Shark.getInstance().createTransaction();
        locks.lock(mine, first, 1000L);
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
            try {
                SharkTransaction t = Shark.getInstance().createTransaction();
                locks.lock(t, second, 1000L);
                try {
                    locks.lock(t, first, 5000L);
                } finally {
                    locks.unlock(t);
                    t.release();
                }
            } catch (RootException e) {
                throw new IllegalStateException(e);
            }
        });
        while (manager.getThreadStateMapSnapshot().values().stream().noneMatch(ThreadState::isAwaitingProcessLock)) {
            Thread.sleep(10);
        }
        // Waiting for second would close the circle of waits, so the lock is refused with a
        // RootException whose message names that process.
        RootException refused = assertThrows(RootException.class, () -> locks.lock(mine, second, 5000L));
        assertTrue(refused.getMessage().contains(second));
        // Freeing first ends the other thread's wait; it then unlocks both processes and releases
        // its transaction.
        locks.unlock(mine);
        other.get(5, TimeUnit.SECONDS);
        mine.release();
        // Entries of pool threads may remain in the snapshot, but every remaining one must be
        // empty.
        Map<Long, ThreadState> left = manager.getThreadStateMapSnapshot();
        assertTrue(left.values().stream().allMatch(ThreadState::isEmpty));
    }
}
