/*
 * Holds an application's definition, built by the parent constructor from a given component
 * definition, plus the icon the application is shown with.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.web.ui.DivanteIcon;

import lombok.Getter;

/**
 * An application's definition, with its icon.
 */
@Getter
public class ApplicationDefinition extends ComponentDefinition {

	private final DivanteIcon icon;

	public ApplicationDefinition(ComponentDefinition definition, DivanteIcon icon) {
		super(definition);
		this.icon = icon;
	}
}
