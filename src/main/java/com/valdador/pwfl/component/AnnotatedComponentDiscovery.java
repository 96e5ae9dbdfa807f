/*
 * Collects the classes that carry any of the configured annotations, in one of two modes chosen by
 * whether a base package is set. Without a base package it walks the context's bean definitions
 * and keeps each bean's user class, so a CGLIB subclass maps back to its declared class. With a
 * base package it scans the listed packages on the class path through the context's resource
 * loader and class loader. Results keep discovery order and hold each class once.
 */
package com.valdador.pwfl.component;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Finds the classes that carry one of the given annotations: under the base packages (separated by
 * commas) of the context's class path when they are set, else among the context's beans.
 */
public class AnnotatedComponentDiscovery implements ComponentDiscovery {

    private final ApplicationContext context;
    private final List<Class<? extends Annotation>> annotations;
    /**
     * Null selects bean mode; each call to discoverComponentsClasses reads the current value, so
     * set it before discovering.
     */
    private String basePackage;

    @SafeVarargs
    public AnnotatedComponentDiscovery(ApplicationContext context, Class<? extends Annotation>... annotations) {
        this.context = context;
        // With no annotations given, neither mode matches anything: anyMatch over an empty list is
        // false, and the scanner has no include filter.
        this.annotations = Arrays.asList(annotations);
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    public Set<Class<?>> discoverComponentsClasses() {
        Set<Class<?>> classes = new LinkedHashSet<>();
        if (basePackage == null) {
            for (String name : context.getBeanDefinitionNames()) {
                // getType may return null for a bean whose type cannot be determined; such beans
                // are skipped.
                Class<?> type = context.getType(name);
                // findAnnotation also finds annotations declared on superclasses and interfaces,
                // and meta-annotations.
                if (type != null && isAnnotated(ClassUtils.getUserClass(type))) {
                    classes.add(ClassUtils.getUserClass(type));
                }
            }
            return classes;
        }
        // Passing false turns off the default component filters, so only the added annotation
        // filters select classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(context);
        annotations.forEach(annotation -> scanner.addIncludeFilter(new AnnotationTypeFilter(annotation)));
        // Tokens are trimmed and empty ones dropped, so "a.b, c.d," scans a.b and c.d.
        for (String packageName : StringUtils.tokenizeToStringArray(basePackage, ",")) {
            for (BeanDefinition definition : scanner.findCandidateComponents(packageName)) {
                // A class name that the context's class loader cannot resolve throws
                // IllegalArgumentException.
                classes.add(ClassUtils.resolveClassName(definition.getBeanClassName(), context.getClassLoader()));
            }
        }
        return classes;
    }

    private boolean isAnnotated(Class<?> type) {
        return annotations.stream().anyMatch(annotation -> AnnotationUtils.findAnnotation(type, annotation) != null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + annotations + (basePackage == null ? "" : " in " + basePackage);
    }
}
