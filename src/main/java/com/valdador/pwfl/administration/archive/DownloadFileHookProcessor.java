/*
 * Runs the registered DownloadFileHooks in the order getHooks returns them, feeding each hook's
 * returned OpenedFileContext into the next and returning the last one. Because the processor
 * itself implements DownloadFileHook, the whole chain acts as a single hook.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.DownloadFileHook;
import com.valdador.pwfl.workflow.support.OpenedFileContext;

@HookType(DownloadFileHook.class)
public class DownloadFileHookProcessor extends AbstractHookProcessor<DownloadFileHook> implements DownloadFileHook {

    @Override
    public OpenedFileContext execute(OpenedFileContext fileContext) {
        for (DownloadFileHook hook : getHooks()) {
            try {
                fileContext = hook.execute(fileContext);
            } catch (HookException e) {
                // A HookException stops the chain and is rethrown with the hook's class name
                // attached; other exceptions pass through unchanged.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }
        return fileContext;
    }

}
