/*
 * Builds one report on a predicted deadlock for a process id and logs it at error level. It first
 * snapshots the stack trace of each thread it is asked to report. It then keeps the process-id
 * locks held by those threads and writes a section for each locking thread, sorted by id, showing
 * what the thread awaits and what it holds. Each such thread's stack trace follows. Threads that
 * hold no lock in the map appear in neither section.
 */
package com.talrarex.enhydra.shark;

import com.valdador.pwfl.util.Maps;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class ProcessDeadlockLogger {

    public static void logProcessDeadlock(String processId, Map<String, Thread> locks,
                                          Map<Long, String> awaitingLocks, List<Thread> walkedThreads) {
        final Thread currentThread = Thread.currentThread();

        // Takes each walked thread's snapshot once, up front, so both sections use the same stack
        // trace; Collectors.toMap throws IllegalStateException if the list holds the same thread
        // twice.
        final Map<Long, ThreadDump> threadInfoMap = walkedThreads.stream()
                .collect(Collectors.toMap(Thread::getId, thread -> new ThreadDump(thread, thread.getStackTrace())));
        // Groups the lock keys by holder thread id and drops locks held by threads that were not
        // walked; for example, locks {A→T1, B→T2, C→T1} with only T1 walked gives {T1: [A, C]}.
        final Map<Long, LinkedList<String>> threadLockedProcessIds = locks.entrySet().stream()
                .filter(entry -> threadInfoMap.containsKey(entry.getValue().getId()))
                .collect(Collectors.groupingBy(
                        entry -> entry.getValue().getId(),
                        Collectors.mapping(entry -> entry.getKey(), Collectors.toCollection(LinkedList::new))));

        final StringBuilder deadlockMessageBuilder = new StringBuilder(1000);
        deadlockMessageBuilder.append(String.format("Deadlock attempt occurred by thread ("
                + "id: %d, name: %s"
                + ")"
                + " on process id \"%s\"\n\n",
                currentThread.getId(), currentThread.getName(),
                processId));

        deadlockMessageBuilder.append("Predicted thread process id locks:\n");
        // The grouped map has no defined order, so the entries are sorted by thread id to keep the
        // report stable.
        threadLockedProcessIds.entrySet().stream()
                .sorted(java.util.Map.Entry.comparingByKey())
                .forEach(Maps.consumeEntries((lockingThreadId, lockedProcessIds) -> {
                    final ThreadDump lockingThreadDump = threadInfoMap.get(lockingThreadId);
                    final String lockingThreadName = lockingThreadDump.getName();
                    deadlockMessageBuilder.append(String.format("\nThread id=%d name=%s:\n", lockingThreadId, lockingThreadName));

                    // An entry in awaitingLocks takes precedence; only when the thread has none
                    // does the current thread get the requested processId, marked with ">".
                    final String awaitingLockProcessId = awaitingLocks.get(lockingThreadId);
                    if (awaitingLockProcessId != null) {
                        deadlockMessageBuilder.append("\twaiting: ");
                        deadlockMessageBuilder.append(awaitingLockProcessId);
                        deadlockMessageBuilder.append("\n");
                    } else if (lockingThreadId == currentThread.getId()) {
                        deadlockMessageBuilder.append("\t> waiting: ");
                        deadlockMessageBuilder.append(processId);
                        deadlockMessageBuilder.append("\n");
                    }

                    for (String lockedProcessId : lockedProcessIds) {
                        deadlockMessageBuilder.append("\tlocked: ");
                        deadlockMessageBuilder.append(lockedProcessId);
                        deadlockMessageBuilder.append("\n");
                    }
                }));
        deadlockMessageBuilder.append("\nPredicted deadlocked threads stacktrace:\n");
        // Covers the same threads as the first section, again sorted by id; a thread that had
        // already terminated when it was snapshotted has an empty stack trace.
        threadLockedProcessIds.keySet().stream()
                .map(threadInfoMap::get)
                .sorted(Comparator.comparing(ThreadDump::getId))
                .forEachOrdered(threadDump -> {
                    deadlockMessageBuilder.append(String.format("\nThread id=%d name=%s:\n", threadDump.getId(), threadDump.getName()));
                    deadlockMessageBuilder.append(threadDump.getStackTrace());
                });
        // The report is emitted as a single log call so that it stays together in the log.
        log.error(deadlockMessageBuilder.toString());
    }

    private static class ThreadDump {
        private final long id;
        private final String name;
        private final String stackTrace;

        /**
         * Formats the frames once, when the thread is captured, putting a tab and "at" before each
         * frame, so the text shows the moment of the snapshot and not where the thread is later.
         */
        public ThreadDump(Thread thread, StackTraceElement[] stackTraceElements) {
            this.id = thread.getId();
            this.name = thread.getName();

            StringBuilder stackTraceBuilder = new StringBuilder();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                stackTraceBuilder.append("\tat ");
                stackTraceBuilder.append(stackTraceElement.toString());
                stackTraceBuilder.append('\n');
            }
            this.stackTrace = stackTraceBuilder.toString();
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getStackTrace() {
            return stackTrace;
        }
    }
}
