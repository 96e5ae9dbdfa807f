package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.enhydra.shark.state.ThreadStateManager;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Unlike the simulation variant, this one suppresses Hikari warnings around the supplier.
 */
@Component
public class TransactionWrapperHelperImpl implements TransactionWrapperHelper {

    @Autowired
    private ThreadStateManager threadStateManager;

    /**
     * Runs the supplier with Hikari connection warnings ignored, for code that
     * deliberately acquires and releases connections from Hikari directly.
     */
    @Override
    public <T> T withDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier) {
        // A new suppression scope is built on each call and covers only Hikari connection
        // warnings. The supplier's result is returned to the caller.
        return threadStateManager.withIgnoredWarnings().ofHikariConnections().execute(supplier);
    }
}
