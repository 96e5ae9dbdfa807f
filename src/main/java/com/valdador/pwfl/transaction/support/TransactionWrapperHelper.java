/*
 * Declares one generic method that takes a supplier and returns its type.
 */
package com.valdador.pwfl.transaction.support;

import java.util.function.Supplier;

public interface TransactionWrapperHelper {

	<T> T withDeliberateHikariConnectionAllocation(Supplier<? extends T> supplier);
}
