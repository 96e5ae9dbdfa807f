package com.valdador.pwfl.administration.scheduledtask;

import lombok.Getter;
import lombok.Setter;

/**
 * A configured scheduled task as its running code sees it.
 */
@Getter
@Setter
public class ScheduledTaskInstanceInfo {

    private Long id;

    private String name;

    private String description;

    private Boolean active;
}
