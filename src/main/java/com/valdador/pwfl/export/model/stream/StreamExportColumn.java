/*
 * A column of a streamed export: its header name, optional type text and a function that turns a
 * source element into its cell text. The builder rejects a null name or mapper.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;
import org.springframework.util.Assert;

@Getter
public class StreamExportColumn<T> {

    private String name;
    private Function<T, String> valueMapper;
    private String type;

    @Builder
    private StreamExportColumn(String name, String type, Function<T, String> valueMapper) {
        Assert.isTrue(name != null);
        Assert.isTrue(valueMapper != null);

        this.name = name;
        this.valueMapper = valueMapper;
        this.type = type;
    }
}
