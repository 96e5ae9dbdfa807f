package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

/**
 * The PDF of a template: marked variables take the context's values (a name that the context
 * does not hold stays as written), and the row of variables of a dynamic table repeats for each
 * row of its columns below the header.
 */
class PrepeareDocTest {

	@Test
	void fillsTheVariablesAndRepeatsTheRowOfADynamicTable() throws Exception {
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		try (XWPFDocument template = new XWPFDocument()) {
			template.createParagraph().createRun().setText("Wniosek @login@ na @dni@ dni, kontakt biuro@firma.pl @brak@");
			XWPFTable table = template.createTable(2, 2);
			table.getRow(0).getCell(0).setText("Lp");
			table.getRow(0).getCell(1).setText("Pozycja");
			table.getRow(1).getCell(0).setText("@lp@.");
			table.getRow(1).getCell(1).setText("@pozycja@");
			template.write(docx);
		}
		byte[] pdf = PrepeareDoc.createPdf(new ByteArrayInputStream(docx.toByteArray()),
				Map.of("login", "jan.kowalski", "dni", 3.0, "lp", "1;2", "pozycja", "Kraków;Opole"),
				Map.of("variablesMarker", "@", "whichTables", List.of(true), "whichHeaders", List.of(true)));
		String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
		assertEquals("Wniosek jan.kowalski na 3.0 dni, kontakt biuro@firma.pl @brak@\nLp Pozycja\n1. Kraków\n2. Opole", text.trim());
	}
}
