/*
 * Wraps an Apache Commons PropertiesConfiguration, plus an optional file location. The content is
 * parsed from a string, and a resource is first read as UTF-8 text. The shared PropertiesMapper
 * then maps the content into a typed object or fills it from one. Values are converted by a
 * handler that first tries the target type's static ConfigObjectCreator method. The keys of
 * another resource can be laid over the current ones. Saving renders the configuration to text,
 * and that same rendering is compared against earlier content to detect a change.
 */
package com.valdador.pwfl.config.properties;

import com.valdador.pwfl.config.mapper.PropertiesMapper;
import com.valdador.pwfl.config.support.ConfigObjectCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultConversionHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.apache.commons.configuration2.io.FileHandler;
import org.springframework.core.io.Resource;

/**
 * A properties file of the system's configuration: read from text or a resource, mapped into and
 * filled from a configuration object, and saved where it was read from.
 */
public class PropertiesConfig {

    /**
     * One stateless mapper is shared by every instance.
     */
    private static final PropertiesMapper MAPPER = new PropertiesMapper();

    private final PropertiesConfiguration config;
    /**
     * The location is null after read and is set only through withLocation. save depends on it,
     * because saveInto dereferences the path.
     */
    private final Path location;

    private PropertiesConfig(PropertiesConfiguration config, Path location) {
        this.config = config;
        this.location = location;
    }

    public static PropertiesConfig read(String content) {
        // An anonymous subclass, so that the subsets handed to the mapper keep the creator-aware
        // conversion handler and do not fall back to the default one.
        PropertiesConfiguration config = new PropertiesConfiguration() {
            // The subsets that the mapper reads nested settings from convert values the same way.
            @Override
            public Configuration subset(String prefix) {
                Configuration subset = super.subset(prefix);
                ((AbstractConfiguration) subset).setConversionHandler(getConversionHandler());
                return subset;
            }
        };
        // Set before loading, so every value read afterwards converts through it.
        config.setConversionHandler(new CreatorConversionHandler());
        try {
            new FileHandler(config).load(new StringReader(content));
        } catch (ConfigurationException e) {
            // A parse failure becomes an unchecked IllegalArgumentException carrying the original
            // cause.
            throw new IllegalArgumentException("Could not read properties", e);
        }
        return new PropertiesConfig(config, null);
    }

    public static PropertiesConfig read(Resource resource) throws IOException {
        try (InputStream stream = resource.getInputStream()) {
            // Decoded as UTF-8 whatever the platform charset is. The stream is closed by
            // try-with-resources.
            return read(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public PropertiesConfig withLocation(Path location) {
        // The new instance shares this same configuration object, so a change made through either
        // one is seen by both.
        return new PropertiesConfig(config, location);
    }

    public Configuration getConfig() {
        return config;
    }

    public <T> T mapInto(Class<T> type) {
        return MAPPER.map(this, type);
    }

    /**
     * Writes the values of a configuration object into these properties.
     */
    public void fill(Object configObject) {
        MAPPER.fill(configObject, this);
    }

    /**
     * Takes the values of another properties file over these ones.
     */
    public void fill(Resource resource) throws IOException {
        // Keys present in the other file overwrite the same keys here. Keys that exist only here
        // are kept.
        Configuration other = read(resource).config;
        other.getKeys().forEachRemaining(key -> config.setProperty(key, other.getProperty(key)));
    }

    public void save() {
        saveInto(location);
    }

    public void saveInto(Path path) {
        try {
            // Missing parent directories are created first. Writing then replaces any existing
            // file.
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, content(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when these properties differ from the content that they were read from.
     */
    public boolean requiresUpdate(String currentContent) {
        // Exact text comparison against the current rendering of these properties.
        return !content().equals(currentContent);
    }

    @SneakyThrows
    private String content() {
        StringWriter writer = new StringWriter();
        // SneakyThrows lets a ConfigurationException from the save escape unchecked.
        new FileHandler(config).save(writer);
        return writer.toString();
    }

    /**
     * Makes a value of a type that has a static method marked @ConfigObjectCreator through that
     * method, e.g. a database type from its alias.
     */
    private static class CreatorConversionHandler extends DefaultConversionHandler {

        @Override
        protected <T> T convertValue(Object src, Class<T> targetCls, ConfigurationInterpolator ci) {
            // Only String sources are offered to a creator method; any other source goes straight
            // to the default conversion.
            Optional<Method> creator = src instanceof String ? creator(targetCls) : Optional.empty();
            if (creator.isPresent()) {
                // The creator's result is cast to the target class, so a creator that returns
                // another type fails here with ClassCastException.
                return targetCls.cast(invoke(creator.get(), src));
            }
            return super.convertValue(src, targetCls, ci);
        }

        private static Optional<Method> creator(Class<?> type) {
            // getMethods covers public methods, inherited ones included. A match must be static,
            // annotated and take exactly one String. If several match, findFirst takes whichever
            // comes first in an order that getMethods does not define.
            return Arrays.stream(type.getMethods())
                    .filter(method -> method.isAnnotationPresent(ConfigObjectCreator.class) && Modifier.isStatic(method.getModifiers()))
                    .filter(method -> Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class}))
                    .findFirst();
        }

        @SneakyThrows
        private static Object invoke(Method method, Object value) {
            // The receiver is null because the method is static. Reflective exceptions, including
            // a failure thrown by the creator itself, are rethrown unchecked.
            return method.invoke(null, value);
        }
    }
}
