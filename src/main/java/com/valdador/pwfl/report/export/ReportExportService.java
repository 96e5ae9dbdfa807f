package com.valdador.pwfl.report.export;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.report.exception.ReportNotFoundException;

import java.io.OutputStream;

/**
 * Writes a report to a file of the given type: a Jasper report through its definition, a view
 * report through the export service.
 */
public interface ReportExportService {

	void exportReport(Long reportId, ExportExtension extension, OutputStream outputStream) throws ReportNotFoundException;
}
