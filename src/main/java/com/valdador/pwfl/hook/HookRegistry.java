/*
 * Finds every HookProcessor bean at startup and maps each one to the hook interface named by its
 * HookType annotation. Each processor is then given the sorted system hook beans of that
 * interface. Plugins later add or drop hooks through the processor whose interface their
 * implementation matches, and callers fetch a processor by interface with invoke. The map is
 * filled once in register and only read by the other methods.
 */
package com.valdador.pwfl.hook;

import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.HookType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.OrderComparator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Engine component, which is holding all available hooks.
 */
@Component
public class HookRegistry {

    private static final Logger log = LoggerFactory.getLogger(HookRegistry.class);

    @Autowired
    private ApplicationContext applicationContext;

    private Map<Class<?>, HookProcessor<?>> hookProcessors;

    @PostConstruct
    public void register() {
        hookProcessors = new HashMap<>();
        Map<String, HookProcessor> processors = applicationContext.getBeansOfType(HookProcessor.class);
        for (String processorKey : processors.keySet()) {
            HookProcessor processor = processors.get(processorKey);
            Class<?> hookClass = resolveProcessorHookClass(processorKey, processor);
            // put returns the previous value, so a second processor for the same hook interface is
            // rejected instead of silently replacing the first.
            if (hookProcessors.put(hookClass, processor) != null) {
                throw new IllegalStateException(String.format("Inny procesor dla klasy '%s' został już zarejestrowany.", hookClass));
            }
            initProcessor(hookClass, processor);
        }
    }

    private Class<?> resolveProcessorHookClass(String processorKey, HookProcessor processor) {
        HookType type = AnnotationUtils.findAnnotation(processor.getClass(), HookType.class);
        if (type == null) {
            throw new IllegalArgumentException(String.format("Klasa procesora '%s' nie posiada adnotacji 'HookType'.", processorKey));
        }
        Class<?> hookClass = type.value();
        // The processor must itself implement the hook interface, since invoke hands it out typed
        // as that interface.
        if (!hookClass.isAssignableFrom(processor.getClass())) {
            throw new IllegalArgumentException(String.format("Klasa procesora '%s' nie implementuje interfejsu podanego w adnotacji.", processorKey));
        }
        return hookClass;
    }

    public void registerPluginHooks(String pluginKey, Collection<Object> hookImplementations) {
        hookImplementations.forEach(hookImplementation -> {
            Class<?> hookImplementationClass = hookImplementation.getClass();
            // Picks the first processor whose interface the implementation implements. If several
            // match, HashMap iteration order decides which one gets the hook.
            HookProcessor<?> processor = hookProcessors.entrySet().stream()
                    .filter(entry -> entry.getKey().isAssignableFrom(hookImplementationClass))
                    .map(Map.Entry::getValue)
                    .findFirst().orElseThrow(() ->
                            new IllegalArgumentException("Cannot find hook processor for class " + hookImplementationClass));
            processor.addPluginHook(pluginKey, hookImplementation);
        });
    }
    
    public void invalidatePluginHooks(String pluginKey) {
        // Each processor is asked to drop the plugin's hooks, whether or not it holds any.
        hookProcessors.values().forEach(processor -> processor.invalidateForPlugin(pluginKey));
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(Class<T> hookClass) {
        // The processor is returned cast to the hook interface, which resolveProcessorHookClass
        // checked it implements.
        T processor = (T) hookProcessors.get(hookClass);
        log.debug("Invoke hook processor '{}'", processor.getClass().getName());
        return processor;
    }

    @SuppressWarnings("unchecked")
    private <T> void initProcessor(Class<T> hookClass, HookProcessor<T> processor) {
        List<T> hooks = new ArrayList<>();
        // Because each processor implements its hook interface, this lookup also returns the
        // processor bean itself.
        Map<String, T> allHooks = applicationContext.getBeansOfType(hookClass);
        for (String key : allHooks.keySet()) {
            T hook = allHooks.get(key);
            Hook ha = AnnotationUtils.findAnnotation(hook.getClass(), Hook.class);
            // A bean without Hook is allowed only if it carries HookType, which is how the
            // processor found above is skipped. Any other unannotated bean fails startup.
            if (ha == null) {
                HookType ht = AnnotationUtils.findAnnotation(hook.getClass(), HookType.class);
                if (ht == null) {
                    throw new IllegalArgumentException(String.format("Klasa hooka '%s' nie posiada adnotacji 'Hook'.", key));
                }
            } else {
                hooks.add(hook);
            }
        }
        // Ordering follows Spring's Ordered interface, and hooks that do not implement it sort
        // last.
        OrderComparator.sort(hooks);
        processor.initSystemHooks(hooks);
    }

}
