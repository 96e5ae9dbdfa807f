/*
 * CSV exporter chosen by ExportServiceImpl for ExportExtension.CSV. It writes through opencsv's
 * CSVWriter, which quotes and escapes fields as the format requires.
 */
package com.valdador.pwfl.export.service.internal.stream;

import au.com.bytecode.opencsv.CSVWriter;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

/**
 * Writes the model as CSV in UTF-8: the column names, then one line a row.
 */
@Service
public class StreamCsvExportService implements AbstractStreamExportService {

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber) {
		// checkTextAsNumber has no effect here, because CSV carries only text.
		CSVWriter writer = new CSVWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.writeNext(model.getColumns().stream().map(StreamExportColumn::getName).toArray(String[]::new));
		for (StreamExportRow row : model) {
			writer.writeNext(row.getValues().toArray(new String[0]));
		}
		// Flushed but not closed, so the caller keeps ownership of the output stream. Without the
		// flush, buffered lines could remain in the writer.
		writer.flush();
	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.CSV;
	}
}
