package com.valdador.pwfl.indexer.workflow.activitydeadline.model;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

/**
 * A deadline of an indexed activity (activityDetails.deadlines): the name of its exception and when
 * it falls.
 */
@Data
@Builder
public final class ActivityDeadline {

    private final String name;
    private final Date date;
}
