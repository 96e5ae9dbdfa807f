/*
 * Runs the supplier directly and returns its result, with no connection-warning handling around
 * the call.
 */
package com.valdador.pwfl.transaction.support;

import java.util.function.Supplier;

public class SimulationTransactionWrapperHelperImpl implements TransactionWrapperHelper {

    @Override
    public <T> T withDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier) {
        return supplier.get();
    }
}
