package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.valdador.pwfl.shark.SharkContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.processlocking.LockMaster;

/**
 * The engine's process locks: a process is locked by one transaction at a time, which may lock it
 * again, as may another transaction of its thread (a tool's own, in the engine's), which does not
 * own it then; one of another thread waits for it, up to the timeout given (milliseconds), else
 * the process lock timeout of the thread's Shark context, else {@link #DEFAULT_TIMEOUT_MS}. A wait
 * that would close a circle of threads waiting on each other's processes is refused and logged.
 * Once the lock stack logging is enabled, the processes that each thread locks and awaits are
 * recorded.
 */
public class PlusWorkflowLockMaster implements LockMaster {

	static final long DEFAULT_TIMEOUT_MS = 60_000L;

	private final Map<String, SharkTransaction> owners = new LinkedHashMap<>();
	private final Map<String, Thread> lockingThreads = new LinkedHashMap<>();
	private final Map<Long, String> awaitingLocks = new HashMap<>();
	private final Map<Long, ProcessLockThreadState> threadStates = new HashMap<>();
	private volatile boolean lockStackLogging;

	public void enableLockStackLogging() {
		lockStackLogging = true;
	}

	@Override
	public synchronized boolean lock(SharkTransaction transaction, String processId, Long timeout) throws RootException {
		Thread thread = Thread.currentThread();
		if (owners.get(processId) == transaction || lockingThreads.get(processId) == thread) {
			state(thread).ifPresent(state -> state.onAcquiringProcessLock(processId));
			return true;
		}
		long deadline = System.currentTimeMillis() + (timeout != null ? timeout : SharkContext.LOCAL.currentOptional()
				.map(context -> context.getProcessLockTimeoutSeconds() * 1000).orElse(DEFAULT_TIMEOUT_MS));
		boolean waited = false;
		boolean acquired = false;
		try {
			while (owners.containsKey(processId)) {
				if (closesCircle(thread, processId)) {
					List<Thread> walked = new ArrayList<>(lockingThreads.values().stream().distinct().toList());
					if (!walked.contains(thread)) {
						walked.add(thread);
					}
					ProcessDeadlockLogger.logProcessDeadlock(processId, lockingThreads, awaitingLocks, walked);
					throw new RootException("Deadlock attempt on process " + processId);
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new LockTimeoutException(processId);
				}
				awaitingLocks.put(thread.getId(), processId);
				state(thread).ifPresent(state -> state.onTriggerProcessLockWaiting(processId));
				waited = true;
				wait(left);
			}
			acquired = true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RootException("Interrupted while waiting for the lock of process " + processId, e);
		} finally {
			awaitingLocks.remove(thread.getId());
			if (waited && !acquired) {
				state(thread).ifPresent(state -> {
					state.onProcessUnlock(processId);
					forgetIfEmpty(thread.getId(), state);
				});
			}
		}
		owners.put(processId, transaction);
		lockingThreads.put(processId, thread);
		state(thread).ifPresent(state -> state.onAcquiringProcessLock(processId));
		return true;
	}

	/** Whether the thread holding the process waits, through other holders, for one that this thread holds. */
	private boolean closesCircle(Thread thread, String processId) {
		Thread holder = lockingThreads.get(processId);
		for (int steps = 0; holder != null && steps <= lockingThreads.size(); steps++) {
			if (holder == thread) {
				return true;
			}
			String awaited = awaitingLocks.get(holder.getId());
			holder = awaited != null ? lockingThreads.get(awaited) : null;
		}
		return false;
	}

	@Override
	public synchronized void unlock(SharkTransaction transaction, String processId) throws RootException {
		if (owners.get(processId) != transaction) {
			return;
		}
		owners.remove(processId);
		Thread thread = lockingThreads.remove(processId);
		ProcessLockThreadState state = threadStates.get(thread.getId());
		if (state != null) {
			state.onProcessUnlock(processId);
			forgetIfEmpty(thread.getId(), state);
		}
		notifyAll();
	}

	@Override
	public synchronized void unlock(SharkTransaction transaction) throws RootException {
		for (Object processId : getLocks(transaction)) {
			unlock(transaction, (String) processId);
		}
	}

	@Override
	public synchronized List getLocks(SharkTransaction t) throws RootException {
		List<String> locked = new ArrayList<>();
		owners.forEach((processId, owner) -> {
			if (owner == t) {
				locked.add(processId);
			}
		});
		return locked;
	}

	private Optional<ProcessLockThreadState> state(Thread thread) {
		if (!lockStackLogging) {
			return Optional.empty();
		}
		return Optional.of(threadStates.computeIfAbsent(thread.getId(), id -> new ProcessLockThreadState()));
	}

	private void forgetIfEmpty(long threadId, ProcessLockThreadState state) {
		if (state.isEmpty()) {
			threadStates.remove(threadId);
		}
	}

	/** A copy of the states of the threads that hold or await a process lock, by thread id. */
	public synchronized Map<Long, ProcessLockThreadState> getThreadStatesSnapshot() {
		Map<Long, ProcessLockThreadState> snapshot = new HashMap<>();
		threadStates.forEach((threadId, state) -> snapshot.put(threadId, state.snapshot()));
		return snapshot;
	}
}
