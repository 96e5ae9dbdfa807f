package com.valdador.pwfl.indexer.workflow.activityreplacement.mode;

import lombok.Builder;
import lombok.Data;

/**
 * A replacement on an indexed activity (activityDetails.replacements): the user replaced and the
 * user that the activity is delegated to.
 */
@Data
@Builder
public final class ActivityReplacement {

    private final String userId;
    private final String delegatedUserId;
}
