/*
 * Limits how many engine transactions are open at once with a semaphore, and, when logging is on,
 * records for each thread the transactions it awaits and holds. createSharkTransaction takes a
 * permit, waiting up to timeout seconds. It hands the new transaction a callback that gives the
 * permit back on release. A thread's record is dropped as soon as it is empty.
 */
package com.valdador.pwfl.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.enhydra.shark.api.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes engine transactions on the engine's database, at most maxTransactionCount open at once; a
 * caller waits up to timeout seconds for one to be released. Once the transaction logging is
 * enabled, the transactions that each thread awaits and holds are recorded.
 */
public abstract class AbstractDodsTransactionFactory {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * setMaxTransactionCount replaces this semaphore rather than resizing it; the default is 20
	 * permits.
	 */
	private Semaphore openTransactions = new Semaphore(20);
	private int timeout = 300;
	/**
	 * Filled only while transactionLogging is on.
	 */
	private final Map<Long, SharkTransactionThreadState> threadStates = new ConcurrentHashMap<>();
	private volatile boolean transactionLogging;

	public void enableTransactionLogging() {
		this.transactionLogging = true;
	}

	/** A copy of the states of the threads that await or hold a transaction, by thread id. */
	public Map<Long, SharkTransactionThreadState> getThreadStatesSnapshot() {
		Map<Long, SharkTransactionThreadState> snapshot = new HashMap<>();
		threadStates.forEach((threadId, state) -> snapshot.put(threadId, state.snapshot()));
		return snapshot;
	}

	private void forgetIfEmpty(long threadId, SharkTransactionThreadState state) {
		if (state.isEmpty()) {
			// The two-argument remove drops the entry only if it still holds this same state
			// object.
			threadStates.remove(threadId, state);
		}
	}

	public void setMaxTransactionCount(int maxTransactionCount) {
		this.openTransactions = new Semaphore(maxTransactionCount);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	protected ExtendedSharkTransaction createSharkTransaction() throws TransactionException {
		// Read once, so the permit goes back to the semaphore it came from even if
		// setMaxTransactionCount replaces the semaphore in the meantime.
		Semaphore permits = openTransactions;
		long threadId = Thread.currentThread().getId();
		SharkTransactionThreadState state = transactionLogging
				? threadStates.computeIfAbsent(threadId, id -> new SharkTransactionThreadState()) : null;
		if (state != null) {
			state.onAwaitAcquiringSharkTransaction();
		}
		try {
			if (!permits.tryAcquire(timeout, TimeUnit.SECONDS)) {
				throw new TransactionException("No transaction was released within " + timeout + " s");
			}
		} catch (InterruptedException | TransactionException e) {
			if (state != null) {
				state.onAcquiringSharkTransactionException();
				// The failed wait is recorded, and the record is dropped if nothing else is in it,
				// so a thread that holds nothing leaves no entry.
				forgetIfEmpty(threadId, state);
			}
			if (e instanceof TransactionException) {
				throw (TransactionException) e;
			}
			// Restores the interrupt flag that the interrupted wait cleared, before the
			// interruption is wrapped.
			Thread.currentThread().interrupt();
			throw new TransactionException("Interrupted while waiting for a transaction", e);
		}
		if (state == null) {
			return new ExtendedSharkTransactionImpl(permits::release);
		}
		// The release callback must name its own transaction, which exists only after the
		// constructor returns. It therefore reads the transaction from this holder, which is
		// filled just after construction.
		AtomicReference<ExtendedSharkTransaction> created = new AtomicReference<>();
		ExtendedSharkTransactionImpl transaction = new ExtendedSharkTransactionImpl(() -> {
			// The wait to release is recorded before the permit goes back, and the release is
			// recorded after.
			state.onAwaitReleasingSharkTransaction(created.get());
			permits.release();
			state.onReleasedSharkTransaction(created.get());
			forgetIfEmpty(threadId, state);
		});
		created.set(transaction);
		state.onAcquiredSharkTransaction(transaction);
		return transaction;
	}
}
