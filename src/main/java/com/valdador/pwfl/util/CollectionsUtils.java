package com.valdador.pwfl.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Helpers for collections.
 */
public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * Returns the values that occur more than once in the stream, each once, in the order of
     * their second occurrence.
     */
    public static <T> Set<T> findDuplicates(Stream<T> values) {
        Set<T> seen = new HashSet<>();
        Set<T> duplicates = new LinkedHashSet<>();
        values.forEach(value -> {
            if (!seen.add(value)) {
                duplicates.add(value);
            }
        });
        return duplicates;
    }
}
