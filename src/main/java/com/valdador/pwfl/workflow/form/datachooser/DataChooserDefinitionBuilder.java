package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Fills a data chooser's definition: its id, name, categories and parameters.
 */
public class DataChooserDefinitionBuilder extends ComponentDefinitionBuilder<DataChooserDefinitionBuilder> {

	public DataChooserDefinitionBuilder(Translator translator) {
		super(translator);
	}

	@Override
	public ComponentDefinition build() {
		return buildDefinition();
	}
}
