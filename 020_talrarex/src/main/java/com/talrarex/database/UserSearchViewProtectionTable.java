/*
 * Holds one sharing entry for a search view: the view id, the user or group it is shared with, an
 * optional database id, and a text flag that getIsGroupView turns into a yes or no image tag for
 * display.
 */
package com.talrarex.database;

public class UserSearchViewProtectionTable
{
    private Long id;

    private String viewId;

    private String shareUserId;

    private String isGroup;

    public UserSearchViewProtectionTable()
    {
    }

    public UserSearchViewProtectionTable( String viewId, String shareUserId,
            String isGroup )
    {
        this.viewId = viewId;
        this.shareUserId = shareUserId;
        this.isGroup = isGroup;
    }

    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    public String getViewId()
    {
        return viewId;
    }

    public void setViewId( String viewId )
    {
        this.viewId = viewId;
    }

    public String getShareUserId()
    {
        return shareUserId;
    }

    public void setShareUserId( String shareUserId )
    {
        this.shareUserId = shareUserId;
    }

    public String getIsGroup()
    {
        return isGroup;
    }

    public String getIsGroupView()
    {
        // Only the exact lowercase text "true" counts as a group; null, "TRUE" or "1" all render
        // the no image.
        if ( isGroup != null && isGroup.compareTo( "true" ) == 0 )
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }
        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setIsGroup( String isGroup )
    {
        this.isGroup = isGroup;
    }

}
