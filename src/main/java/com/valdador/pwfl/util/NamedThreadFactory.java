package com.valdador.pwfl.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool and numbered, e.g. "shared-1".
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
