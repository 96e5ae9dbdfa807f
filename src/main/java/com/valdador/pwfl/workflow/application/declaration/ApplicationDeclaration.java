/*
 * Declares an application component with an optional error handler and a free-text description;
 * the description getter returns a one-line, length-capped form of whatever was set.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

import lombok.Setter;

public class ApplicationDeclaration extends ComponentDeclaration {

    private final ApplicationErrorHandlerDeclaration errorHandler;

    @Setter
    private String customDescription;

    public ApplicationDeclaration(String id, ApplicationErrorHandlerDeclaration errorHandler, boolean inactive) {
        super(id, inactive);
        this.errorHandler = errorHandler;
    }

    public ApplicationErrorHandlerDeclaration getErrorHandler() {
        return errorHandler;
    }

    public String getCustomDescription() {
        if (this.customDescription == null) {
            return null;
        }
        // Collapses each run of one or more line breaks into a single space, so text spread over
        // several lines reads as one line.
        String customDescription = this.customDescription.replaceAll("\\R+", " ");
        // Caps at 100 characters: a 150-character text yields its first 100 characters plus "...",
        // 103 in all.
        if (customDescription.length() > 100) {
            customDescription = customDescription.substring(0, 100).concat("...");
        }
        return customDescription;
    }
}
