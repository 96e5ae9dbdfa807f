/*
 * Reads two engine properties, a maximum transaction count and a timeout in seconds, and passes
 * them to the inherited base-class setters. createTransaction obtains an extended shark
 * transaction from the inherited createSharkTransaction through a private traced step. That step
 * records the hash code of the transaction's DODS transaction as an id for the Glowroot trace
 * message, and createTransaction then unwraps the transaction. A static helper instead asks the
 * engine singleton for a transaction and casts it.
 */
package com.talrarex.enhydra.shark.transaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.glowroot.agent.api.Instrumentation;

public class DODSExtendedTransactionFactory extends AbstractDodsTransactionFactory implements TransactionFactory {
    private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedTransactionFactory.maxTransactionCount";
    private static final String TIMEOUT_PARAM_NAME = "DODSExtendedTransactionFactory.timeout";

    public void configure(CallbackUtilities cus) throws RootException {
        // Integer.parseInt throws NumberFormatException out of configure for a non-numeric value;
        // unset properties default to 20 transactions and 300 seconds.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));

        setMaxTransactionCount(maxTransactions);
        setTimeout(timeout);
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
    }

    @Override
    public SharkInternalTransaction createTransaction() throws TransactionException {
        // The metadata wrapper exists only so the trace can read an id; callers get the bare
        // transaction.
        return createSharkTransactionWithTrace().getSharkTransaction();
    }

    /**
     * In Glowroot's message template, "_" is the method's return value, so {{_.id}} reads the
     * Lombok-generated getId of the returned metadata.
     */
    @Instrumentation.TraceEntry(message = "Creating shark transaction [{{_.id}}]", timer = "Creating shark transaction")
    private CreatedTransactionMetadata createSharkTransactionWithTrace() throws TransactionException {
        ExtendedSharkTransaction sharkTransaction = createSharkTransaction();
        // The id is null when there is no DODS transaction; a hash code labels the trace entry but
        // need not be unique.
        Integer id = Optional.ofNullable(sharkTransaction.getDODSTransaction()).map(Object::hashCode).orElse(null);
        return new CreatedTransactionMetadata(id, sharkTransaction);
    }

    @Getter
    @Setter
    @AllArgsConstructor
    private static class CreatedTransactionMetadata {
        private Integer id;
        private ExtendedSharkTransaction sharkTransaction;
    }

    /** A transaction of the engine's factory (this one, as the engine's settings name it) in which an activity changes its user. */
    public static ChangeUserTransaction createChangeUserTransaction() throws TransactionException {
        // The cast throws ClassCastException if the engine's configured factory returns another
        // transaction type.
        return (ChangeUserTransaction) Shark.getInstance().createTransaction();
    }
}
