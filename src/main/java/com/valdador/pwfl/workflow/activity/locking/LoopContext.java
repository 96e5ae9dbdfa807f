/*
 * Records one loop from an activity's tool list: the start-loop tool that decides each iteration,
 * and the tools between it and the end marker in the order added. getLoopTools returns the live
 * internal list.
 */
package com.valdador.pwfl.workflow.activity.locking;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Tool;

public class LoopContext {

    private final Tool startLoopTool;
    private final List<Tool> loopTools;

    public LoopContext(Tool startLoopTool) {
        this.startLoopTool = startLoopTool;
        this.loopTools = new ArrayList<>();
    }

    public void addTool(Tool tool) {
        this.loopTools.add(tool);
    }

    public Tool getStartLoopTool() {
        return startLoopTool;
    }

    public List<Tool> getLoopTools() {
        return loopTools;
    }
}
