/*
 * Carries the process lock and transaction acquire timeouts, in seconds, through the thread-local
 * LOCAL. Instances are immutable and built with the Lombok builder, and ofShorterTimeouts supplies
 * the preset short values.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.context.ThreadLocalContext;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
@Getter
public class SharkContext {
    public static final ThreadLocalContext<SharkContext> LOCAL = new ThreadLocalContext<>("shark-context", true);
    private long processLockTimeoutSeconds; 
    private long transactionAcquireTimeoutSeconds;
    
    public static SharkContext ofShorterTimeouts() {
        // Simulation runs use fixed timeouts of 20 seconds
        if(SimulationUtils.isInSimulation()) {
            return SharkContext.builder().processLockTimeoutSeconds(20).transactionAcquireTimeoutSeconds(20).build();
        }
        // Outside simulation, both timeouts come from the system properties for the short process
        // lock and transaction acquire timeouts, read each time this method is called.
        return SharkContext.builder()
                .processLockTimeoutSeconds(SystemProperties.getLong(DefinedSystemParameter.SHARK_PROCESS_LOCK_SHORT_TIMEOUT)) 
                .transactionAcquireTimeoutSeconds(SystemProperties.getLong(DefinedSystemParameter.SHARK_TRANSACTION_ACQUIRE_SHORT_TIMEOUT))
                .build();
    }
}
