/*
 * Runs another DocumentEventHandler under a fixed context class loader, restoring the thread's
 * previous loader afterwards even when the delegate throws.
 */
package com.valdador.pwfl.archive;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DocumentEventHandlerWrapper implements DocumentEventHandler {

	private final ClassLoader classLoader;
	private final DocumentEventHandler delegate;

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		// Saved before the swap so the finally block can put it back; without that, later code on
		// this thread would keep seeing the wrapper's loader.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(classLoader);
			delegate.handleEvent(st, de);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

}
