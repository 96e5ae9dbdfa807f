/*
 * Pairs a process id with an AwaitState that tracks whether a lock on that id is still awaited;
 * markAcquired finishes that state, and snapshot copies the id together with the state's own
 * snapshot.
 */
package com.talrarex.enhydra.shark;

import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import java.beans.ConstructorProperties;

import org.apache.commons.lang3.StringUtils;

public class ProcessLockState {

    private final String processId;
    private final AwaitState awaitingLockState;

    ProcessLockState(String processId) {
        this.processId = processId;
        this.awaitingLockState = new AwaitState();
    }

    public ProcessLockState snapshot() {
        return new ProcessLockState(processId, awaitingLockState.snapshot());
    }

    void markAcquired() {
        awaitingLockState.finish();
    }

    /**
     * Matches through StringUtils.equals, which handles null, so a null id matches only a null id.
     */
    boolean isAssociatedWith(String processId) {
        return StringUtils.equals(this.processId, processId);
    }

    @Override
    public String toString() {
        return processId;
    }

    public String getProcessId() {
        return processId;
    }

    public AwaitState getAwaitingLockState() {
        return awaitingLockState;
    }

    /**
     * Used by snapshot; the annotation names the parameters after the getters so that bean tools
     * can rebuild an instance.
     */
    @ConstructorProperties({"processId", "awaitingLockState"})
    private ProcessLockState(final String processId, final AwaitState awaitingLockState) {
        this.processId = processId;
        this.awaitingLockState = awaitingLockState;
    }
}
