package com.valdador.pwfl.component;

/**
 * The evaluated condition of a declared component: whether it holds.
 */
public class Condition {

    private final boolean fulfilled;

    public Condition(boolean fulfilled) {
        this.fulfilled = fulfilled;
    }

    public boolean isFulfilled() {
        return fulfilled;
    }
}
