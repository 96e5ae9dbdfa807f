/*
 * Callback run before a function executes, given its resolved parameters and raw arguments. NO_OP
 * is a shared instance that ignores every call.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.Parameters;

public interface FunctionListener {
    FunctionListener NO_OP = new NoOp();

    void beforeCall(Parameters parameters, Object[] args);

    class NoOp implements FunctionListener {
        @Override
        public void beforeCall(Parameters parameters, Object[] args) { }
    }
}
