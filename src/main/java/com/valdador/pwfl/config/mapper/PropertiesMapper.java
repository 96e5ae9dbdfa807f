/*
 * Maps between an Apache Commons Configuration and Java objects whose classes carry
 * ConfigurationProperties. map builds a new instance through a constructor that takes arguments,
 * and fill writes an existing object's values back into the configuration. getBean picks a
 * constructor and reads its parameter names with Spring BeanUtils. Each parameter becomes a nested
 * bean when the property's type is itself annotated, and a field-backed simple property otherwise.
 * Each bean scopes the configuration to its namespace before reading or writing, so nested beans
 * resolve keys inside their parent's subset. Fields marked Encrypted are decrypted on read and
 * encrypted on write through BasicDataCrypter.
 */
package com.valdador.pwfl.config.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valdador.pwfl.config.properties.PropertiesConfig;
import com.valdador.pwfl.crypt.BasicDataCrypter;
import com.valdador.pwfl.util.Exceptions;

import java.beans.ConstructorProperties;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import org.apache.commons.configuration2.Configuration;
import org.springframework.beans.BeanUtils;

public class PropertiesMapper {

    /**
     * The bean description is rebuilt by reflection on every call, and nothing is cached.
     */
    public <T> T map(PropertiesConfig config, Class<T> type) {
        ConfigBean bean = getBean(type);
        return bean.create(config.getConfig());
    }

    /**
     * The annotation and constructor are looked up on the object's runtime class, not on T.
     */
    public <T> void fill(T config, PropertiesConfig properties) {
        ConfigBean bean = getBean(config.getClass());
        bean.fill(properties.getConfig(), config);
    }

    private ConfigurationProperties getAnnotation(Class<?> type) {
        // When the annotation is absent, checkNotNull throws a NullPointerException with the
        // formatted message.
        return Preconditions.checkNotNull(type.getAnnotation(ConfigurationProperties.class),
                "@%s annotation is not present on %s", ConfigurationProperties.class.getSimpleName(), type.getName());
    }

    private ConfigBean getBean(Class<?> type) {
        Constructor<?> constructor = getConstructor(type);
        return ConfigBean.builder()
                .annotation(getAnnotation(type))
                .constructor(constructor)
                .properties(configProperties(constructor, type))
                .build();
    }

    /**
     * Properties keep the constructor's parameter order, which create relies on to pass arguments
     * by position. Fields are found with getDeclaredField, so each must be declared on this type
     * itself, and a lookup failure is rethrown unchecked.
     */
    private List<ConfigProperty> configProperties(Constructor<?> constructor, Class<?> type) {
        return Stream.of(BeanUtils.getParameterNames(constructor))
                .map(property -> BeanUtils.getPropertyDescriptor(type, property))
                .map(descriptor -> {
                    Class<?> propertyType = descriptor.getPropertyType();
                    if (propertyType.isAnnotationPresent(ConfigurationProperties.class)) {
                        // Annotated property types recurse into their own bean, with their own
                        // constructor and namespace.
                        ConfigBean nested = getBean(propertyType);
                        return new NestedConfigProperty(nested, descriptor);
                    } else {
                        Field field = Exceptions.sneakyThrows(() -> type.getDeclaredField(descriptor.getName()));
                        return new SimpleProperty(field, descriptor);
                    }
                }).collect(Collectors.toList());
    }

    private Constructor<?> getConstructor(Class<?> type) {
        if (type.isRecord()) {
            return canonicalConstructorOfRecord(type);
        }
        // getConstructors returns constructors in no fixed order, so with several public
        // constructors that take arguments, which one is chosen is not fixed.
        return Stream.of(type.getConstructors())
                .filter(constructor -> constructor.getParameterCount() > 0)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No public constructor with arguments found in " + type.getName()));
    }

    @SneakyThrows
    private static Constructor<?> canonicalConstructorOfRecord(Class<?> recordClass) {
        // Component types in declaration order match the canonical constructor's signature
        // exactly.
        var componentTypes = Arrays.stream(recordClass.getRecordComponents())
                .map(RecordComponent::getType).toArray(Class[]::new);
        return recordClass.getDeclaredConstructor(componentTypes);
    }

    @Getter
    @EqualsAndHashCode
    @ToString
    private static final class ConfigBean {
        private final ConfigurationProperties annotation;
        private final Constructor<?> constructor;
        private final List<ConfigProperty> properties;

        @SneakyThrows
        public <T> T create(Configuration config) {
            Configuration namespace = namespaced(config, annotation);
            // Arguments are positional, so this list must stay aligned with the constructor's
            // parameters. A missing or empty value gives null, which newInstance rejects for a
            // primitive parameter.
            Object[] args = properties.stream()
                    .map(prop -> prop.getValue(namespace))
                    .toArray();
            return (T) constructor.newInstance(args);
        }

        public <T> void fill(Configuration config, T configObject) {
            Configuration namespace = namespaced(config, annotation);
            properties.forEach(prop -> prop.setValue(configObject, namespace));
        }

        @Builder
        @ConstructorProperties({"annotation", "constructor", "properties"})
        ConfigBean(ConfigurationProperties annotation, Constructor<?> constructor, List<ConfigProperty> properties) {
            this.annotation = annotation;
            this.constructor = constructor;
            this.properties = properties;
        }
    }

    private interface ConfigProperty {
        Object getValue(Configuration configuration);

        void setValue(Object object, Configuration configuration);

    }

    @Value
    private static class SimpleProperty implements ConfigProperty {
        Field field;
        PropertyDescriptor property;

        public boolean isEncrypted (){
            return field.isAnnotationPresent(Encrypted.class);
        }

        @Override
        public Object getValue(Configuration config) {
            String name = field.getName();
            // A missing key and an empty string both yield null, which matches setValue writing ""
            // for a null object value.
            String stringValue = config.getString(name);
            if (Strings.isNullOrEmpty(stringValue)){
                return null;
            }
            if (isEncrypted()) {
                // Encrypted fields skip type conversion and return the result of decryptIfNeeded
                // on the raw string.
                return BasicDataCrypter.decryptIfNeeded(config.getString(name));
            }
            // Non-encrypted values are converted to the field's declared type by the
            // configuration.
            return config.get(field.getType(), name);
        }

        // An already encrypted value is only rewritten when its decrypted content differs
        @Override
        @SneakyThrows
        public void setValue(Object object, Configuration configuration) {
            // Values are read through the property's getter, not from the field directly.
            Object objectValue = property.getReadMethod().invoke(object);
            if (objectValue == null) {
                configuration.setProperty(field.getName(), "");
            } else {
                Object currentPropertyValue = configuration.getProperty(field.getName());
                // The encryption runs before any comparison, even when the result is not written.
                Object finalObjectValue = isEncrypted()
                        ? BasicDataCrypter.encrypt((String) objectValue)
                        : objectValue;

                // Non-encrypted values, unset keys and stored plain text are always overwritten,
                // and plain text is replaced by ciphertext. For example, if the stored encrypted
                // value decrypts to "secret" and the object holds "secret", nothing is written; if
                // the object holds "other", its encrypted form is written.
                if (currentPropertyValue != null) {
                    if (isEncrypted()) {
                        String stringProperty = (String) currentPropertyValue;
                        if (BasicDataCrypter.isEncrypted(stringProperty)) {
                            String currentDecryptedPropertyValue = BasicDataCrypter.decrypt(stringProperty);
                            if (!currentDecryptedPropertyValue.equals(objectValue)) {
                                configuration.setProperty(field.getName(), finalObjectValue);
                            }
                        } else {
                            configuration.setProperty(field.getName(), finalObjectValue);
                        }
                    } else {
                        configuration.setProperty(field.getName(), finalObjectValue);
                    }
                } else {
                    configuration.setProperty(field.getName(), finalObjectValue);
                }
            }
        }
    }

    @Value
    private static class NestedConfigProperty implements ConfigProperty {
        ConfigBean bean;
        PropertyDescriptor property;

        @Override
        public Object getValue(Configuration config) {
            return bean.create(config);
        }

        @Override
        @SneakyThrows
        public void setValue(Object object, Configuration configuration) {
            // The child object from the getter is filled with the parent's already namespaced
            // configuration, so its own namespace nests under the parent's.
            bean.fill(configuration, property.getReadMethod().invoke(object));
        }
    }

    private static Configuration namespaced(Configuration configuration, ConfigurationProperties annotation) {
        // A null or empty namespace reads keys at the current level. Otherwise subset adds the
        // prefix, so with namespace "db" the key "url" resolves to "db.url".
        return Strings.isNullOrEmpty(annotation.namespace())
                ? configuration
                : configuration.subset(annotation.namespace());
    }
}
