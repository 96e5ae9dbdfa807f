/*
 * Parses a version string into its numbers and compares them part by part. A missing trailing part
 * counts as zero when comparing.
 */
package com.valdador.plugin.framework;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * A version made of dot-separated numbers, e.g. 4.2.10; anything after the numbers, such as
 * "-SNAPSHOT", is left out.
 */
@EqualsAndHashCode
public final class Version implements Comparable<Version> {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static Version parse(String version) {
        // Cuts everything from the first character that is not a digit or dot, so
        // "4.2.10-SNAPSHOT" becomes "4.2.10"; " v1" trims to "v1", cuts to "" and throws.
        String numbers = version.trim().replaceFirst("[^0-9.].*$", "");
        if (numbers.isEmpty()) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        // Empty segments are dropped, so "1..2" gives [1, 2] and "1." gives [1]; a segment too
        // large for an int makes parseInt throw.
        return new Version(Arrays.stream(numbers.split("\\.")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            // 1.2 against 1.2.0 compares 0 with 0 in the third place, so the result is 0; 1.10 is
            // above 1.9 because 10 is compared with 9 as numbers.
            int difference = Integer.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Prints the parsed numbers only, so "01.2-rc" prints as "1.2".
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toList());
    }
}
