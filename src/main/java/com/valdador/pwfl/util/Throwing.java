package com.valdador.pwfl.util;

import java.util.function.Function;

/**
 * Lets code that throws checked exceptions stand where a Runnable or a Function is taken: the
 * exception is thrown on unchanged, undeclared.
 */
public final class Throwing {

    private Throwing() {
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T value) throws Exception;
    }

    public static Runnable throwing(ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Exception e) {
                throw Throwing.<RuntimeException>sneaky(e);
            }
        };
    }

    public static <T, R> Function<T, R> throwing(ThrowingFunction<T, R> function) {
        return value -> {
            try {
                return function.apply(value);
            } catch (Exception e) {
                throw Throwing.<RuntimeException>sneaky(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        throw (E) e;
    }
}
