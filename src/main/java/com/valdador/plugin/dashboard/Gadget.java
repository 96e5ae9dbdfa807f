package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import java.util.Map;

/**
 * A gadget on a dashboard: its place there and its properties; it is available while the
 * definition of its key is known.
 */
public interface Gadget {

    Long getId();

    String getKey();

    Dashboard getDashboard();

    Layout getLayout();

    Map<String, Property<?>> getProperties();

    boolean isAvailable();
}
