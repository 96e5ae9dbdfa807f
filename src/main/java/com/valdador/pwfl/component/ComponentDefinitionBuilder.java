/*
 * Collects a component's definition through chained calls; self lets each setter return the
 * subclass's own type so calls of both levels chain. Parameters are added through an inner
 * ParameterBuilder whose create appends to this builder's list and returns to it. Names and
 * descriptions are stored as keys and turned into localized strings only when the definition is
 * built.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a component's definition in its {@link com.valdador.pwfl.component.annotation.Define} method:
 * its id, name and description (translation keys), categories and parameters.
 *
 * @param <B> the builder of the component's kind
 */
public abstract class ComponentDefinitionBuilder<B extends ComponentDefinitionBuilder<B>> {

    protected final Translator translator;
    protected String id;
    protected String name;
    protected String description;
    /**
     * Empty rather than null, so a definition whose method never calls category still has an array
     * to stream.
     */
    protected Category[] categories = new Category[0];
    protected final List<ParameterDefinition<?>> parameters = new ArrayList<>();

    protected ComponentDefinitionBuilder(Translator translator) {
        this.translator = translator;
    }

    /**
     * The unchecked cast holds only while each subclass passes itself as B.
     */
    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B id(String id) {
        this.id = id;
        return self();
    }

    public B name(String name) {
        this.name = name;
        return self();
    }

    public B description(String description) {
        this.description = description;
        return self();
    }

    /**
     * Replaces rather than adds: a second call discards the categories of the first, and the array
     * is kept as passed.
     */
    public B category(Category... categories) {
        this.categories = categories;
        return self();
    }

    /**
     * Each call starts a new parameter; it joins the definition only when its create is called.
     */
    public ParameterBuilder parameter() {
        return new ParameterBuilder();
    }

    /**
     * The definition as filled so far.
     */
    public abstract ComponentDefinition build();

    protected ComponentDefinition buildDefinition() {
        // The parameter list is copied so later builder calls do not change a built definition;
        // the categories array is not copied.
        return new ComponentDefinition(id, localize(name), localize(description), categories, new ArrayList<>(parameters));
    }

    protected LocalizedString localize(String key) {
        // A null key stays null instead of being looked up; any other key is looked up with no
        // message arguments.
        return key == null ? null : translator.getLocalizedString(key, new String[0], key);
    }

    /**
     * One parameter of the component; create() adds it and returns to the component's builder.
     */
    public class ParameterBuilder {

        private String id;
        private String name;
        private String description;
        private Type<?> type;
        private boolean optional;
        private Object defaultValue;

        public ParameterBuilder id(String id) {
            this.id = id;
            return this;
        }

        public ParameterBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ParameterBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ParameterBuilder type(Type<?> type) {
            this.type = type;
            return this;
        }

        public ParameterBuilder optional() {
            this.optional = true;
            return this;
        }

        public ParameterBuilder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public B create() {
            // Name, description and default value may be left unset; id and type may not.
            if (id == null || type == null) {
                throw new IllegalStateException("A parameter needs an id and a type");
            }
            // Built raw because the wildcard type cannot tie the default value to the parameter's
            // type, so the default is not checked against it. Parameters keep the order of their
            // create calls, with no check for repeated ids.
            parameters.add(new ParameterDefinition(id, type, localize(name), localize(description), optional, defaultValue));
            return self();
        }
    }
}
