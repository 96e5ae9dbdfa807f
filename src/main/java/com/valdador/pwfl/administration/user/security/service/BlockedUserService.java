/*
 * Decides whether a user may log in by combining a stored block record with the failed-login count
 * held by the inherited register. isUserBlocked is the entry point. If a record exists, it is kept
 * when an administrator set it; otherwise it is kept or deleted depending on the resolved password
 * profile's unblock delay. If no record exists, a new one is saved once failed attempts reach the
 * profile's limit. Administrators block through blockUserByAdmin and unblock through
 * unblockUser(User). Both unblock paths delete the record and clear the failed-login count, so
 * counting restarts from zero.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.BlockedUserDao;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.cache.CacheFactory;

import java.util.Date;
import java.util.List;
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
     * 300000 ms, handed to the superclass constructor together with the cache factory.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 1000L * 60 * 5; //5 min

    private BlockedUserDao blockedUserDao;
    private PasswordPolicyResolverService passwordProfileResolver;
    private CacheFactory cacheFactory;

    @Autowired
    public BlockedUserService(BlockedUserDao blockedUserDao, PasswordPolicyResolverService passwordProfileResolver, CacheFactory cacheFactory) {
        super(CLEAR_FAILED_LOGINS_TIME, cacheFactory);
        this.blockedUserDao = blockedUserDao;
        this.passwordProfileResolver = passwordProfileResolver;
        this.cacheFactory = cacheFactory;
    }

    @Transactional
    public Optional<BlockedUser> getForUser(User user) {
        // Looks up the one block record by the user's object id; an empty result means no record
        // exists yet, and isUserBlocked may still create one.
        return Optional.ofNullable(blockedUserDao.findOneByProperty("user.objectId", user.getObjectId()));
    }

    /**
     * @return true if user is blocked
     */
    @Transactional
    public boolean isUserBlocked(User user) {
        String username = user.getUserName();
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            // An admin block wins over timed expiry: it returns before the profile's unblock delay
            // is consulted, so only unblockUser(User) lifts it.
            if (blockedUser.getBlockedByAdmin()) {
                log.info("User {} is blocked by admin", username);
                return true;
            }
            // Automatic expiry deletes the record and clears the failed-login count, so this call
            // reports false and later failures are counted from zero.
            if (shouldUserBeUnblocked(blockedUser)) {
                log.info("Unblocking automatically user {}", username);
                unblockUser(blockedUser);
                return false;
            } else {
                return true;
            }
        } else {
            // With no record, the failures counted so far are compared with the profile's limit.
            // Reaching the limit saves a non-admin block stamped with the current time, which
            // later drives the delay check in shouldUserBeUnblocked.
            Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
            boolean shouldBlocked = shouldUserBeBlocked(optionalProfile, username);
            if (shouldBlocked) {
                log.info("Blocking user {} due to maximum invalid login attempts", username);
                blockedUserDao.save(BlockedUser.builder()
                        .blockedByAdmin(false)
                        .blockedTime(new Date())
                        .user(user)
                        .build());
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * @return true if user should be unblocked
     */
    private boolean shouldUserBeUnblocked(BlockedUser blockedUser) {
        // A missing profile unblocks at once. A profile with a null delay keeps the block until an
        // administrator lifts it. Otherwise the block ends once the delay has passed since
        // blockedTime.
        User user = blockedUser.getUser();
        Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long unblockAfterMinutes = profile.getUnblockAfter();
            if (unblockAfterMinutes != null) {
                long timeToUnblock = calculateTimeToUnblock(blockedUser.getBlockedTime(), unblockAfterMinutes);
                if (timeToUnblock > 0) {
                    // timeToUnblock is in milliseconds, so dividing by 1000D logs seconds, for
                    // example 90000 ms appears as 90.0.
                    log.info("User {} is still blocked. Remaining time {} s", user.getUserName(), timeToUnblock / 1000D);
                    return false;
                } else {
                    log.info("Remaining blocking time expired for user {}. User will be unblocked", user.getUserName());
                    return true;
                }
            } else {
                log.info("User {} will not be ublocked automatically", user.getUserName());
                return false;
            }
        } else {
            log.info("User {} has not passsword profile and will be unblocked", user.getUserName());
            return true;
        }
    }

    /**
     * @return true if user should be blocked
     */
    private boolean shouldUserBeBlocked(Optional<PasswordPolicyProfile> optionalProfile, String username) {
        // A missing profile or a null attempt limit never blocks. Because the test is >=, a limit
        // of 3 blocks on the third recorded failure.
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long maximumAttemptsCount = profile.getBlockAfterLoginAttempts();
            if (maximumAttemptsCount != null) {
                Integer failedLoginAttempts = getFailedLoggingAttemptsCount(username);
                if (failedLoginAttempts >= maximumAttemptsCount) {
                    log.info("User {} has reached maximum of failed login attempts [attempts={}, maximum for user {}]. User will be blocked", username, failedLoginAttempts, maximumAttemptsCount);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns milliseconds from now until blockedTime plus the delay; zero or less means expired.
     * For example, blocked at 10:00 with a 15 minute delay and checked at 10:05 gives 600000. The
     * delay is narrowed with intValue before minutes are added.
     */
    private long calculateTimeToUnblock(Date date, Long unblockAfterMinutes) {
        DateTime blockedDate = new DateTime(date.getTime());
        Long now = new Date().getTime();
        Long unblockTime = blockedDate.plusMinutes(unblockAfterMinutes.intValue()).getMillis();
        return unblockTime - now;
    }

    @Transactional
    public void blockUserByAdmin(User user) {
        log.info("Blocking user {} by administrator", user.getUserName());
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        // An existing automatic block is turned into an admin block with its time reset to now,
        // instead of saving a second record for the same user.
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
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
    public void unblockUser(User user) {
        log.info("Unblocking user {}", user.getUserName());
        // Clears the failed-login count first, then deletes every record matching the user's
        // object id found by the criteria query, so several records for one user are all removed.
        invalidateFailedLogins(user.getUserName());
        DetachedCriteria criteria = DetachedCriteria.forClass(BlockedUser.class);
        criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
        List<BlockedUser> blockedUsers = blockedUserDao.findByCriteria(criteria);
        blockedUsers.forEach(blockedUser -> blockedUserDao.delete(blockedUser));
    }

    @Transactional
    void unblockUser(BlockedUser blockedUser) {
        log.info("Unblocking user {}", blockedUser.getUser().getUserName());
        blockedUserDao.delete(blockedUser);
        invalidateFailedLogins(blockedUser.getUser().getUserName());
    }
}
