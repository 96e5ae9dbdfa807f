/*
 * Keeps one function per name in a concurrent map and fills it in batches found by a component
 * discovery strategy. registerFunctions has discoverFunctions build every class's functions,
 * validates all of them, then passes each to registerFunction. registerFunction stores a new name,
 * or merges the overrides into the function already held under that name. A failing batch is
 * undone before its exception leaves. Lookups read the map directly, while registerFunction is
 * synchronized.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.type.Type;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class FunctionRegistryImpl implements FunctionRegistry {

    /**
     * A name must start with a letter and go on with letters, digits, underscores or dots, in
     * either case. So "Sum.total_2" passes, while "2sum", "my-fn" and an empty name fail.
     */
    private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile(
            "^[a-z][a-z0-9_.]*$", Pattern.CASE_INSENSITIVE);
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final FunctionFactory functionFactory;
    private ApplicationContext applicationContext;
    /**
     * Keyed by function name, with at most one instance per name.
     */
    private ConcurrentMap<String, Function> functions = Maps.newConcurrentMap();

    @Autowired
    public FunctionRegistryImpl(FunctionFactory functionFactory, ApplicationContext applicationContext) {
        this.functionFactory = functionFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public Multimap<Class<?>, Function> registerFunctions(ComponentDiscovery strategy, InstanceFactory instanceFactory) {
        Assert.notNull(strategy, "Discovery strategy must not be null");

        List<Function> registered = Lists.newArrayList();
        // Every class's functions are built before anything touches the map, so a class that fails
        // to build ends the call with the registry unchanged.
        Multimap<Class<?>, Function> discovered = discoverFunctions(strategy, instanceFactory);
        // Every function is validated before any is registered or merged.
        for (Function function : discovered.values()) {
            try {
                validateFunction(function);
            } catch (Exception e) {
                throw new FunctionsException("Function registration failed for [" + function + "]", e);
            }
        }
        for (Function function : discovered.values()) {
            try {
                registerFunction(function);
                registered.add(function);
            } catch (Exception e) {
                // Rollback covers only this call's successes, and in the same order. A function
                // merged into another stored instance has its overrides taken out of it again;
                // unregisterFunction removes an entry only while the map still holds that same
                // instance.
                for (Function fn : registered) {
                    Function stored = functions.get(fn.getName());
                    if (stored != null && stored != fn) {
                        fn.getOverrides().forEach(stored::removeOverride);
                    } else {
                        unregisterFunction(fn);
                    }
                }
                throw new FunctionsException("Function registration failed for [" + function + "]", e);
            }
        }
        logger.info("Registered {} functions discovered using [{}]", discovered.size(), strategy);
        return discovered;
    }

    private Multimap<Class<?>, Function> discoverFunctions(ComponentDiscovery strategy, InstanceFactory instanceFactory) {
        Multimap<Class<?>, Function> discovered = ArrayListMultimap.create();
        Set<Class<?>> classes = strategy.discoverComponentsClasses();
        for (Class<?> clazz : classes) {
            logger.info("Creating functions defined in class [{}]", clazz.getName());
            try {
                // The class is instantiated through the given factory, and the function factory
                // gets both the class and that instance; putAll keeps the functions in the order
                // the factory returned them.
                discovered.putAll(clazz, functionFactory.createFunctions(clazz, instanceFactory.createInstance(clazz)));
            } catch (Exception e) {
                // A failure in instantiation or in building the functions carries the class name
                // and stops discovery of the remaining classes.
                throw new FunctionsException("Invalid functions definition in [" + clazz.getName() + "] class", e);
            }
        }
        return discovered;
    }

    /**
     * Synchronized so that the lookup, the conflict check and the store form one step between
     * concurrent registrations of the same name.
     */
    public synchronized void registerFunction(Function function) {
        Assert.notNull(function);

        validateFunction(function);
        Function registeredFunction = functions.get(function.getName());
        if (registeredFunction != null) {
            // On a name clash the stored instance stays in the map and gains the new overrides;
            // the new Function object itself is never stored.
            tryMergeOverrides(function, registeredFunction);
            functions.put(registeredFunction.getName(), registeredFunction);
            logger.info("Function [" + function.getName() + "] has been merged and registered in registry");
        } else {
            functions.put(function.getName(), function);
            logger.info("Function [" + function.getName() + "] has been registered in registry");
        }
    }

    /**
     * Every override is checked before any is added, so a conflict leaves the stored function as
     * it was. The lookup passes no return type, so for a JavaFunction, overrides with equal
     * parameter types clash even when their return types differ. If the stored function takes (A,
     * B), merging any override taking (A, B) throws FunctionAlreadyRegisteredException.
     */
    private void tryMergeOverrides(Function function, Function registeredFunction) {
        List<FunctionOverride> overridesToMerge = function.getOverrides();
        for (FunctionOverride override : overridesToMerge) {
            Type<?>[] parameterTypes = override.getParameterTypes();
            if (registeredFunction.getOverride(parameterTypes) != null) {
                throw new FunctionAlreadyRegisteredException(function);
            }
        }
        for (FunctionOverride override : overridesToMerge) {
            registeredFunction.addOverride(override);
        }
    }

    private void validateFunction(Function function) {
        if (!FUNCTION_NAME_PATTERN.matcher(function.getName()).matches()) {
            throw new InvalidFunctionException(function, "function name does not match pattern " + FUNCTION_NAME_PATTERN.pattern());
        }
        if (function.getOverrides().isEmpty()) {
            throw new InvalidFunctionException(function, "function does not have any overrides");
        }
    }

    @Override
    public void unregisterFunction(Function function) {
        Assert.notNull(function);

        // The key-and-value remove is atomic on the concurrent map; when nothing matched, the call
        // returns without logging.
        if (functions.remove(function.getName(), function)) {
            logger.info("Function [{}] has been removed from registry", function);
        }
    }

    @Override
    public List<Function> getFunctions() {
        return ImmutableList.copyOf(functions.values());
    }

    @Override
    public Function getFunction(String name) throws FunctionNotFoundException {
        // A missing name throws FunctionNotFoundException instead of returning null; isRegistered
        // tests for a name without throwing.
        Function fn = functions.get(name);
        if (fn != null) {
            return fn;
        }
        throw new FunctionNotFoundException(name);
    }

    public boolean isRegistered(String name) {
        return functions.containsKey(name);
    }
}
