package com.valdador.pwfl.workflow.support;

/**
 * A hook that runs when the content of a file is read; it returns the file that is read.
 */
public interface ReadFileHook {

    OpenedFileContext execute(OpenedFileContext fileContext);
}
