/*
 * Extends the delegation table row with real names for both users, and builds such a row from a
 * Substitution.
 */
package com.talrarex.util;

import com.talrarex.database.UserDelegationsTable;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.Substitution;

import org.apache.commons.lang.StringUtils;

public class UserDelegationsView extends UserDelegationsTable {

	private String sRealUserName;
	private String sDelegatedRealUserName;
	
	public UserDelegationsView() {
		
	}
	
	public String getsRealUserName() {
		return sRealUserName;
	}
	public void setsRealUserName(String sRealUserName) {
		this.sRealUserName = sRealUserName;
	}
	public String getsDelegatedRealUserName() {
		return sDelegatedRealUserName;
	}
	public void setsDelegatedRealUserName(String sDelegatedRealUserName) {
		this.sDelegatedRealUserName = sDelegatedRealUserName;
	}
	
	/**
	 * Needs a non-null substitution with non-null start and finish dates, substitute and
	 * substituted, or a NullPointerException follows. Dates are stored as the getTime() value of
	 * toDate(), parentId is cleared, and isActive is always "true".
	 */
	public static UserDelegationsView convertToDelegation(Substitution substitution) {
		UserDelegationsView udv = new UserDelegationsView();
		udv.setId(substitution.getId());
		udv.setParentId(null);
		udv.setLFinishDate(substitution.getFinishDate().toDate().getTime());
		udv.setLStartDate(substitution.getStartDate().toDate().getTime());
		udv.setIsActive("true");
		udv.setsDelegatedRealUserName(substitution.getSubstitute().getFullName());
		udv.setSDelegatedUser(substitution.getSubstitute().getUserName());
		Role role = substitution.getRole();
		// A null role stores "*" as the participant id.
		if(role != null) {
			udv.setSParticipantId(role.getRoleId());
		} else {
			udv.setSParticipantId("*");
		}
		String processDefId = substitution.getProcessDefId();
		// isNotBlank treats null, empty and whitespace-only ids alike, so an id of "  " also
		// stores "*".
		if(StringUtils.isNotBlank(processDefId)) {
			udv.setSProcesId(processDefId);
		} else {
			udv.setSProcesId("*");
		}
		udv.setsRealUserName(substitution.getSubstituted().getFullName());
		udv.setSUser(substitution.getSubstituted().getUserName());
		return udv;
	}
}
