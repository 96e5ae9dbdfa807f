/*
 * Turns classes that carry the scheduled task annotation into ScheduledTask components: supports
 * picks the classes, getBuilder gives a fresh builder for their definitions, and createComponent
 * ties the definition to the class's execute method and instance.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * Reads the scheduled tasks of the classes marked
 * {@link com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask}: each runs the
 * public method "execute" of its class.
 */
@Component
public class BuilderScheduledTaskDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    public boolean supports(Class<?> definitionClazz) {
        // The annotation is named in full because the simple name ScheduledTask, in this package,
        // is the component class.
        return hasDefineAnnotation(definitionClazz)
                && definitionClazz.isAnnotationPresent(com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class);
    }

    @Override
    protected ComponentDefinitionBuilder<ScheduledTaskDefinitionBuilder> getBuilder(Translator translator) {
        return new ScheduledTaskDefinitionBuilder(translator);
    }

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        // getMethods lists public methods, inherited ones included, in no set order, so where
        // several are named execute, any one of them may be chosen.
        for (Method method : definitionClazz.getMethods()) {
            if ("execute".equals(method.getName())) {
                return new ScheduledTask(definition, method, instance);
            }
        }
        // A class without a public execute method cannot become a component.
        throw new ComponentCreationException("Class " + definitionClazz.getName() + " doesn't contain execute method.");
    }
}
