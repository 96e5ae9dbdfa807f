/*
 * Turns a definition class into workflow components. create collects the public methods marked
 * Define and lets a subclass check their count. It then makes one instance of the class and looks
 * up one translator for it. Each method is called with a fresh builder from the subclass, and the
 * built definition goes to the subclass to wrap as a component. All components of one class share
 * that single instance, and subclasses supply both the builder kind and the wrapper.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads the components of a class through its {@link Define} methods: each is called with a new
 * builder of the component's kind, and what it built becomes a component bound to the class's
 * instance.
 */
public abstract class BuilderComponentDefinitionStyle implements ComponentDefinitionStyle {

    /**
     * Injected field; it must be set before create is called, because create looks up the
     * translator of each definition class here.
     */
    @Autowired
    private TranslatorRegistry translatorRegistry;

    @Override
    public List<WorkflowComponent> create(Class<?> definitionClazz, InstanceFactory instanceFactory) {
        // getMethods gives only public methods, inherited ones included, in no particular order,
        // so the order of the returned components is not fixed.
        List<Method> methods = getDefineMethods(definitionClazz);
        // Runs before the instance is made, so a class whose count a subclass rejects is never
        // instantiated.
        validateDefineMethodsCount(methods);
        Object instance = instanceFactory.createInstance(definitionClazz);
        Translator translator = translatorRegistry.forClass(definitionClazz);
        List<WorkflowComponent> components = new ArrayList<>();
        for (Method method : methods) {
            // A new builder for each method, so values set by one definition cannot carry over
            // into the next.
            ComponentDefinitionBuilder<?> builder = getBuilder(translator);
            try {
                // The method is called with the builder as its only argument; an exception thrown
                // inside it arrives as InvocationTargetException and is kept as the cause below.
                method.invoke(instance, builder);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new ComponentCreationException("Could not read the definition " + method, e);
            }
            // build runs only after the method returns, so the definition holds whatever the
            // method set on the builder.
            components.add(createComponent(builder.build(), definitionClazz, instance));
        }
        return components;
    }

    protected boolean hasDefineAnnotation(Class<?> definitionClazz) {
        return !getDefineMethods(definitionClazz).isEmpty();
    }

    private List<Method> getDefineMethods(Class<?> definitionClazz) {
        List<Method> methods = new ArrayList<>();
        for (Method method : definitionClazz.getMethods()) {
            if (method.isAnnotationPresent(Define.class)) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * Empty hook: by default any number of Define methods is accepted; with none, create still
     * makes an instance and returns an empty list.
     */
    protected void validateDefineMethodsCount(List<Method> methods) {
    }

    protected abstract ComponentDefinitionBuilder<?> getBuilder(Translator translator);

    protected abstract WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance);
}
