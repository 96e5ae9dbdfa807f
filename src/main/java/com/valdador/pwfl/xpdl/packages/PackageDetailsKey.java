package com.valdador.pwfl.xpdl.packages;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class PackageDetailsKey implements Comparable<PackageDetailsKey> {

    /**
     * A label string; it is not a number, so it cannot pass through compareTo's parseLong.
     */
    public static String LAST_VERSION = "LAST_VERSION";

    private String packageId;

    private String packageVersion;

    /**
     * Compares versions as numbers, so "10" sorts after "9", unlike string order.
     */
    @Override
    public int compareTo(PackageDetailsKey toCompare) {
        long thisVersion = Long.parseLong(this.packageVersion);
        long toCompareVersion = Long.parseLong(toCompare.packageVersion);
        return Long.compare(thisVersion, toCompareVersion);
    }
}
