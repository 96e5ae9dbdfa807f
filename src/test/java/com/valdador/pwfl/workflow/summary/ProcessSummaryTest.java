/*
 * Sets up, once for the class, an XPDL package with an Order process, a document class with a
 * string index, and a private search view that selects processes of that type. Each test creates a
 * process through the process service and reads the generated PDF back as text: the summary helper
 * renders it on demand, and the task tests run GenerateSummaryScheduledTask as a scheduled task,
 * then find the stored PDF through the class's index. Everything is named after the random PROCESS
 * string, which lets runs coexist and lets stop remove exactly the rows, tables and form files
 * this class created.
 */
package com.valdador.pwfl.workflow.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.ArchiveTestContext;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.workflow.view.ViewStaticForm;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationException;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryPdfGenerationService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import javax.sql.DataSource;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.enhydra.shark.SharkEngineManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A process summary PDF of a process that the engine runs: its variables (listed, or laid out by
 * the activity's form template), its variable sets as tables, its history; and the scheduled task
 * that stores a summary of each process of a view as a document of a class.
 */
class ProcessSummaryTest {

    /**
     * Base-36 nanoTime gives a short name that is unique per run; it serves as package prefix,
     * process definition id, document class name, view name and index table suffix.
     */
    private static final String PROCESS = "sum" + Long.toString(System.nanoTime(), 36);
    /**
     * Form templates are looked up under this directory as <package>/<process>/<activity>.xml,
     * which is where the form test writes one.
     */
    private static final File FORMS = new File(XpdlPackageManager.XPDL_REPOSITORY, "forms");
    private static final Locale EN = new Locale("en");

    private static XmlWebApplicationContext root;
    private static JdbcTemplate jdbc;
    /**
     * Filled and created in start; its id, assigned on creation, names the index table that
     * storedSummary joins.
     */
    private static DocumentClass documentClass = new DocumentClass();
    /**
     * Id of the saved view, passed to the task as viewId and used in stop to delete the view's
     * rows.
     */
    private static long view;
    /**
     * Order 1 string index; the task's indexMapping fills it from the title variable, which lets
     * storedSummary find documents whose index reads 'Pens'.
     */
    private static DocumentClassIndex number = DocumentClassIndex.builder().name("number").type(IndexType.STRING).orderId(1L).build();

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // The process declares title, item and qty, and its single activity check lists item and
        // qty, joined by an encoded newline, as its variable set.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + PROCESS + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + PROCESS + "' Name='Order'><DataFields>"
                + "<DataField Id='title' Name='Title'><DataType><BasicType Type='STRING'/></DataType></DataField>"
                + "<DataField Id='item' Name='Item'><DataType><BasicType Type='STRING'/></DataType></DataField>"
                + "<DataField Id='qty' Name='Quantity'><DataType><BasicType Type='INTEGER'/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation><ExtendedAttributes>"
                + "<ExtendedAttribute Name='VARIABLE_SET' Value='item&#10;qty'/></ExtendedAttributes></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // The package is synchronized and the database updated after the upload, before any
        // process of it is created.
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        XpdlTools.updateDataBaseAfterSharkPackageUpdate(PROCESS + "_pkg");
        // the type's index table, which a view's search joins, is named as the first search of the type names it
        DBUtils.getProcessTypesTable(PROCESS);
        // Kept for the cleanup in stop and for the direct query in storedSummary.
        jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        // All setup that writes through the Hibernate session runs inside one transaction, so
        // getCurrentSession has a session to return.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            try {
                UserDao users = root.getBean(UserDao.class);
                // admin is created only if absent; it is the creator of every process and the user
                // the view's protection row names.
                if (users.findOneByProperty("userName", "admin") == null) {
                    users.save(new User("admin", "admin"));
                }
                Directory directory = ArchiveTestContext.directory(root, PROCESS);
                documentClass.setName(PROCESS);
                documentClass.setDirectory(directory);
                ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
                ServiceFactory.getDocumentClassService().addIndexToDocumentClass(documentClass.getId(), number);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Session session = root.getBean(SessionFactory.class).getCurrentSession();
            // The view is private and owned by a user other than admin.
            UserSearchViewTable table = UserSearchViewTable.builder().viewName(PROCESS).userName(PROCESS + "owner")
                    .accessLevel(ViewAccessLevel.PRIVATE).source("advanceSearch").build();
            session.save(table);
            view = table.getId();
            session.save(new UserSearchViewProtectionTable(view, "admin", "false"));
            // One search variable row goes in for every static form element; only the procDefId
            // row carries the process id and the "on" flag, tying the view to processes of this
            // type.
            for (String element : ViewStaticForm.getElements().keySet()) {
                session.save(new AdvanceSearchVariableTable(null, element, element.equals("procDefId") ? PROCESS : null, null, null,
                        "1", element.equals("procDefId") ? "on" : null, null).toBuilder().viewid(String.valueOf(view)).build());
            }
        });
    }

    @AfterAll
    static void stop() {
        // File.delete removes the forms directory only when it is empty, so a directory with other
        // packages' templates stays.
        FileSystemUtils.deleteRecursively(new File(FORMS, PROCESS + "_pkg"));
        FORMS.delete();
        jdbc.update("DELETE FROM pm_advancesearchvariables WHERE viewid = ?", String.valueOf(view));
        jdbc.update("DELETE FROM pm_usersearchviews_protection WHERE viewid = ?", view);
        jdbc.update("DELETE FROM pm_usersearchviews WHERE id = ?", view);
        // Removes the process type row and its pm_idx_ index table, which the first search of the
        // type name created in start.
        jdbc.update("DELETE FROM processtypestable WHERE processtypename = ?", PROCESS);
        jdbc.execute("DROP TABLE IF EXISTS pm_idx_" + PROCESS);
        root.close();
    }

    /**
     * Starts a new process as admin and returns its id; the variable set's columns hold
     * semicolon-separated values, so item and qty give two rows, pen 3 and ink 12.
     */
    private static String process() {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(PROCESS + "_pkg");
        definition.setProcessDefId(PROCESS);
        definition.setCreator("admin");
        definition.setVariables(Map.of("title", "Pens", "item", "pen;ink", "qty", "3;12"));
        return ServiceFactory.getProcessService().createProcess(definition);
    }

    /**
     * Renders a summary to a temporary PDF and returns the text of every page, numbered from 1; a
     * null activity asks for the plain field list.
     */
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
            // The temporary file is deleted even when generation or reading throws.
            file.delete();
        }
    }

    @Test
    void aProcessSummaryListsTheVariablesTheVariableSetAsATableAndTheHistory() throws Exception {
        // The expected text covers the process name, a variable as "Title: Pens", the set's header
        // and second row, the activity name Check and the no-comments key as it stands.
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
        // Before any template exists for activity check, generation fails with
        // PdfGenerationException.
        assertThrows(PdfGenerationException.class, () -> summary(processId, "check"));

        File template = new File(FORMS, String.join(File.separator, PROCESS + "_pkg", PROCESS, "check.xml"));
        template.getParentFile().mkdirs();
        // One row holds the title variable and a send button, the other the item variable set.
        Files.writeString(template.toPath(), "<form-template><row><item id='title' type='VARIABLE'/><item id='send' type='BUTTON'/></row>"
                + "<row><item id='item' type='VARIABLE_SET'/></row></form-template>");
        String text = summary(processId, "check");

        assertTrue(text.contains("Title: Pens"), text);
        // The button's id must not reach the PDF, and the set is shown as rows without the "Item,
        // Quantity" header of the plain list.
        assertFalse(text.contains("send"), text);
        assertTrue(text.contains("pen 3"), text);
        assertFalse(text.contains("Item, Quantity"), text);
    }

    /** Runs the summary task with these parameters from its scheduled-task row; gives its run. */
    private static ScheduledTaskHistory run(String generationType, Long templateFile) throws InterruptedException {
        ScheduledTasksTable task = new ScheduledTasksTable(PROCESS + System.nanoTime(), "", false, GenerateSummaryScheduledTask.class.getName(),
                "execute", new Date(), null, null, false, 1L, true, null);
        task.setPeriodUnit(PeriodUnit.HOURS);
        // Each value is a JSON string literal; indexMapping is a JSON object escaped twice,
        // mapping the number index id to the title variable.
        String[][] parameters = { { String.class.getName(), "generationType", "\"" + generationType + "\"" },
                { Long.class.getName(), "viewId", "\"" + view + "\"" }, { String.class.getName(), "activityDefId", "\"check\"" },
                { Long.class.getName(), "documentClassId", "\"" + documentClass.getId() + "\"" }, { String.class.getName(), "locale", "\"en\"" },
                { String.class.getName(), "indexMapping", "\"{\\\"" + number.getId() + "\\\":\\\"title\\\"}\"" },
                { "com.valdador.pwfl.customfile.ComponentFile", "templateFile", "\"" + templateFile + "\"" } };
        // templateFile is the seventh parameter and is added only when a template id is given, so
        // a FIELD_LIST run stores six.
        for (int i = 0; i < (templateFile == null ? 6 : 7); i++) {
            // Each parameter is stored as a JSON object with its id and value, and its position i
            // fixes its order.
            task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, parameters[i][0],
                    "{\"id\":\"" + parameters[i][1] + "\",\"value\":" + parameters[i][2] + "}", i));
        }
        ScheduledTasksTableDAO.save(task);
        try {
            // executeTask only starts the run, so the loop polls for a finished history row up to
            // 600 times, 100 ms apart, roughly 60 seconds.
            assertTrue(ScheduledTasksManager.getInstance().getExecutor().executeTask(task.getId()));
            for (int i = 0; i < 600; i++) {
                // Each poll opens its own transaction, so getCurrentSession has a session and sees
                // rows committed by the task.
                List<ScheduledTaskHistory> history = new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root
                        .getBean(SessionFactory.class).getCurrentSession()
                        .createQuery("from ScheduledTaskHistory where task.id = :id and finishDate is not null", ScheduledTaskHistory.class)
                        .setParameter("id", task.getId()).list());
                if (!history.isEmpty()) {
                    return history.get(0);
                }
                Thread.sleep(100);
            }
            throw new AssertionError("the task did not run");
        } finally {
            // The task row is deleted whether the run finishes, fails or times out.
            ScheduledTasksTableDAO.delete(task.getId());
        }
    }

    private static String storedSummary(String processId) throws Exception {
        // Finds the stored file by joining pm_files with the class's index table, where the number
        // index column holds 'Pens', and the file name is the process id with .pdf; the full path
        // is the directory plus the system file name.
        String path = jdbc.queryForObject("SELECT f.path || f.systemfilename FROM pm_files f JOIN pm_idx000" + documentClass.getId()
                + " i ON i.fileid = f.id WHERE f.filename = ? AND i.idx000" + number.getId() + " = 'Pens'", String.class, processId + ".pdf");
        PdfReader reader = new PdfReader(path);
        // Only the first page is read, which is enough for the one-line checks below.
        return new PdfTextExtractor(reader).getTextFromPage(1);
    }

    @Test
    void theTaskStoresASummaryOfEachProcessOfTheViewAsADocumentOfTheClass() throws Exception {
        String processId = process();
        // FIELD_LIST with no template file gives the same variable list as the plain summary.
        ScheduledTaskHistory run = run("FIELD_LIST", null);

        assertTrue(run.isSuccess(), run.getResult());
        // The result's last part reports the number of failed summaries, which must be 0.
        assertTrue(run.getResult().endsWith("generate_summary_pdf_summaries_failed: 0"), run.getResult());
        assertTrue(storedSummary(processId).contains("Title: Pens"));
    }

    @Test
    void fromAWordTemplateTheTaskFillsInTheProcessNameAndVariables() throws Exception {
        String processId = process();
        CustomFileService files = root.getBean(CustomFileService.class);
        Long fileId = files.createNewFile("summary.docx");
        // The template is written straight into the custom file's output stream, and
        // try-with-resources closes both document and stream.
        try (XWPFDocument template = new XWPFDocument(); OutputStream out = files.getFile(fileId).openOutputStream()) {
            template.createStyles();
            CTSectPr page = template.getDocument().getBody().addNewSectPr();
            // Page width and height are in twentieths of a point; the margins below use 1440, one
            // inch.
            page.addNewPgSz().setW(BigInteger.valueOf(11906));
            page.getPgSz().setH(BigInteger.valueOf(16838));
            CTPageMar margins = page.addNewPgMar();
            BigInteger inch = BigInteger.valueOf(1440);
            margins.setTop(inch);
            margins.setBottom(inch);
            margins.setLeft(inch);
            margins.setRight(inch);
            margins.setHeader(inch);
            margins.setFooter(inch);
            margins.setGutter(BigInteger.ZERO);
            // ${processname} and ${title} are the placeholders the task fills from the process
            // name and the title variable.
            template.createParagraph().createRun().setText("Summary of ${processname}: ${title}");
            template.write(out);
        }
        // the working directory, where the task copies the template, as the administrator sets it
        SystemParameterService parameters = root.getBean(SystemParameterService.class);
        // WorkingDirectory is created, pointing at the temp directory, only when it is missing,
        // and then deleted after the run, so an administrator's existing value stays untouched.
        boolean unset = parameters.getParameter("WorkingDirectory") == null;
        if (unset) {
            SystemParameter directory = new SystemParameter("WorkingDirectory", ParameterType.STRING, new Category(PROCESS));
            directory.setValue(System.getProperty("java.io.tmpdir"));
            directory.setRemovable(true);
            parameters.create(directory);
        }
        // The template run passes the new file's id as its seventh parameter.
        ScheduledTaskHistory run = run("TEMPLATE", fileId);
        files.deleteFile(fileId);
        if (unset) {
            parameters.delete("WorkingDirectory");
        }

        assertTrue(run.isSuccess(), run.getResult());
        // The stored PDF's text is exactly the filled paragraph, with Order coming from the
        // process's name in the XPDL.
        assertEquals("Summary of Order: Pens", storedSummary(processId).trim());
    }
}
