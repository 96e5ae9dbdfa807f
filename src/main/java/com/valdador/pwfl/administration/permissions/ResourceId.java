package com.valdador.pwfl.administration.permissions;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Whom a set of permissions is for: a user or, where group is set, a group, by name.
 */
@Getter
@EqualsAndHashCode
public class ResourceId {

    private final String name;

    private final boolean group;

    public ResourceId(String name, boolean group) {
        this.name = name;
        this.group = group;
    }
}
