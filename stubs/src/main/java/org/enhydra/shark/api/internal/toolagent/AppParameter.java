package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the workflow engine: a parameter handed to a tool, named as the process variable it carries. */
public class AppParameter {

    public String the_actual_name;
    public Object the_value;

    public AppParameter(String actualName, Object value) {
        this.the_actual_name = actualName;
        this.the_value = value;
    }
}
