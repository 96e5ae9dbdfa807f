package com.valdador.plugin.dashboard;

/**
 * A dashboard: a named page of gadgets, of a user or of the system.
 */
public interface Dashboard {

    String getName();

    String getDescription();

    Gadget[] getGadgets();

    Gadget getGadget(Long id);
}
