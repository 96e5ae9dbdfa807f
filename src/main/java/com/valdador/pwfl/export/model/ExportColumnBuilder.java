package com.valdador.pwfl.export.model;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds an export column from a name, the listed objects and the value that each one gives: one
 * row an object, in the list's order.
 */
public class ExportColumnBuilder {

    private String name;

    public static ExportColumnBuilder create() {
        return new ExportColumnBuilder();
    }

    public ExportColumnBuilder name(String name) {
        this.name = name;
        return this;
    }

    public <T> Rows<T> data(List<T> data) {
        return new Rows<>(data);
    }

    public class Rows<T> {

        private final List<T> data;
        private Function<T, String> value;

        private Rows(List<T> data) {
            this.data = data;
        }

        public Rows<T> by(Function<T, String> value) {
            this.value = value;
            return this;
        }

        public ExportColumn build() {
            return ExportColumn.builder().name(name)
                    .rows(data.stream().map(item -> ExportRow.builder().value(value.apply(item)).build()).collect(Collectors.toList()))
                    .build();
        }
    }
}
