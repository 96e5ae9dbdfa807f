/*
 * Holds a document-view actions provider with a source label that stays "system" unless set
 * through the all-args constructor or setter.
 */
package com.valdador.pwfl.workflow.form.documentview.actions;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Setter
@Getter
public class DocumentViewActionsDefinition {
	private String definitionSource = "system";
	private DocumentViewActionsProvider provider;

	public DocumentViewActionsDefinition(DocumentViewActionsProvider provider) {
		this.provider = provider;
	}
}
