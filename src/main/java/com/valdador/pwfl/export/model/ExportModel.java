/*
 * A titled table of columns for an export that does not stream.
 */
package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@Getter
@Setter
public class ExportModel {

    @Getter
    private String title;
    @Getter
    private List<ExportColumn> columns;

    /**
     * Rejects null columns and a null, empty or whitespace-only title. The stored title is
     * trimmed, so "  Report " becomes "Report".
     */
    @Builder
    private ExportModel(String title, List<ExportColumn> columns) {
        Assert.isTrue(columns != null);
        Assert.isTrue(StringUtils.isNotBlank(title));

        this.title = title.trim();
        this.columns = columns;
    }
}
