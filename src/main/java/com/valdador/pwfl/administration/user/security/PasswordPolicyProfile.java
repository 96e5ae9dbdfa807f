/*
 * Converts password policy profiles between the persisted UserPasswordPolicyProfile entity and a
 * builder-made value object, and describes them for auditing. create copies entity fields in and
 * resolves the display name through PasswordPolicyService, fetched from the Spring context, with
 * the result passed through Jsoup's basic safelist. toNewEntity and fillEntity copy the settings
 * back onto an entity. getAuditParams and getChangedAuditParams build ordered maps of the
 * settings. compareTo orders profiles with default profiles first, then by ascending priority.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

@Data
@Builder
public class PasswordPolicyProfile implements Comparable<PasswordPolicyProfile> {

	private Long id;
	/**
	 * Checked first in compareTo so default profiles sort ahead of the rest; create always sets it
	 * to false.
	 */
	private boolean defaultProfile;
	private String name;
	private String profileKey;
	private Long changePasswordTime;	
	private Long minPasswordLength;
	private Long maxPasswordLength;
	private boolean requireVariableLetterSize;
	private boolean requireNumbers;
	private boolean requireSpecialCharacters;
	private Long numberOfRememberedBackPasswords; 	
	private Long blockAfterLoginAttempts;		
	private Long unblockAfter;	
	private boolean sendUnblockingEmail;	
	private boolean forcePassChange;
	/**
	 * Must be non-null on both sides before compareTo runs, because Long.compare unboxes it; it is
	 * copied to an entity only by toNewEntity.
	 */
	private Long priority;
	private boolean allowUniversalPasswordLogin;
	private boolean deprecated;
	private boolean checkPasswordAgainstDictionary;

	/**
	 * Each call resolves the name with a service lookup. The boolean fields are filled from the
	 * entity's getters, so they hold whatever those getters return.
	 */
	public static PasswordPolicyProfile create(UserPasswordPolicyProfile userProfile) {
		return PasswordPolicyProfile.builder()
				.id(userProfile.getId())
				.defaultProfile(false)
				.name(getName(userProfile.getId()))
				.profileKey(userProfile.getProfileKey())
				.changePasswordTime(userProfile.getChangePasswordTime())
				.minPasswordLength(userProfile.getMinPasswordLength())
				.maxPasswordLength(userProfile.getMaxPasswordLength())
				.requireVariableLetterSize(userProfile.getRequireVariableLetterSize())
				.requireNumbers(userProfile.getRequireNumbers())
				.requireSpecialCharacters(userProfile.getRequireSpecialCharacters())
				.numberOfRememberedBackPasswords(userProfile.getNumberOfRememberedBackPasswords())
				.blockAfterLoginAttempts(userProfile.getBlockAfterLoginAttempts())
				.unblockAfter(userProfile.getUnblockAfter())
				.sendUnblockingEmail(userProfile.getSendUnblockingEmail())
				.forcePassChange(userProfile.getForcePassChange())
				.priority(userProfile.getPriority())
				.allowUniversalPasswordLogin(userProfile.getAllowUniversalPasswordLogin())
				.checkPasswordAgainstDictionary(userProfile.isCheckPasswordAgainstDictionary())
				.build();
		
	}

	/**
	 * The bean is looked up on every call. The translated name is cleaned against Safelist.basic,
	 * so tags outside that set are removed: "<div>Gold</div>" becomes "Gold".
	 */
	public static String getName(long profileId) {
		PasswordPolicyService passwordPolicyService = SpringContext.getBean(PasswordPolicyService.class);
		String translatedName = passwordPolicyService.getPasswordPolicyTranslation(profileId, TranslatedFieldType.NAME);
		return Jsoup.clean(translatedName, Safelist.basic());
	}

	/**
	 * id and priority are set here because fillEntity leaves them alone. Updating an existing
	 * entity through fillEntity therefore keeps its stored id and priority.
	 */
	public UserPasswordPolicyProfile toNewEntity() {
		UserPasswordPolicyProfile entity = new UserPasswordPolicyProfile();
		entity.setId(id);
		entity.setPriority(priority);
		fillEntity(entity);
		return entity;
	}
	
	/**
	 * Overwrites only the settings listed below; name, defaultProfile, id and priority on the
	 * entity are not touched.
	 */
	public void fillEntity(UserPasswordPolicyProfile entity) {
		entity.setChangePasswordTime(changePasswordTime);
		entity.setMaxPasswordLength(maxPasswordLength);
		entity.setMinPasswordLength(minPasswordLength);
		entity.setProfileKey(profileKey);
		entity.setRequireNumbers(requireNumbers);
		entity.setRequireSpecialCharacters(requireSpecialCharacters);
		entity.setRequireVariableLetterSize(requireVariableLetterSize);
		entity.setBlockAfterLoginAttempts(blockAfterLoginAttempts);
		entity.setUnblockAfter(unblockAfter);
		entity.setNumberOfRememberedBackPasswords(numberOfRememberedBackPasswords);
		entity.setSendUnblockingEmail(sendUnblockingEmail);
		entity.setForcePassChange(forcePassChange);
		entity.setAllowUniversalPasswordLogin(allowUniversalPasswordLogin);
		entity.setCheckPasswordAgainstDictionary(checkPasswordAgainstDictionary);
	}
	
	/**
	 * The LinkedHashMap keeps insertion order, so audit output lists the fields in this fixed
	 * sequence. Values are stored raw and may be null.
	 */
	public Map<String, Object> getAuditParams() {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("profileKey", profileKey);
		params.put("changePasswordTime", changePasswordTime);
		params.put("minPasswordLength", minPasswordLength);
		params.put("maxPasswordLength", maxPasswordLength);
		params.put("requireVariableLetterSize", requireVariableLetterSize);
		params.put("requireNumbers", requireNumbers);
		params.put("requireSpecialCharacters", requireSpecialCharacters);
		params.put("numberOfRememberedBackPasswords", numberOfRememberedBackPasswords);
		params.put("blockAfterLoginAttempts", blockAfterLoginAttempts);
		params.put("unblockAfter", unblockAfter);
		params.put("sendUnblockingEmail", sendUnblockingEmail);
		params.put("forcePassChange", forcePassChange);
		params.put("allowUniversalPasswordLogin", allowUniversalPasswordLogin);
		params.put("checkPasswordAgainstDictionary", checkPasswordAgainstDictionary);
		return params;
	}
	
	/**
	 * profileKey is recorded as the current value only. Numeric fields become "old > new", for
	 * example minPasswordLength 8 then 12 gives "8 > 12". Boolean fields become "old;new", for
	 * example "false;true".
	 */
	public Map<String, Object> getChangedAuditParams(UserPasswordPolicyProfile oldProfile) {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("profileKey", profileKey);
		params.put("changePasswordTime", buildAuditValueChange(oldProfile.getChangePasswordTime(), changePasswordTime));
		params.put("minPasswordLength", buildAuditValueChange(oldProfile.getMinPasswordLength(), minPasswordLength));
		params.put("maxPasswordLength", buildAuditValueChange(oldProfile.getMaxPasswordLength(), maxPasswordLength));
		params.put("requireVariableLetterSize", buildAuditBooleanValueChange(oldProfile.getRequireVariableLetterSize(), requireVariableLetterSize));
		params.put("requireNumbers", buildAuditBooleanValueChange(oldProfile.getRequireNumbers(), requireNumbers));
		params.put("requireSpecialCharacters", buildAuditBooleanValueChange(oldProfile.getRequireSpecialCharacters(), requireSpecialCharacters));
		params.put("numberOfRememberedBackPasswords", buildAuditValueChange(oldProfile.getNumberOfRememberedBackPasswords(), numberOfRememberedBackPasswords));
		params.put("blockAfterLoginAttempts", buildAuditValueChange(oldProfile.getBlockAfterLoginAttempts(), blockAfterLoginAttempts));
		params.put("unblockAfter", buildAuditValueChange(oldProfile.getUnblockAfter(), unblockAfter));
		params.put("sendUnblockingEmail", buildAuditBooleanValueChange(oldProfile.getSendUnblockingEmail(), sendUnblockingEmail));
		params.put("forcePassChange", buildAuditBooleanValueChange(oldProfile.getForcePassChange(), forcePassChange));
		params.put("allowUniversalPasswordLogin", buildAuditBooleanValueChange(oldProfile.getAllowUniversalPasswordLogin(), allowUniversalPasswordLogin));
		params.put("checkPasswordAgainstDictionary", buildAuditBooleanValueChange(oldProfile.isCheckPasswordAgainstDictionary(), checkPasswordAgainstDictionary));
		return params;
	}
	
	private String buildAuditValueChange(Object oldValue, Object newValue) {
		// Each side is passed through ensureValueNotNull first, so a null old value of 90 days
		// shows as " > 90" rather than "null > 90".
		return ensureValueNotNull(oldValue) + " > " + ensureValueNotNull(newValue);
	}
	
	private Object ensureValueNotNull(Object value) {
		// An empty string replaces null so the concatenation in buildAuditValueChange does not
		// print the word null.
		return value != null ? value : "";
	}
	
	/**
	 * No null substitution happens here, so a null old value is rendered by string concatenation
	 * as "null;true".
	 */
	private String buildAuditBooleanValueChange(Boolean oldValue, Boolean newValue) {
		return oldValue + ";" + newValue;
	}

	@Override
	public int compareTo(@NotNull PasswordPolicyProfile toCompare) {
		// The default flag decides the order first, whatever the priorities are.
		if(defaultProfile && !toCompare.defaultProfile) {
			return -1;
		} else if(!defaultProfile && toCompare.defaultProfile) {
			return  1;
		}
		// When both profiles share the same default flag, the lower priority comes first:
		// priorities 5 and 2 sort as 2, then 5.
		return Long.compare(priority, toCompare.priority);
	}
}
