/*
 * Thread-local, builder-made holder of the target initiator used while creating a process; it has
 * getters but no setters.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
@Getter
public class ProcessCreateContext {
    public static ThreadLocalContext<ProcessCreateContext> LOCAL = new ThreadLocalContext<>("process-created-context", true);
    private String targetInitiator;
}
