/*
 * Builds an annotation-config context over the shared database configuration, holding the view
 * service, search-variable DAO, database helper, form-model builder, mapper and provider, and
 * checks the provider's two paths. When the view carries a stored JSON model, that model is parsed
 * and the view is not looked up. When it carries none, the provider reads the view's stored
 * search-variable rows by id. So the first test saves a view and its rows in one Hibernate
 * transaction, and then passes only the id. A view with neither a model nor a stored row is
 * refused.
 */
package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDaoImpl;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.internal.ViewServiceImpl;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * A view's search form model: the one stored with the view, or else one built from the view's
 * stored search variables, each header variable in its fixed slot, a range where a second value
 * asks for one, the extras apart.
 */
class SearchFormModelProviderTest {

    /**
     * Header variable names saved for the view, one row each; most keep an empty value, position 1
     * and no active flag, and only a few are changed before saving.
     */
    private static final String[] HEADERS = { "processType", "procName", "procDescr", "procInitiator", "procStateSelect",
            "realizationPercent", "procStart", "procFinish", "processDeadline", "taskName", "taskStateSelect", "taskUser",
            "taskStart", "taskFinish", "taskDeadline", "onlyActiveTask", "onlyLoggedUserTask", "procDefId", "taskDeadlineName" };

    /**
     * Transaction management is enabled, so the imported services' transactional methods run in
     * transactions on the database configuration imported from XML.
     */
    @Configuration
    @EnableTransactionManagement
    @ImportResource("classpath:database-context.xml")
    @Import({ ViewServiceImpl.class, AdvanceSearchVariableDaoImpl.class, AdvanceProcessSearchDBHelperImpl.class, SearchFormModelBuilder.class,
            ViewVariablesToSearchModelMapper.class, SearchFormModelProviderImpl.class })
    static class Context {
        @Bean
        SystemPropertiesBean systemPropertiesBean() {
            // The system-properties proxy gives a value only for getLong with STRUTS_FORM_SIZE,
            // namely 40; every other call, including other getLong keys, returns null, while
            // hashCode and equals are answered so the container can hold the bean.
            return (SystemPropertiesBean) Proxy.newProxyInstance(SystemPropertiesBean.class.getClassLoader(),
                    new Class<?>[] { SystemPropertiesBean.class }, (proxy, method, args) -> switch (method.getName()) {
                        case "hashCode" -> 0;
                        case "equals" -> proxy == args[0];
                        case "getLong" -> args[0] == DefinedSystemParameter.STRUTS_FORM_SIZE ? 40L : null;
                        default -> null;
                    });
        }
    }

    /**
     * The view name and owner for this run, distinct per run through the nanosecond stamp.
     */
    private static final String RUN = "h5sf_" + System.nanoTime();
    private static AnnotationConfigApplicationContext context;
    private static SearchFormModelProvider provider;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Context.class);
        provider = context.getBean(SearchFormModelProvider.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aViewWithoutAStoredModelGetsOneFromItsSearchVariables() throws Exception {
        // A public view named and owned by the run name; its id exists only after save, which is
        // why the variable rows are built inside the same transaction.
        UserSearchViewTable view = UserSearchViewTable.builder().viewName(RUN).userName(RUN).accessLevel(ViewAccessLevel.PUBLIC).build();
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(view);
            for (String header : HEADERS) {
                // Each header row refers to the view by its id as a string and starts empty, at
                // position 1 and inactive; the switch below changes only the rows that the
                // assertions read.
                AdvanceSearchVariableTable variable = AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId()))
                        .name(header).value("").position("1").active("").build();
                switch (header) {
                    // procName gets a value, an active flag of on and position 3, expected back as
                    // the value, a shown column and position 3.
                    case "procName" -> { variable.setValue("Faktura"); variable.setActive("on"); variable.setPosition("3"); }
                    // taskStart gets a second value with no search mode set; the created-date
                    // field is expected back as an active range whose upper bound is that second
                    // value.
                    case "taskStart" -> { variable.setValue("2026-01-01"); variable.setValue2("2026-02-01"); }
                    // taskFinish also has a second value, but in SINGLE mode, so its finished-date
                    // field is expected to have no range.
                    case "taskFinish" -> { variable.setSearchMode(SearchMode.SINGLE); variable.setValue2("2026-03-01"); }
                    // onlyActiveTask with value on is expected to set the only-activities-to-open
                    // flag.
                    case "onlyActiveTask" -> variable.setValue("on");
                    default -> { }
                }
                session.save(variable);
            }
            // One extra row, the documents preview, active at position 2, is expected in the
            // extras model as a shown attached-documents column; the allow-attach extra has no
            // row, so it stays null.
            session.save(AdvanceSearchVariableTable.builder().viewid(String.valueOf(view.getId()))
                    .name("extra-process-search-documents-preview").active("on").position("2").build());
        });

        // Only the id is set and no JSON is given, so the model has to be built from the rows
        // saved above.
        SearchFormModelDto model = provider.getSearchFormModelFromView(ViewDto.builder().id(view.getId()).build());

        ValueSearchModelDto name = model.getProcessDetailsSearchModel().getName();
        assertEquals("Faktura", name.getValue());
        assertTrue(name.getExtraValueSearchModel().isShowColumn());
        assertEquals(3, name.getExtraValueSearchModel().getPosition());
        ValueSearchModelDto started = model.getActivityDetailsSearchModel().getCreatedDate();
        assertTrue(started.isRangeActive());
        assertEquals("2026-02-01", started.getTo());
        assertFalse(model.getActivityDetailsSearchModel().getFinishedDate().isRangeActive());
        assertTrue(model.getActivityDetailsSearchModel().isOnlyActivitiesToOpen());
        // No process-variable rows were saved, so the variables list comes back empty.
        assertTrue(model.getProcessVariablesSearchModel().getVariables().isEmpty());
        assertTrue(model.getExtrasSearchModel().getShowAttachedDocuments().getExtraValueSearchModel().isShowColumn());
        assertNull(model.getExtrasSearchModel().getAllowAttachDocuments());
    }

    @Test
    void aStoredModelIsReadAndAnUnknownViewRefused() throws Exception {
        // Id -1 with stored JSON: the JSON alone is expected to give the model, carrying its
        // definition id through.
        SearchFormModelDto stored = provider.getSearchFormModelFromView(ViewDto.builder().id(-1L)
                .searchFormModel("{\"processVariablesSearchModel\":{\"processDefinitionId\":\"pkg#1#proc\"}}").build());
        assertEquals("pkg#1#proc", stored.getProcessVariablesSearchModel().getProcessDefinitionId());

        // The same id without JSON has no view behind it, so the lookup throws
        // ViewDoesNotExistException.
        assertThrows(ViewDoesNotExistException.class, () -> provider.getSearchFormModelFromView(ViewDto.builder().id(-1L).build()));
    }
}
