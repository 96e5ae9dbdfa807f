/*
 * Holds one sharing entry for a saved search view: the view id, the user or group it is shared
 * with, a text group flag, the linked view object and a permission level. Besides plain accessors,
 * it turns the group flag into an HTML icon snippet for display.
 */
package com.talrarex.database;

public class UserSearchViewProtectionTable {
    private Long id;

    private Long viewId;
	
    private String shareUserId;

    private String isGroup;
    
    private UserSearchViewTable userSearchViewTable;
    
    private UserViewSharePermissionLevel permissionLevel; 
	
	
	/**
	 * Sets only the three plain fields; the id, the linked view and the permission level stay null
	 * until their setters run.
	 */
	public UserSearchViewProtectionTable( Long viewId, String shareUserId, String isGroup)
	{
		this.viewId = viewId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;		
	}
	
	/**
	 * Only the exact, case-sensitive text "true" gives the green check icon. "TRUE", "yes" or null
	 * all give the red cross.
	 */
	public String getIsGroupView()
	{
		if(isGroup != null)
		{
			if(isGroup.compareTo("true") == 0)
				return "<div id=\"img\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
			else
				return "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
		}
		else 
			return "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
	

    public Long getId() {
        return this.id;
    }
    
    public Long getViewId() {
        return this.viewId;
    }

    public String getShareUserId() {
        return this.shareUserId;
    }

    public String getIsGroup() {
        return this.isGroup;
    }

    public UserSearchViewTable getUserSearchViewTable() {
        return this.userSearchViewTable;
    }

    public UserViewSharePermissionLevel getPermissionLevel() {
        return this.permissionLevel;
    }

    public void setId(final Long id) {
        this.id = id;
    }
    
    public void setViewId(final Long viewId) {
        this.viewId = viewId;
    }

    public void setShareUserId(final String shareUserId) {
        this.shareUserId = shareUserId;
    }

    public void setIsGroup(final String isGroup) {
        this.isGroup = isGroup;
    }

    public void setUserSearchViewTable(final UserSearchViewTable userSearchViewTable) {
        this.userSearchViewTable = userSearchViewTable;
    }

    public void setPermissionLevel(final UserViewSharePermissionLevel permissionLevel) {
        this.permissionLevel = permissionLevel;
    }
    
    public UserSearchViewProtectionTable() {
    }
}
