package com.talrarex.enhydra.shark;

import com.valdador.pwfl.enhydra.shark.state.ThreadStateManagerImpl;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Additional state tracking the process locks
 * acquired or awaited by a thread.
 */
public class ProcessLockThreadState {

    private static final Logger log = LoggerFactory.getLogger("Concurrent");

    private Date creationDate = new Date();
    /**
     * Holds at most one entry per process id, because both tracking methods look for an existing
     * entry before adding one.
     */
    private List<ProcessLockState> activeProcessLocks = new ArrayList<>(2);

    /**
     * Each lock state is copied while holding the monitor, so the result is consistent. The
     * creationDate object is shared rather than copied.
     */
    public synchronized ProcessLockThreadState snapshot() {
        final List<ProcessLockState> activeProcessLocksSnapshot = activeProcessLocks.stream()
                .map(ProcessLockState::snapshot)
                .collect(Collectors.toCollection(ArrayList::new));
        return new ProcessLockThreadState(creationDate, activeProcessLocksSnapshot);
    }

    /**
     * Method to indicate that thread is acquiring access
     * to lock on process with given processId.
     * After the method returns, the access has been granted.
     */
    synchronized void onAcquiringProcessLock(String processId) {
        final Optional<ProcessLockState> foundProcessLock = activeProcessLocks.stream()
                .filter(processLockState -> processLockState.isAssociatedWith(processId))
                .findFirst();

        if (foundProcessLock.isPresent()) {
            // Process lock is already tracked (awaited or acquired before).
            foundProcessLock.get().markAcquired();
        } else {
            // Not tracked yet, add it as acquired.
            final ProcessLockState newProcessLockState = new ProcessLockState(processId);
            newProcessLockState.markAcquired();
            activeProcessLocks.add(newProcessLockState);

            // If more than 1 unique process lock is tracked at once... log the attempt.
            if (activeProcessLocks.size() > 1) {
                logUnsafeProcessLockAttempt();
            }
        }
    }

    /**
     * Method to indicate that thread is waiting for lock
     * for process with given processId.
     * It doesn't guarantee that thread has been granted access
     * for the lock if this thread didn't previously acquire this lock yet.
     */
    synchronized void onTriggerProcessLockWaiting(String processId) {
        final Optional<ProcessLockState> foundProcessLock = activeProcessLocks.stream()
                .filter(processLockState -> processLockState.isAssociatedWith(processId))
                .findFirst();

        // An existing entry is left untouched, so a lock already acquired is never turned back
        // into awaiting.
        if (!foundProcessLock.isPresent()) {
            // Not tracked yet, add it as awaiting.
            activeProcessLocks.add(new ProcessLockState(processId));

            // If more than 1 unique process lock is tracked at once... log the attempt.
            if (activeProcessLocks.size() > 1) {
                logUnsafeProcessLockAttempt();
            }
        }
    }

    /**
     * Reached only from synchronized methods, so the list is read under the monitor. Every tracked
     * lock is listed, and those whose await state is unfinished are flagged.
     */
    private void logUnsafeProcessLockAttempt() {
        // Do not log any warnings when simulation goes on.
        if(SimulationUtils.isInSimulation()){
            return;
        }
        // Suppressed when the ignored-warnings settings of the thread state manager mark process
        // lock warnings as ignored.
        final boolean isPermitted = ThreadStateManagerImpl.get().getIgnoredWarnings().isIgnoredProcessLockWarnings();
        if(isPermitted){
            return;
        }

        log.warn("Thread {} attempts to lock on more than one process id", Thread.currentThread().getName());
        log.warn("This may potentially lead to deadlock attempt exception");

        for (final ProcessLockState activeProcessLock : activeProcessLocks) {
            final boolean awaiting = !activeProcessLock.getAwaitingLockState().isFinished();
            if (awaiting) {
                log.warn("- {} (awaiting)", activeProcessLock.getProcessId());
            } else {
                log.warn("- {}", activeProcessLock.getProcessId());
            }
        }
    }

    synchronized void onProcessUnlock(String processId) {
        // With one entry per id, at most one entry is removed.
        final boolean isRemoved = activeProcessLocks.removeIf(processLockState ->
                processLockState.isAssociatedWith(processId));

        // Unlocking an id that is not tracked only warns and never throws.
        if (!isRemoved) {
            log.warn("Tried to mark unlocking process [{}] despite not being locked.", processId);
        }
    }

    synchronized void onAllProcessesUnlock() {
        activeProcessLocks.clear();
    }

    public synchronized boolean isEmpty() {
        return activeProcessLocks.isEmpty();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Returns the live list, not a copy; snapshot gives a copy taken under the monitor.
     */
    public List<ProcessLockState> getActiveProcessLocks() {
        return activeProcessLocks;
    }

    public ProcessLockThreadState() {
    }

    @ConstructorProperties({"creationDate", "activeProcessLocks"})
    private ProcessLockThreadState(final Date creationDate, final List<ProcessLockState> activeProcessLocks) {
        this.creationDate = creationDate;
        this.activeProcessLocks = activeProcessLocks;
    }

}
