/*
 * Turns a component class into workflow components by asking each injected
 * ComponentDefinitionStyle whether it supports the class and collecting what every supporting
 * style creates. A class matched by several styles gets their results concatenated, in the order
 * the styles were injected. Any failure along the way reaches the caller as a
 * ComponentCreationException naming the class. That includes finding no matching style and a style
 * returning nothing.
 */
package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.ComponentDefinitionStyle;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Component
public class WorkflowComponentFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final List<ComponentDefinitionStyle> availableStyles;

    @Autowired
    public WorkflowComponentFactory(List<ComponentDefinitionStyle> availableStyles) {
        // Outside simulation, an empty style list fails at construction with
        // IllegalArgumentException. In simulation it is accepted, and then every createComponents
        // call fails, because findStyles matches nothing.
        if(!SimulationUtils.isInSimulation()) {
            Assert.notEmpty(availableStyles,
                    "[Assertion failed] - this collection must not be empty: it must contain at least 1 element");
        }
        this.availableStyles = availableStyles;
    }

    public List<WorkflowComponent> createComponents(Class<?> clazz, InstanceFactory instanceFactory) throws ComponentCreationException {
        try {
            List<ComponentDefinitionStyle> styles = findStyles(clazz);
            List<WorkflowComponent> components = Lists.newArrayList();
            for (ComponentDefinitionStyle style : styles) {
                components.addAll(readComponents(clazz, instanceFactory, style));
            }
            return components;
        } catch (Exception e) {
            throw new ComponentCreationException("Could not create component " + clazz.getName(), e);
        }
    }

    private List<WorkflowComponent> readComponents(Class<?> clazz,
                                                   InstanceFactory instanceFactory, ComponentDefinitionStyle style) {
        logger.info("Reading component definitions for class [{}] using style [{}]", clazz.getName(), style);
        List<WorkflowComponent> definitions = style.create(clazz, instanceFactory);
        // Treats null and empty alike: a supporting style must yield at least one component.
        if (CollectionUtils.isEmpty(definitions)) {
            throw new IllegalStateException("Component style [" + style + "] returned no component definitions");
        }
        return definitions;
    }

    private List<ComponentDefinitionStyle> findStyles(Class<?> clazz) {
        List<ComponentDefinitionStyle> styles = Lists.newArrayList();
        for (ComponentDefinitionStyle style : availableStyles) {
            if (style.supports(clazz)) {
                styles.add(style);
            }
        }
        if (styles.isEmpty()) {
            throw new IllegalStateException(
                    "Could not match any avaialble style for component defined in class [" + clazz.getName() + "]");
        }
        return styles;
    }

}
