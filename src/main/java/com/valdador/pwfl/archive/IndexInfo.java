package com.valdador.pwfl.archive;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One index value of an archived document, with the index's id, name, type, the values a list
 * index allows, and its place in the document class.
 */
@Getter
@Setter
public class IndexInfo {

    private Long id;
    private String name;
    private Object value;
    private IndexType type;
    private List<String> comboValues;
    private Long order;

    public IndexInfo(Long id, String name, Object value, IndexType type, List<String> comboValues) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.type = type;
        this.comboValues = comboValues;
    }
}
