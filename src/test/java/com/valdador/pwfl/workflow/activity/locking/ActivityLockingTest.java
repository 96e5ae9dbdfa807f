/*
 * Two threads each take the lock for the same process and activity definition pair and run one
 * shared section under it. The section counts how many runs are inside at once and keeps the
 * highest count seen, so two runs with a maximum of one show that they never overlapped.
 */
package com.valdador.pwfl.workflow.activity.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The lock on an activity definition lets one critical section run at a time, across threads
 * that share the database.
 */
class ActivityLockingTest {

	@Test
	void sectionsOnTheSameDefinitionRunOneAtATime() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				WorkflowTestContext.class, ActivityLocking.class)) {
			ActivityLocking locking = context.getBean(ActivityLocking.class);
			// A fresh process definition id per run keeps this run's lock rows apart from any left
			// in the shared database.
			String processDefId = "process-" + UUID.randomUUID();
			AtomicInteger inside = new AtomicInteger();
			AtomicInteger mostInside = new AtomicInteger();
			AtomicInteger runs = new AtomicInteger();
			Runnable section = () -> {
				// Records the highest number of runs that were inside together.
				mostInside.accumulateAndGet(inside.incrementAndGet(), Math::max);
				try {
					// Keeps each run inside long enough that an overlap with the other thread
					// would raise the count to two.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				inside.decrementAndGet();
				runs.incrementAndGet();
			};
			// Each call creates its own lock object, so the two runs can only exclude each other
			// through what the definition's lock shares.
			Thread other = new Thread(() -> locking.onActivityDefinition(processDefId, "act").lockAndRun(section));
			other.start();
			locking.onActivityDefinition(processDefId, "act").lockAndRun(section);
			other.join();
			assertEquals(2, runs.get());
			assertEquals(1, mostInside.get());
		}
	}
}
