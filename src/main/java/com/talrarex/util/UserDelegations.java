/*
 * Holds one delegation record: user and delegated user with their real names, process and
 * participant ids and names, start and finish dates as strings, an active flag, the logged-in user
 * and an admin flag. The constructor fills nine core values. The real names, isActive and
 * sLoggedUser stay null, and bIsAdmin stays false, until their setters run.
 */
package com.talrarex.util;

public class UserDelegations {
	private long lId;
	private String sParticipantId;
	private String sProcesId;
	private String sUser;
	private String sDelegatedUser;
	private String sRealUserName;
	private String sDelegatedRealUserName;
	private String sStartDate;
	private String sFinishDate;
	private String sParticipantName;
	/**
	 * isActive is a String, not a boolean, and nothing restricts its text.
	 */
	private String isActive;
	private String sProcesName;
	private String sLoggedUser;
	private boolean bIsAdmin = false;
	
	/**
	 * Takes nine values in a fixed order: id, process id, process name, participant id,
	 * participant name, user, delegated user, start date and finish date. The eight strings are
	 * not checked, so swapped arguments still compile.
	 */
	public UserDelegations(long id, String procesId, String procesName, String participantId, String participantName,
			String user, String delegatedUser, String startDate, String finishDate) {
		this.lId = id;
		this.sProcesId = procesId;
		this.sProcesName = procesName;
		this.sParticipantId = participantId;
		this.sParticipantName = participantName;
		this.sUser = user;
		this.sDelegatedUser = delegatedUser;
		this.sStartDate = startDate;
		this.sFinishDate = finishDate;
	}
	public long getLId() {
		return lId;
	}
	public void setLId(long id) {
		lId = id;
	}
	public String getSDelegatedUser() {
		return sDelegatedUser;
	}
	/**
	 * @return real name of the delegated user
	 */
	public String getViewDelegatedUser() {
		// Reads the same field as getsDelegatedRealUserName, so both return null until
		// setsDelegatedRealUserName is called.
		return sDelegatedRealUserName;
	}
	public void setSDelegatedUser(String delegatedUser) {
		sDelegatedUser = delegatedUser;
	}
	public String getSFinishDate() {
		return sFinishDate;
	}
	public void setSFinishDate(String finishDate) {
		sFinishDate = finishDate;
	}
	public String getSStartDate() {
		return sStartDate;
	}
	public void setSStartDate(String startDate) {
		sStartDate = startDate;
	}
	public String getSUser() {
		return sUser;
	}
	/**
	 * @return real name of the user
	 */
	public String getViewUser() {
		// Reads the same field as getsRealUserName; it is null until setsRealUserName is called.
		return sRealUserName;
	}
	public void setSUser(String user) {
		sUser = user;
	}
	public String getSParticipantId() {
		return sParticipantId;
	}
	public void setSParticipantId(String participantId) {
		sParticipantId = participantId;
	}
	public String getSParticipantName() {
		return sParticipantName;
	}
	public void setSParticipantName(String participantName) {
		sParticipantName = participantName;
	}
	public String getSProcesId() {
		return sProcesId;
	}
	public void setSProcesId(String procesId) {
		sProcesId = procesId;
	}
	public String getSProcesName() {
		return sProcesName;
	}
	public void setSProcesName(String procesName) {
		sProcesName = procesName;
	}
	public String getIsActive() {
		return isActive;
	}
	public void setIsActive(String isActive) {
		this.isActive = isActive;
	}
	public String getSLoggedUser() {
		return sLoggedUser;
	}
	public void setSLoggedUser(String loggedUser) {
		sLoggedUser = loggedUser;
	}
	public boolean isBIsAdmin() {
		return bIsAdmin;
	}
	public void setBIsAdmin(boolean isAdmin) {
		bIsAdmin = isAdmin;
	}
	/**
	 * The lowercase s after get gives the JavaBeans property name sRealUserName, unlike the
	 * SUser-style names of the other accessors.
	 */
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
	
	

}
