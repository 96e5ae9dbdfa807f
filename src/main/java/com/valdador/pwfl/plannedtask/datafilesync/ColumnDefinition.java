package com.valdador.pwfl.plannedtask.datafilesync;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A column of the table that a data file is synchronised into.
 */
@Getter
@AllArgsConstructor
class ColumnDefinition {

    private final String name;

    private final ColumnType type;
}
