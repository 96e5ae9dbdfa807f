package com.valdador.plugin.framework.web.support;

import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;

/**
 * A link of a menu, with its label, icon and place among the other entries.
 */
@Getter
@Builder
public class MenuEntry implements MenuItem {

    private final String sectionKey;
    private final String label;
    private final String linkPath;
    private final String iconName;
    private final int order;
    @Builder.Default
    private final Predicate<Section> condition = section -> true;

    /**
     * Whether the entry is shown where no section is given to test its condition on.
     */
    public boolean meetsCondition() {
        return condition.test(null);
    }
}
