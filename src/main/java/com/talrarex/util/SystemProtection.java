/*
 * Describes a user's or group's access to a named module, and renders the group flag as an HTML
 * image tag for display.
 */
package com.talrarex.util;

public class SystemProtection {

	private String userName;
	private String isGroup;
	private String moduleName;
	private String moduleDescription;
	
	public SystemProtection() {}
	
	public SystemProtection(String userName, String isGroup,
			String moduleName, String moduleDescription) {
		this.userName = userName;
		this.isGroup = isGroup;
		this.moduleName = moduleName;
		this.moduleDescription = moduleDescription;
	}
	
	/**
	 * Returns yes.gif markup only when isGroup equals exactly "true", which is case-sensitive.
	 * Null, "TRUE" or any other text gives no.gif.
	 */
	public String getIsGroup() {
	  if(isGroup!=null) {
	    if(isGroup.compareTo("true")==0)
	      return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
	    else
	      return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
	  }
	  else {
	    return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
	  }
	}
	/**
	 * Returns the raw stored flag, for code that needs the value rather than the markup.
	 */
	public String getIsGroupVar() {
    return isGroup;
  }	
	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
	public String getModuleDescription() {
		return moduleDescription;
	}
	public void setModuleDescription(String moduleDescription) {
		this.moduleDescription = moduleDescription;
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
