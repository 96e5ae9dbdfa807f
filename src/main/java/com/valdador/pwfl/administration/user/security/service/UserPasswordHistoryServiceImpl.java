/*
 * Stores each user's password hash with a timestamp and uses that history to answer two questions:
 * was a given hash used before, and is the newest entry older than the policy's change interval.
 * Both questions look up the user's policy profile through the resolver. Before the reuse lookup,
 * the history is trimmed to the policy's remembered-password count, keeping the newest entries, so
 * older hashes stop matching. When no history exists, the expiry check first records the current
 * password, so such a user is not reported expired on that call.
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
	 * Milliseconds in a day (1000*60*60*24 = 86,400,000), used to turn an age in ms into whole
	 * days.
	 */
	private static final Long MS_IN_DAY = 1000*60*60*24L;

	@Autowired
	private UserPasswordHistoryDao dao;
	@Autowired
	private PasswordPolicyResolverService passwordPolicyResolver;

	@Override
	@Transactional
	public void updateHistory(User user) {
		log.debug("Saving password for user {} to password history", user.getUserName());
		
		// Stores user.getPassword() unchanged, so findPasswords only matches when callers pass the
		// hash in this same form.
		UserPasswordHistory history = new UserPasswordHistory(user, user.getPassword(), new Date());
		dao.save(history);
	}

	@Override
	@Transactional
	public List<UserPasswordHistory> findPasswords(User user, String hashedPasswordToFind) {
		Optional<PasswordPolicyProfile> optionalProfile = passwordPolicyResolver.getForUser(user);
		if (optionalProfile.isPresent()) {
			// Trimming runs before the query, so entries beyond the remembered count are deleted
			// and cannot match; with no profile nothing is trimmed.
			updateRememberedPasswords(optionalProfile.get(), user);
		} 
		
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
		criteria.add(Restrictions.eq("password", hashedPasswordToFind));
		// An empty list means the hash is not in the retained history.
		return dao.findByCriteria(criteria);
	}

	@Override
	@Transactional
	public boolean hasExpiredPassword(User user) {
		Optional<PasswordPolicyProfile> optionalPasswordProfile = passwordPolicyResolver.getForUser(user);
		if (!optionalPasswordProfile.isPresent()) {
			// Without a policy there is no change interval, so the password never counts as
			// expired.
			return false;
		}
		return hasExpiredPassword(optionalPasswordProfile.get(), user);
	}

	@Override
	@Transactional
	public boolean hasExpiredPassword(PasswordPolicyProfile profile, User user) {
		Optional<UserPasswordHistory> optionalHistory = findLast(user.getObjectId());
		if (!optionalHistory.isPresent()) {
			log.debug("Password history doesn't exist for user {}. Creating new", user.getUserName());
			// The first check for a user writes a baseline entry dated now, and later calls
			// measure expiry from that date.
			updateHistory(user);
			return false;
		}
		
		log.debug("Password history exists for user {}", user.getUserName());
		UserPasswordHistory history = optionalHistory.get();
		boolean isExpired = isExpired(history, profile.getChangePasswordTime());
		if (isExpired) {
			log.warn("Password is expired for user {}", user.getUserName());
		}
		return isExpired;
	}

	private Optional<UserPasswordHistory> findLast(Long userId) {
		List<UserPasswordHistory> passwords = getPasswordsOrdered(userId);
		if (passwords.isEmpty()) {
			return Optional.empty();
		}
		
		// Index 0 is the newest entry because getPasswordsOrdered sorts by created, descending.
		return Optional.ofNullable(passwords.get(0));
	}

	private boolean isExpired(UserPasswordHistory history, Long changePasswordTimeDay) {
		if (changePasswordTimeDay != null) {
			long nowMs = new Date().getTime();
			long createdMs = history.getCreated().getTime();
			// Integer division floors to whole days, so 10.9 days gives 10; with a limit of 10,
			// diffDay must reach 11 before the password is expired.
			long diffDay = (nowMs - createdMs) / MS_IN_DAY;
			return diffDay > changePasswordTimeDay;
		}
		return false;
	}

	@Transactional
	private void updateRememberedPasswords(PasswordPolicyProfile profile, User user) {
		Long passwordsCount = profile.getNumberOfRememberedBackPasswords();
		if (passwordsCount != null) {
			List<UserPasswordHistory> passwords = getPasswordsOrdered(user.getObjectId());
			if (passwords.size() > passwordsCount) {
				log.debug("Removing remembered passwords for user {}", user.getUserName());
				// The list is newest-first, so indexes 0..count-1 are kept. With count 3 and 5
				// entries, indexes 3 and 4 (the two oldest) are deleted; a count of 0 deletes
				// every entry.
				for (int i = passwordsCount.intValue(); i < passwords.size(); i++) {
					dao.delete(passwords.get(i));
				}
			}
		}
	}

	private List<UserPasswordHistory> getPasswordsOrdered(Long userId) {
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", userId));
		// Newest-first order is what findLast and the trimming loop depend on.
		criteria.addOrder(Order.desc("created"));
		return dao.findByCriteria(criteria);
	}

}
