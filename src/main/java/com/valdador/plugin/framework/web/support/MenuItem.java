package com.valdador.plugin.framework.web.support;

import java.util.function.Predicate;

/**
 * An item that a plugin adds to a menu of the host: an entry or a group of entries, under the key
 * of a section, shown while its condition holds.
 */
public interface MenuItem {

    String getLabel();

    String getSectionKey();

    Predicate<Section> getCondition();
}
