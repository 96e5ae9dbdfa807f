package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A data chooser as a process variable declares it: the chooser's id and parameters, the mappings of
 * its columns to variables (by mapping id) and how it fills the variables by itself.
 */
@Getter
@Setter
public class DataChooserDeclaration extends ComponentDeclaration {

	private Map<String, MappingDeclaration> mappings = new LinkedHashMap<>();

	private AutoMappingConfig autoMapping = new AutoMappingConfig();

	public DataChooserDeclaration(String id) {
		super(id);
	}
}
