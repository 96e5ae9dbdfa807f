package org.enhydra.shark.utilities.dods;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the workflow engine: named counters that only count up. */
public class DODSUtilities {

    private static final Map<String, BigDecimal> COUNTERS = new ConcurrentHashMap<>();

    public static BigDecimal getNext(String counterName) {
        return COUNTERS.merge(counterName, BigDecimal.ONE, BigDecimal::add);
    }
}
