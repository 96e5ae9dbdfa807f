/*
 * One streamed export row's cell texts in column order. A null list throws NullPointerException at
 * build time.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

@Getter
public class StreamExportRow {

    private List<String> values;

    @Builder
    private StreamExportRow(List<String> values) {
        this.values = Objects.requireNonNull(values);
    }
}
