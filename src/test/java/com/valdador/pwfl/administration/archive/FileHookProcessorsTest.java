/*
 * Tests how the hook registry chains file hooks, using two view hooks defined here and a plug-in
 * download hook. Each hook receives the context returned by the one before it. Watermark, ordered
 * highest, prefixes the name, and Secrets then appends ".pdf" or refuses names containing
 * "secret". The registry wraps a refusal in HookExecutorException. The download and read chains,
 * which have no system hooks in this context, return the file unchanged until a plug-in hook is
 * registered.
 */
package com.valdador.pwfl.administration.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.exception.HookException;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.workflow.support.DownloadFileHook;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileHook;
import com.valdador.pwfl.workflow.support.ViewFileHook;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.Ordered;

/**
 * The view and download hooks of archive files run through the hook registry, each on the file
 * that the one before it returned; a refusing hook stops the chain.
 */
class FileHookProcessorsTest {

    /**
     * Highest precedence puts this hook before Secrets; it renames the context it was given and
     * returns that same instance.
     */
    @Hook
    static class Watermark implements ViewFileHook, Ordered {
        @Override
        public OpenedFileContext execute(OpenedFileContext fileContext) {
            fileContext.setFileName("watermarked-" + fileContext.getFileName());
            return fileContext;
        }

        @Override
        public int getOrder() {
            return HIGHEST_PRECEDENCE;
        }
    }

    /**
     * Has no order of its own; it either refuses or returns a new context with ".pdf" appended to
     * the name and the same content.
     */
    @Hook
    static class Secrets implements ViewFileHook {
        @Override
        public OpenedFileContext execute(OpenedFileContext fileContext) {
            if (fileContext.getFileName().contains("secret")) {
                throw new HookException("no secrets");
            }
            return new OpenedFileContext(fileContext.getFileName() + ".pdf", fileContext.getContent());
        }
    }

    /**
     * One byte of content is enough, since only names are checked.
     */
    private static OpenedFileContext file(String name) {
        return new OpenedFileContext(name, new ByteArrayInputStream(new byte[] {1}));
    }

    @Test
    void hooksRunInOrderAndARefusalStopsTheChain() {
        // The context is closed by try-with-resources at the end of the test.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(HookRegistry.class,
                ViewFileHookProcessor.class, DownloadFileHookProcessor.class, ReadFileHookProcessor.class, Watermark.class, Secrets.class)) {
            HookRegistry registry = context.getBean(HookRegistry.class);

            // "report" becomes "watermarked-report" and then "watermarked-report.pdf", which shows
            // that Watermark ran first.
            assertEquals("watermarked-report.pdf", registry.invoke(ViewFileHook.class).execute(file("report")).getFileName());
            // "secret" becomes "watermarked-secret", which still contains "secret", so Secrets
            // throws and the registry rethrows the refusal as HookExecutorException.
            HookExecutorException refused = assertThrows(HookExecutorException.class,
                    () -> registry.invoke(ViewFileHook.class).execute(file("secret")));
            // The message names the hook's class and quotes the HookException's text.
            assertEquals("Hook Secrets zwrócił następujący wyjątek: 'no secrets'", refused.getMessage());

            // no download hook of the system: the file goes out as it came, until a plug-in adds one
            assertEquals("report", registry.invoke(DownloadFileHook.class).execute(file("report")).getFileName());
            assertEquals("report", registry.invoke(ReadFileHook.class).execute(file("report")).getFileName());
            // A plug-in hook registered under a name joins the download chain and upper-cases the
            // file name.
            registry.registerPluginHooks("file-hooks-test", List.of((DownloadFileHook) f -> file(f.getFileName().toUpperCase())));
            assertEquals("REPORT", registry.invoke(DownloadFileHook.class).execute(file("report")).getFileName());
        }
    }
}
