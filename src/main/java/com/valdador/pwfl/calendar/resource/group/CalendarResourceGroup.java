package com.valdador.pwfl.calendar.resource.group;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of calendar resources; groups nest under a parent group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarResourceGroup {
    private Long id;
    private String name;
    private String description;
    private Long parentResourceGroupId;
    private String translatedName;
    private String translatedDescription;
}
