package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.framework.Plugin;

import java.util.Map;

/**
 * What a kind of gadget is: its key, labels, the page that shows it and its properties with
 * their default values.
 */
public interface GadgetDefinition {

    String getKey();

    String getName();

    String getDescription();

    String getThumbnail();

    String getUrl();

    String getConfigurationScript();

    Integer getDefaultWidth();

    boolean isBorderHidden();

    Plugin getPlugin();

    Map<String, Property<?>> getProperties();
}
