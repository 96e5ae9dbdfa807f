/*
 * Mutable, Lombok-built holder for one data-file sync setup: its name, target table, column
 * definitions, criteria and last-modification time. getAllColumns adds three fixed bookkeeping
 * columns after the configured ones.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DataFileSyncConfiguration {

    private static final List<ColumnDefinition> extraColumns =
            List.of(
                    new ColumnDefinition("criteria", ColumnType.STRING),
                    new ColumnDefinition("dateofrecordcheck", ColumnType.TIMESTAMP),
                    new ColumnDefinition("confname", ColumnType.STRING));

    private Long id;
    private String name;
    private List<ColumnDefinition> columns;
    private String tableName;
    private List<String> criteria;
    private long lastModification;

    /**
     * columns must be non-null. The result is unmodifiable and ends with the extras, so two
     * configured columns give five entries, the last three being criteria, dateofrecordcheck and
     * confname.
     */
    List<ColumnDefinition> getAllColumns() {
        return Stream.concat(this.columns.stream(), extraColumns.stream()).toList();
    }
}
