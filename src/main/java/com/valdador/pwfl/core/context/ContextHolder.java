package com.valdador.pwfl.core.context;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The thread's stack of contexts of one name: the context activated last is current while its
 * action runs.
 */
public class ContextHolder<T> extends ThreadLocalContext<T> {

	public ContextHolder(String name) {
		super(name, true);
	}

	public void activate(T context, Consumer<T> action) {
		withNewContext(context).execute((WithContextRunnable<T>) action::accept);
	}

	public <R> R activateReturning(T context, Function<T, R> action) {
		return withNewContext(context).execute((WithContextFunction<T, R>) action::apply);
	}
}
