/*
 * Excel exporter chosen by ExportServiceImpl for ExportExtension.EXCEL. It fills a streaming POI
 * workbook row by row and then writes it to the caller's stream.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Writes the model as an Excel workbook (xlsx) of one sheet named after the title: the column
 * names, then one row a row; with checkTextAsNumber a text that reads as a number is a numeric cell.
 */
@Service
public class StreamExcelExportService implements AbstractStreamExportService {

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber) {
		// SXSSFWorkbook keeps only a window of rows in memory and spills older ones to temporary
		// files. The dispose call in the finally block removes those files even when writing
		// fails.
		SXSSFWorkbook workbook = new SXSSFWorkbook();
		try {
			// createSafeSheetName replaces characters that sheet names may not contain and
			// shortens the name to Excel's 31-character limit.
			Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(model.getTitle()));
			// Header cells are always text, even for a column named like a number.
			writeRow(sheet.createRow(0), model.getColumns().stream().map(StreamExportColumn::getName).collect(Collectors.toList()), false);
			for (StreamExportRow row : model) {
				// Each row goes right after the last one written: the header is row 0, so the
				// first data row is 1.
				writeRow(sheet.createRow(sheet.getLastRowNum() + 1), row.getValues(), checkTextAsNumber);
			}
			workbook.write(out);
		} finally {
			workbook.dispose();
		}
	}

	private void writeRow(Row row, List<String> values, boolean checkTextAsNumber) {
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// isParsable accepts plain decimals such as "12.5" or "-3" but not scientific or hex
			// forms such as "1e5", so those stay text cells.
			if (checkTextAsNumber && NumberUtils.isParsable(value)) {
				row.createCell(i).setCellValue(Double.parseDouble(value));
			} else {
				row.createCell(i).setCellValue(value);
			}
		}
	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.EXCEL;
	}
}
