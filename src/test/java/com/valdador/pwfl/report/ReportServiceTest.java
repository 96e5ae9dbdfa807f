package com.valdador.pwfl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The report service of the root context: who may open a report, the reports of a view, and the
 * translations of a report's name.
 */
class ReportServiceTest {

    private static XmlWebApplicationContext root;
    private static ReportService reports;
    private static final String OWNER = "rs-" + UUID.randomUUID();
    private static final long VIEW_ID = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L);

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
        reports = root.getBean(ReportService.class);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    private static <T> T inTransaction(java.util.function.Supplier<T> work) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    private static Long report(Long viewId, String accessLevel) {
        return inTransaction(() -> (Long) root.getBean(SessionFactory.class).getCurrentSession()
                .save(new ReportsTable(viewId, "Report " + OWNER, "", accessLevel, OWNER, "false", "false")));
    }

    @Test
    void theOwnerPublicReportsAndSharesGiveTheRightToAReport() {
        Long privateReport = report(VIEW_ID, ReportsTable.REPORT_ACCESS_PRIVATE);
        Long publicReport = report(VIEW_ID, ReportsTable.REPORT_ACCESS_PUBLIC);
        String reader = OWNER + "-reader";
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                .save(new ReportsProtectionTable(privateReport.toString(), reader, "false")));

        assertTrue(reports.hasRightsToReport(OWNER, privateReport.toString()));
        assertTrue(reports.hasRightsToReport(reader, privateReport.toString()));
        assertFalse(reports.hasRightsToReport(OWNER + "-stranger", privateReport.toString()));
        assertTrue(reports.hasRightsToReport(OWNER + "-stranger", publicReport.toString()));
        assertFalse(reports.hasRightsToReport(OWNER, "not-a-number"));
        assertEquals(2, reports.getReportsBasedOnView(VIEW_ID).size());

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
        assertEquals("Report " + OWNER, reports.getReportTranslation(id, TranslatedFieldType.NAME, Locale.ITALIAN));
        assertThrows(ServiceException.class, () -> reports.addReportTranslation(id, ReportTranslationWrapper.builder()
                .locale("de").value("Anders").translatedFieldType(TranslatedFieldType.NAME).build()));
    }
}
