package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

/**
 * The SharePoint documents of the form's document view, which plug-ins get from the system.
 */
public interface SharePointService {
}
