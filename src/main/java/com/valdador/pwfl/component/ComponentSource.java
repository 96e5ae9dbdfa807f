package com.valdador.pwfl.component;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Where components come from: the system itself or a plugin, by its key and name.
 */
@Getter
@EqualsAndHashCode
public class ComponentSource {

    private final String id;
    private final String name;

    public ComponentSource(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
