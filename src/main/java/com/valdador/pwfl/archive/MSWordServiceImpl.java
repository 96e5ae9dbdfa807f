package com.valdador.pwfl.archive;

import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fills a Word (.docx) template with a process's values: each ${name} of its paragraphs (in the
 * body, its tables, headers and footers) becomes that value; a name without a value stays.
 */
@Service
public class MSWordServiceImpl implements MSWordService {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

	@Autowired
	private ProcessService processService;

	/**
	 * As the process summary task calls it: writes into outputFile the template at templatePath,
	 * filled with the process's variables and the given values (which win), as .docx or PDF. The
	 * second argument is not read.
	 */
	@Override
	public void generateForProcess(File outputFile, String activityId, String processId, Map<String, Object> values,
			WordTemplateOutputFormat outputFormat, String templatePath) {
		Map<String, Object> allValues = new HashMap<>(processService.getProcessContext(processId));
		allValues.putAll(values);
		try (InputStream in = new FileInputStream(templatePath); XWPFDocument document = new XWPFDocument(in);
				OutputStream out = new FileOutputStream(outputFile)) {
			List<XWPFParagraph> paragraphs = new ArrayList<>(document.getParagraphs());
			for (XWPFTable table : document.getTables()) {
				for (XWPFTableRow row : table.getRows()) {
					for (XWPFTableCell cell : row.getTableCells()) {
						paragraphs.addAll(cell.getParagraphs());
					}
				}
			}
			document.getHeaderList().stream().map(XWPFHeaderFooter::getParagraphs).forEach(paragraphs::addAll);
			document.getFooterList().stream().map(XWPFHeaderFooter::getParagraphs).forEach(paragraphs::addAll);
			paragraphs.forEach(paragraph -> fill(paragraph, allValues));
			if (outputFormat == WordTemplateOutputFormat.PDF) {
				PdfConverter.getInstance().convert(document, out, PdfOptions.create());
			} else {
				document.write(out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A paragraph with a placeholder keeps its first run's format for all its text. */
	private void fill(XWPFParagraph paragraph, Map<String, Object> values) {
		String text = paragraph.getText();
		Matcher matcher = PLACEHOLDER.matcher(text);
		if (!matcher.find() || paragraph.getRuns().isEmpty()) {
			return;
		}
		StringBuilder filled = new StringBuilder();
		do {
			String name = matcher.group(1);
			matcher.appendReplacement(filled, Matcher.quoteReplacement(values.containsKey(name) ? format(values.get(name)) : matcher.group()));
		} while (matcher.find());
		matcher.appendTail(filled);
		List<XWPFRun> runs = paragraph.getRuns();
		for (int i = runs.size() - 1; i > 0; i--) {
			paragraph.removeRun(i);
		}
		for (int i = runs.get(0).getCTR().sizeOfTArray() - 1; i > 0; i--) {
			runs.get(0).getCTR().removeT(i);
		}
		runs.get(0).setText(filled.toString(), 0);
	}

	private String format(Object value) {
		return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : Objects.toString(value, "");
	}
}
