package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * Creates (and, where the definition says so, starts) a process as the definition describes it.
 */
public interface ProcessBuilder {

	Process build(ProcessBuilderDefinition pbd) throws Exception;
}
