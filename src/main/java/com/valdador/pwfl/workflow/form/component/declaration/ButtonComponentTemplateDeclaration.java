package com.valdador.pwfl.workflow.form.component.declaration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A template of button components declared on the process (or a reference to one on an activity,
 * with the components that override the template's): its id, name, action and components.
 */
@Getter
public class ButtonComponentTemplateDeclaration {

	private final String id;

	private final String name;

	private final String action;

	@Setter
	private List<ButtonComponentDeclaration> components = new ArrayList<>();

	public ButtonComponentTemplateDeclaration(String id, String name, String action) {
		this.id = id;
		this.name = name;
		this.action = action;
	}
}
