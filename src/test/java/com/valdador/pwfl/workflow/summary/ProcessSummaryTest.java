package com.valdador.pwfl.workflow.summary;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationException;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryPdfGenerationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A process summary PDF of a process that the engine runs: its variables (listed, or laid out by
 * the activity's form template), its variable sets as tables, its history.
 */
class ProcessSummaryTest {

    private static final String PROCESS = "sum" + Long.toString(System.nanoTime(), 36);
    private static final File FORMS = new File(XpdlPackageManager.XPDL_REPOSITORY, "forms");
    private static final Locale EN = new Locale("en");

    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = new XmlWebApplicationContext() {
            @Override
            public Resource[] getResources(String locationPattern) throws IOException {
                return Arrays.stream(super.getResources(locationPattern))
                        .filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
            }
        };
        root.setServletContext(new MockServletContext("file:src/main/webapp"));
        root.setConfigLocation("/WEB-INF/applicationContext.xml");
        root.refresh();
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Order'><DataFields>"
                + "<DataField Id='title' Name='Title'><DataType><BasicType Type='STRING'/></DataType></DataField>"
                + "<DataField Id='item' Name='Item'><DataType><BasicType Type='STRING'/></DataType></DataField>"
                + "<DataField Id='qty' Name='Quantity'><DataType><BasicType Type='INTEGER'/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation><ExtendedAttributes>"
                + "<ExtendedAttribute Name='VARIABLE_SET' Value='item&#10;qty'/></ExtendedAttributes></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
    }

    @AfterAll
    static void stop() {
        FileSystemUtils.deleteRecursively(new File(FORMS, PROCESS + "_pkg"));
        FORMS.delete();
        root.close();
    }

    private static String process() {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(PROCESS + "_pkg");
        definition.setProcessDefId(PROCESS);
        definition.setCreator("admin");
        definition.setVariables(Map.of("title", "Pens", "item", "pen;ink", "qty", "3;12"));
        return ServiceFactory.getProcessService().createProcess(definition);
    }

    private static String summary(String processId, String activityDefId) throws Exception {
        File file = Files.createTempFile("summary", ".pdf").toFile();
        try {
            root.getBean(ProcessSummaryPdfGenerationService.class).generate(processId, PROCESS, activityDefId, file, EN, false);
            PdfReader reader = new PdfReader(file.getPath());
            StringBuilder text = new StringBuilder();
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(page));
            }
            return text.toString();
        } finally {
            file.delete();
        }
    }

    @Test
    void aProcessSummaryListsTheVariablesTheVariableSetAsATableAndTheHistory() throws Exception {
        String text = summary(process(), null);

        assertTrue(text.contains("Order"), text);
        assertTrue(text.contains("Title: Pens"), text);
        assertTrue(text.contains("Item, Quantity"), text);
        assertTrue(text.contains("ink 12"), text);
        assertTrue(text.contains("Check"), text);
        assertTrue(text.contains("generate_summary_pdf_no_comments"), text);
    }

    @Test
    void aFormTemplateLaysOutTheVariablesWithoutItsButtonsAndAnActivityWithoutOneFails() throws Exception {
        String processId = process();
        assertThrows(PdfGenerationException.class, () -> summary(processId, "check"));

        File template = new File(FORMS, String.join(File.separator, PROCESS + "_pkg", PROCESS, "check.xml"));
        template.getParentFile().mkdirs();
        Files.writeString(template.toPath(), "<form-template><row><item id='title' type='VARIABLE'/><item id='send' type='BUTTON'/></row>"
                + "<row><item id='item' type='VARIABLE_SET'/></row></form-template>");
        String text = summary(processId, "check");

        assertTrue(text.contains("Title: Pens"), text);
        assertFalse(text.contains("send"), text);
        assertTrue(text.contains("pen 3"), text);
        assertFalse(text.contains("Item, Quantity"), text);
    }
}
