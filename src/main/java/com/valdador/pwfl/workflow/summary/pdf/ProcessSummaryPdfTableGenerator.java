/*
 * Builds the PDF tables of a process summary. Each table comes from table(int), which spans the
 * full width and makes the first row a header. Cells are then added in row order, because a
 * PdfPTable starts a new row after as many cells as it has columns. Variable-set tables take their
 * values from the process context through DynamicTableFunctions and
 * PdfGenerationVariableFormatter, and their headers from the translation helper. The history,
 * comment and document tables take localized headers from MessageHelper, and their data from
 * HistoryVariable, CommentService and the document finder. The comment and document tables come
 * back null when empty, so a caller must handle a missing table.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The tables of a process summary: a variable set's rows, and the process's history, comments and
 * documents, each with a header row.
 */
@Component
public class ProcessSummaryPdfTableGenerator {

	private final Font basicFont;
	private final Font tableHeaderFont;

	@Autowired
	private ProcessSummaryTranslationHelper translationHelper;

	@Autowired
	private PdfGenerationVariableFormatter variableFormatter;

	@Autowired
	private CommentService commentService;

	/** The fonts of ProcessSummaryPdfGenerationService. */
	public ProcessSummaryPdfTableGenerator() throws DocumentException, IOException {
		// The Cp1250 encoding covers Central European letters such as Polish ones, which the
		// default Cp1252 would not print.
		BaseFont baseFont = BaseFont.createFont("Helvetica", "Cp1250", true);
		basicFont = new Font(baseFont, 10);
		// The same face and size in bold, used for header cells and the table's name.
		tableHeaderFont = new Font(baseFont, 10, Font.BOLD);
	}

	/**
	 * The table under its name (where withName is set): a column for each of its array variables,
	 * a row for each element; a shorter array leaves its cells blank.
	 */
	public Paragraph getTableParagraph(ProcessSummaryPdfTable table, Package processPackage, String processDefId, boolean withName,
			Map<String, Object> context, Map<String, Variable> variables, Map<String, String> translations, Locale locale) {
		Paragraph paragraph = new Paragraph();
		paragraph.setSpacingBefore(10);
		if (withName) {
			paragraph.add(new Phrase(table.getName() + ":", tableHeaderFont));
		}
		// One column per variable of the table, so the header loop below fills exactly the first
		// row.
		PdfPTable pdfTable = table(table.getColumns().size());
		for (String column : table.getColumns()) {
			pdfTable.addCell(new Phrase(translationHelper.translate(variables.get(column), processPackage.getId(), processDefId, translations), tableHeaderFont));
		}
		// One map per row, keyed by column id; the row index is passed on so that each cell is
		// formatted by its array's element type.
		List<Map<String, String>> rows = DynamicTableFunctions.convertFromMapToListOfMaps(context, table.getColumns().toArray(new String[0]));
		for (int row = 0; row < rows.size(); row++) {
			for (String column : table.getColumns()) {
				// Each row adds exactly one cell per column to keep the rows aligned: 3 columns
				// and 2 rows add 6 cells after the 3 headers.
				pdfTable.addCell(new Phrase(variableFormatter.getStringValue(variables.get(column), row, rows.get(row).get(column), locale), basicFont));
			}
		}
		paragraph.add(pdfTable);
		return paragraph;
	}

	/** The process's activities, oldest first: name, created, finished and performer. */
	public PdfPTable generateHistoryTable(String processId, Locale locale) {
		// Four headers, so each addRow below must pass four values.
		PdfPTable table = table(locale, "generate_summary_pdf_history_activity", "generate_summary_pdf_history_created",
				"generate_summary_pdf_history_finished", "generate_summary_pdf_history_performer");
		for (HistoryVariable activity : HistoryVariable.getProcessHistory(processId)) {
			addRow(table, activity.getActivityName(), activity.getActivityCreateTime(), activity.getActivityFinishTime(),
					activity.getActivityPerformer());
		}
		return table;
	}

	/** The comments on the process's (and its parent's and subprocesses') activities, oldest first; null where there are none. */
	public PdfPTable generateCommentsTable(String processId, Locale locale) {
		// The comments are copied into a new list, so the sort below leaves the list returned by
		// the service unchanged.
		List<Comment> comments = new ArrayList<>(commentService.getCommentsForProcess(processId));
		if (comments.isEmpty()) {
			return null;
		}
		// Sorted by ascending numeric timestamp; List.sort is stable, so equal timestamps keep the
		// service's order.
		comments.sort(Comparator.comparingLong(Comment::getTimestamp));
		PdfPTable table = table(locale, "generate_summary_pdf_comment_user", "generate_summary_pdf_comment_date",
				"generate_summary_pdf_comment");
		for (Comment comment : comments) {
			addRow(table, comment.getUserId(), format(comment.getCommentDate()), comment.getComment());
		}
		return table;
	}

	/** The documents attached to the process: file name, date and who added it; null where there are none. */
	public PdfPTable generateDocumentsTable(String processId, Locale locale) {
		// Unlike comments, documents keep the order in which the finder returns them.
		List<WfDocument> documents = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId);
		if (documents.isEmpty()) {
			return null;
		}
		PdfPTable table = table(locale, "generate_summary_pdf_document_name", "generate_summary_pdf_document_date",
				"generate_summary_pdf_document_uploader");
		for (WfDocument document : documents) {
			// A document without a file date shows an empty cell through format.
			addRow(table, document.getFile().getFileName(), format(document.getFile().getFileDate()), document.getFile().getUploader());
		}
		return table;
	}

	/**
	 * Makes a table with one bold header cell per message key, localized for the summary's locale;
	 * the number of keys sets the column count.
	 */
	private PdfPTable table(Locale locale, String... headerKeys) {
		PdfPTable table = table(headerKeys.length);
		for (String key : headerKeys) {
			table.addCell(new Phrase(MessageHelper.getMessage(key, locale), tableHeaderFont));
		}
		return table;
	}

	private PdfPTable table(int columns) {
		PdfPTable table = new PdfPTable(columns);
		table.setWidthPercentage(100f);
		// The first row, filled by the caller or by the header keys, repeats at the top of each
		// page the table runs onto.
		table.setHeaderRows(1);
		return table;
	}

	private void addRow(PdfPTable table, String... cells) {
		for (String cell : cells) {
			// Null values become empty text, so each value still adds one cell and the rows stay
			// aligned.
			table.addCell(new Phrase(Objects.toString(cell, ""), basicFont));
		}
	}

	private String format(java.util.Date date) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe and
		// this component is one shared singleton bean.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
