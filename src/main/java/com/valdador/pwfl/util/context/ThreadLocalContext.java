/*
 * Keeps a per-thread stack of context values, so code deep in a call chain can read the innermost
 * value through current() without it being passed along. withNewContext checks stackability and
 * returns an ExecuteStep, whose execute pushes the value, runs the callback and pops the value in
 * a finally block. The stack is therefore restored even when the callback throws. A non-stackable
 * context refuses a new value while one is already active on the same thread.
 */
package com.valdador.pwfl.util.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

public class ThreadLocalContext<T> {

  /**
   * Each thread gets its own ArrayDeque, with an initial capacity of 4, so a value set on one
   * thread is invisible to work running on other threads.
   */
  private final ThreadLocal<Deque<T>> localContextStack = ThreadLocal.withInitial(() -> new ArrayDeque<>(4));
  private final String name;
  private final boolean stackable;

  public ThreadLocalContext(@NonNull String name, boolean stackable) {
    this.name = name;
    this.stackable = stackable;
  }

  /**
   * @return topmost context from thread local context stack in context of current thread
   * @throws ContextNotActiveException when this method invoked without context set
   */
  public T current() {
    return currentOptional()
        .orElseThrow(() -> new ContextNotActiveException(String.format("Context [%s] is not active.", name)));
  }

  public Optional<T> currentOptional() {
    // peek returns null on an empty deque, and ArrayDeque rejects null elements, so an empty
    // Optional means no context is active.
    T topContext = localContextStack.get().peek();
    return Optional.ofNullable(topContext);
  }

  public boolean isActive() {
    return !localContextStack.get().isEmpty();
  }

  public ThreadLocalContext<T>.ExecuteStep withNewContext(@NonNull T context) {
    // The check runs when the step is built, not when execute is called later.
    if (!stackable && isActive()) {
      throw new ContextNotStackableException(String.format("Context [%s] is not stackable", name));
    }
    return new ExecuteStep(context);
  }

  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  public class ExecuteStep {
    private T context;

    public void execute(@NonNull WithContextRunnable<T> runnable) {
      Deque<T> contextStack = localContextStack.get();
      try {
        contextStack.push(context);
        runnable.execute(context);
      } finally {
        // Popping in finally brings back the previous top, or an empty stack, even if the callback
        // throws.
        contextStack.pop();
      }
    }

    public <R> R execute(@NonNull WithContextFunction<T, R> supplier) {
      Deque<T> contextStack = localContextStack.get();
      try {
        contextStack.push(context);
        return supplier.execute(context);
      } finally {
        contextStack.pop();
      }
    }
  }

  @FunctionalInterface
  public interface WithContextFunction<T, R> {
    R execute(T context);
  }

  @FunctionalInterface
  public interface WithContextRunnable<T> {
    void execute(T context);
  }
}
