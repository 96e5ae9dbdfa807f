package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class UserDataForm extends ActionForm {

	/**
	 * ActionForm is serializable. Keeping this value fixed lets a stored instance be read back
	 * after compatible class changes; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 3273635753292248718L;
	private String domainName;
	private String newDomainName;
	private	String userName;
	private	String userEmail;
	private	String userLastName;
	private	String userPassword;
	private	String userConfPassword;
	private	String userOldPassword;
	private	String userFirstName; 
	private String userGroupName; 
	private String userNumber; 
	private	String userPositionsName;
	private	String userPositionsId;
	private	String userNewName;
	private	String userConfNewName;
	/**
	 * Both flags start as false, but their setters accept null. After a null is set, the getters
	 * return null, and unboxing that in a condition throws NullPointerException.
	 */
	private Boolean userBlocked = false;
	private Boolean blockedByAdmin =false;

	/**
	 * Leaves every field as it is. The Boolean flags are not set back to false, and earlier values
	 * stay while the same instance is reused.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @param userConfNewName
	 *            the userConfNewName to set
	 */
	public void setUserConfNewName(String userConfNewName) {
		// Like the other user setters, this strips leading and trailing whitespace and passes null
		// through. For example, " abc " is stored as "abc", and an all-space value becomes ""
		// rather than null.
		this.userConfNewName = userConfNewName != null ? userConfNewName
				.trim()
				: null;
	}

	/**
	 * @param userConfPassword
	 *            the userConfPassword to set
	 */
	public void setUserConfPassword(String userConfPassword) {
		// Passwords are trimmed as well, so "secret " and "secret" end up equal. Any comparison
		// between this and userPassword works on the trimmed values.
		this.userConfPassword = userConfPassword != null ? userConfPassword
				.trim()
				: null;
	}

	/**
	 * @param userEmail
	 *            the userEmail to set
	 */
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail != null ? userEmail.trim() : null;
	}

	/**
	 * @param userFirstName
	 *            the userFirstName to set
	 */
	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName != null ? userFirstName.trim()
				: null;
	}

	/**
	 * @param userGroupName
	 *            the userGroupName to set
	 */
	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName != null ? userGroupName.trim()
				: null;
	}

	/**
	 * @param userLastName
	 *            the userLastName to set
	 */
	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName != null ? userLastName.trim() : null;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName != null ? userName.trim() : null;
	}

	/**
	 * @param userNewName
	 *            the userNewName to set
	 */
	public void setUserNewName(String userNewName) {
		this.userNewName = userNewName != null ? userNewName.trim() : null;
	}

	/**
	 * @param userNumber
	 *            the userNumber to set
	 */
	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber != null ? userNumber.trim() : null;
	}

	/**
	 * @param userOldPassword
	 *            the userOldPassword to set
	 */
	public void setUserOldPassword(String userOldPassword) {
		this.userOldPassword = userOldPassword != null ? userOldPassword
				.trim()
				: null;
	}

	/**
	 * @param userPassword
	 *            the userPassword to set
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword != null ? userPassword.trim() : null;
	}

	/**
	 * @param userPositionsId
	 *            the userPositionsId to set
	 */
	public void setUserPositionsId(String userPositionsId) {
		this.userPositionsId = userPositionsId != null ? userPositionsId
				.trim()
				: null;
		
	}

	/**
	 * @param userPositionsName
	 *            the userPositionsName to set
	 */
	public void setUserPositionsName(String userPositionsName) {
		this.userPositionsName = userPositionsName != null ? userPositionsName
				.trim()
				: null;
		

	}


	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(final String domainName) {
		// Unlike the user fields, domain names are stored exactly as given, without trimming.
		this.domainName = domainName;
	}

	/**
	 * @return the newDomainName
	 */
	public String getNewDomainName() {
		return newDomainName;
	}

	/**
	 * @param newDomainName the newDomainName to set
	 */
	public void setNewDomainName(final String newDomainName) {
		this.newDomainName = newDomainName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the userEmail
	 */
	public String getUserEmail() {
		return userEmail;
	}

	/**
	 * @return the userLastName
	 */
	public String getUserLastName() {
		return userLastName;
	}

	/**
	 * @return the userPassword
	 */
	public String getUserPassword() {
		return userPassword;
	}

	/**
	 * @return the userConfPassword
	 */
	public String getUserConfPassword() {
		return userConfPassword;
	}

	/**
	 * @return the userOldPassword
	 */
	public String getUserOldPassword() {
		return userOldPassword;
	}

	/**
	 * @return the userFirstName
	 */
	public String getUserFirstName() {
		return userFirstName;
	}

	/**
	 * @return the userGroupName
	 */
	public String getUserGroupName() {
		return userGroupName;
	}

	/**
	 * @return the userNumber
	 */
	public String getUserNumber() {
		return userNumber;
	}

	/**
	 * @return the userPositionsName
	 */
	public String getUserPositionsName() {
		return userPositionsName;
	}

	/**
	 * @return the userPositionsId
	 */
	public String getUserPositionsId() {
		return userPositionsId;
	}

	/**
	 * @return the userNewName
	 */
	public String getUserNewName() {
		return userNewName;
	}

	/**
	 * @return the userConfNewName
	 */
	public String getUserConfNewName() {
		return userConfNewName;
	}

	public Boolean getUserBlocked() {
		return userBlocked;
	}

	public void setUserBlocked(final Boolean userBlocked) {
		this.userBlocked = userBlocked;
	}
	
	/**
	 * @return the blockedByAdmin
	 */
	public Boolean getBlockedByAdmin() {
		return blockedByAdmin;
	}

	/**
	 * @param blockedByAdmin the blockedByAdmin to set
	 */
	public void setBlockedByAdmin(final Boolean blockedByAdmin) {
		this.blockedByAdmin = blockedByAdmin;
	}
	
}
