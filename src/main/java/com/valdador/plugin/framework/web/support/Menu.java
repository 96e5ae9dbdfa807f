package com.valdador.plugin.framework.web.support;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The items of the menu of one section.
 */
public class Menu {

    private final List<MenuItem> items;

    public Menu(List<MenuItem> items) {
        this.items = items;
    }

    /**
     * The items whose condition holds for the section they are shown in.
     */
    public Menu applyConditions(Section section) {
        return new Menu(items.stream().filter(item -> item.getCondition().test(section)).collect(Collectors.toList()));
    }

    public List<MenuItem> getItems() {
        return items;
    }
}
