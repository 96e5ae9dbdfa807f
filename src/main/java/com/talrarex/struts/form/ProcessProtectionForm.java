/*
 * Carries a user's or group's process rights from a Struts form as five Boolean flags, plus a name
 * and a group marker. isEmpty tells whether none of the flags was granted, counting null as not
 * granted.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ProcessProtectionForm extends ActionForm 
{
    private String userName;
    
    /**
     * Wrapper Booleans, so each is null when the request never set it.
     */
    private Boolean createProcess;
	private Boolean viewProcess;
    private Boolean deleteProcess;
    private Boolean statsProcess;
    private Boolean historyProcess;
    
    
    /**
     * Text, not a boolean, so callers compare the string themselves.
     */
    private String isGroup;

    /**
     * Null means no errors, so Struts passes the form on unchecked.
     */
    public ActionErrors validate(ActionMapping mapping,
      HttpServletRequest request) {
     return null;
    }

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Boolean getCreateProcess() {
		return createProcess;
	}

	public void setCreateProcess(Boolean createProcess) {
		this.createProcess = createProcess;
	}

	public Boolean getDeleteProcess() {
		return deleteProcess;
	}

	public void setDeleteProcess(Boolean deleteProcess) {
		this.deleteProcess = deleteProcess;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public Boolean getStatsProcess() {
		return statsProcess;
	}

	public void setStatsProcess(Boolean statsProcess) {
		this.statsProcess = statsProcess;
	}

	public Boolean getHistoryProcess() {
		return historyProcess;
	}

	public void setHistoryProcess(Boolean historyProcess) {
		this.historyProcess = historyProcess;
	}

	public Boolean getViewProcess() {
		return viewProcess;
	}

	public void setViewProcess(Boolean viewProcess) {
		this.viewProcess = viewProcess;
	}

    /**
     * True when none of the five flags is Boolean.TRUE, because BooleanUtils.isNotTrue treats null
     * and FALSE alike. Example: view null, create FALSE and the rest null gives true, while
     * history TRUE alone gives false. userName and isGroup play no part.
     */
    public boolean isEmpty() {
        return BooleanUtils.isNotTrue(viewProcess) &&
                BooleanUtils.isNotTrue(createProcess) &&
                BooleanUtils.isNotTrue(deleteProcess) &&
                BooleanUtils.isNotTrue(statsProcess) &&
                BooleanUtils.isNotTrue(historyProcess);
    }
    
}
