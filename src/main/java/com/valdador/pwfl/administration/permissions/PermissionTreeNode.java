/*
 * Mutable tree node pairing a name and PermissionType with child nodes, created through a Lombok
 * builder.
 */
package com.valdador.pwfl.administration.permissions;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@Setter
public final class PermissionTreeNode {
    private String name;
    private PermissionType permissionType;
    private List<PermissionTreeNode> children;
}
