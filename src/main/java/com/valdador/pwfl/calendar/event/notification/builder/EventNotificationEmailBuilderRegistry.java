/*
 * Indexes the e-mail builders by the type each one reports, so a caller can fetch the builder for
 * a notification type.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The e-mail builders by the type they build.
 */
@Component
public class EventNotificationEmailBuilderRegistry {

    private final Map<EventNotificationEmailType, EventNotificationEmailBuilder> builders = new EnumMap<>(EventNotificationEmailType.class);

    public EventNotificationEmailBuilderRegistry(List<EventNotificationEmailBuilder> builders) {
        // When two builders report the same type, the one later in the list replaces the earlier.
        builders.forEach(builder -> this.builders.put(builder.type(), builder));
    }

    public EventNotificationEmailBuilder getBuilder(EventNotificationEmailType type) {
        // A type with no builder, or a null type, ends in IllegalArgumentException instead of
        // returning null.
        return Optional.ofNullable(builders.get(type))
                .orElseThrow(() -> new IllegalArgumentException("No e-mail builder for " + type));
    }
}
