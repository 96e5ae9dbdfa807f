package com.valdador.pwfl.workflow.form.documentview.actions;

/**
 * A document view as a form hands it to the document views service. The first commit reads none
 * of its members, so it carries none.
 */
public class DocumentViewDto {
}
