/*
 * A named export column with its cells in row order. The builder throws IllegalArgumentException
 * for a null name, null rows or a row whose value is null.
 */
package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import org.springframework.util.Assert;

@Getter
public class ExportColumn {

    private String name;
    private List<ExportRow> rows;

    @Builder
    private ExportColumn(String name, List<ExportRow> rows) {
        Assert.isTrue(name != null);
        Assert.isTrue(rows != null);
        Assert.isTrue(!rows.stream().anyMatch(row -> row.getValue() == null));

        this.name = name;
        this.rows = rows;
    }
}
