package com.valdador.pwfl.calendar.resource.share;

import lombok.Builder;
import lombok.Data;

/**
 * A grant of a calendar resource or of a whole resource group to a user or to a user group, by
 * name and id.
 */
@Data
@Builder
public class CalendarResourceShare {
    private Long id;
    private String username;
    private String group;
    private Long resourceId;
    private Long resourceGroupId;
}
