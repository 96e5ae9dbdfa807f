/*
 * Maps database column type names onto a small set of column kinds. Each constant has a primary
 * name and may also accept alternative names. A lookup tries the constants in declaration order
 * and falls back to STRING for any name it does not recognise.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

enum ColumnType {
    STRING ("varchar"),
    INTEGER ("int", List.of("integer")),
    FLOAT ("float"),
    DOUBLE ("double"),
    TIMESTAMP("timestamp", List.of("datetime"));

    private final String databaseType;
    private final List<String> alternativeDatabaseTypes;

    ColumnType(String databaseType) {
        this.databaseType = databaseType;
        this.alternativeDatabaseTypes = new ArrayList<>();
    }

    ColumnType(String databaseType, List<String> alternativeDatabaseTypes) {
        this.databaseType = databaseType;
        this.alternativeDatabaseTypes = alternativeDatabaseTypes;
    }

    /**
     * Comparison is case-sensitive: "datetime" gives TIMESTAMP and "integer" gives INTEGER, but
     * "INT" or "text" gives STRING. A null name throws once the stream reaches INTEGER, because
     * List.of lists reject contains(null).
     */
    public static ColumnType getColumnType(String databaseType) {
        return Arrays.stream(ColumnType.values())
                .filter(columnType -> columnType.databaseType.equals(databaseType)
                        || columnType.alternativeDatabaseTypes.contains(databaseType))
                .findFirst()
                .orElse(STRING);
    }

    public String getDatabaseType() {
        return databaseType;
    }
}
