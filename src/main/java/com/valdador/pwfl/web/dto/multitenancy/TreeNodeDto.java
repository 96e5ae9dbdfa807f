package com.valdador.pwfl.web.dto.multitenancy;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of a tree shown in the multitenancy administration: its id, its text and its children (a
 * node without children is a leaf).
 */
@Getter
@Setter
public abstract class TreeNodeDto {

    private final String id;
    private final String text;
    private List<? extends TreeNodeDto> children;

    protected TreeNodeDto(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public boolean isLeaf() {
        return children == null;
    }
}
