package com.valdador.pwfl.workflow.form.validator.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentReader;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads the form validators that an activity declares in its VALIDATORS extended attribute, and
 * those it takes from the process's VALIDATOR_TEMPLATES through its own VALIDATOR_TEMPLATES.
 */
@Component
public class ValidatorReader extends ButtonComponentReader {

	@Override
	public boolean isComponentAttribute(String name) {
		return "VALIDATORS".equals(name);
	}

	@Override
	public boolean isComponentTemplateAttribute(String name) {
		return "VALIDATOR_TEMPLATES".equals(name);
	}

	public List<ValidatorDeclaration> readFromExtendedAttributes(String[][] activityExtendedAttrs, String[][] processExtendedAttrs) {
		return readComponentsFromExtendedAttributes(activityExtendedAttrs, processExtendedAttrs).stream()
				.map(ValidatorDeclaration::new).toList();
	}
}
