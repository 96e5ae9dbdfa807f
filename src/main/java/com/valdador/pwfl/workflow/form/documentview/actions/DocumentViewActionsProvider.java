package com.valdador.pwfl.workflow.form.documentview.actions;

/**
 * Provides the actions of a document view; a DocumentViewActionsDefinition names one and where it comes from.
 */
public interface DocumentViewActionsProvider {
}
