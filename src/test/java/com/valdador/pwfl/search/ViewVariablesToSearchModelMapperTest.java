package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A view's stored search variables become its search form model: each header variable in its
 * fixed slot, a range where a second value or a number type asks for one, the extras apart.
 */
class ViewVariablesToSearchModelMapperTest {

    private static final String[] HEADERS = { "processType", "procName", "procDescr", "procInitiator", "procStateSelect",
            "realizationPercent", "procStart", "procFinish", "processDeadline", "taskName", "taskStateSelect", "taskUser",
            "taskStart", "taskFinish", "taskDeadline", "onlyActiveTask", "onlyLoggedUserTask", "procDefId", "taskDeadlineName" };

    @Test
    void storedViewVariablesFillTheirSlotsOfTheSearchForm() {
        SystemPropertiesBean properties = (SystemPropertiesBean) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SystemPropertiesBean.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "hashCode" -> 0;
                    case "equals" -> proxy == args[0];
                    case "getLong" -> args[0] == DefinedSystemParameter.STRUTS_FORM_SIZE ? 40L : null;
                    default -> null;
                });
        List<AdvanceSearchVariableTable> stored = new ArrayList<>();
        for (String header : HEADERS) {
            stored.add(AdvanceSearchVariableTable.builder().name(header).value("").position("1").active("").build());
        }
        stored.get(1).setValue("Faktura");
        stored.get(1).setActive("on");
        stored.get(1).setPosition("3");
        stored.get(12).setValue("2026-01-01");
        stored.get(12).setValue2("2026-02-01");
        stored.get(13).setSearchMode(SearchMode.SINGLE);
        stored.get(13).setValue2("2026-03-01");
        stored.get(15).setValue("on");
        stored.add(AdvanceSearchVariableTable.builder().name("extra-process-search-documents-preview").active("on").position("2").build());

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(SystemPropertiesBean.class, () -> properties);
            context.register(SearchFormModelBuilder.class, ViewVariablesToSearchModelMapper.class);
            context.refresh();
            SearchFormModelDto model = context.getBean(ViewVariablesToSearchModelMapper.class).map(stored);

            ValueSearchModelDto name = model.getProcessDetailsSearchModel().getName();
            assertEquals("Faktura", name.getValue());
            assertTrue(name.getExtraValueSearchModel().isShowColumn());
            assertEquals(3, name.getExtraValueSearchModel().getPosition());
            ValueSearchModelDto started = model.getActivityDetailsSearchModel().getCreatedDate();
            assertTrue(started.isRangeActive());
            assertEquals("2026-02-01", started.getTo());
            assertFalse(model.getActivityDetailsSearchModel().getFinishedDate().isRangeActive());
            assertTrue(model.getActivityDetailsSearchModel().isOnlyActivitiesToOpen());
            assertTrue(model.getProcessVariablesSearchModel().getVariables().isEmpty());
            assertTrue(model.getExtrasSearchModel().getShowAttachedDocuments().getExtraValueSearchModel().isShowColumn());
            assertNull(model.getExtrasSearchModel().getAllowAttachDocuments());
        }
    }
}
