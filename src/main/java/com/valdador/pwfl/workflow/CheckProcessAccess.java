package com.valdador.pwfl.workflow;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether a user may see a process's history: the link carries the process's key (ShaKey, given
 * only with the results of a search that the user may run), or the user has the full right to view
 * the processes of its definition (system.workflow.processes.view + definition id), or the user
 * was given or did one of its activities.
 */
@Component
public class CheckProcessAccess {

	@Autowired
	private ShaKey shaKey;

	public boolean canUserViewProcessHistory(String userName, String processId) {
		return canUserViewProcessHistory(userName, processId, null);
	}

	public boolean canUserViewProcessHistory(String userName, String processId, String key) {
		if (StringUtils.isNotBlank(key) && key.equals(shaKey.get(processId))) {
			return true;
		}
		try {
			String processDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(processId);
			if (processDefId != null && Authorization.checkRight("system.workflow.processes.view." + processDefId,
					userName, false, false) == Authorization.nFULL) {
				return true;
			}
		} catch (Exception e) {
			throw new ServiceException("Błąd podczas sprawdzania dostępu do procesu " + processId, e);
		}
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		return !activityFinder.findActivitiesExecutedByUserFromProcess(userName, processId).isEmpty()
				|| !activityFinder.findActivitiesAssignedToUserFromProcess(userName, processId).isEmpty();
	}

	/**
	 * Whether the user may see the process's history (canUserViewProcessHistory); where not, the
	 * request's error message says so.
	 */
	public boolean validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(javax.servlet.http.HttpServletRequest request, String userName,
			String processId) {
		if (canUserViewProcessHistory(userName, processId)) {
			return true;
		}
		request.setAttribute("message", com.valdador.pwfl.i18n.MessageHelper.getMessage("Brak_uprawnien_do_historii_procesu"));
		request.setAttribute("messageType", "error");
		return false;
	}
}
