/*
 * Turns a dashboard share into a flat view: its kind as a string plus, for user and group shares,
 * the target's object id and display name.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

public class ShareDto {

    private String shareType;

    private String resourceName;

    private Long resource;

    /**
     * ALL shares leave resource and resourceName null. A null share, or any other subtype, leaves
     * all three fields null, including shareType.
     */
    public static ShareDto create(DashboardShare share) {
        ShareDto dto = new ShareDto();
        if (share instanceof EveryoneShare) {
            dto.shareType = "ALL";
        } else if (share instanceof UserShare) {
            dto.shareType = "USER";
            dto.resource = ((UserShare) share).getUser().getObjectId();
            dto.resourceName = ((UserShare) share).getUser().getUserName();
        } else if (share instanceof GroupShare) {
            dto.shareType = "GROUP";
            dto.resource = ((GroupShare) share).getGroup().getObjectId();
            dto.resourceName = ((GroupShare) share).getGroup().getName();
        }

        return dto;
    }

    public Long getResource() {
        return resource;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getShareType() {
        return shareType;
    }
}
