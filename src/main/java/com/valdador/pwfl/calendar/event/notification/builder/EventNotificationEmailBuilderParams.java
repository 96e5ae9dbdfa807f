package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.user.User;

import java.util.Locale;

/**
 * What an e-mail about an event is built from: at least its recipient and his language.
 */
public interface EventNotificationEmailBuilderParams {
    Locale locale();

    User user();
}
