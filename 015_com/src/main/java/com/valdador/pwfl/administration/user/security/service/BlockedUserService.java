/*
 * Decides whether a user may log in by combining a stored BlockedUser record with the failed-login
 * count kept by the inherited register and with the user's resolved password policy profile.
 * isUserBlocked is the main path. When a record exists, an admin block always holds, and an
 * automatic block is lifted once the profile's unblock period has passed. When no record exists, a
 * new automatic block is saved as soon as the failed attempts reach the profile's limit.
 * Administrators can also block and unblock users directly, and every unblock deletes the record
 * and calls invalidateFailedLogins for the user name.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.BlockedUserDao;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;

import java.util.Date;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BlockedUserService extends AbstractFailedLoggingRegister {

    private static final Logger log = LoggerFactory.getLogger(BlockedUserService.class);

    /**
     * Handed to the inherited failed-login register through the constructor below. Its meaning is
     * defined by that superclass.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 300_000L;

    @Autowired
    private BlockedUserDao blockedUserDao;
    @Autowired
    private PasswordPolicyResolverService passwordProfileResolver;

    public BlockedUserService() {
        super(CLEAR_FAILED_LOGINS_TIME);
    }

    @Transactional
    public Optional<BlockedUser> getForUser(final User user) {
        // Looks the record up by the user's objectId. A null result from the DAO becomes an empty
        // Optional, so callers only test isPresent.
        return Optional.ofNullable(blockedUserDao.findOneByProperty("user.objectId", user.getObjectId()));
    }

    @Transactional
    public boolean isUserBlocked(final User user) {
        final String username = user.getUserName();
        final Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            final BlockedUser blockedUser = optionalBlockedUser.get();

            // An admin block is checked before any timing, so it is never lifted automatically
            // here. Only unblockUser lifts it.
            if (blockedUser.getBlockedByAdmin()) {
                log.debug("User {} is blocked by admin", username);
                return true;

            } else if (shouldUserBeUnblocked(blockedUser)) {
                log.debug("Unblocking automatically user {}", username);
                // Deletes this record and resets the failed-login register, so the user starts
                // from a fresh count after the automatic unblock.
                unblockUser(blockedUser);
                return false;
            } else {
                return true;
            }
        } else {
            // With no record yet, the profile's attempt limit decides whether to block now. The
            // saved record has blockedByAdmin false, so later calls take the time-based unblock
            // path.
            final Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
            if (shouldUserBeBlocked(optionalProfile, username)) {
                log.debug("Blocking user {} due to maximum invalid login attempts", username);
                blockedUserDao.save(BlockedUser.builder()
                        .blockedByAdmin(false)
                        .blockedTime(new Date())
                        .user(user)
                        .build()
                );
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true when there is no profile at all, and false when the profile has no unblockAfter
     * value, which makes the block permanent until an admin lifts it. Otherwise it unblocks once
     * the remaining time is zero or below. Example: blocked at 10:00 with unblockAfter 15 gives an
     * unblock time of 10:15, so a check at 10:05 sees 600000 ms left, logs 600.0 s and keeps the
     * block.
     */
    private boolean shouldUserBeUnblocked(final BlockedUser blockedUser) {
        final User user = blockedUser.getUser();
        final Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (optionalProfile.isPresent()) {
            final PasswordPolicyProfile profile = optionalProfile.get();
            final Long unblockAfterMinutes = profile.getUnblockAfter();

            if (unblockAfterMinutes != null) {
                long timeToUnblock = calculateTimeToUnblock(blockedUser.getBlockedTime(), unblockAfterMinutes);
                if (timeToUnblock > 0) {
                    log.debug("User {} is still blocked. Remaining time {} s", user.getUserName(), timeToUnblock / 1_000d);
                    return false;
                } else {
                    log.debug("Remaining blocking time expired for user {}. User will be unblocked", user.getUserName());
                    return true;
                }
            } else {
                log.debug("User {} will not be ublocked automatically", user.getUserName());
                return false;
            }
        } else {
            log.debug("User {} has not passsword profile and will be unblocked", user.getUserName());
            return true;
        }
    }

    /**
     * Blocks only when a profile exists, its limit is not null, and the count has reached the
     * limit; every other case returns false. Example: with a limit of 3, the third failed attempt
     * gives 3 >= 3, so the user is blocked.
     */
    private boolean shouldUserBeBlocked(final Optional<PasswordPolicyProfile> optionalProfile, final String username) {
        if (optionalProfile.isPresent()) {
            final PasswordPolicyProfile profile = optionalProfile.get();
            final Long maximumAttemptsCount = profile.getBlockAfterLoginAttempts();
            if (maximumAttemptsCount != null) {
                Integer failedLoginAttempts = getFailedLoggingAttemptsCount(username);
                if (failedLoginAttempts >= maximumAttemptsCount) {
                    log.debug("User {} has reached maximum of failed login attempts [attempts={}, maximum for user {}]. User will be blocked", username, failedLoginAttempts, maximumAttemptsCount);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the milliseconds from now until blockedTime plus unblockAfterMinutes. A value of
     * zero or below means the period has already run out.
     */
    private long calculateTimeToUnblock(final Date date, final Long unblockAfterMinutes) {
        final DateTime blockedDate = new DateTime(date.getTime());
        final Long now = new Date().getTime();
        final Long unblockTime = blockedDate.plusMinutes(unblockAfterMinutes.intValue()).getMillis();
        return unblockTime - now;
    }

    /**
     * An existing automatic block is turned into an admin block and its time is reset; otherwise a
     * new admin record is created. The failed-login register is left untouched.
     */
    @Transactional
    public void blockUserByAdmin(final User user) {
        log.debug("Blocking user {} by administrator", user.getUserName());

        final Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            final BlockedUser blockedUser = optionalBlockedUser.get();
            blockedUser.setBlockedByAdmin(true);
            blockedUser.setBlockedTime(new Date());
            blockedUserDao.update(blockedUser);
        } else {
            blockedUserDao.save(BlockedUser.builder()
                    .user(user)
                    .blockedByAdmin(true)
                    .blockedTime(new Date())
                    .build());
        }
    }

    @Transactional
    public void unblockUser(final User user) {
        log.debug("Unblocking user {}", user.getUserName());
        invalidateFailedLogins(user.getUserName());

        // Deletes every record matching the user's objectId rather than assuming there is only
        // one. The failed-login reset runs before these deletions.
        final DetachedCriteria criteria = DetachedCriteria.forClass(BlockedUser.class);
        criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
        blockedUserDao.findByCriteria(criteria).forEach(blockedUser ->
                blockedUserDao.delete(blockedUser));
    }

    /**
     * Package-private variant used by isUserBlocked. It deletes the given record first and then
     * resets the failed-login register for that record's user.
     */
    @Transactional
    void unblockUser(final BlockedUser blockedUser) {
        log.debug("Unblocking user {}", blockedUser.getUser().getUserName());

        blockedUserDao.delete(blockedUser);
        invalidateFailedLogins(blockedUser.getUser().getUserName());
    }
}
