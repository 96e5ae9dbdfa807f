package com.valdador.pwfl.workflow.support;

/**
 * A hook that runs when a user views a file; it returns the file that the user sees.
 */
public interface ViewFileHook {

    OpenedFileContext execute(OpenedFileContext fileContext);
}
