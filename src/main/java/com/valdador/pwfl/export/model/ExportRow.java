/*
 * One export cell. A null value is stored as an empty string, so ExportColumn's null check passes.
 */
package com.valdador.pwfl.export.model;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public class ExportRow {

    private String value;

    @Builder
    private ExportRow(String value) {
        this.value = StringUtils.defaultString(value);
    }
}
