/*
 * Turns a list of menu items into DTOs that carry a type tag, so a group, an entry and any other
 * item can still be told apart after conversion. setMenuItems picks the DTO class from each item's
 * runtime type. Group DTOs convert their own members into entry DTOs, so the result has at most
 * two levels. Every DTO copies the label, and entry DTOs also copy the icon name and link path.
 */
package com.valdador.pwfl.search.results.wizard;

import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuEntryGroup;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class WizardMenuDto {

    private List<ItemDto> menuItems = new ArrayList<>();

    /**
     * Replaces the whole list rather than appending to it, and a null argument fails at stream().
     * The group check runs before the entry check, so an item that is both becomes a GroupDto.
     * Example: [group with two entries, plain item] gives [GroupDto of type GROUP holding two
     * EntryDto, ItemDto of type ITEM].
     */
    public void setMenuItems(List<MenuItem> menuItems) {
        this.menuItems = menuItems.stream().map(menuItem -> {
            if (menuItem instanceof MenuEntryGroup) {
                return new GroupDto((MenuEntryGroup) menuItem);
            } else if (menuItem instanceof MenuEntry) {
                return new EntryDto((MenuEntry) menuItem);
            }
            return new ItemDto(menuItem);
        }).collect(Collectors.toList());
    }


    public List<ItemDto> getMenuItems() {
        return menuItems;
    }

    public static class GroupDto extends ItemDto {

        private List<EntryDto> menuEntries;


        public GroupDto(MenuEntryGroup menuEntryGroup) {
            super(menuEntryGroup, ItemType.GROUP);
            // Each member of the group becomes an EntryDto of type ENTRY, so a group's content is
            // always flat entries.
            this.menuEntries = menuEntryGroup.getMenuEntries().stream().map(EntryDto::new).collect(Collectors.toList());
        }

        public List<EntryDto> getMenuEntries() {
            return menuEntries;
        }

        public void setMenuEntries(final List<EntryDto> menuEntries) {
            this.menuEntries = menuEntries;
        }
    }

    public static class EntryDto extends ItemDto {

        private String icon;
        private String link;

        public EntryDto(MenuEntry menuEntry) {
            super(menuEntry, ItemType.ENTRY);
            this.icon = menuEntry.getIconName();
            this.link = menuEntry.getLinkPath();
        }

        public String getIcon() {
            return icon;
        }

        public String getLink() {
            return link;
        }

        public void setIcon(final String icon) {
            this.icon = icon;
        }

        public void setLink(final String link) {
            this.link = link;
        }
    }

    /**
     * Base DTO for all menu items. The one-argument constructor tags the item ITEM, while the
     * subclasses pass GROUP or ENTRY through the two-argument constructor.
     */
    public static class ItemDto {
        private ItemType type;
        private String label;

        public ItemDto(MenuItem menuItem) {
            this(menuItem, ItemType.ITEM);
        }

        public ItemDto(MenuItem menuItem, ItemType type) {
            this.type = type;
            this.label = menuItem.getLabel();
        }

        public ItemType getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public void setType(final ItemType type) {
            this.type = type;
        }

        public void setLabel(final String label) {
            this.label = label;
        }
    }

    public enum ItemType {
        GROUP,
        ENTRY,
        ITEM
    }
}
