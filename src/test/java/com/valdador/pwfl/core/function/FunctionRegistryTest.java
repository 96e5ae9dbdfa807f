/*
 * Builds a function registry over an empty, refreshed Spring context, with a function factory
 * whose translator registry is a proxy and whose listener does nothing. TestFunctions is
 * registered once before all tests, so both tests share the registry and the two overrides of
 * h5test.add. The second test makes refused registrations and checks that the registry is left
 * with the same two overrides. The first test therefore gives the same results whichever test runs
 * first.
 */
package com.valdador.pwfl.core.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.EmptyTranslator;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Functions are read from a @Functions class that a discovery finds, registered by name, and called
 * with their arguments bound to the method's parameters by position.
 */
class FunctionRegistryTest {

    /**
     * Two methods with one function name but different parameter types become two overrides of a
     * single function.
     */
    @Functions
    public static class TestFunctions {

        @com.valdador.pwfl.core.function.annotation.Function("h5test.add")
        public Long add(Long a, Long b) {
            return a + b;
        }

        @com.valdador.pwfl.core.function.annotation.Function("h5test.add")
        public String add(String a, String b) {
            return a + b;
        }
    }

    /**
     * An override with one parameter, which differs from both in TestFunctions, so it can be
     * merged before a duplicate is found.
     */
    @Functions
    public static class MergedFunctions {

        @com.valdador.pwfl.core.function.annotation.Function("h5test.add")
        public Long add(Long a) {
            return a;
        }
    }

    private static GenericApplicationContext context;
    private static FunctionRegistryImpl registry;

    @BeforeAll
    static void register() {
        context = new GenericApplicationContext();
        // A GenericApplicationContext has to be refreshed before beans can be taken from it.
        context.refresh();
        // Every call on this proxy returns EmptyTranslator.INSTANCE, so only methods whose return
        // type accepts that object can be called without a ClassCastException.
        TranslatorRegistry translators = (TranslatorRegistry) java.lang.reflect.Proxy.newProxyInstance(
                FunctionRegistryTest.class.getClassLoader(), new Class<?>[] { TranslatorRegistry.class },
                (proxy, method, args) -> EmptyTranslator.INSTANCE);
        registry = new FunctionRegistryImpl(new FunctionFactory(translators, FunctionListener.NO_OP), context);
        // The discovery is given class names, and the instance factory creates the function
        // objects through the context.
        registry.registerFunctions(new SimpleComponentDiscovery(List.of(TestFunctions.class.getName())),
                new BeanInstanceFactory(context));
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void aRegisteredFunctionIsCalledByTheOverrideThatItsArgumentsMatch() {
        JavaFunction add = (JavaFunction) registry.getFunction("h5test.add");
        // 2L and 3L pick the Long override, which returns 5.
        assertEquals(5L, (Long) add.call(2L, 3L));
        // Two strings pick the String override, which concatenates them.
        assertEquals("ab", add.call("a", "b"));
        // No override takes a single Boolean, so the call fails.
        assertThrows(FunctionCallException.class, () -> add.call(true));
        // Both overloads name their first parameter a, so this holds whichever override is listed
        // first.
        assertEquals("a", add.getOverrides().get(0).getParameters().get(0).getId());
    }

    @Test
    void aSecondRegistrationOfTheSameOverridesIsRefusedAndUndone() {
        // Registering the same class again repeats both signatures and is refused.
        assertThrows(FunctionsException.class, () -> registry.registerFunctions(
                new SimpleComponentDiscovery(List.of(TestFunctions.class.getName())), new BeanInstanceFactory(context)));
        assertEquals(2, registry.getFunction("h5test.add").getOverrides().size());
        // an override merged before the refused one is taken out again
        assertThrows(FunctionsException.class, () -> registry.registerFunctions(new SimpleComponentDiscovery(
                List.of(MergedFunctions.class.getName(), TestFunctions.class.getName())), new BeanInstanceFactory(context)));
        // Back to two overrides, so the merged one was taken out when the registration failed.
        assertEquals(2, registry.getFunction("h5test.add").getOverrides().size());
        assertThrows(FunctionNotFoundException.class, () -> registry.getFunction("h5test.none"));
        // isRegistered answers false for an unknown name where getFunction throws.
        assertFalse(registry.isRegistered("h5test.none"));
    }
}
