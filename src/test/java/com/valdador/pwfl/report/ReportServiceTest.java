/*
 * Loads the full web application context once for the class and uses its ReportService, Hibernate
 * session factory and transaction manager against the database. Reports are saved directly through
 * the current session under an owner name made unique per run, with a random view id or none. The
 * cases cover access from ownership, public access and shares, then NAME translations matched by
 * language. The last is a PDF export, which needs an uploaded process package, a created process,
 * a user with the view right, a saved search view and report variables. It also needs the request
 * and user context bound to the thread.
 */
package com.valdador.pwfl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.report.export.ReportExportService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The report service of the root context: who may open a report, the reports of a view, the
 * translations of a report's name, and the export of a view report.
 */
class ReportServiceTest {

    /**
     * Shared by all tests; created in start and closed in stop.
     */
    private static XmlWebApplicationContext root;
    private static ReportService reports;
    private static final String OWNER = "rs-" + UUID.randomUUID();
    /**
     * Math.abs of the remainder gives 0 to 999,999,999, so the report count on this view sees only
     * this run's two reports.
     */
    private static final long VIEW_ID = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L);

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        reports = root.getBean(ReportService.class);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * Runs the work in a new transaction so getCurrentSession has a session bound, and returns the
     * work's result.
     */
    private static <T> T inTransaction(java.util.function.Supplier<T> work) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    /**
     * Saves a report owned by OWNER with the given view, which may be null, and access level, and
     * returns the generated id.
     */
    private static Long report(Long viewId, String accessLevel) {
        return inTransaction(() -> (Long) root.getBean(SessionFactory.class).getCurrentSession()
                .save(new ReportsTable(viewId, "Report " + OWNER, "", accessLevel, OWNER, "false", "false")));
    }

    @Test
    void theOwnerPublicReportsAndSharesGiveTheRightToAReport() {
        Long privateReport = report(VIEW_ID, ReportsTable.REPORT_ACCESS_PRIVATE);
        Long publicReport = report(VIEW_ID, ReportsTable.REPORT_ACCESS_PUBLIC);
        String reader = OWNER + "-reader";
        // A protection row naming reader on the private report is what grants reader access below.
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                .save(new ReportsProtectionTable(privateReport.toString(), reader, "false")));

        assertTrue(reports.hasRightsToReport(OWNER, privateReport.toString()));
        assertTrue(reports.hasRightsToReport(reader, privateReport.toString()));
        assertFalse(reports.hasRightsToReport(OWNER + "-stranger", privateReport.toString()));
        assertTrue(reports.hasRightsToReport(OWNER + "-stranger", publicReport.toString()));
        // An id that is not a number gives false rather than an error.
        assertFalse(reports.hasRightsToReport(OWNER, "not-a-number"));
        // Exactly the two reports made above sit on this random view id.
        assertEquals(2, reports.getReportsBasedOnView(VIEW_ID).size());

        // Removing reader's shares, with false as the flag, takes away the access granted through
        // the protection row.
        reports.deleteReportSharesForShareResourceId(reader, false);
        assertFalse(reports.hasRightsToReport(reader, privateReport.toString()));
    }

    @Test
    void aNameTranslationIsShownInItsLocaleOnlyAndAddedOnce() {
        Long id = report(null, ReportsTable.REPORT_ACCESS_PRIVATE);
        ReportTranslationWrapper translation = ReportTranslationWrapper.builder()
                .locale("de").value("Bericht").translatedFieldType(TranslatedFieldType.NAME).build();
        reports.addReportTranslation(id, translation);

        assertEquals("Bericht", reports.getReportTranslation(id, TranslatedFieldType.NAME, Locale.GERMAN));
        // Italian has no translation, so the report's own name comes back.
        assertEquals("Report " + OWNER, reports.getReportTranslation(id, TranslatedFieldType.NAME, Locale.ITALIAN));
        // A second German NAME translation for the same report is refused.
        assertThrows(ServiceException.class, () -> reports.addReportTranslation(id, ReportTranslationWrapper.builder()
                .locale("de").value("Anders").translatedFieldType(TranslatedFieldType.NAME).build()));
    }

    @Test
    void theTranslationsOfALocaleWithACountryAreThoseOfItsLanguage() {
        Long id = report(null, ReportsTable.REPORT_ACCESS_PRIVATE);
        reports.addReportTranslation(id, ReportTranslationWrapper.builder()
                .locale("de").value("Bericht").translatedFieldType(TranslatedFieldType.NAME).build());

        // Germany carries a country, yet the translation stored for "de" is returned; filtering by
        // id ignores other reports' translations.
        assertEquals(1, reports.getReportTranslationsForLocale(Locale.GERMANY).stream()
                .filter(translation -> id.equals(translation.getTranslatedReportId())).count());
    }

    @Test
    void aViewReportIsExportedWithTheProcessesOfItsViewInItsActiveVariables() throws Exception {
        String process = "rep" + UUID.randomUUID().toString().replace("-", "");
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
                + "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Invoice'><DataFields>"
                + "<DataField Id='Kwota' Name='Kwota'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        // Updates the database after the package upload; the table named by XpdlTools.getTableName
        // for this process is dropped in the finally block.
        XpdlTools.updateDataBaseAfterSharkPackageUpdate(process + "_pkg");
        DBUtils.getProcessTypesTable(process);
        User owner = new User(OWNER, "secret");
        inTransaction(() -> root.getBean(UserDao.class).save(owner));
        // Gives the owner the right to view processes of this definition.
        Authorization.addRight("System.Workflow.Processes.view." + process, OWNER, false);
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(process + "_pkg");
        definition.setProcessDefId(process);
        definition.setCreator(OWNER);
        // Kwota is set to 12.50, the value the PDF must show.
        definition.setVariables(Map.of("Kwota", "12.50"));
        ServiceFactory.getProcessService().createProcess(definition);

        Long reportId = inTransaction(() -> {
            Session session = root.getBean(SessionFactory.class).getCurrentSession();
            UserSearchViewTable view = UserSearchViewTable.builder().viewName(process).userName(OWNER).accessLevel(ViewAccessLevel.PRIVATE).build();
            session.save(view);
            // Every search field is saved at position 1; only procDefId carries a value, the
            // process id, and only Kwota is active.
            for (String name : new String[] { "processType", "procName", "procDescr", "procInitiator", "procStateSelect",
                    "realizationPercent", "procStart", "procFinish", "processDeadline", "taskName", "taskStateSelect", "taskUser",
                    "taskStart", "taskFinish", "taskDeadline", "onlyActiveTask", "onlyLoggedUserTask", "procDefId", "taskDeadlineName", "Kwota" }) {
                session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId())).name(name)
                        .value(name.equals("procDefId") ? process : "").position("1").active(name.equals("Kwota") ? "on" : "").build());
            }
            ReportsTable table = new ReportsTable(view.getId(), "Report " + process, "", ReportsTable.REPORT_ACCESS_PRIVATE, OWNER, "false", "false");
            table.setReportType(ReportsTable.REPORT_TYPE_VIEW);
            Long id = (Long) session.save(table);
            // Each row is name, label, position and active flag: Amount at 1 and Name at 2 are
            // active, and Description is inactive. The PDF should therefore show Amount before
            // Name and leave Description out.
            for (String[] variable : new String[][] { { "procName", "Name", "2", "on" }, { "Kwota", "Amount", "1", "on" },
                    { "procDescr", "Description", "3", "" } }) {
                // Native SQL inserts the rows, taking ids from the table's sequence.
                session.createNativeQuery("insert into pm_reportvariables (id, reportid, name, viewname, position, active)"
                        + " values (nextval('pm_reportvariables_id_seq'), :report, :name, :viewname, :position, :active)")
                        .setParameter("report", id.toString()).setParameter("name", variable[0]).setParameter("viewname", variable[1])
                        .setParameter("position", variable[2]).setParameter("active", variable[3]).executeUpdate();
            }
            return id;
        });
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The request, with the owner in its session, and the user context are bound to this
        // thread for the export, and both are released in finally.
        request.getSession().setAttribute("username", OWNER);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        UserContext.activate(OWNER);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            root.getBean(ReportExportService.class).exportReport(reportId, ExportExtension.PDF, out);
            // Extracts the text of the first page from the generated PDF bytes.
            String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
            // (?s) lets .* cross line breaks, so the order Amount, Name, 12.50 holds across lines;
            // the text is shown if the check fails.
            assertTrue(text.matches("(?s).*Amount.*Name.*12\\.50.*") && !text.contains("Description"), text);
        } finally {
            RequestContextHolder.resetRequestAttributes();
            UserContext.deactivate();
            // Drops the process's data table so repeated runs do not leave such tables behind.
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createNativeQuery("drop table " + XpdlTools.getTableName(process)).executeUpdate());
        }
    }
}
