/*
 * Starts one Spring context holding the function, component, application, variable-setter and
 * validator beans. It registers the string functions and the annotated applications found under
 * one base package. The echo application is registered twice, under two sources, and the summary
 * of the second registration is kept. Most tests read an application declaration from JSON strings
 * (parameters, condition, error handler). They call the evaluator with a context map for process1
 * and activity1 that holds one string variable, code, set to "ABC". The last two tests drive a
 * variable setter under an active acceptance context, and a validator under an active validation
 * context, each deactivated in a finally block.
 */
package com.valdador.pwfl.workflow.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.declaration.ApplicationReader;
import com.valdador.pwfl.workflow.application.errorhandler.ApplicationErrorHandlerFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentParser;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorEvaluator;
import com.valdador.pwfl.workflow.form.validator.ValidatorEvaluatorImpl;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterEvaluator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterEvaluatorImpl;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.variable.ImmutableVariable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * An application of an activity's tool, as declared on the tool: registered from its class's
 * definition, its condition and parameters evaluated against the process's variables (calling
 * functions), then run; a failing one goes to its error handler. A form's variable setter runs the
 * same way, with the name of the action that accepts the activity.
 */
class ApplicationEvaluatorTest {

    /**
     * Filled by the echo application and the upper setter; the tests that assert on it clear it
     * first.
     */
    static final List<String> runs = new ArrayList<>();

    @com.valdador.pwfl.workflow.application.annotation.Application
    public static class EchoApplication {

        @Define
        public void definition(ApplicationDefinitionBuilder builder) {
            // Declares the id h5test-echo with one STRING parameter, text, which execute receives
            // through @Param.
            builder.id("h5test-echo").name("echo").parameter().id("text").type(Types.STRING).create();
        }

        public void execute(@Param("text") String text, ActivityContextMap context) {
            // The value "fail" makes the application throw, so the test can reach the declared
            // error handler.
            if ("fail".equals(text)) {
                throw new IllegalArgumentException("echo failed");
            }
            // Records process id and text, for example "process1:ABC".
            runs.add(context.getProcessId() + ":" + text);
        }
    }

    @Configuration
    @Import({ SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
            WorkflowComponentRegistryImpl.class, BuilderApplicationDefinitionStyle.class, ApplicationEvaluatorImpl.class,
            ApplicationErrorHandlerFactory.class, ApplicationReader.class, VariableSetterEvaluatorImpl.class,
            ValidatorEvaluatorImpl.class, MessageHelperBean.class })
    static class Context {

        @Bean
        public TranslatorRegistry translatorRegistry() {
            // Implements the registry through a dynamic proxy. forClass always returns the empty
            // translator. hashCode and equals use identity, so the proxy can sit in hash-based
            // collections. Every other method answers null.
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
            // Function calls in these tests are not observed.
            return FunctionListener.NO_OP;
        }
    }

    private static AnnotationConfigApplicationContext context;
    /**
     * Kept from the third registration, which repeats the echo application under another source.
     */
    private static RegistrationSummary summary;

    @BeforeAll
    static void register() {
        context = new AnnotationConfigApplicationContext(Context.class);
        // The condition and parameter tests call matchesRegexp, which this registration must
        // supply.
        context.getBean(FunctionRegistry.class).registerFunctions(
                new SimpleComponentDiscovery(List.of(StringFunctions.class.getName())), new BeanInstanceFactory(context));
        AnnotatedComponentDiscovery discovery = new AnnotatedComponentDiscovery(context,
                com.valdador.pwfl.workflow.application.annotation.Application.class);
        // The while-loop start application that the first test calls is expected to come from this
        // scan.
        discovery.setBasePackage("com.valdador.pwfl.activity.application");
        WorkflowComponentRegistry registry = context.getBean(WorkflowComponentRegistry.class);
        registry.registerComponents(discovery, new BeanInstanceFactory(context), new ComponentSource("plusworkflow", "PlusWorkflow"));
        SimpleComponentDiscovery echo = new SimpleComponentDiscovery(List.of(EchoApplication.class.getName()));
        // Registering the same class again under "other" is reported in the summary as a
        // duplicate, mapped to "test", the source that registered it first.
        registry.registerComponents(echo, new BeanInstanceFactory(context), new ComponentSource("test", "Test"));
        summary = registry.registerComponents(echo, new BeanInstanceFactory(context), new ComponentSource("other", "Other"));
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * Reads the declaration from the three JSON strings and calls the evaluator. Every call sees
     * the same variable code = "ABC".
     */
    private static ApplicationEvaluatorDto call(String id, String parameters, String condition, String errorHandler) {
        ApplicationReader reader = context.getBean(ApplicationReader.class);
        Map<String, Variable> variables = Map.of("code", new ImmutableVariable("code", "code", Types.STRING, Types.STRING, "ABC"));
        return context.getBean(ApplicationEvaluator.class).call(reader.readApplication(id, parameters, condition, errorHandler, false, ""),
                new ActivityContextMap("process1", "activity1", variables));
    }

    /**
     * Builds a matchesRegexp call on the variable code and a literal pattern. Against "ABC", "A.*"
     * gives true and "X.*" gives false.
     */
    private static String function(String regexp) {
        return "{\"name\":\"matchesRegexp\",\"parameters\":[{\"type\":\"variable\",\"value\":\"code\"},"
                + "{\"type\":\"string\",\"value\":\"" + regexp + "\"}]}";
    }

    /**
     * Wraps the call as a parameter value of type function, so it is evaluated when the parameters
     * are resolved.
     */
    private static String matches(String regexp) {
        return "{\"type\":\"function\",\"value\":" + function(regexp) + "}";
    }

    @Test
    void theStartLoopApplicationRunsWithItsParametersEvaluated() {
        // The loop name resolves to its literal string. The condition parameter resolves to the
        // Boolean result of its function, true because "ABC" matches "A.*".
        ApplicationEvaluatorDto result = call("whileLoopStartAppId", "{\"whileLoopStartAppParamLoopNameId\":{\"type\":\"string\",\"value\":\"loop1\"},"
                + "\"whileLoopStartAppParamConditionId\":" + matches("A.*") + "}", "{}", "{}");
        assertEquals("loop1", result.getResolvedInputParameters().get("whileLoopStartAppParamLoopNameId"));
        assertEquals(true, result.getResolvedInputParameters().get("whileLoopStartAppParamConditionId"));
    }

    @Test
    void anApplicationRunsOnlyWhenItsConditionHolds() {
        runs.clear();
        // The condition "X.*" does not match "ABC", so the application does not run and no
        // parameters are resolved.
        assertNull(call("h5test-echo", "{\"text\":{\"type\":\"string\",\"value\":\"no\"}}", "{\"value\":" + function("X.*") + "}", "{}")
                .getResolvedInputParameters());
        // An empty condition lets the application run. The text is taken from the variable code,
        // and the single recorded entry also shows that the earlier call did not run.
        call("h5test-echo", "{\"text\":{\"type\":\"variable\",\"value\":\"code\"}}", "{}", "{}");
        assertEquals(List.of("process1:ABC"), runs);
    }

    @Test
    void aFailingApplicationStopsWithTheDeclaredMessage() {
        // The application's own exception does not reach the caller: the STOP handler throws an
        // IllegalStateException carrying the evaluated user message.
        IllegalStateException stopped = assertThrows(IllegalStateException.class, () -> call("h5test-echo",
                "{\"text\":{\"type\":\"string\",\"value\":\"fail\"}}", "{}",
                "{\"type\":\"STOP\",\"userMessage\":{\"type\":\"string\",\"value\":\"stopped\"}}"));
        assertEquals("stopped", stopped.getMessage());
        // An id that nothing registered fails with ComponentNotRegisteredException.
        assertThrows(ComponentNotRegisteredException.class, () -> call("h5test-none", "{}", "{}", "{}"));
        assertEquals(Map.of("h5test-echo", "test"), summary.getDuplicatedComponents());
    }

    public static class UpperSetter {
        /**
         * Carries no annotation; the actionName argument receives the name given to
         * AcceptanceContext.activate, "accept" here.
         */
        public void execute(@Param("text") String text, String actionName) {
            runs.add(actionName + ":" + text.toUpperCase());
        }
    }

    @Test
    void aVariableSetterRunsWithTheAcceptingActionsName() throws Exception {
        runs.clear();
        // The definition is built by hand and registered together with the method and an instance,
        // bypassing discovery.
        ComponentDefinition definition = new ApplicationDefinitionBuilder(EmptyTranslator.INSTANCE).id("h5test-upper")
                .parameter().id("text").type(Types.STRING).create().build();
        ((WorkflowComponentRegistryImpl) context.getBean(WorkflowComponentRegistry.class)).registerComponent(
                new VariableSetter(definition, UpperSetter.class.getMethod("execute", String.class, String.class), new UpperSetter()),
                UpperSetter.class);
        // The button parser turns this JSON into the setter declaration: the id h5test-upper, with
        // text taken from the variable code.
        VariableSetterDeclaration declaration = new VariableSetterDeclaration(new ButtonComponentParser().deserialize(new ObjectMapper()
                .readTree("{\"id\":\"h5test-upper\",\"parameters\":{\"text\":{\"type\":\"variable\",\"value\":\"code\"}}}")));
        // Deactivated in the finally block so that a failing call does not leave the context
        // active for later tests.
        AcceptanceContext.activate("process1", "activity1", "accept");
        try {
            context.getBean(VariableSetterEvaluator.class).call(declaration, new ActivityContextMap("process1", "activity1",
                    Map.of("code", new ImmutableVariable("code", "code", Types.STRING, Types.STRING, "abc"))));
        } finally {
            AcceptanceContext.deactivate();
        }
        // The action name and the upper-cased variable value, "abc" becoming "ABC".
        assertEquals(List.of("accept:ABC"), runs);
    }

    @Test
    void aValidatorWhoseErrorMessageFailsIsReportedUnderItsIdAndThenLeft() throws Exception {
        // The validator's error message calls the function h5test.none, which no registration
        // supplies, so evaluating it fails.
        ValidatorDeclaration declaration = new ValidatorDeclaration(new ButtonComponentParser().deserialize(new ObjectMapper().readTree(
                "{\"id\":\"h5test-check\",\"error\":{\"message\":{\"type\":\"function\",\"value\":{\"name\":\"h5test.none\",\"parameters\":[]}}}}")));
        // activate returns the context, and its error collection is kept so it can be inspected
        // after deactivation.
        ValidationErrors errors = ValidationContext.activate("process1", "activity1", "accept", new ValidationErrors()).getValidationErrors();
        try {
            assertThrows(ValidatorEvaluatorException.class, () -> context.getBean(ValidatorEvaluator.class).call(declaration,
                    new ActivityContextMap("process1", "activity1", Map.of())));
        } finally {
            ValidationContext.deactivate();
        }
        // After the failure no validator is left as current, and the failure is recorded under the
        // validator's id.
        assertNull(errors.getCurrentValidator());
        assertEquals(Set.of("h5test-check"), errors.getErrorsByValidator().keySet());
    }
}
