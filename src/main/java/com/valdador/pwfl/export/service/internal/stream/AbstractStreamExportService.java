package com.valdador.pwfl.export.service.internal.stream;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportModel;

import java.io.OutputStream;

/**
 * Writes a stream export model in one format; ExportService picks the one that supports the
 * extension asked for.
 */
public interface AbstractStreamExportService {

    <T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber);

    boolean supports(ExportExtension extension);
}
