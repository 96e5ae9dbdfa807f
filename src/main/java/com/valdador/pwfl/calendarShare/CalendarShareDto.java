package com.valdador.pwfl.calendarShare;

import lombok.Builder;
import lombok.Getter;

/**
 * A share of an owner's calendar with a user (by login) or a group (by name), as CalendarShareServiceImpl hands it out.
 */
@Builder
@Getter
public class CalendarShareDto {
	private Long id;
	private String shareResourceId;
	private String ownerId;
	private Boolean isGroup;
}
