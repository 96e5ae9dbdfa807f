package com.valdador.pwfl.web.dto.multitenancy;

/**
 * An XPDL package, whose children are its versions.
 */
public class PackageNodeDto extends TreeNodeDto {

    public PackageNodeDto(String packageId) {
        super(packageId, packageId);
    }
}
