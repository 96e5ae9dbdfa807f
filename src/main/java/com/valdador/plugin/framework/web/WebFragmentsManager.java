/*
 * Collects the menu items that MenuItem modules supply and keeps those whose section key matches.
 * getMenu returns every matching item, groups included, in the order the accessor gives them and
 * with no conditions applied. getMenuEntries keeps only single entries and sorts them by order.
 */
package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The menu items that the enabled plugins add to the sections of the host's pages.
 */
@Component
public class WebFragmentsManager {

    private final ModuleAccessor moduleAccessor;

    public WebFragmentsManager(ModuleAccessor moduleAccessor) {
        this.moduleAccessor = moduleAccessor;
    }

    public Menu getMenu(String sectionKey) {
        return new Menu(items(sectionKey));
    }

    /**
     * The entries of a section in their order.
     */
    public List<MenuEntry> getMenuEntries(String sectionKey) {
        // Groups are dropped here. The sort is stable, so entries with orders 20, 10 and 10 come
        // out as 10, 10, 20, with the two 10s in module order.
        return items(sectionKey).stream()
                .filter(MenuEntry.class::isInstance)
                .map(MenuEntry.class::cast)
                .sorted(Comparator.comparingInt(MenuEntry::getOrder))
                .collect(Collectors.toList());
    }

    private List<MenuItem> items(String sectionKey) {
        // sectionKey must not be null because equals is called on it; items whose own key is null
        // never match.
        return moduleAccessor.getModules(MenuItem.class).stream()
                .map(Module::getObject)
                .filter(item -> sectionKey.equals(item.getSectionKey()))
                .collect(Collectors.toList());
    }
}
