package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills a data chooser's definition: its id, name, categories, parameters and mappings (the keys
 * of its rows that a form maps to its variables, with their names).
 */
public class DataChooserDefinitionBuilder extends ComponentDefinitionBuilder<DataChooserDefinitionBuilder> {

	public DataChooserDefinitionBuilder(Translator translator) {
		super(translator);
	}

	@Override
	public ComponentDefinition build() {
		return buildDefinition();
	}

	protected final Map<String, LocalizedString> mappings = new LinkedHashMap<>();

	public MappingBuilder mapping() {
		return new MappingBuilder();
	}

	public class MappingBuilder {

		private String id;
		private String name;

		public MappingBuilder id(String id) {
			this.id = id;
			return this;
		}

		public MappingBuilder name(String name) {
			this.name = name;
			return this;
		}

		public DataChooserDefinitionBuilder create() {
			mappings.put(id, localize(name));
			return DataChooserDefinitionBuilder.this;
		}
	}
}
