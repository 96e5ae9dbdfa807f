/*
 * Holds the table being built and the small font shared by its header, row and footer text.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class PdfExportContext {
	private PdfPTable table;
	private Font smallFont;
}
