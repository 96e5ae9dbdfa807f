package com.lutris.appserver.server.sql;

import java.math.BigDecimal;

/** Stand-in for the workflow engine's data layer: the object id of a stored row. */
public class ObjectId {

    private final BigDecimal value;

    public ObjectId(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectId && ((ObjectId) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
