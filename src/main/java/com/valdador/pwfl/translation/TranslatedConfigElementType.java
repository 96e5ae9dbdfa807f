package com.valdador.pwfl.translation;

/**
 * The kinds of configuration element whose fields are translated.
 */
public enum TranslatedConfigElementType {
	VIEW, REPORT, EMAIL_SUBJECT, CALENDAR_RESOURCE, CALENDAR_RESOURCE_GROUP
}
