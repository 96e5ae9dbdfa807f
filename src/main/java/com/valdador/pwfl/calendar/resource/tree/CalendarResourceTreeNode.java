package com.valdador.pwfl.calendar.resource.tree;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A resource group with the groups and resources under it, or a resource alone.
 */
@Data
@Builder
public class CalendarResourceTreeNode {
    private Long id;
    private String name;
    private String translatedName;
    private boolean resource;
    private List<CalendarResourceTreeNode> children;
}
