/*
 * Persistence entity holding one named set of password and login rules, with plain getters and
 * setters for every column. It also holds the inverse side of three relations: the group
 * assignments and the global profile links are both mapped by their userProfile attribute and
 * cascade all operations, while translations, mapped by translatedEntity, only cascade removal.
 * Nothing here checks values against each other, so callers reading min and max length or the
 * optional counters must handle any combination the table holds.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Set;

@Entity
@Table(name = "pm_userpasswordpolicyprofile")
public class UserPasswordPolicyProfile {

	/**
	 * Shared by both generator annotations on id, so the generator name and the database sequence
	 * name stay the same string.
	 */
	private static final String SEQ = "pm_usrpswdpolicyprof_seq";
	/**
	 * Same spelling as the translations field, so it can name that attribute in joins.
	 */
	public static final String JOIN_TRANSLATIONS = "translations";
	/**
	 * Lowercased spelling of profileKey, exposed for callers that refer to the key column by name.
	 */
	public static final String NAME_COLUMN_NAME = "profilekey";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
	@SequenceGenerator(name = SEQ, sequenceName = SEQ)
	private Long id;

	@Column(nullable = false)
	private String profileKey;

	/**
	 * No nullable flag here, unlike most columns, so this value, like
	 * numberOfRememberedBackPasswords, blockAfterLoginAttempts and unblockAfter, may be null and
	 * readers must not unbox it blindly.
	 */
	private Long changePasswordTime;

	@Column(nullable = false)
	private Long minPasswordLength;

	@Column(nullable = false)
	private Long maxPasswordLength;

	@Column(nullable = false)
	private Boolean requireVariableLetterSize;

	@Column(nullable = false)
	private Boolean requireNumbers;

	@Column(nullable = false)
	private Boolean requireSpecialCharacters;

	/**
	 * Stored under the shorter column name numRememberedPasswords rather than the field name.
	 */
	@Column(name = "numRememberedPasswords")
	private Long numberOfRememberedBackPasswords;

	private Long blockAfterLoginAttempts;

	private Long unblockAfter;

	@Column(nullable = false)
	private Boolean sendUnblockingEmail;

	@Column(nullable = false)
	private Long priority;

	@Column(nullable = false)
	private Boolean forcePassChange;

	/**
	 * Starts as true for instances made with the constructor; a loaded row overwrites it with the
	 * stored value.
	 */
	@Column(nullable = false)
	private Boolean allowUniversalPasswordLogin = true;

	/**
	 * Primitive, so it reads false until set and can never be null, unlike the Boolean flags
	 * above, which may be null in memory even though their columns are not nullable.
	 */
	@Column(nullable = false)
	private boolean checkPasswordAgainstDictionary;

	/**
	 * Because of mappedBy, adding an assignment here does not write its foreign key; each
	 * assignment's own userProfile must point to this profile. Cascade ALL persists and removes
	 * assignments with the profile, but without orphan removal, dropping one from the set does not
	 * delete it.
	 */
	@OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Set<UserPasswordPolicyProfileAssignment> assignedGroups;

	@OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Set<GlobalPasswordPolicyProfile> globalProfile;

	/**
	 * Only removal cascades, so new translations must be saved on their own, while deleting the
	 * profile deletes its translations.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
	private List<UserPasswordPolicyProfileTranslation> translations;

	public Long getId() {
		return id;
	}

	public String getProfileKey() {
		return profileKey;
	}

	public Long getChangePasswordTime() {
		return changePasswordTime;
	}

	public Long getMinPasswordLength() {
		return minPasswordLength;
	}

	public Long getMaxPasswordLength() {
		return maxPasswordLength;
	}

	public Boolean getRequireVariableLetterSize() {
		return requireVariableLetterSize;
	}

	public Boolean getRequireNumbers() {
		return requireNumbers;
	}

	public Boolean getRequireSpecialCharacters() {
		return requireSpecialCharacters;
	}

	public Long getNumberOfRememberedBackPasswords() {
		return numberOfRememberedBackPasswords;
	}

	public Long getBlockAfterLoginAttempts() {
		return blockAfterLoginAttempts;
	}

	public Long getUnblockAfter() {
		return unblockAfter;
	}

	public Boolean getSendUnblockingEmail() {
		return sendUnblockingEmail;
	}

	public Long getPriority() {
		return priority;
	}

	public Boolean getForcePassChange() {
		return forcePassChange;
	}

	public Boolean getAllowUniversalPasswordLogin() {
		return allowUniversalPasswordLogin;
	}

	public boolean isCheckPasswordAgainstDictionary() {
		return checkPasswordAgainstDictionary;
	}

	/**
	 * Returns the live lazy set, not a copy; reading it needs an open persistence context or a
	 * fetch join.
	 */
	public Set<UserPasswordPolicyProfileAssignment> getAssignedGroups() {
		return assignedGroups;
	}

	public Set<GlobalPasswordPolicyProfile> getGlobalProfile() {
		return globalProfile;
	}

	public List<UserPasswordPolicyProfileTranslation> getTranslations() {
		return translations;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public void setProfileKey(final String profileKey) {
		this.profileKey = profileKey;
	}

	public void setChangePasswordTime(final Long changePasswordTime) {
		this.changePasswordTime = changePasswordTime;
	}

	public void setMinPasswordLength(final Long minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public void setMaxPasswordLength(final Long maxPasswordLength) {
		this.maxPasswordLength = maxPasswordLength;
	}

	public void setRequireVariableLetterSize(final Boolean requireVariableLetterSize) {
		this.requireVariableLetterSize = requireVariableLetterSize;
	}

	public void setRequireNumbers(final Boolean requireNumbers) {
		this.requireNumbers = requireNumbers;
	}

	public void setRequireSpecialCharacters(final Boolean requireSpecialCharacters) {
		this.requireSpecialCharacters = requireSpecialCharacters;
	}

	public void setNumberOfRememberedBackPasswords(final Long numberOfRememberedBackPasswords) {
		this.numberOfRememberedBackPasswords = numberOfRememberedBackPasswords;
	}

	public void setBlockAfterLoginAttempts(final Long blockAfterLoginAttempts) {
		this.blockAfterLoginAttempts = blockAfterLoginAttempts;
	}

	public void setUnblockAfter(final Long unblockAfter) {
		this.unblockAfter = unblockAfter;
	}

	public void setSendUnblockingEmail(final Boolean sendUnblockingEmail) {
		this.sendUnblockingEmail = sendUnblockingEmail;
	}

	public void setPriority(final Long priority) {
		this.priority = priority;
	}

	public void setForcePassChange(final Boolean forcePassChange) {
		this.forcePassChange = forcePassChange;
	}

	public void setAllowUniversalPasswordLogin(final Boolean allowUniversalPasswordLogin) {
		this.allowUniversalPasswordLogin = allowUniversalPasswordLogin;
	}

	public void setCheckPasswordAgainstDictionary(final boolean checkPasswordAgainstDictionary) {
		this.checkPasswordAgainstDictionary = checkPasswordAgainstDictionary;
	}

	public void setAssignedGroups(final Set<UserPasswordPolicyProfileAssignment> assignedGroups) {
		this.assignedGroups = assignedGroups;
	}

	public void setGlobalProfile(final Set<GlobalPasswordPolicyProfile> globalProfile) {
		this.globalProfile = globalProfile;
	}

	public void setTranslations(final List<UserPasswordPolicyProfileTranslation> translations) {
		this.translations = translations;
	}
}
