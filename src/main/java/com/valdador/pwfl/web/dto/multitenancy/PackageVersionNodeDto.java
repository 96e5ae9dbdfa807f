/*
 * Holds one package version as a tree node, keeping the package id and version separately.
 */
package com.valdador.pwfl.web.dto.multitenancy;

import lombok.Getter;

/**
 * A version of an XPDL package.
 */
@Getter
public class PackageVersionNodeDto extends TreeNodeDto {

    private final String packageId;
    private final Long version;

    public PackageVersionNodeDto(String packageId, Long version) {
        // Package "p" version 3 gives id "p#3" and text "3".
        super(packageId + "#" + version, String.valueOf(version));
        this.packageId = packageId;
        this.version = version;
    }
}
