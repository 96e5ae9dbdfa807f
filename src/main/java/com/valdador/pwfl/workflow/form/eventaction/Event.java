/*
 * Holds a translated description of a form event. EventBuilder records the event's name, its
 * description key, and for each property a name, label key, description key and type. build then
 * runs every key through the Translator and returns an immutable-looking Event with its list of
 * Property values.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.Translator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * An event of a form element that event actions can handle: its name, its description and the
 * properties it carries, with their labels in the user's language.
 */
@Getter
public class Event {

	private final String name;

	private final String description;

	private final List<Property> properties;

	private Event(String name, String description, List<Property> properties) {
		this.name = name;
		this.description = description;
		this.properties = properties;
	}

	@Getter
	public static class Property {

		private final String name;

		private final String label;

		private final String description;

		private final Type<?> type;

		private Property(String name, String label, String description, Type<?> type) {
			this.name = name;
			this.label = label;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Collects an event's name and message keys; build translates the keys.
	 */
	public static class EventBuilder {

		private String name;

		private String descriptionKey;

		/**
		 * Runs in step with propertyTypes: entry i of one list and entry i of the other belong to
		 * the same property, since property() appends to both.
		 */
		private final List<String[]> propertyKeys = new ArrayList<>();

		private final List<Type<?>> propertyTypes = new ArrayList<>();

		public EventBuilder name(String name) {
			this.name = name;
			return this;
		}

		public EventBuilder description(String descriptionKey) {
			this.descriptionKey = descriptionKey;
			return this;
		}

		public EventBuilder property(String name, String labelKey, String descriptionKey, Type<?> type) {
			// The array holds the property name, its label key and its description key, in that
			// order; build reads them back as keys[0], keys[1] and keys[2].
			propertyKeys.add(new String[] { name, labelKey, descriptionKey });
			propertyTypes.add(type);
			return this;
		}

		/**
		 * Each call builds fresh Property objects from the recorded keys, so one builder can be
		 * built again with another Translator. The event name and the property names are kept as
		 * given and are not translated.
		 */
		public Event build(Translator translator) {
			List<Property> properties = new ArrayList<>();
			for (int i = 0; i < propertyKeys.size(); i++) {
				String[] keys = propertyKeys.get(i);
				properties.add(new Property(keys[0], translate(translator, keys[1]), translate(translator, keys[2]), propertyTypes.get(i)));
			}
			return new Event(name, translate(translator, descriptionKey), properties);
		}

		/**
		 * Asks the translator for the key with no message arguments, passing the key itself as the
		 * third argument.
		 */
		private static String translate(Translator translator, String key) {
			return translator.getLocalizedString(key, new String[0], key).get();
		}
	}
}
