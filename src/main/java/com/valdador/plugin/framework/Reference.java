package com.valdador.plugin.framework;

import lombok.Value;

/**
 * Something that a plugin may require, by name, at a version.
 */
@Value(staticConstructor = "of")
public class Reference {

    String name;
    Version version;
}
