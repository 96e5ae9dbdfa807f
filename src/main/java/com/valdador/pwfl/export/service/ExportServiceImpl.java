/*
 * Picks an AbstractStreamExportService bean by extension and delegates to it. The list-based
 * export is first converted into a stream model and then goes through the same selection.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.internal.stream.AbstractStreamExportService;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands the model to the stream exporter that supports the extension; an extension that none
 * supports is refused.
 */
@Service
public class ExportServiceImpl implements ExportService {

    /**
     * Every exporter bean in the context, and the first in list order that supports the extension
     * is used.
     */
    @Autowired
    private List<AbstractStreamExportService> streamExportServices;

    @Override
    public <T> void export(StreamExportModel<T> model, ExportExtension extension, OutputStream out, boolean checkTextAsNumber) {
        // An unsupported extension throws UnsupportedOperationException before anything is
        // written.
        streamExportServices.stream()
                .filter(service -> service.supports(extension))
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException("No export to " + extension.getExtension()))
                .export(model, out, checkTextAsNumber);
    }

    /**
     * A model of filled columns is exported row by row: the n-th row takes each column's n-th value.
     */
    @Override
    public void export(ExportModel model, ExportExtension extension, OutputStream out) {
        // Each column's value mapper receives the row index as its data item, so row 2 reads the
        // third value of every column.
        List<StreamExportColumn<Integer>> columns = model.getColumns().stream()
                .map(column -> StreamExportColumn.<Integer>builder().name(column.getName())
                        .valueMapper(row -> column.getRows().get(row).getValue()).build())
                .collect(Collectors.toList());
        // The row count is the longest column's size, or 0 with no columns. Columns of 3 and 5
        // rows give row indexes 0 to 4.
        int rows = model.getColumns().stream().mapToInt(column -> column.getRows().size()).max().orElse(0);
        // Passes false for checkTextAsNumber, so numeric-looking text stays text in Excel output.
        export(StreamExportModel.<Integer>builder().title(model.getTitle()).columns(columns)
                .dataStream(IntStream.range(0, rows).boxed()).build(), extension, out, false);
    }
}
