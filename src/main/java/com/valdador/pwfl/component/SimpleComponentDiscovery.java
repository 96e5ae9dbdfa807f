/*
 * Resolves a fixed collection of class names into classes, using the class loader that loaded this
 * class.
 */
package com.valdador.pwfl.component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.util.ClassUtils;

/**
 * Gives the classes of the given names.
 */
public class SimpleComponentDiscovery implements ComponentDiscovery {

    private final Collection<String> classNames;

    public SimpleComponentDiscovery(Collection<String> classNames) {
        this.classNames = classNames;
    }

    @Override
    public Set<Class<?>> discoverComponentsClasses() {
        // Keeps the order of the names and holds each class once, even when a name repeats.
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String className : classNames) {
            // A name that cannot be resolved throws and ends the whole discovery.
            classes.add(ClassUtils.resolveClassName(className, SimpleComponentDiscovery.class.getClassLoader()));
        }
        return classes;
    }
}
