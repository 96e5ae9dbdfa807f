/*
 * Lets lambdas that throw checked exceptions run where no throws clause is allowed. The exception
 * is rethrown unchanged and unwrapped, without being declared.
 */
package com.valdador.pwfl.util;

public class Sneaky {

    public static void throwing(Action action) {
        try {
            action.invoke();
        } catch (Throwable e) {
            Sneaky.rethrow(e);
        }
    }

    public static <T> T throwing(ActionWithReturn<T> action) {
        try {
            return action.invoke();
        } catch (Throwable e) {
            Sneaky.rethrow(e);
            // Never reached because rethrow always throws; it is needed only so the method
            // compiles.
            return null;
        }
    }

    public interface Action {
        void invoke() throws Throwable;
    }
    public interface ActionWithReturn<T> {
        T invoke() throws Throwable;
    }

    public static void rethrow(final Throwable throwable) {
        // T is fixed to RuntimeException, so the compiler requires no throws clause. The cast is
        // erased at runtime, so a checked exception still propagates as itself.
        Sneaky.<RuntimeException>rethrow1(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow1(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    private Sneaky() {}
}
