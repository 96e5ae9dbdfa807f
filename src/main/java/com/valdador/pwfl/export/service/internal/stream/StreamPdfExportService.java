/*
 * Writes a stream export model as a landscape A4 PDF, with one table column per model column. The
 * table, its header row and every data row are built in memory through a shared context object.
 * The finished table is then added to the document in one step before closing. The page-event
 * handler and the numbered footer are registered before the document opens, because the writer
 * must be bound to the output stream first.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StreamPdfExportService implements AbstractStreamExportService {
	private static final Logger log = LoggerFactory.getLogger(StreamPdfExportService.class);

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber) {
		PdfExportContext context = initTable(model);

		// Rotating A4 gives landscape, and the margins are left, right, top and bottom in points.
		Document document = new Document(PageSize.A4.rotate(), 60f, 60f, 40f, 40f);
		document.addCreationDate();

		// The true flag makes the footer add the page number to the empty phrase, so the footer
		// shows only the number.
		HeaderFooter footer = new HeaderFooter(new Phrase("", context.getSmallFont()), true);
		footer.setBorder(0);
		footer.setAlignment(HeaderFooter.ALIGN_CENTER);

		// This must run before open, because getInstance binds the document to the output stream
		// and the page event has to be in place for the first page.
		generateHeaderAndFooter(model, context, document, out);
		generatePDFTable(model, context);

		document.setFooter(footer);
		document.open();
		document.add(context.getTable());
		// Closing finishes the last page and writes the rest of the PDF to the stream.
		document.close();
	}


	@Override
	public boolean supports(ExportExtension extension) {
		return extension ==  ExportExtension.PDF;
	}

	private <T> PdfExportContext initTable(StreamExportModel<T> model) throws BadElementException {
		PdfPTable tablePDF = new PdfPTable(model.getColumns().size());

		initializeColumnWidths(model, tablePDF);
		setCellStyle(tablePDF.getDefaultCell());

		tablePDF.setWidthPercentage(100);
		// Helvetica is the fallback if the bundled Arial cannot be read.
		Font smallFont = new Font(Font.HELVETICA, 7, Font.NORMAL, new Color(0, 0, 0));
		// The resource is looked up relative to this class's package, and IDENTITY_H with
		// embedding lets text outside Latin-1 use the embedded glyphs.
		try (InputStream arial =  StreamPdfExportService.class.getResourceAsStream("Arial.ttf")) {
			byte[] bf =  RandomAccessFileOrArray.InputStreamToArray(arial);
			BaseFont f = BaseFont.createFont("Arial.ttf",
					BaseFont.IDENTITY_H,
					BaseFont.EMBEDDED, true,
					bf,
					null
			);

			smallFont = new Font(f, 7, Font.NORMAL, new Color(0, 0, 0));
		} catch (Exception ex) {
			// Any failure, such as a missing resource, is only logged, and the Helvetica font is
			// kept.
			log.warn("Cannot load Arial font: " + ex.getMessage());
		}

		return new PdfExportContext(tablePDF, smallFont);
	}

	@SneakyThrows
	private <T> void generateHeaderAndFooter(StreamExportModel<T> model, PdfExportContext context, Document document, OutputStream out) {
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// Needs a current user in UserContext, whose full name goes to the page-event handler.
		writer.setPageEvent(new HeaderFooterEvent(model.getTitle(), UserContext.current().getUser().getFullName(), document, context.getSmallFont()));
	}

	@SneakyThrows
	private <T> void initializeColumnWidths(StreamExportModel<T> model, PdfPTable tablePDF) {
		// The widths are relative, so equal shares give equal columns: with 4 columns, each entry
		// is 0.25.
		float totalWidth = 1f;
		int columnsSize = model.getColumns().size();
		float singleColumnWidth = totalWidth / columnsSize;
		float[] widths = new float[columnsSize];
		Arrays.fill(widths, singleColumnWidth);
		tablePDF.setWidths(widths);
	}

	private <T> void generatePDFTable(StreamExportModel<T> model, PdfExportContext context) {
		generateHeaders(model, context);
		generateRows(model, context);
	}

	private <T> void generateHeaders(StreamExportModel<T> model, PdfExportContext context) {
		model.getColumns().forEach(column -> {
			String headerName = column.getName();
			PdfPCell cell = getCell(headerName, context.getSmallFont());
			cell.setGrayFill(0.9f);
			context.getTable().addCell(cell);
		});
		// Marks the first row as a header, so it repeats on every page the table spans.
		context.getTable().setHeaderRows(1);
	}

	private <T> void generateRows(StreamExportModel<T> model, PdfExportContext context) {
		for (StreamExportRow dataRow : model) {
			List<String> columnValues = dataRow.getValues();

			// Cells fill the table left to right and wrap after each column count, so a row with
			// more or fewer values than columns shifts every later cell.
			for (String columnValue : columnValues) {
				PdfPCell cell = getCell(columnValue, context.getSmallFont());
				context.getTable().addCell(cell);
			}
		}
	}

	@SneakyThrows
	private PdfPCell getCell(String value, Font smallFont) {
		// trimToEmpty turns a null value into an empty cell and strips surrounding whitespace.
		PdfPCell cell = new PdfPCell(new Paragraph(StringUtils.trimToEmpty(value), smallFont));
		setCellStyle(cell);
		cell.setLeading(8, 0);
		return cell;
	}

	private void setCellStyle(PdfPCell cell) {
		cell.setVerticalAlignment(Element.ALIGN_TOP);
		// With ascender on, the top padding is measured from the tops of the glyphs instead of
		// from the leading.
		cell.setUseAscender(true);
		cell.setPaddingTop(4.0f);
		cell.setPaddingBottom(4.0f);
	}
}
