/*
 * Starts a small Spring context holding the view and link exporters beside the link data access
 * beans, then saves rows through the current Hibernate session inside a programmatic transaction.
 * It runs an export over them and picks out the exported item by the random name it was saved
 * under. Each test marks its transaction rollback-only, so the saved rows are discarded when the
 * template ends. The random names keep the filters from matching rows that other runs or tests
 * left in the same database.
 */
package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkDaoImpl;
import com.valdador.pwfl.archive.LinkIndexDaoImpl;
import com.valdador.pwfl.archive.LinkServiceImpl;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.configuration.archive.ConfigurationExportLinks;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.List;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The export of the configuration's search views and document links, each with what travels with
 * it: a view's variables and shares, a link's rights named by the link's name.
 */
class ConfigurationExportViewsAndLinksTest {

    /**
     * A fresh context is built for each test from the test and support configurations plus the two
     * exporters and the link beans. The caller closes it through try-with-resources.
     */
    private static AnnotationConfigApplicationContext context() {
        return new AnnotationConfigApplicationContext(CalendarTestContext.class, SpringContext.class, TransactionWrapper.class,
                ConfigurationExportViews.class, LinkDaoImpl.class, LinkIndexDaoImpl.class, LinkServiceImpl.class, QueryExecutor.class, ConfigurationExportLinks.class);
    }

    @Test
    void aViewIsExportedWithItsVariablesSharesAndAccessLevel() {
        // The random suffix lets the filter below find this one view among every stored view,
        // since getAllViews hands the export all of them.
        String name = "view-" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = context()) {
            // getCurrentSession needs the transaction that this template binds, and
            // setRollbackOnly at the end undoes every save made inside it.
            new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                var session = context.getBean(SessionFactory.class).getCurrentSession();
                UserSearchViewTable view = UserSearchViewTable.builder().viewName(name).userName("owner").accessLevel(ViewAccessLevel.PRIVATE).build();
                session.save(view);
                // The variable row refers to the view by its generated id as a string, so the view
                // must be saved first for that id to exist.
                session.save(new AdvanceSearchVariableTable(String.valueOf(view.getId()), "amount", "10", null, null, "1", "true", "false"));
                // One share of the view, to the accountants group, which must come back as the
                // view's only protection.
                session.save(new UserSearchViewProtectionTable(view.getId(), "accountants", "1"));

                ConfigurationExportViews export = context.getBean(ConfigurationExportViews.class);
                // orElseThrow fails the test if the saved view is missing from the export.
                ConfigurationDtoView dto = export.exportConfiguration(export.getAllViews()).stream()
                        .filter(v -> name.equals(v.getViewName())).findFirst().orElseThrow();

                // The stored enum value PRIVATE is expected back as the DTO's constant for private
                // access.
                assertEquals(ConfigurationDtoView.ACCESS_LEVEL_PRIVATE, dto.getAccessLevel());
                assertEquals("owner", dto.getUserName());
                assertEquals(List.of("amount"), dto.getVariables().getList().stream().map(v -> v.getName()).toList());
                // The single "1" passed when the variable row was built is expected back as the
                // variable's position.
                assertEquals("1", dto.getVariables().getList().get(0).getPosition());
                assertEquals(List.of("accountants"), dto.getProtections().getList().stream().map(p -> p.getShareUserId()).toList());
                status.setRollbackOnly();
            });
        }
    }

    /** The rights on the link alone travel with it, its id in their levels replaced by its name; another link's do not. */
    @Test
    void aLinksRightsAreExportedUnderItsName() {
        String name = "link-" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = context()) {
            new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                var session = context.getBean(SessionFactory.class).getCurrentSession();
                Link link = new Link();
                link.setName(name);
                session.save(link);
                long id = link.getId();
                // Only the first two rights belong to the link. With id 5, the third has level
                // system.archive.links.51.read, which belongs to link 51 but starts with links.5.
                // The fourth names a document class that shares the same id.
                List<Right> rights = List.of(new Right("anna", false, "system.archive.links." + id + ".read", (byte) 0),
                        new Right("staff", true, "system.archive.links." + id, (byte) 1),
                        new Right("anna", false, "system.archive.links." + id + "1.read", (byte) 0),
                        new Right("anna", false, "system.archive.docclasses." + id, (byte) 0));

                // The export is handed the rights list directly, not read from the database, and
                // must sort out which rights go to which link.
                ConfigurationDtoLink dto = context.getBean(ConfigurationExportLinks.class).exportConfiguration(rights).stream()
                        .filter(l -> name.equals(l.getName())).findFirst().orElseThrow();

                // The input lists the .read right first, but the bare level is expected first, so
                // the order of the exported list is fixed by the export, not by the input.
                assertEquals(List.of("system.archive.links." + name, "system.archive.links." + name + ".read"),
                        dto.getRights().getList().stream().map(ConfigurationDtoRight::getLevel).toList());
                // The first exported right is the group right, and its group flag and type 1 must
                // survive the renaming of its level.
                assertEquals(true, dto.getRights().getList().get(0).isGroup());
                assertEquals(1, dto.getRights().getList().get(0).getType());
                status.setRollbackOnly();
            });
        }
    }
}
