package com.valdador.pwfl.workflow.support;

/**
 * A hook that runs when a user downloads a file; it returns the file that the user gets.
 */
public interface DownloadFileHook {

    OpenedFileContext execute(OpenedFileContext fileContext);
}
