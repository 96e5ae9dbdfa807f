/*
 * Plain calendar-share model that names the receiving user or group by name, plus a permission
 * level.
 */
package com.valdador.pwfl.calendar.user;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserCalendarShare {
    private Long id;
    private long calendarId;
    private String userName;
    private String groupName;
    private UserCalendarSharePermissionLevel permissionLevel;
}
