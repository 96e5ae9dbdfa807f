package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.DivanteIcon;

/**
 * Fills an application's definition; besides the common parts, the icon that the process editor
 * shows for it.
 */
public class ApplicationDefinitionBuilder extends ComponentDefinitionBuilder<ApplicationDefinitionBuilder> {

	private DivanteIcon icon;

	public ApplicationDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public ApplicationDefinitionBuilder icon(DivanteIcon icon) {
		this.icon = icon;
		return this;
	}

	@Override
	public ComponentDefinition build() {
		return new ApplicationDefinition(buildDefinition(), icon);
	}
}
