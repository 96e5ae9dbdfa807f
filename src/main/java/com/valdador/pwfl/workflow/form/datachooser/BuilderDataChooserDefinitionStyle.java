/*
 * Turns classes that carry both the base style's define annotation and @DataChooser into
 * DataChooser components. Each definition is filled by a DataChooserDefinitionBuilder, and each
 * component is bound to a public method named "data" on its class.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * Reads the data choosers of the classes marked
 * {@link com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser}: each gives its rows
 * through the public method "data" of its class.
 */
@Component
public class BuilderDataChooserDefinitionStyle extends BuilderComponentDefinitionStyle {

	@Override
	public boolean supports(Class<?> definitionClazz) {
		// The annotation is written with its full name because the component class in this package
		// has the same simple name.
		return hasDefineAnnotation(definitionClazz)
				&& definitionClazz.isAnnotationPresent(com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser.class);
	}

	@Override
	protected ComponentDefinitionBuilder<DataChooserDefinitionBuilder> getBuilder(Translator translator) {
		return new DataChooserDefinitionBuilder(translator);
	}

	@Override
	protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
		// getMethods lists public methods, inherited ones included. The first one named "data" is
		// taken, whatever its parameters are.
		for (Method method : definitionClazz.getMethods()) {
			if ("data".equals(method.getName())) {
				return new DataChooser(definition, method, instance);
			}
		}
		// A class with no public "data" method cannot be registered as a chooser.
		throw new ComponentCreationException("Class " + definitionClazz.getName() + " doesn't contain data method.");
	}
}
