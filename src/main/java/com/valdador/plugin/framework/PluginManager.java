/*
 * Loads plugins once the host's Spring context has refreshed. Module types come first from every
 * ModuleRegistrar bean. Then each entry of the bundled plugins directory, in sorted path order,
 * gets its own class loader, descriptor, child context and modules. Every loaded plugin is kept
 * with its module list, even when starting it failed, so getModules can serve the modules of
 * enabled plugins and destroy can shut every context down. A failure in one plugin is logged and
 * marks only that plugin FAILED.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.support.PluginContextBuilder;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.framework.support.processor.PluginProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Loads the plugins of the host when its context has started: the module types come from the
 * ModuleRegistrar beans, the plugins from the host's bundled plugins directory (each a folder or
 * jar with a plugin.xml), and each plugin gets a context of its own, with its annotated classes, and
 * its modules enabled.
 */
@Component
public class PluginManager implements ModuleAccessor, ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    /**
     * Filled again on each refresh of the host context; registerModule accepts the same name and
     * class a second time, so a repeated refresh does not throw.
     */
    private final ModuleFactory moduleFactory = new ModuleFactory();
    /**
     * Keyed by Plugin identity, because Plugin does not override equals or hashCode; iteration
     * order is not defined, which is why getModules sorts by key.
     */
    private final Map<Plugin, List<ModuleSupport<?>>> plugins = new ConcurrentHashMap<>();
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The contexts of the plugins publish to this one as well.
        if (event.getApplicationContext() != applicationContext) {
            // Without this check, each plugin context's refresh would reach this listener and
            // start loading all plugins again.
            return;
        }
        // Registrars run before any plugin is read, so every descriptor element can be matched to
        // a module type.
        applicationContext.getBeansOfType(ModuleRegistrar.class).values().forEach(registrar -> registrar.registerModules(moduleFactory));
        // Nothing loads when there is no Host bean, when it gives no directory, or when the path
        // is not a directory.
        applicationContext.getBeanProvider(Host.class).ifAvailable(host -> host.bundledPluginsDirectory()
                .filter(Files::isDirectory)
                .ifPresent(this::loadPlugins));
    }

    void loadPlugins(Path directory) {
        try (Stream<Path> entries = Files.list(directory)) {
            // Sorting gives a stable load order, for example a-plugin.jar before b-plugin;
            // loadPlugin catches its own errors, so one bad entry does not stop the rest.
            entries.sorted().forEach(this::loadPlugin);
        } catch (IOException e) {
            log.error("Could not read plugins directory [{}]", directory, e);
        }
    }

    /**
     * Returns null when the entry has no descriptor or it cannot be read. Otherwise it returns the
     * plugin, which is ENABLED or FAILED.
     */
    Plugin loadPlugin(Path location) {
        URLClassLoader classLoader = null;
        PluginDescriptor descriptor;
        try {
            // The host's class loader is the parent, so plugin classes can use the host's classes.
            classLoader = new URLClassLoader(new URL[] {location.toUri().toURL()}, applicationContext.getClassLoader());
            // findResource searches only this loader's own URL, not its parents, so the host's own
            // plugin.xml is never taken for the plugin's.
            URL descriptorUrl = classLoader.findResource(PluginDescriptor.FILE_NAME);
            if (descriptorUrl == null) {
                log.warn("Skipping [{}]: it has no {}", location, PluginDescriptor.FILE_NAME);
                // No Plugin is created, so nothing else holds this class loader and it is closed
                // here.
                closeQuietly(classLoader);
                return null;
            }
            try (InputStream stream = descriptorUrl.openStream()) {
                descriptor = PluginDescriptor.read(stream);
            }
        } catch (IOException | RuntimeException e) {
            log.error("Could not read plugin [{}]", location, e);
            // classLoader is still null when building the URL or the loader itself threw.
            closeQuietly(classLoader);
            return null;
        }
        Plugin plugin = new Plugin(descriptor, classLoader, new PluginContext(applicationContext, classLoader));
        List<ModuleSupport<?>> modules = new ArrayList<>();
        // Registered before starting, so a plugin that fails to start is still tracked and destroy
        // still closes its context.
        plugins.put(plugin, modules);
        try {
            startPlugin(plugin, modules, location);
            // Reached only after every module's enable returned.
            plugin.setState(Plugin.PluginState.ENABLED);
            log.info("Plugin [{}] enabled with {} modules", plugin.getKey(), modules.size());
        } catch (RuntimeException | IOException e) {
            // Modules already enabled were disabled by startPlugin; failures before enabling, such
            // as an unknown module type, leave no module enabled.
            plugin.setState(Plugin.PluginState.FAILED);
            log.error("Plugin [{}] failed to start", plugin.getKey(), e);
        }
        return plugin;
    }

    /**
     * The order matters: processors, module creation and init, context builders, the class scan,
     * then refresh. Bean definitions can only be added before the single refresh of the
     * GenericApplicationContext.
     */
    private void startPlugin(Plugin plugin, List<ModuleSupport<?>> modules, Path location) throws IOException {
        applicationContext.getBeansOfType(PluginProcessor.class).values().forEach(processor -> processor.processBeforeInitialization(plugin));
        for (ModuleDefinition definition : plugin.getPluginDescriptor().getModuleDefinitions()) {
            // An element with no registered type fails the whole plugin.
            Class<? extends Module> type = moduleFactory.getModuleType(definition.getName())
                    .orElseThrow(() -> new PluginsException("Unknown module type <" + definition.getName() + ">"));
            // Created and autowired by the host's bean factory, not the plugin's, which is not
            // refreshed yet. A registered type that is not a ModuleSupport fails with
            // ClassCastException and marks the plugin FAILED.
            ModuleSupport<?> module = (ModuleSupport<?>) applicationContext.getAutowireCapableBeanFactory().createBean(type);
            module.init(plugin, definition);
            modules.add(module);
        }
        for (ModuleSupport<?> module : modules) {
            // Builders add to the plugin's context before the refresh below, when that is still
            // possible.
            if (module instanceof PluginContextBuilder builder) {
                builder.buildContext(plugin.getContext());
            }
        }
        registerPluginClasses(plugin, location);
        // Refresh also publishes a ContextRefreshedEvent to the host context, which
        // onApplicationEvent ignores.
        plugin.getContext().refresh();
        // OrderComparator uses the Ordered interface, and unordered modules go last. The sort is
        // stable and in place, so equal modules keep descriptor order and getModules and destroy
        // see this order.
        modules.sort(OrderComparator.INSTANCE);
        List<ModuleSupport<?>> enabled = new ArrayList<>();
        try {
            for (ModuleSupport<?> module : modules) {
                module.enable();
                enabled.add(module);
            }
        } catch (RuntimeException e) {
            // If the third module's enable throws, the first two are disabled in the order they
            // were enabled before the error is rethrown; the module that threw is not disabled.
            enabled.forEach(ModuleSupport::disable);
            throw e;
        }
    }

    private static void closeQuietly(URLClassLoader classLoader) {
        if (classLoader == null) {
            return;
        }
        try {
            classLoader.close();
        } catch (IOException e) {
            log.warn("Could not close class loader", e);
        }
    }

    /**
     * The plug-in's own annotated classes (those of its folder or jar, not its parents') become lazy
     * beans of its context, where its modules find them.
     */
    private void registerPluginClasses(Plugin plugin, Path location) throws IOException {
        // Default filters are off, so only the include filter below decides which classes become
        // beans of the plugin's context.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(plugin.getContext(), false);
        // Its resources are the plug-in's alone; the classes that they name (their annotations) load as the plug-in's.
        scanner.setResourceLoader(new PathMatchingResourcePatternResolver(new URLClassLoader(new URL[] {location.toUri().toURL()}, null) {
            // This throwaway loader has no parent, so its resources are the plugin's alone. Class
            // lookups go through findClass to the plugin's class loader, so scanned classes are
            // not defined a second time in another loader.
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                return plugin.getContext().getClassLoader().loadClass(name);
            }
        }));
        // Any annotation qualifies, not only @Component; classes without one are skipped, and
        // Spring's own candidate check still drops interfaces and non-concrete classes.
        scanner.addIncludeFilter((reader, factory) -> !reader.getAnnotationMetadata().getAnnotationTypes().isEmpty());
        // Lazy, so refresh creates only the beans that something in the context asks for.
        scanner.getBeanDefinitionDefaults().setLazyInit(true);
        // An empty base package scans from the root of the plugin's folder or jar.
        scanner.scan("");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<Module<T>> getModules(Class<T> type) {
        // Only ENABLED plugins are included, ordered by key, each with modules in their sorted
        // order. A module whose object is null or of another type is left out, and that filter is
        // what makes the unchecked cast hold.
        return plugins.entrySet().stream()
                .filter(entry -> entry.getKey().getState() == Plugin.PluginState.ENABLED)
                .sorted(Comparator.comparing(entry -> entry.getKey().getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .filter(module -> type.isInstance(module.getObject()))
                .map(module -> (Module<T>) module)
                .collect(Collectors.toList());
    }

    @Override
    public void destroy() {
        // Only enabled plugins have their modules disabled and become DISABLED, but every plugin's
        // context is closed, failed ones included.
        plugins.forEach((plugin, modules) -> {
            if (plugin.getState() == Plugin.PluginState.ENABLED) {
                modules.forEach(ModuleSupport::disable);
                plugin.setState(Plugin.PluginState.DISABLED);
            }
            plugin.getContext().close();
        });
    }
}
