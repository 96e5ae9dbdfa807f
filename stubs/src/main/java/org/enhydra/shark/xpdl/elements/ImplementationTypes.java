package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the choice inside an XPDL implementation: its tools or its subflow. */
public class ImplementationTypes {

    private final Implementation implementation;

    ImplementationTypes(Implementation implementation) {
        this.implementation = implementation;
    }

    /** The implementation's Tool elements, as a collection that leaves them where they stand. */
    public Tools getTools() {
        Tools tools = new Tools();
        for (XMLElement tool : implementation.children("Tool")) {
            tools.addView(tool);
        }
        return tools;
    }

    public SubFlow getSubFlow() {
        return (SubFlow) implementation.child("SubFlow");
    }
}
