/*
 * A transactional service that manages password policy data. It handles user-defined profiles, and
 * per-group assignments of either a user profile or a built-in default profile. It also handles a
 * single global assignment and per-locale translations of profile fields. Create and update share
 * the same field validation. Create additionally rejects a duplicate profile key and sets the
 * priority one above the highest stored. Assigning one kind of profile to a group first deletes
 * that group's assignments of the other kind, then updates the existing row or saves a new one.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.DefaultPasswordPolicyProfileAssignmentDao;
import com.valdador.pwfl.administration.user.security.dao.GlobalPasswordPolicyProfileDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileAssignmentDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileTranslationDao;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class PasswordPolicyServiceImpl implements PasswordPolicyService {

	private static final Logger log = LoggerFactory.getLogger(PasswordPolicyServiceImpl.class);

	@Autowired
	private UserPasswordPolicyProfileDao userProfileDao;
	@Autowired
	private UserPasswordPolicyProfileAssignmentDao userProfileAssignDao;
	@Autowired
	private DefaultPasswordPolicyProfileAssignmentDao defaultProfileAssignDao;
	@Autowired
	private GlobalPasswordPolicyProfileDao globalProfileDao;
	@Autowired
	private UserGroupFinder groupFinder;
	@Autowired
	private UserPasswordPolicyProfileTranslationDao translationDao;

	@Override
	@Transactional
	public UserPasswordPolicyProfile get(Long id) {
		return userProfileDao.get(id);
	}

	@Override
	@Transactional
	public List<UserPasswordPolicyProfile> findAllUserProfiles() {
		return userProfileDao.getAll();
	}

	/**
	 * Validation runs before anything is stored. A failed Spring Assert throws
	 * IllegalArgumentException and nothing is saved. Any priority set by the caller is
	 * overwritten.
	 */
	@Override
	@Transactional
	public void create(UserPasswordPolicyProfile profile) {
		log.debug("Validating new user password profile");
		validateNewProfile(profile);
		profile.setPriority(findNextNewPriority());
		userProfileDao.save(profile);
		log.debug("Created new user password profile [{}] ", profile.getProfileKey());
	}

	/**
	 * Only create checks that the key is unique; update skips this check.
	 */
	private void validateNewProfile(UserPasswordPolicyProfile profile) {
		Assert.isNull(findByProfileKey(profile.getProfileKey()), "Profil o tym kluczu już istnieje");
		validateProfile(profile);
	}

	/**
	 * Optional limits may be null, but when set they must be at least 1. The length bounds are
	 * always checked. For example, min 4 and max 4 passes, min 3 fails, and min 8 with max 6 fails
	 * the last check.
	 */
	private void validateProfile(UserPasswordPolicyProfile profile) {
		if (profile.getChangePasswordTime() != null) {
			Assert.isTrue(profile.getChangePasswordTime() > 0,"Okres zmiany hasła nie może być mniejszy lub równy 0");
		}
		if (profile.getBlockAfterLoginAttempts() != null) {
			Assert.isTrue(profile.getBlockAfterLoginAttempts() > 0,"Okres zmiany hasła nie może być mniejszy lub równy 0");
		}
		if (profile.getUnblockAfter() != null) {
			Assert.isTrue(profile.getUnblockAfter() > 0,"Okres zmiany hasła nie może być mniejszy lub równy 0");
		}
		if (profile.getNumberOfRememberedBackPasswords() != null) {
			Assert.isTrue(profile.getNumberOfRememberedBackPasswords() > 0,"Liczba zapamiętywanych haseł wstecz nie może być mniejsza lub równa 0");
		}
		Assert.isTrue(profile.getMinPasswordLength() >= 4, "Minimalna długość hasła nie może być mniejsza od 4");
		Assert.isTrue(profile.getMaxPasswordLength() >= 4, "Maksymalna długość hasła nie może być mniejsza od 4");
		Assert.isTrue(profile.getMaxPasswordLength() >= profile.getMinPasswordLength(), "Maksymalana długość hasła nie może być mniejsza od minimalnej długości hasła");
	}

	private UserPasswordPolicyProfile findByProfileKey(String profileKey) {
		return userProfileDao.findOneByProperty("profileKey", profileKey);
	}

	/**
	 * The criteria sort by priority in descending order, so findOne returns the highest-priority
	 * profile. For example, a highest priority of 3 gives 4, and an empty table gives 0.
	 */
	private Long findNextNewPriority() {
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordPolicyProfile.class);
		criteria.addOrder(Order.desc("priority"));

		UserPasswordPolicyProfile lastProfile = userProfileDao.findOne(criteria);
		if (lastProfile != null) {
			return lastProfile.getPriority() + 1L;
		}
		return 0L;
	}

	/**
	 * The key is read before the delete so that the log can still name the removed profile.
	 */
	@Override
	@Transactional
	public void remove(Long profileId) {
		UserPasswordPolicyProfile profile = userProfileDao.get(profileId);
		if (profile == null) {
			throw new IllegalArgumentException("Profile " + profileId + " does not exist");
		}
		String profileKey = profile.getProfileKey();
		userProfileDao.delete(profile);
		log.debug("User password profile [{}] has been removed", profileKey);
	}

	@Override
	@Transactional
	public void update(UserPasswordPolicyProfile profile) {
		validateProfile(profile);
		userProfileDao.update(profile);
		log.debug("User password profile [{}] updated", profile.getProfileKey());
	}

	@Override
	@Transactional
	public List<UserPasswordPolicyProfileAssignment> getAllUserAssignments() {
		return userProfileAssignDao.getAll();
	}

	@Override
	@Transactional
	public UserPasswordPolicyProfileAssignment getUserAssignmentForGroup(Long groupId) {
		return userProfileAssignDao.findOneByProperty("group.objectId", groupId);
	}

	@Override
	@Transactional
	public List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments() {
		return defaultProfileAssignDao.getAll();
	}

	@Override
	@Transactional
	public DefaultPasswordPolicyProfileAssignment getDefaultAssignmentForGroup(Long groupId) {
		return defaultProfileAssignDao.findOneByProperty("group.objectId", groupId);
	}

	/**
	 * The user-profile assignments are removed first, so afterwards the group holds only a
	 * default-profile assignment. An existing default assignment is updated in place; otherwise a
	 * new one is built for the group that groupFinder loads.
	 */
	@Override
	@Transactional
	public void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile defaultProfile) {
		removeUserProfilesForGroup(groupId);
		DefaultPasswordPolicyProfileAssignment currentAssignment = getDefaultAssignmentForGroup(groupId);
		if (currentAssignment != null) {
			currentAssignment.setDefaultProfile(defaultProfile);
			defaultProfileAssignDao.update(currentAssignment);
			log.debug("Default password profile [{}] has been assigned to group with objectId {}", defaultProfile.name(), groupId);
		} else {
			DefaultPasswordPolicyProfileAssignment newAssignment = DefaultPasswordPolicyProfileAssignment.builder()
				.group(groupFinder.get(groupId))
				.defaultProfile(defaultProfile)
				.build();
			defaultProfileAssignDao.save(newAssignment);
			log.debug("Created assignment of default password profile [{}] to group with objectId {}", defaultProfile.name(), groupId);
		}
	}

	/**
	 * Mirrors assignDefaultProfileForGroup, but with the roles of the two assignment kinds
	 * swapped.
	 */
	@Override
	@Transactional
	public void assignUserProfileForGroup(Long groupId, Long userProfileId) {
		removeDefaultProfilesForGroup(groupId);
		UserPasswordPolicyProfile userProfile = userProfileDao.get(userProfileId);
		UserPasswordPolicyProfileAssignment currentAssignment = getUserAssignmentForGroup(groupId);
		if (currentAssignment != null) {
			currentAssignment.setUserProfile(userProfile);
			userProfileAssignDao.update(currentAssignment);
			log.debug("User password profile [{}] has been assigned to group with objectId {}", userProfile.getProfileKey(), groupId);
		} else {
			UserPasswordPolicyProfileAssignment newAssignment = UserPasswordPolicyProfileAssignment.builder()
				.group(groupFinder.get(groupId))
				.userProfile(userProfile)
				.build();
			userProfileAssignDao.save(newAssignment);
			log.debug("Created assignment of user password profile [{}] to group with objectId {}", userProfile.getProfileKey(), groupId);
		}
	}

	@Override
	@Transactional
	public void removeProfileForGroup(Long groupId) {
		removeUserProfilesForGroup(groupId);
		removeDefaultProfilesForGroup(groupId);
	}

	/**
	 * Deletes every matching row, not just the first. The key and group are captured before each
	 * delete so that they can be logged.
	 */
	private void removeUserProfilesForGroup(Long groupId) {
		DetachedCriteria userProfileCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileAssignment.class);
		userProfileCriteria.add(Restrictions.eq("group.objectId", groupId));
		userProfileAssignDao.findByCriteria(userProfileCriteria).forEach(profile -> {
			String profileKey = profile.getUserProfile().getProfileKey();
			UserGroup group = profile.getGroup();
			userProfileAssignDao.delete(profile);
			log.debug("Removed user password profile assignment [{}] for group with objectId {}", profileKey, group.getObjectId());
		});
	}

	private void removeDefaultProfilesForGroup(Long groupId) {
		DetachedCriteria defaultProfileCriteria = DetachedCriteria.forClass(DefaultPasswordPolicyProfileAssignment.class);
		defaultProfileCriteria.add(Restrictions.eq("group.objectId", groupId));
		defaultProfileAssignDao.findByCriteria(defaultProfileCriteria).forEach(profile -> {
			DefaultPasswordPolicyProfile defaultProfile = profile.getDefaultProfile();
			UserGroup group = profile.getGroup();
			defaultProfileAssignDao.delete(profile);
			log.debug("Removed default password profile assignment [{}] for group with objectId {}", defaultProfile.name(), group.getObjectId());
		});
	}

	/**
	 * Returns null when no row exists. If there are several rows, it logs an error and uses the
	 * first, the same row that assignGlobalProfile updates.
	 */
	@Override
	@Transactional
	public GlobalPasswordPolicyProfile getGlobalProfile() {
		List<GlobalPasswordPolicyProfile> globalProfiles = globalProfileDao.getAll();
		if (!globalProfiles.isEmpty()) {
			if (globalProfiles.size() > 1) {
				log.error("There are more than one global password policy profiles");
			}
			return globalProfiles.get(0);
		}
		return null;
	}

	/**
	 * Together the two asserts require exactly one argument to be non-null: both null fails the
	 * first, and both set fails the second. On update both fields are written, so the side that
	 * was not passed becomes null.
	 */
	@Override
	@Transactional
	public void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile) {
		Assert.isTrue(defaultProfile != null || userProfile != null, "One of the profiles must be an instance");
		Assert.isTrue(defaultProfile == null || userProfile == null, "Cannot assign default and user profile at the same time");
		List<GlobalPasswordPolicyProfile> globalProfiles = globalProfileDao.getAll();
		if (globalProfiles.isEmpty()) {
			GlobalPasswordPolicyProfile entity = GlobalPasswordPolicyProfile.builder()
				.defaultProfile(defaultProfile)
				.userProfile(userProfile)
				.build();
			globalProfileDao.save(entity);
			log.debug("Created new global password profile with id {}", entity.getId());
		} else {
			GlobalPasswordPolicyProfile entity = globalProfiles.get(0);
			entity.setDefaultProfile(defaultProfile);
			entity.setUserProfile(userProfile);
			globalProfileDao.update(entity);
			log.debug("Updated new global password profile with id {}", entity.getId());
		}
	}

	@Override
	@Transactional
	public void removeGlobalProfile() {
		globalProfileDao.getAll().forEach(profile -> {
			Long id = profile.getId();
			globalProfileDao.delete(profile);
			log.debug("Removed global profile with id {}", id);
		});
	}

	/**
	 * Only user profiles are included. Each is wrapped by PasswordPolicyProfile.create and sorted
	 * by that type's natural ordering.
	 */
	@Override
	@Transactional
	public List<PasswordPolicyProfile> getAllPolicies() {
		return userProfileDao.getAll().stream().map(PasswordPolicyProfile::create).sorted().collect(Collectors.toList());
	}

	@Override
	@Transactional
	public List<UserPasswordPolicyProfileTranslation> getPasswordPolicyTranslationsForLocale(Locale locale, String... fieldNames) {
		return translationDao.findByLocale(locale, fieldNames);
	}

	@Override
	@Transactional
	public void deletePasswordPolicyTranslationsForLocale(Locale locale) {
		translationDao.findByLocale(locale).forEach(translationDao::delete);
	}

	/**
	 * A second translation of the same field into the same locale is refused.
	 */
	@Override
	@Transactional
	public Long addPasswordPolicyTranslation(Long policyId, UserPasswordPolicyProfileTranslation fieldTranslation) {
		// The target profile is attached before the duplicate check, so the check sees the fully
		// populated translation.
		fieldTranslation.setTranslatedEntity(userProfileDao.get(policyId));
		Assert.isTrue(!translationDao.translationExists(fieldTranslation), "Tłumaczenie tego pola już istnieje");
		return translationDao.save(fieldTranslation);
	}

	@Override
	@Transactional
	public void updatePasswordPolicyTranslation(Long translationId, String newValue) {
		UserPasswordPolicyProfileTranslation translation = translationDao.get(translationId);
		translation.setValue(newValue);
		translationDao.update(translation);
	}

	@Override
	@Transactional
	public void deletePasswordPolicyTranslation(Long translationId) {
		translationDao.delete(translationDao.get(translationId));
	}

	/**
	 * Uses the locale bound to the current thread by LocaleContextHolder.
	 */
	@Override
	public String getPasswordPolicyTranslation(Long passwordPolicyProfileId, TranslatedFieldType fieldType) {
		return getPasswordPolicyTranslation(passwordPolicyProfileId, fieldType, LocaleContextHolder.getLocale());
	}

	/**
	 * Without a translation into the locale, the profile's key stands for it.
	 */
	@Override
	@Transactional
	public String getPasswordPolicyTranslation(Long passwordPolicyProfileId, TranslatedFieldType fieldType, Locale locale) {
		// The match is on profile id, field type and the locale's language tag, for example
		// "pl-PL". Only the first match's value is used.
		return translationDao.findByCriteria(DetachedCriteria.forClass(UserPasswordPolicyProfileTranslation.class)
						.add(Restrictions.eq("translatedEntity.id", passwordPolicyProfileId))
						.add(Restrictions.eq("translatedFieldType", fieldType))
						.add(Restrictions.eq("locale", locale.toLanguageTag())))
				.stream().map(UserPasswordPolicyProfileTranslation::getValue).findFirst()
				.orElseGet(() -> userProfileDao.get(passwordPolicyProfileId).getProfileKey());
	}
}
