package com.talrarex.util.workflowData;

/**
 * The process data record under the name that the P0031 tools import; it is the program's
 * com.valdador.pwfl.workflow.process.ProcessData.
 */
public class ProcessData extends com.valdador.pwfl.workflow.process.ProcessData {
}
