package org.enhydra.shark.api.internal.working;

/** Stand-in for the workflow engine: what the engine hands its plug-ins, its settings and its log. */
public interface CallbackUtilities {

    String getProperty(String name, String defaultValue);

    void error(String message);
}
