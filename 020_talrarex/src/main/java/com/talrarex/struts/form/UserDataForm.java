/*
 * Holds the account fields of a user form for Struts to fill and for actions to read. Each user*
 * text setter trims leading and trailing whitespace before storing, while the domain names are
 * kept exactly as submitted, and the two Boolean flags start as false. reset does nothing, so
 * values set on a reused instance remain until overwritten.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class UserDataForm extends ActionForm {

	/**
	 * Fixes the serialization id, so a serialized instance can still be read after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 3273635753292248718L;

	private String domainName;
	private String newDomainName;
	private String userName;
	private String userEmail;
	private String userLastName;
	private String userPassword;
	private String userConfPassword;
	private String userOldPassword;
	private String userFirstName;
	private String userGroupName;
	private String userNumber;
	private String userPositionsName;
	private String userPositionsId;
	private String userNewName;
	private String userConfNewName;
	/**
	 * Both flags start as false, so their getters return false rather than null until a setter
	 * stores another value, null included.
	 */
	private Boolean userBlocked = false;
	private Boolean blockedByAdmin = false;

	/**
	 * Leaves every field untouched; on a reused instance, fields missing from a new submission
	 * keep their previous values.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		
	}
	
	public void setUserConfNewName(String userConfNewName) {
		// Trims the name: "  jan " is stored as "jan", "   " becomes an empty string and null
		// stays null; the other user* setters below follow the same rule.
		this.userConfNewName = userConfNewName != null ? userConfNewName.trim() : null;
	}

	public void setUserConfPassword(String userConfPassword) {
		this.userConfPassword = userConfPassword != null ? userConfPassword.trim() : null;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail != null ? userEmail.trim() : null;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName != null ? userFirstName.trim() : null;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName != null ? userGroupName.trim() : null;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName != null ? userLastName.trim() : null;
	}

	public void setUserName(String userName) {
		this.userName = userName != null ? userName.trim() : null;
	}

	public void setUserNewName(String userNewName) {
		this.userNewName = userNewName != null ? userNewName.trim() : null;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber != null ? userNumber.trim() : null;
	}

	public void setUserOldPassword(String userOldPassword) {
		this.userOldPassword = userOldPassword != null ? userOldPassword.trim() : null;
	}

	public void setUserPassword(String userPassword) {
		// Passwords are trimmed too, so " secret " and "secret" end up as the same stored value,
		// and the same holds for the confirmation and old password.
		this.userPassword = userPassword != null ? userPassword.trim() : null;
	}

	public void setUserPositionsId(String userPositionsId) {
		this.userPositionsId = userPositionsId != null ? userPositionsId.trim() : null;
	}

	public void setUserPositionsName(String userPositionsName) {
		this.userPositionsName = userPositionsName != null ? userPositionsName.trim() : null;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		// Unlike the user* fields, the domain name is stored untrimmed, so surrounding spaces
		// reach the caller as typed.
		this.domainName = domainName;
	}

	public String getNewDomainName() {
		return newDomainName;
	}

	public void setNewDomainName(String newDomainName) {
		this.newDomainName = newDomainName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getUserConfPassword() {
		return userConfPassword;
	}

	public String getUserOldPassword() {
		return userOldPassword;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public String getUserPositionsName() {
		return userPositionsName;
	}

	public String getUserPositionsId() {
		return userPositionsId;
	}

	public String getUserNewName() {
		return userNewName;
	}

	public String getUserConfNewName() {
		return userConfNewName;
	}
	public Boolean getUserBlocked() {
		return userBlocked;
	}

	public void setUserBlocked(Boolean userBlocked) {
		this.userBlocked = userBlocked;
	}

	public Boolean getBlockedByAdmin() {
		return blockedByAdmin;
	}

	public void setBlockedByAdmin(Boolean blockedByAdmin) {
		this.blockedByAdmin = blockedByAdmin;
	}
	
	
}
