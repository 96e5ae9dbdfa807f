/*
 * Holds a parsed application declaration, adding the error handler declaration to the id and other
 * data kept by ComponentDeclaration.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

/**
 * The full declaration of the workflow application.
 */
public class ApplicationDeclaration extends ComponentDeclaration {

    private final ApplicationErrorHandlerDeclaration errorHandler;

    /**
     * The error handler is fixed at construction and cannot be changed later.
     */
    public ApplicationDeclaration(String id, ApplicationErrorHandlerDeclaration errorHandler) {
        super(id);
        this.errorHandler = errorHandler;
    }

    public ApplicationErrorHandlerDeclaration getErrorHandler() {
        return errorHandler;
    }

}
