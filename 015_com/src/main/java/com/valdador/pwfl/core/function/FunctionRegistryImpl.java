/*
 * Keeps the name-to-function map behind FunctionRegistry: registerFunctions discovers classes
 * through a ComponentDiscovery, has FunctionFactory build functions from an instance of each,
 * validates them all, then stores or merges them one by one and undoes its own work if a store
 * fails. A function whose name is already present has its overrides merged into the stored
 * instance instead of replacing it, provided no parameter signature clashes. Lookups read the
 * ConcurrentMap directly, while additions go through the synchronized registerFunction.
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

/**
 * Implementation of {@link FunctionRegistry}.
 */
@Component
public class FunctionRegistryImpl implements FunctionRegistry {

    /**
     * A letter first, then letters, digits or underscores in any case: "sum_2" and "Sum" pass,
     * while "2sum" and "my-fn" fail.
     */
    private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9_]*$", Pattern.CASE_INSENSITIVE);

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final FunctionFactory functionFactory;

    private ApplicationContext applicationContext;

    /**
     * One Function per name; merged overrides live inside the stored instance, not as separate
     * entries.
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
        // Discovery stops at the first class that fails, so nothing is validated or registered
        // when any class is invalid.
        Multimap<Class<?>, Function> discovered = discoverFunctions(strategy, instanceFactory);
        // Every function is validated before any is registered or merged.
        for (Function function : discovered.values()) {
            try {
                validateFunction(function);
            } catch (Exception e) {
                throw new FunctionsException("Function registration failed for [" + function + "]", e);
            }
        }
        // Values may include two functions with the same name from different classes;
        // registerFunction merges the later one into the earlier.
        for (Function function : discovered.values()) {
            try {
                registerFunction(function);
                registered.add(function);
            } catch (Exception e) {
                // Undo; a function merged into another stored instance has its overrides taken
                // out of it again.
                for (Function fn : registered) {
                    // The identity check matches unregisterFunction, whose remove(name, fn) does
                    // nothing unless this exact instance is the stored value.
                    Function stored = functions.get(fn.getName());
                    if (stored != null && stored != fn) {
                        fn.getOverrides().forEach(stored::removeOverride);
                    } else {
                        unregisterFunction(fn);
                    }
                }
                // Only functions already in the registered list are rolled back; the one that
                // failed is not in that list.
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
                discovered.putAll(clazz, functionFactory.createFunctions(clazz, instanceFactory.createInstance(clazz)));
            } catch (Exception e) {
                throw new FunctionsException("Invalid functions definition in [" + clazz.getName() + "] class", e);
            }
        }
        return discovered;
    }

    /**
     * Synchronized, so the get-then-put for a name cannot interleave with another registration;
     * validateFunction runs here too, so direct callers get the same name and override checks.
     */
    public synchronized void registerFunction(Function function) {
        Assert.notNull(function);
        validateFunction(function);
        Function registeredFunction = functions.get(function.getName());
        if (registeredFunction != null) {
            tryMergeOverrides(function, registeredFunction);
            functions.put(registeredFunction.getName(), registeredFunction);
            logger.info("Function [" + function.getName() + "] has been merged and registered in registry");
        } else {
            functions.put(function.getName(), function);
            logger.info("Function [" + function.getName() + "] has been registered in registry");
        }
    }

    /**
     * Works in two passes, checking every incoming override against the stored signatures before
     * adding any, so a clash leaves the stored function unchanged. If the stored function already
     * has an override for types (A, B), an incoming pair (A, B) and (C) throws
     * FunctionAlreadyRegisteredException and neither is added.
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

    /**
     * Checks only the name format and a non-empty override list; signature clashes surface later
     * in tryMergeOverrides.
     */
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
        if (functions.remove(function.getName(), function)) {
            logger.info("Function [{}] has been removed from registry", function);
        }
    }

    @Override
    public List<Function> getFunctions() {
        // A snapshot, so later registrations do not appear in a list already handed out.
        return ImmutableList.copyOf(functions.values());
    }

    @Override
    public Function getFunction(String name) throws FunctionNotFoundException {
        // Lookup is case-sensitive, so "Sum" and "sum" are separate entries even though both pass
        // the case-insensitive name pattern.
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
