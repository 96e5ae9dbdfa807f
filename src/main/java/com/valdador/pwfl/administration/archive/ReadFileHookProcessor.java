/*
 * Runs every registered read-file hook in turn, passing the opened file context through them as a
 * chain.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileHook;

@HookType(ReadFileHook.class)
public class ReadFileHookProcessor extends AbstractHookProcessor<ReadFileHook> implements ReadFileHook {

    @Override
    public OpenedFileContext execute(OpenedFileContext fileContext) {
        for (ReadFileHook hook : getHooks()) {
            try {
                // Each hook gets the context the previous one returned; with no hooks the input
                // comes back unchanged.
                fileContext = hook.execute(fileContext);
            } catch (HookException e) {
                // The first HookException stops the chain and is rethrown with the hook's class
                // name and original message, keeping the cause.
                throw new HookExecutorException("Hook " + hook.getClass().getSimpleName() + " zwrócił następujący wyjątek: '" + e.getMessage() + "'", e);
            }
        }
        return fileContext;
    }

}
