/*
 * Tests the export service in a small Spring context that holds only the service and its PDF, CSV
 * and Excel stream exporters. Every test exports the same model: the columns Number and Amount and
 * two rows, with the second row's amount null. The PDF test checks that the first page's text
 * holds the title, the signed-in user's first name, the headers and the cells. The other test
 * checks how an extension is looked up by name, the exact CSV text and the cells of the Excel
 * sheet.
 */
package com.valdador.pwfl.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.extension.ExportExtensionValueNotFound;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.export.service.ExportServiceImpl;
import com.valdador.pwfl.export.service.internal.stream.StreamCsvExportService;
import com.valdador.pwfl.export.service.internal.stream.StreamExcelExportService;
import com.valdador.pwfl.export.service.internal.stream.StreamPdfExportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The export service as the scan joins it: the PDF, CSV and Excel exporters write the model's columns
 * and rows, and the PDF's page header names the title and the user.
 */
class ExportServiceTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * context, and close shuts it afterwards.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExportServiceImpl.class, StreamPdfExportService.class,
            StreamCsvExportService.class, StreamExcelExportService.class);
    private final ExportService exportService = context.getBean(ExportService.class);

    @AfterEach
    void close() {
        // Clears the user that a test activated, so it cannot carry over into the next test.
        UserContext.deactivate();
        context.close();
    }

    /**
     * A Stream can be read only once, so every export needs a model built anew by this call.
     */
    private static StreamExportModel<String[]> model() {
        return StreamExportModel.<String[]>builder()
                .title(" Invoices ")
                .columns(List.of(
                        StreamExportColumn.<String[]>builder().name("Number").valueMapper(row -> row[0]).build(),
                        StreamExportColumn.<String[]>builder().name("Amount").valueMapper(row -> row[1]).build()))
                .dataStream(Stream.of(new String[] { "FV/1", "100" }, new String[] { "FV/2", null }))
                .build();
    }

    @Test
    void pdfHoldsTheTitleUserHeadersAndRows() throws Exception {
        // The user must be active before the export, since the PDF's page header names that user
        // and the test looks for "John".
        UserContext.activate(UserInfo.builder().userName("jdoe").firstName("John").lastName("Doe").build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        exportService.export(model(), ExportExtension.getExportExtension("pdf"), out, false);

        String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
        for (String expected : new String[] { "Invoices", "John", "Number", "Amount", "FV/1", "100", "FV/2" }) {
            assertTrue(text.contains(expected), expected + " in " + text);
        }
    }

    @Test
    void extensionsAreReadByNameAndCsvAndExcelHoldTheHeadersAndRows() throws Exception {
        // "xlsx" is not a name that getExportExtension accepts; the Excel exporter is chosen with
        // "excel".
        assertThrows(ExportExtensionValueNotFound.class, () -> ExportExtension.getExportExtension("xlsx"));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        exportService.export(model(), ExportExtension.getExportExtension("csv"), csv, false);
        // Header row first, every value in double quotes, each line ended by \n; the null amount
        // leaves nothing after the last comma.
        assertEquals("\"Number\",\"Amount\"\n\"FV/1\",\"100\"\n\"FV/2\",\n", csv.toString(StandardCharsets.UTF_8));

        ByteArrayOutputStream excel = new ByteArrayOutputStream();
        exportService.export(model(), ExportExtension.getExportExtension("excel"), excel, true);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel.toByteArray()))) {
            // The title " Invoices " becomes the sheet name without its surrounding spaces.
            assertEquals("Invoices", workbook.getSheetAt(0).getSheetName());
            assertEquals("Amount", workbook.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            assertEquals("FV/1", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            // The text "100" is read back as the number 100.0, so the Excel exporter writes it as
            // a numeric cell.
            assertEquals(100.0, workbook.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
            // Three rows: the header and the two data rows.
            assertEquals(3, workbook.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }
}
