/*
 * Writes an A4 PDF summary of one process instance to a file. generate reads the process context
 * and variables once, resolves the XPDL package of the process definition, and gets label
 * translations either from a five-minute in-memory cache or directly from the translation service.
 * It then appends sections in a fixed order: general information, variables, history, comments and
 * documents. With no activity id, the variable section lists every named non-array variable and
 * the process tables; with an activity id, it follows that activity's form template row by row.
 * Fonts are built once per service instance and shared by every call.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormItem;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormRow;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormTemplate;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormTemplateService;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Package;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessSummaryPdfGenerationService {
    private static final Logger log = LoggerFactory.getLogger(ProcessSummaryPdfGenerationService.class);

    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by all callers of this singleton Spring bean; SimpleDateFormat is not thread-safe, so
     * it is cloned before each use rather than used directly.
     */
    private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * All three fonts share one Helvetica base font with Cp1250 encoding: values are 10pt regular,
     * labels and table headers 10pt bold, section titles 12pt bold.
     */
    private final Font basicFont;
    private final Font tableHeaderFont;
    private final Font sectionHeaderFont;

    @Autowired
    private ProcessService processService;

    @Autowired
    private VariableFactory variableFactory;

    @Autowired
    private ProcessSummaryTableUtils tableUtils;

    @Autowired
    private ProcessSummaryPdfTableGenerator pdfTableGenerator;

    @Autowired
    private XpdlTranslationService xpdlTranslationService;

    @Autowired
    private ProcessSummaryTranslationHelper pdfTranslationHelper;

    @Autowired
    private ProcessSummaryFormTemplateService formTemplateService;

    @Autowired
    private PdfGenerationVariableFormatter pdfGenerationVariableFormatter;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Package translations keyed by package id and locale, loaded lazily through getTranslations
     * and dropped five minutes after being written; it stays null until init has run.
     */
    private PlusWorkflowCache<TranslationCacheKey, Map<String, String>> translationCache;

    /**
     * Runs after field injection, which is why the cache is built here and not in the constructor,
     * where cacheFactory and xpdlTranslationService are still null.
     */
    @PostConstruct
    private void init() {
        InMemoryCacheConfig<TranslationCacheKey, Map<String, String>> cacheConfig = InMemoryCacheConfig
                .<TranslationCacheKey, Map<String, String>>builder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .loadFunction(key -> getTranslations(key.getPackageId(), key.getLocale())).build();

        translationCache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_SUMMARY_TRANSLATION_CACHE, cacheConfig);
    }

    /**
     * Builds the fonts eagerly; if the base font cannot be created, the constructor throws
     * DocumentException or IOException and Spring cannot create the bean.
     */
    public ProcessSummaryPdfGenerationService()
            throws DocumentException, IOException {
        // The third argument tells iText to embed the font; the Cp1250 code page decides which
        // characters the labels and values can show.
        BaseFont baseFont = BaseFont.createFont("Helvetica", "Cp1250", true);
        basicFont = new Font(baseFont, 10);
        tableHeaderFont = new Font(baseFont, 10, Font.BOLD);
        sectionHeaderFont = new Font(baseFont, 12, Font.BOLD);
    }

    /**
     * Writes the whole summary to file, truncating any existing content; a null activityDefId
     * selects the generic variable listing, otherwise the activity's form template layout is used.
     * With useTranslationCache false, translations are fetched fresh and the cache is neither read
     * nor filled.
     */
    public void generate(String processId, String processDefId, String activityDefId, File file, Locale locale,
                         boolean useTranslationCache)
            throws IOException, DocumentException, ValidationException, BaseException, MarshalException, PdfGenerationException {
        // The information and variable sections both use this one read of the context and
        // variables.
        Map<String, Object> context = processService.getProcessContext(processId);
        Map<String, Variable> variables = variableFactory.createVariables(processId, null, context, false);
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        Package processPackage = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
        // A cached map can be up to five minutes older than the package's current translations.
        Map<String, String> translations = useTranslationCache
                ? translationCache.getUnchecked(new TranslationCacheKey(processPackage.getId(), locale))
                : getTranslations(processPackage.getId(), locale);

        // The stream is closed even when a section throws; document.close() has to run before that
        // so iText can finish writing the PDF.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, fileOutputStream);
            // open() must come before any add call, because iText rejects elements added to a
            // document that is not open.
            document.open();

            addInformationSection(document, processId, context, locale);
            if (activityDefId == null) {
                addVariableSection(document, processPackage, processDefId, context, variables, translations, locale);
            } else {
                // The template path is derived from package, process definition and activity; a
                // missing file makes FileReader throw FileNotFoundException and ends generation
                // after the information section.
                String templatePath = formTemplateService.buildFormTemplateFilePath(processPackage, processDefId, activityDefId);
                try (Reader reader = new FileReader(templatePath)) {
                    ProcessSummaryFormTemplate formTemplate = formTemplateService.parseFormTemplate(reader);
                    addVariableSectionFromTemplate(formTemplate, document, processPackage, processDefId, activityDefId,
                            context, variables, translations, locale);
                }
            }
            // Whichever variable layout was used, these three sections always follow in this
            // order.
            addHistorySection(document, processId, locale);
            addCommentsSection(document, processId, locale);
            addDocumentsSection(document, processId, locale);

            document.close();
        }
    }

    /**
     * Builds one paragraph: the process name as a title line, then description, initiator and
     * start time lines, each with a bold label and a regular value.
     */
    private void addInformationSection(Document document, String processId, Map<String, Object> context, Locale locale)
            throws DocumentException {
        Process process = processService.getProcess(processId);

        Paragraph paragraph = new Paragraph();
        // A fixed leading of 20 gives the 12pt title and the 10pt lines the same spacing.
        paragraph.setLeading(20f);
        paragraph.setSpacingAfter(15);

        paragraph.add(new Phrase(pdfTranslationHelper.getProcessName(process, locale) + "\n", sectionHeaderFont));

        paragraph.add(new Phrase(
                MessageHelper.getMessage("generate_summary_pdf_description", locale) + ": ", tableHeaderFont));
        paragraph.add(new Phrase(pdfTranslationHelper.getProcessDescription(process, locale) + "\n", basicFont));

        paragraph.add(new Phrase(
                MessageHelper.getMessage("generate_summary_pdf_initiator", locale) + ": ", tableHeaderFont));
        paragraph.add(new Phrase(pdfTranslationHelper.getInitiator(context) + "\n", basicFont));

        paragraph.add(new Phrase(MessageHelper.getMessage("generate_summary_pdf_started", locale) + ": ", tableHeaderFont));
        // This is the paragraph's last line, so no newline is appended.
        paragraph.add(new Phrase(((SimpleDateFormat) dateTimeFormatter.clone()).format(process.getStartedTime()), basicFont));

        document.add(paragraph);
    }

    /**
     * Lists each named scalar variable as a "label: value" line in one paragraph, then adds every
     * process table returned by tableUtils as its own paragraph.
     */
    private void addVariableSection(Document document, Package processPackage, String processDefId,
                                    Map<String, Object> context, Map<String, Variable> variables, Map<String, String> translations,
                                    Locale locale) throws DocumentException, IOException, PdfGenerationException {

        Paragraph variableParagraph = new Paragraph();
        variableParagraph.setLeading(20f);
        variableParagraph.add(new Phrase(
                MessageHelper.getMessage("generate_summary_pdf_process_variables", locale) + ":\n", sectionHeaderFont));

        // Array variables are not listed, and neither are variables whose name is null, empty or
        // only whitespace.
        List<Variable> nonArrayVariables = variables.values().stream()
                .filter(v -> !v.isArray())
                .filter(v -> StringUtils.isNotBlank(v.getName()))
                .collect(Collectors.toList());

        List<VariableParagraphEntry> paragraphEntries = new ArrayList<>();

        for (Variable variable : nonArrayVariables) {
            String name = pdfTranslationHelper.translate(variable, processPackage.getId(), processDefId, translations);
            String value = pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
            paragraphEntries.add(new VariableParagraphEntry(name, value));
        }

        // Sorting uses the translated label, not the variable id, and ignores case: labels "beta",
        // "Alpha" and "city" print as Alpha, beta, city.
        paragraphEntries.sort(Comparator.comparing(VariableParagraphEntry::getName, String.CASE_INSENSITIVE_ORDER));

        for (VariableParagraphEntry entry : paragraphEntries) {
            variableParagraph.add(new Phrase(entry.getName() + ": ", tableHeaderFont));
            variableParagraph.add(new Phrase(entry.getValue() + "\n", basicFont));
        }

        document.add(variableParagraph);

        List<ProcessSummaryPdfTable> tables = tableUtils.getProcessTables(processPackage, processDefId, null, translations, locale);
        // Table names are sorted with plain case-sensitive String order, so "Zeta" comes before
        // "alpha", unlike the variable lines above.
        tables.sort(Comparator.comparing(ProcessSummaryPdfTable::getName));

        for (ProcessSummaryPdfTable processTable : tables) {
            Paragraph tableParagraph = pdfTableGenerator.getTableParagraph(processTable, processPackage, processDefId, true,
                    context, variables, translations, locale);
            document.add(tableParagraph);
        }
    }

    /**
     * Follows the activity's form template. A row holding exactly one VARIABLE_SET item becomes
     * the matching activity table; every other non-empty row becomes one borderless table row of
     * label-value cells.
     */
    private void addVariableSectionFromTemplate(ProcessSummaryFormTemplate formTemplate, Document document, Package processPackage, String processDefId, String activityDefId,
                                                Map<String, Object> context, Map<String, Variable> variables, Map<String, String> translations,
                                                Locale locale) throws DocumentException, IOException, PdfGenerationException {

        Paragraph variableSectionHeader = new Paragraph(
                MessageHelper.getMessage("generate_summary_pdf_process_variables", locale) + ":", sectionHeaderFont);
        variableSectionHeader.setSpacingAfter(5);
        document.add(variableSectionHeader);
        List<ProcessSummaryFormRow> rows = formTemplate.getRows();
        // Removes in place each item whose type is the name of a PdfGenerationButtonTypes
        // constant, so button items are neither counted as columns nor rendered; only the template
        // parsed for this call is changed.
        rows.forEach(r -> r.getItems().removeIf(item -> EnumUtils.isValidEnum(PdfGenerationButtonTypes.class, item.getType())));
        // The column count is the widest row after that removal, or 1 when the template has no
        // rows: rows of 3, 2 and 1 items give 3 columns of 33.33 percent each.
        int numbersOfColumns = rows.stream().map(ProcessSummaryFormRow::getItems).mapToInt(List::size).max().orElse(1);
        float columnWidth = 100.0f / numbersOfColumns;
        float[] widthsArray = new float[numbersOfColumns];
        Arrays.fill(widthsArray, columnWidth);
        // VARIABLE_SET rows are matched only against this activity's tables.
        List<ProcessSummaryPdfTable> tables = tableUtils.getActivityTables(processPackage, processDefId, activityDefId, translations, locale);
        for (ProcessSummaryFormRow row : rows) {
            List<ProcessSummaryFormItem> items = row.getItems();
            // The first table whose id equals the item id is used; with no match the row prints
            // nothing.
            if (items.size() == 1 && items.get(0).getType().equals("VARIABLE_SET")) {
                Optional<ProcessSummaryPdfTable> optionalProcessTable = tables.stream()
                        .filter(processTable -> processTable.getId().equals(items.get(0).getId()))
                        .findFirst();

                if (optionalProcessTable.isPresent()) {
                    Paragraph tableParagraph = pdfTableGenerator.getTableParagraph(optionalProcessTable.get(), processPackage, processDefId, false,
                            context, variables, translations, locale);
                    document.add(tableParagraph);
                }

            } else if (items.size() > 0) {
                PdfPTable table = new PdfPTable(numbersOfColumns);
                table.setWidthPercentage(100f);
                table.setWidths(widthsArray);
                for (ProcessSummaryFormItem item : items) {
                    final String variableName;
                    final String variableValue;
                    // An item id with no matching variable still gets a label, translated from the
                    // id itself, and an empty value.
                    if (variables.get(item.getId()) != null) {
                        Variable variable = variables.get(item.getId());
                        variableName = pdfTranslationHelper.translate(variable, processPackage.getId(), processDefId, translations) + ": ";
                        variableValue = pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
                    } else {
                        variableName = pdfTranslationHelper.translate(item.getId(), processPackage.getId(), processDefId, translations) + ": ";
                        variableValue = "";
                    }
                    Paragraph paragraph = new Paragraph();
                    paragraph.add(new Phrase(variableName, tableHeaderFont));
                    paragraph.add(new Phrase(variableValue, basicFont));
                    PdfPCell cell = new PdfPCell();
                    cell.addElement(paragraph);
                    // No border and no left padding, so the cell text lines up with the section
                    // header above.
                    cell.setBorder(0);
                    cell.setPaddingLeft(0f);
                    table.addCell(cell);
                }
                // PdfPTable does not render an unfinished row, so blank borderless cells fill it
                // out: with 3 columns and 2 items, one filler cell is added.
                for (int i = 0; i < (numbersOfColumns - items.size()); i++) {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(0);
                    cell.setPaddingLeft(0f);
                    table.addCell(cell);
                }
                document.add(table);
            }
        }
    }

    /**
     * A null table from the generator means there are no comments: the header then gets a spacing
     * of 5 instead of 15 and is followed by a short notice.
     */
    private void addCommentsSection(Document document, String processId, Locale locale) throws DocumentException {
        Paragraph commentsSectionHeader = new Paragraph(
                MessageHelper.getMessage("generate_summary_pdf_comments", locale), sectionHeaderFont);
        commentsSectionHeader.setSpacingBefore(25);

        PdfPTable commentTable = pdfTableGenerator.generateCommentsTable(processId, locale);
        if (commentTable != null) {
            commentsSectionHeader.setSpacingAfter(15);
            document.add(commentsSectionHeader);
            document.add(commentTable);
        } else {
            commentsSectionHeader.setSpacingAfter(5);
            document.add(commentsSectionHeader);
            Paragraph noCommentsParagraph = new Paragraph(
                    MessageHelper.getMessage("generate_summary_pdf_no_comments", locale), basicFont);
            document.add(noCommentsParagraph);
        }
    }

    /**
     * Same rule as the comments section: a null table means there are no documents, and a notice
     * is printed under a more tightly spaced header.
     */
    private void addDocumentsSection(Document document, String processId, Locale locale) throws DocumentException {
        Paragraph documentsSectionHeader = new Paragraph(
                MessageHelper.getMessage("generate_summary_pdf_document", locale), sectionHeaderFont);
        documentsSectionHeader.setSpacingBefore(25);

        PdfPTable documentTable = pdfTableGenerator.generateDocumentsTable(processId, locale);
        if (documentTable != null) {
            documentsSectionHeader.setSpacingAfter(15);
            document.add(documentsSectionHeader);
            document.add(documentTable);
        } else {
            documentsSectionHeader.setSpacingAfter(5);
            document.add(documentsSectionHeader);
            Paragraph noDocumentsParagraph = new Paragraph(
                    MessageHelper.getMessage("generate_summary_pdf_no_document", locale), basicFont);
            document.add(noDocumentsParagraph);
        }
    }

    /**
     * Unlike comments and documents, the history table is added without a null check, so this
     * section expects the generator to return a table.
     */
    private void addHistorySection(Document document, String processId, Locale locale)
            throws DocumentException, BaseException {
        Paragraph historySectionHeader = new Paragraph(
                MessageHelper.getMessage("generate_summary_pdf_history", locale), sectionHeaderFont);
        historySectionHeader.setSpacingAfter(15);
        historySectionHeader.setSpacingBefore(25);
        document.add(historySectionHeader);

        PdfPTable historyTable = pdfTableGenerator.generateHistoryTable(processId, locale);
        document.add(historyTable);
    }

    /**
     * Asks the translation service for a single locale and returns only that locale's map; the
     * cache also uses this method as its load function.
     */
    private Map<String, String> getTranslations(String packageId, Locale locale) {
        return xpdlTranslationService.getTranslations(packageId, Collections.singletonList(locale)).get(locale);
    }

    /**
     * Cache key whose Lombok equals and hashCode cover both package id and locale, so one package
     * in two locales is cached as two entries.
     */
    @AllArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private class TranslationCacheKey {
        private String packageId;
        private Locale locale;
    }

}
