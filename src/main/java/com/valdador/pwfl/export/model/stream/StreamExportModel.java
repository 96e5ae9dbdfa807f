/*
 * A streamed export whose rows are built lazily from source elements as they are iterated. It can
 * be iterated only once, because the underlying stream can be consumed only once.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class StreamExportModel<T> implements Iterable<StreamExportRow> {

    @Getter
    @Setter
    private String title;
    @Getter
    @Setter
    private List<StreamExportColumn<T>> columns;
    @Setter
    private Stream<StreamExportRow> dataStream;
    @Getter
    @Setter
    private boolean iteratorConsumed = false;

    @Builder
    private StreamExportModel(String title, List<StreamExportColumn<T>> columns, Stream<T> dataStream) {
        Assert.isTrue(StringUtils.isNotBlank(title));
        Assert.isTrue(columns != null);
        Assert.isTrue(dataStream != null);

        this.title = title.trim();
        this.columns = columns;
        // Each row holds one value per column, in column order; for example, columns name and id
        // give a two-item list. The lambda reads this.columns when each element is reached, so a
        // later setColumns changes the rows produced.
        this.dataStream = dataStream.map(element -> {
            List<String> values = this.columns.stream().map(column -> column.getValueMapper().apply(element)).collect(Collectors.toList());
            return StreamExportRow.builder()
                    .values(values)
                    .build();
        });
    }

    @Override
    public Iterator<StreamExportRow> iterator() {
        Assert.isTrue(!iteratorConsumed, "Cannot return iterator over stream more than once");
        this.iteratorConsumed = true;
        return dataStream.iterator();
    }
}
