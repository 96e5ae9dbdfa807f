package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Makes a PDF from a Word (docx) template and stores it in the archive. In the template a variable
 * stands between two markers (the optional parameter "variablesMarker", "@" by default), e.g.
 * "@biezacy_rok@", and is replaced by its value in the process context; a marked name that the
 * context does not hold stays as written. The optional lists "whichTables" and "whichHeaders" go
 * by the template's tables in order: a table marked in "whichTables" is a dynamic table, whose row
 * of variables (the first, or the one after the header) is repeated for each row of those
 * columns (see DynamicTableFunctions); a table marked in "whichHeaders" has a header row, which
 * the PDF repeats on each page.
 */
public class PrepeareDoc {

	public static Long createPdfAndSaveInArchive(String sTemplatePath, String sDocClassName, String sProcessId,
			Map<String, Object> mOptionalParameters) {
		Map<String, Object> mProcessContext = ServiceFactory.getProcessService().getProcessContext(sProcessId);
		return createPdfAndSaveInArchive(sTemplatePath, sDocClassName, mProcessContext, sProcessId, mOptionalParameters);
	}

	/**
	 * @return the id of the stored file
	 */
	public static Long createPdfAndSaveInArchive(String sTemplatePath, String sDocClassName,
			Map<String, Object> mProcessContext, String sProcessId, Map<String, Object> mOptionalParameters) {
		byte[] pdf;
		try (InputStream template = new FileInputStream(sTemplatePath)) {
			pdf = createPdf(template, mProcessContext, mOptionalParameters);
		} catch (Exception e) {
			throw new IllegalStateException("The PDF of template " + sTemplatePath + " for process " + sProcessId + " can not be made", e);
		}
		String sName = new File(sTemplatePath).getName().replaceFirst("\\.[^.]*$", "");
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(ServiceFactory.getDocumentClassService().getDocumentClass(sDocClassName).getId());
		definition.setFileName(sName + ".pdf");
		definition.setInputStream(new ByteArrayInputStream(pdf));
		definition.setUserName("admin");
		return ServiceFactory.getDocumentService().addDocument(definition).getFile().getId();
	}

	@SuppressWarnings("unchecked")
	static byte[] createPdf(InputStream template, Map<String, Object> mContext, Map<String, Object> mOptionalParameters) throws Exception {
		String sMarker = (String) mOptionalParameters.getOrDefault("variablesMarker", "@");
		List<Boolean> lWhichTables = (List<Boolean>) mOptionalParameters.getOrDefault("whichTables", new ArrayList<Boolean>());
		List<Boolean> lWhichHeaders = (List<Boolean>) mOptionalParameters.getOrDefault("whichHeaders", new ArrayList<Boolean>());
		Pattern variable = Pattern.compile(Pattern.quote(sMarker) + "([\\w.]+)" + Pattern.quote(sMarker));
		// Helvetica in the Central European code page writes the Polish letters.
		Font font = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED), 10);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document pdf = new Document();
		PdfWriter.getInstance(pdf, out);
		pdf.open();
		try (XWPFDocument docx = new XWPFDocument(template)) {
			int iTable = 0;
			for (IBodyElement element : docx.getBodyElements()) {
				if (element instanceof XWPFParagraph) {
					pdf.add(new Paragraph(fill(((XWPFParagraph) element).getText(), variable, mContext, null), font));
				} else if (element instanceof XWPFTable) {
					boolean bDynamic = iTable < lWhichTables.size() && Boolean.TRUE.equals(lWhichTables.get(iTable));
					boolean bHeader = iTable < lWhichHeaders.size() && Boolean.TRUE.equals(lWhichHeaders.get(iTable));
					pdf.add(table((XWPFTable) element, bDynamic, bHeader, variable, mContext, font));
					iTable++;
				}
			}
		}
		pdf.close();
		return out.toByteArray();
	}

	private static PdfPTable table(XWPFTable template, boolean bDynamic, boolean bHeader, Pattern variable,
			Map<String, Object> mContext, Font font) {
		List<XWPFTableRow> rows = template.getRows();
		int iColumns = 1;
		for (XWPFTableRow row : rows) {
			iColumns = Math.max(iColumns, row.getTableCells().size());
		}
		PdfPTable table = new PdfPTable(iColumns);
		table.setWidthPercentage(100);
		table.setHeaderRows(bHeader && !rows.isEmpty() ? 1 : 0);
		int iRepeated = bDynamic ? (bHeader ? 1 : 0) : -1;
		for (int i = 0; i < rows.size(); i++) {
			if (i != iRepeated) {
				addRow(table, rows.get(i), iColumns, variable, mContext, null, font);
				continue;
			}
			Set<String> columns = new LinkedHashSet<String>();
			for (XWPFTableCell cell : rows.get(i).getTableCells()) {
				Matcher matcher = variable.matcher(cell.getText());
				while (matcher.find()) {
					columns.add(matcher.group(1));
				}
			}
			for (Map<String, String> values : DynamicTableFunctions.convertFromMapToListOfMaps(mContext, columns.toArray(new String[0]))) {
				addRow(table, rows.get(i), iColumns, variable, mContext, values, font);
			}
		}
		return table;
	}

	private static void addRow(PdfPTable table, XWPFTableRow row, int iColumns, Pattern variable,
			Map<String, Object> mContext, Map<String, String> mRow, Font font) {
		List<XWPFTableCell> cells = row.getTableCells();
		for (int i = 0; i < iColumns; i++) {
			table.addCell(new Phrase(i < cells.size() ? fill(cells.get(i).getText(), variable, mContext, mRow) : "", font));
		}
	}

	/**
	 * Replaces each marked variable by its value: from the row of a dynamic table first, else from
	 * the context (a date as yyyy-MM-dd, no value as nothing).
	 */
	private static String fill(String sText, Pattern variable, Map<String, Object> mContext, Map<String, String> mRow) {
		Matcher matcher = variable.matcher(sText);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String sName = matcher.group(1);
			String sValue = matcher.group();
			if (mRow != null && mRow.containsKey(sName)) {
				sValue = mRow.get(sName);
			} else if (mContext.containsKey(sName)) {
				Object value = mContext.get(sName);
				sValue = value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value.toString();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(sValue));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
