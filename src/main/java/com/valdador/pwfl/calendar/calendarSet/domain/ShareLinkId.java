/*
 * Wraps the id string of a calendar set's share link.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

public record ShareLinkId(String shareLinkId) {
}
