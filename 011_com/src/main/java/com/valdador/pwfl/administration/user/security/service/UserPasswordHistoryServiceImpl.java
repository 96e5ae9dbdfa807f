/*
 * Keeps a dated record of each user's stored password values and answers two questions from it:
 * whether a given value was used before, and whether the current password has outlived the
 * policy's change interval. Both answers rest on getPasswordsOrdered, which returns entries newest
 * first, so index 0 is the current password. findPasswords first trims the history to the policy's
 * remembered count. hasExpiredPassword writes a first entry when none exists, so both read paths
 * may also write. With no policy for the user, nothing is trimmed and the one-argument expiry
 * check returns false without touching history.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordHistoryDao;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserPasswordHistoryServiceImpl implements UserPasswordHistoryService {

	private static final Logger log = LoggerFactory.getLogger(UserPasswordHistoryServiceImpl.class);

	/**
	 * 86,400,000 is 24 × 60 × 60 × 1000, used to turn a millisecond age into whole days.
	 */
	private static final Long MS_IN_DAY = 86400000L; // ms in day

	@Autowired private UserPasswordHistoryDao dao;
	@Autowired private PasswordPolicyResolverService passwordPolicyResolver;

	@Override
	@Transactional
	public void updateHistory(User user) {
		log.info("Saving password for user {} to password history", user.getUserName());
		// Saves whatever password value the user object holds right now, so it records a new
		// password only if called after that value was set; the creation time set here is what
		// expiry is later measured from.
		UserPasswordHistory password = new UserPasswordHistory(user, user.getPassword(), new Date());
		dao.save(password);
	}

	@Override
	@Transactional
	public List<UserPasswordHistory> findPasswords(User user, String hashedPasswordToFind) {
		Optional<PasswordPolicyProfile> optionalProfile = passwordPolicyResolver.getForUser(user);
		// Trimming runs before the query, so an entry older than the remembered count is deleted
		// first and can no longer match.
		if (optionalProfile.isPresent()) {
			updateRememberedPasswords(optionalProfile.get(), user);
		}
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
		// Compared by plain equality with the stored value, so the caller must pass the value in
		// the same form it was stored in.
		criteria.add(Restrictions.eq("password", hashedPasswordToFind));
		return dao.findByCriteria(criteria);
	}

	@Override
	@Transactional
	public boolean hasExpiredPassword(User user) {
		Optional<PasswordPolicyProfile> optionalPasswordProfile = passwordPolicyResolver.getForUser(user);
		if (!optionalPasswordProfile.isPresent()) {
			return false;
		}
		return hasExpiredPassword(optionalPasswordProfile.get(), user);
	}

	@Override
	@Transactional
	public boolean hasExpiredPassword(PasswordPolicyProfile profile, User user) {
		Optional<UserPasswordHistory> optionalHistory = findLast(user.getObjectId());
		// With no history, the current password is recorded now and reported as not expired, so
		// the expiry clock starts at this first check.
		if (!optionalHistory.isPresent()) {
			log.info("Password history doesn't exist for user {}. Creating new", user.getUserName());
			updateHistory(user);
			return false;
		}

		log.info("Password history exists for user {}", user.getUserName());
		UserPasswordHistory history = optionalHistory.get();
		boolean isExpired = isExpired(history, profile.getChangePasswordTime());

		if (isExpired) {
			log.warn("Password is expired for user {}", user.getUserName());
		}

		return isExpired;
	}

	@Override
	@Transactional
	public Optional<UserPasswordHistory> findLast(Long userId) {
		List<UserPasswordHistory> passwords = getPasswordsOrdered(userId);
		if (passwords.isEmpty()) {
			return Optional.empty();
		}
		// The list is sorted newest first, so element 0 is the latest entry.
		return Optional.ofNullable(passwords.get(0));
	}

	private boolean isExpired(UserPasswordHistory history, Long changePasswordTimeDay) {
		if (changePasswordTimeDay != null) {
			long nowMs = new Date().getTime();
			long createdMs = history.getCreated().getTime();
			// Integer division drops partial days: an age of 2.9 days gives 2, and with a limit of
			// 2, 2 > 2 is false, so expiry comes only after three full days. A null limit means
			// the password never expires.
			long diffDay = (nowMs - createdMs) / MS_IN_DAY;
			return diffDay > changePasswordTimeDay;
		}
		return false;
	}

	/**
	 * Called only from findPasswords, so it runs inside that method's transaction.
	 */
	@Transactional
	private void updateRememberedPasswords(PasswordPolicyProfile profile, User user) {
		Long passwordsCount = profile.getNumberOfRememberedBackPasswords();
		if (passwordsCount != null) {
			List<UserPasswordHistory> passwords = getPasswordsOrdered(user.getObjectId());
			if (passwords.size() > passwordsCount) {
				log.info("Removing remembered passwords for user {}", user.getUserName());
				// Keeps the first passwordsCount entries, the newest, and deletes the rest: with a
				// count of 3 and 5 entries, indexes 3 and 4, the two oldest, are removed. A count
				// of 0 deletes every entry; a null count leaves history untouched.
				for (int i = passwordsCount.intValue(); i < passwords.size(); i++) {
					dao.delete(passwords.get(i));
				}
			};
		}
	}

	private List<UserPasswordHistory> getPasswordsOrdered(Long userId) {
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", userId));
		// Descending creation order is what makes index 0 the newest entry for findLast and the
		// trimming loop.
		criteria.addOrder(Order.desc("created"));
		return dao.findByCriteria(criteria);
	}

}
