/*
 * Exercises the variable distinction service against a real database through a Spring context
 * built from database-context.xml plus the DAO, repository, mapper and service classes it imports.
 * The test first saves a public view and registers a single advanced-search variable, "state", for
 * it. It then drives saving, updating, lookup, rejection and whole-view replacement of
 * distinctions in order, each step depending on the state the previous one left. A distinction is
 * accepted only for a variable the view already has.
 */
package com.valdador.pwfl.distinction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.distinction.domain.Distinction;
import com.valdador.pwfl.distinction.domain.DistinctionColor;
import com.valdador.pwfl.distinction.domain.VariableId;
import com.valdador.pwfl.distinction.domain.VariableValue;
import com.valdador.pwfl.distinction.domain.ViewId;
import com.valdador.pwfl.distinction.exception.AdvanceSearchVariableNotFoundException;
import com.valdador.pwfl.distinction.exception.DistinctionNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDaoImpl;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableServiceImpl;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The distinctions of a view's variables, through the beans that applicationContext.xml makes.
 */
class VariableDistinguishServiceTest {

    @Configuration
    @EnableTransactionManagement
    @ImportResource("classpath:database-context.xml")
    @Import({ AdvanceSearchVariableDaoImpl.class, AdvanceSearchVariableServiceImpl.class, MessageHelperBean.class,
            HibernateDistinctionEntityRepository.class, DistinctionMapper.class,
            DistinctionEntityRepositoryImpl.class, VariableDistinguishServiceImpl.class })
    static class Context {
        // Spring uses a bean named messageSource as the context's own message source; this one
        // holds no messages.
        @Bean
        StaticMessageSource messageSource() {
            return new StaticMessageSource();
        }
    }

    @Test
    void aDistinctionIsKeptOnlyForAVariableThatTheViewShows() {
        // Try-with-resources closes the context when the test ends, whether it passes or fails.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
            // The nanosecond suffix gives the view name and owner a new value on each run, so
            // repeated runs on the same database do not reuse them.
            String run = "h9d_" + System.nanoTime();
            UserSearchViewTable view = UserSearchViewTable.builder().viewName(run).userName(run).accessLevel(ViewAccessLevel.PUBLIC).build();
            // The view is saved in its own Hibernate transaction before anything else, which
            // assigns the id that view.getId() hands to every later call.
            TransactionWrapper.get().doInHibernateTransaction(session -> {
                session.save(view);
            });
            context.getBean(AdvanceSearchVariableService.class).addAdvanceSearchVariableForViewId(
                    new AdvanceVariableForm(new AdvanceSearchVariableTable(null, "state", "", null, null, "1", "on", null)), view.getId());
            VariableDistinguishService service = context.getBean(VariableDistinguishService.class);

            // Saving returns the new distinction's id, and the update keeps that id while changing
            // its value from "late" to "overdue" and its color from "red" to "blue".
            long id = service.saveDistinction(distinction("state", view.getId(), "late", "red"));
            service.updateDistinction(distinction("state", view.getId(), "overdue", "blue"), id);

            assertEquals("overdue", service.getVariableDistinguish(id).getVariableValue());
            // get(0) is meaningful because the view holds exactly one distinction at this point.
            assertEquals("blue", service.getVariableDistinguishTablesForView(view.getId()).get(0).getColor());
            assertThrows(AdvanceSearchVariableNotFoundException.class, () -> service.saveDistinction(distinction("amount", view.getId(), "1", "red")));
            // Replacing the view's distinctions drops the earlier one, so its id is no longer
            // found, and the single remaining distinction carries the value "new".
            service.replaceDistinctionsForView(view.getId(), List.of(distinction("state", view.getId(), "new", "green")));
            assertThrows(DistinctionNotFoundException.class, () -> service.getVariableDistinguish(id));
            assertEquals("new", service.getVariableDistinguishTablesForView(view.getId()).get(0).getVariableValue());
        }
    }

    /**
     * Every distinction built here has TEXT display type and BOLD format, and null for the last
     * two constructor arguments.
     */
    private static Distinction distinction(String variable, Long viewId, String value, String color) {
        return new Distinction(new VariableId(variable), VariableDistinguishDisplayType.TEXT, VariableDistinguishDisplayFormat.BOLD,
                new VariableValue(value), new ViewId(viewId), new DistinctionColor(color), null, null);
    }
}
