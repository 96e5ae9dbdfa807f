/*
 * Writes a stored report to an output stream in a requested format, taking one of two paths
 * depending on the report type. Reports typed "jasper" are compiled from their definition file and
 * filled over the current Hibernate JDBC connection, using parameters derived from report
 * variables. A format-specific exporter then renders them, and an export audit entry is logged on
 * both success and failure. Any other report is run through the report executor, and its rows are
 * streamed into the generic export service as columns named after the result columns. A missing
 * report raises ReportNotFoundException before either path starts.
 */
package com.valdador.pwfl.report.export;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportVariableTableWrapper;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.report.search.ReportExecutorService;
import com.valdador.pwfl.report.search.ReportResultRow;
import com.valdador.pwfl.report.search.ReportResultValue;
import com.valdador.pwfl.report.search.ReportResults;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
public class ReportExportServiceImpl implements ReportExportService {

    private final ReportService reportService;
    private final ReportExecutorService reportExecutorService;
    private final ExportService exportService;
    private final MessageHelperBean messageHelper;

    @Override
    public void exportReport(Long reportId, ExportExtension extension, OutputStream outputStream) throws ReportNotFoundException {
        ReportsTableWrapper report = getReport(reportId);
        // The comparison is exact and case-sensitive, and a null type also takes the view path, so
        // every type other than "jasper" is exported as a view report.
        if ("jasper".equals(report.getReportType())) {
            exportJasperReport(report, extension, outputStream);
        } else {
            exportViewReport(reportId, extension, outputStream);
        }
    }

    private void exportViewReport(Long reportId, ExportExtension extension, OutputStream outputStream) {
        ReportResults results = reportExecutorService.executeReport(reportId);

        // Columns are mapped by position: the mapper for column i reads value i of each row, so
        // rows must hold their values in the same order as results.getColumns(). For example, with
        // columns [A, B] the mapper for B returns row.getValues().get(1).getValue().
        List<StreamExportColumn<ReportResultRow>> columns = IntStream.range(0, results.getColumns().size())
                .mapToObj(index -> StreamExportColumn.<ReportResultRow>builder()
                        .name(results.getColumns().get(index))
                        .valueMapper(row -> row.getValues().get(index).getValue())
                        .build()
                )
                .collect(Collectors.toList());

        String reportName = reportService.getReportTranslation(reportId, TranslatedFieldType.NAME);

        StreamExportModel<ReportResultRow> model = StreamExportModel.<ReportResultRow>builder()
                .title(reportName)
                .columns(columns)
                .dataStream(results.getRows().getData().stream())
                .build();

        // The flag is read from a system parameter at each export and passed unchanged to the
        // export service.
        boolean checkTextAsNumber = SystemProperties.getBoolean(DefinedSystemParameter.CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT);

        exportService.export(model, extension, outputStream, checkTextAsNumber);
    }

    private void exportJasperReport(ReportsTableWrapper report, ExportExtension extension, OutputStream outputStream) {
        // The cast fixes the lambda's target type as JdbcRunnable, which hands it the Connection
        // that the Jasper report is filled over.
        TransactionWrapper.get().doInHibernateJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
            exportJasperReport(report, extension, outputStream, connection);
        });
    }

    private void exportJasperReport(ReportsTableWrapper report, ExportExtension extension, OutputStream outputStream, Connection connection) {
        // Audit timing starts before any report work, so the logged interval covers the
        // translation lookup, compile, fill and export, and both audit branches below share the
        // same params map.
        ManualAuditBuilder manualAuditBuilder = ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EXPORT)
                .username(SessionUtils.getLoggedUserName())
                .started(new Date());
        Map<String, Object> params = new HashMap<>();
        // The extension is always recorded, but exportTitle is added only once the translation
        // lookup succeeds, so a failure in that lookup is audited without a title.
        params.put("fileExtension", extension.getExtension());
        try {
            String reportName = reportService.getReportTranslation(report.getId(), TranslatedFieldType.NAME);
            params.put("exportTitle", reportName);
            String reportPath = report.getReportDefinitionPath();
            Map<String, Object> reportParameters = getJasperReportParameters(report.getId());

            // The definition is compiled from its file path on every export rather than reused, so
            // each export pays the compile cost and picks up changes to the file.
            JasperReport jasperReport = JasperCompileManager.compileReport(reportPath);

            // Filling runs the report over the supplied connection with the parameters gathered
            // below, and any Jasper exception raised here or in the exporters is caught by the
            // handler below.
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, reportParameters, connection);
            switch (extension) {
                case PDF:
                    exportJasperReportToPDF(jasperPrint, outputStream);
                    break;
                case EXCEL:
                    exportJasperReportToXLS(jasperPrint, outputStream);
                    break;
                case CSV:
                    exportJasperReportToCSV(jasperPrint, outputStream);
                    break;
                default:
                    // Extensions other than PDF, EXCEL and CSV fail here, inside the try, so they
                    // are audited as failed and reach the caller wrapped in ServiceException
                    // rather than as a bare IllegalArgumentException.
                    throw new IllegalArgumentException(messageHelper.getMessage("Raporty_Jasper_nie_wspieraja_eksportu_do_pliku_o_podanym_typie", extension.getExtension()));
            }
            manualAuditBuilder.success(true)
                    .stopped(new Date())
                    .params(params)
                    .build()
                    .log();
        } catch (Exception e) {
            // The failure audit is logged before the rethrow, and the original exception is kept
            // as the cause of the ServiceException.
            manualAuditBuilder.success(false)
                    .stopped(new Date())
                    .params(params)
                    .build()
                    .log();
            throw new ServiceException(messageHelper.getMessage("Blad_podczas_eksportowania_raportu_jasper", report.getId()), e);
        }
    }

    // Report variables of sort type "username" are filled with the logged-in user's name
    private Map<String, Object> getJasperReportParameters(final Long reportId) {
        Map<String, Object> parameters = new HashMap<>();
        List<ReportVariableTableWrapper> variables = reportService.getVariablesInReport(reportId);
        for (ReportVariableTableWrapper variable : variables) {
            // The match is exact and case-sensitive, and variables of any other sort type are not
            // put in the map, so Jasper falls back to whatever the report itself defines for them.
            if (variable.getSortType().equals("username")) {
                parameters.put(variable.getName(), SessionUtils.getLoggedUserName());
            }
        }
        return parameters;
    }

    private void exportJasperReportToPDF(final JasperPrint jasperPrint, final OutputStream outputStream) throws JRException, IOException {
        // The whole PDF is built in memory as a byte array before being written, and the caller's
        // stream is left open.
        byte[] bytes = JasperExportManager.exportReportToPdf(jasperPrint);
        IOUtils.write(bytes, outputStream);
    }

    private void exportJasperReportToXLS(final JasperPrint jasperPrint, final OutputStream outputStream) throws JRException {
        JRXlsxExporter exporterXLS = new JRXlsxExporter();
        exporterXLS.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
        SimpleXlsxReportConfiguration reportConfiguration = new SimpleXlsxReportConfiguration();
        // These settings put all pages on a single sheet, drop empty space between rows, detect
        // cell types from the values, and paint no white page background.
        reportConfiguration.setOnePagePerSheet(false);
        reportConfiguration.setRemoveEmptySpaceBetweenRows(true);
        reportConfiguration.setDetectCellType(true);
        reportConfiguration.setWhitePageBackground(false);
        exporterXLS.setConfiguration(reportConfiguration);
        exporterXLS.exportReport();
    }

    private void exportJasperReportToCSV(final JasperPrint jasperPrint, final OutputStream outputStream) throws JRException {
        JRCsvExporter exporterCSV = new JRCsvExporter();
        exporterCSV.setExporterInput(new SimpleExporterInput(jasperPrint));
        // CSV output goes through a writer wrapped around the byte stream, whereas the XLSX
        // exporter writes bytes directly.
        exporterCSV.setExporterOutput(new SimpleWriterExporterOutput(outputStream));
        exporterCSV.exportReport();
    }


    private ReportsTableWrapper getReport(Long reportId) throws ReportNotFoundException {
        // The id is looked up as a String, and a null result becomes ReportNotFoundException with
        // a localized message; a null reportId is looked up as the text "null".
        return Optional.ofNullable(reportService.getReport(String.valueOf(reportId)))
                .orElseThrow(() -> new ReportNotFoundException(messageHelper.getMessage("Raport_o_podanym_id_nie_istnieje", reportId)));
    }

}
