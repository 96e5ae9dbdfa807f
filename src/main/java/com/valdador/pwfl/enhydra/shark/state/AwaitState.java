/*
 * Records when a wait began and whether and when it ended; finish() marks the end with the current
 * time, and snapshot() copies all three fields into a new instance so a reader keeps a fixed view
 * while the original may still change.
 */
package com.valdador.pwfl.enhydra.shark.state;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class AwaitState {

    /**
     * Defaults to the moment the instance is created, so the wait starts at construction.
     */
    private Instant startedMoment = Instant.now();
    private boolean finished = false;
    @Getter(AccessLevel.NONE)
    private Instant finishedMoment = null;

    @ConstructorProperties({"startedMoment", "finished", "finishedMoment"})
    private AwaitState(final Instant startedMoment, final boolean finished, final Instant finishedMoment) {
        this.startedMoment = startedMoment;
        this.finished = finished;
        this.finishedMoment = finishedMoment;
    }

    public AwaitState snapshot() {
        return new AwaitState(startedMoment, finished, finishedMoment);
    }

    public void finish() {
        this.finished = true;
        this.finishedMoment = Instant.now();
    }

    /**
     * Empty until finish() has run.
     */
    public Optional<Instant> getFinishedMoment() {
        return Optional.ofNullable(this.finishedMoment);
    }
}
