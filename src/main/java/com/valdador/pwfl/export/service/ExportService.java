/*
 * Export entry point: one method takes a streamed model and the other a model whose columns are
 * already filled lists. Both write the chosen format to the given stream.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportModel;

import java.io.OutputStream;

/**
 * Exports a model in the format of the extension.
 */
public interface ExportService {

    <T> void export(StreamExportModel<T> model, ExportExtension extension, OutputStream out, boolean checkTextAsNumber);

    void export(ExportModel model, ExportExtension extension, OutputStream out);
}
