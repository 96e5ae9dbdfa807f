/*
 * Builds a small Spring context with the component registry and the data chooser caller, registers
 * Cities from its annotated definition, and runs it through DataChooserCaller as a form would. The
 * declaration binds the chooser's country parameter to the form variable "land", and the caller
 * supplies the data method's arguments. The test then checks the page of rows and the total. It
 * also expects a declaration naming a chooser that was never registered to throw
 * IllegalStateException.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.ImmutableVariable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A data chooser registered from its class's definition and run for a form's query, its parameter
 * read from the form's variables.
 */
class DataChooserCallerTest {

    @com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser
    public static class Cities {

        @Define
        public void definition(DataChooserDefinitionBuilder builder) {
            // Declares one string parameter "country": parameter() opens its builder and create()
            // closes it.
            builder.id("h7test-cities").name("cities").parameter().id("country").type(Types.STRING).create();
        }

        public void data(ComponentQueryData query, DataChooserResult result, @Param("country") String country, ActivityContextMap context) {
            // Each row is "city;country;id". A row passes when its country matches exactly and its
            // city starts with the query text, case-sensitively. With NO and "B", Oslo fails the
            // prefix, Brest fails the country, and only Bergen remains.
            List<Map<String, Object>> rows = Stream.of("Oslo;NO;1", "Bergen;NO;2", "Brest;FR;3").map(row -> row.split(";"))
                    .filter(row -> row[1].equals(country) && row[0].startsWith(query.getQuery()))
                    .map(row -> Map.<String, Object>of("city", row[0], "id", Integer.valueOf(row[2]), "activity", context.getActivityId()))
                    .toList();
            // The page is cut to at most the limit, but the total counts every match. With 1 match
            // and a limit of 20, that gives 1 row and a total of 1.
            result.setData(rows.subList(0, Math.min(rows.size(), query.getPagination().getLimit())));
            result.setTotal(rows.size());
        }
    }

    /**
     * Imports only the beans that the registry and the caller need, plus the two stub beans below.
     */
    @Configuration
    @Import({ SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
            WorkflowComponentRegistryImpl.class, BuilderDataChooserDefinitionStyle.class, DataChooserCallerImpl.class })
    static class Context {

        @Bean
        public TranslatorRegistry translatorRegistry() {
            // A proxy stands in for the registry: forClass answers with EmptyTranslator, hashCode
            // and equals go by identity so the container can hold it, and every other method
            // returns null.
            return (TranslatorRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { TranslatorRegistry.class }, (proxy, method, args) -> switch (method.getName()) {
                        case "forClass" -> EmptyTranslator.INSTANCE;
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });
        }

        @Bean
        public FunctionListener functionListener() {
            return FunctionListener.NO_OP;
        }
    }

    @Test
    void theDeclaredChooserGivesThePageOfRowsForTheQuery() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
            // The discovery lists only Cities by name, and BeanInstanceFactory creates its
            // instances from this context.
            context.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(Cities.class.getName())),
                    new BeanInstanceFactory(context), new ComponentSource("test", "Test"));
            DataChooserDeclaration declaration = new DataChooserDeclaration("h7test-cities");
            // A VARIABLE value names a form variable, so country is resolved from the "land" entry
            // of the variables map.
            declaration.changeParameter("country", new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "land")));
            Map<String, Variable> variables = Map.of("land", new ImmutableVariable("land", "land", Types.STRING, Types.STRING, "NO"));
            // Sorts by city, starts at 0, takes at most 20 rows, and uses "B" as the query text.
            ComponentQueryData query = new ComponentQueryData(Pagination.create(new Sorter("city"), 0, 20), "B", null);

            // "act1" becomes the activity id that Cities puts into each row.
            DataChooserResult result = context.getBean(DataChooserCaller.class).call("city", "proc1", "act1", declaration, query, variables);
            // The test expects Cities' Integer id 2 back as the string "2".
            assertEquals(List.of(Map.of("city", "Bergen", "id", "2", "activity", "act1")), result.getData());
            assertEquals(1, result.getTotal());

            // "h7test-none" was never registered.
            assertThrows(IllegalStateException.class, () -> context.getBean(DataChooserCaller.class)
                    .call("city", "proc1", "act1", new DataChooserDeclaration("h7test-none"), query, variables));
        }
    }
}
