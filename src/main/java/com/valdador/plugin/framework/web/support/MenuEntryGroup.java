/*
 * A group has no order of its own, so getMenuEntries skips it entirely.
 */
package com.valdador.plugin.framework.web.support;

import java.util.List;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;

/**
 * A labelled group of menu entries.
 */
@Getter
@Builder
public class MenuEntryGroup implements MenuItem {

    private final String sectionKey;
    private final String label;
    private final List<MenuEntry> menuEntries;
    /**
     * The group's condition defaults to always true and is separate from the conditions of its
     * entries.
     */
    @Builder.Default
    private final Predicate<Section> condition = section -> true;
}
