/*
 * Names environment variables that are read with a "PWFL_" prefix, so NODE_ID reads PWFL_NODE_ID.
 * An unset variable gives an empty Optional or the caller's default.
 */
package com.valdador.pwfl.config;

import java.util.Optional;

public enum EnvironmentVariables {
    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_STARTUP_DEADLINE,
    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPTS,
    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPT_POSTPONE,
    NODE_ID;

    public Optional<String> readString() {
        String environmentalValue = System.getenv(getKey());
        return Optional.ofNullable(environmentalValue);
    }
    public String readString(String defaultValue) {
        return readString().orElse(defaultValue);
    }

    public Optional<Integer> readInt() {
        // A non-numeric value throws NumberFormatException, also through readInt(int), whose
        // default covers only unset variables.
        return readString().map(Integer::valueOf);
    }
    public int readInt(int defaultValue) {
        return readInt().orElse(defaultValue);
    }

    public String getKey() {
        return "PWFL_".concat(name());
    }
}
