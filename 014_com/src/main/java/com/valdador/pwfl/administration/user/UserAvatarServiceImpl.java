/*
 * Serves and stores user avatar images in two sizes, a full-size row and a mini row per user, both
 * through UserAvatarDao. Mini reads go through an in-memory Guava cache keyed by user name, whose
 * loader queries the DAO for the mini row. Full-size reads always go to the DAO. Saving scales the
 * uploaded image twice, upserts both rows, then evicts the user's cache entry so later mini reads
 * see the new image.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.GraphicUtils;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service("userAvatarService")
@Provides(UserAvatarService.class)
public class UserAvatarServiceImpl implements UserAvatarService {
	
	private static final Logger log = LoggerFactory.getLogger(UserAvatarServiceImpl.class);
	
	@Autowired
	private UserFinder userFinder;
	
	@Autowired
	private UserAvatarDao userAvatarDao;
	
	/**
	 * Holds Optional values, so a user with no mini avatar is cached as empty too, and stays empty
	 * until the entry is invalidated or three hours pass after it was written.
	 */
	private LoadingCache<String, Optional<UserAvatar>> miniAvatarCache;
	
	/**
	 * Runs once after dependency injection; the loader delegates to getUserMiniAvatar, so the DAO
	 * must already be injected when the first mini read arrives.
	 */
	@PostConstruct
	private void init(){
		miniAvatarCache = CacheBuilder.newBuilder()
				.expireAfterWrite(3, TimeUnit.HOURS)
				.build(new CacheLoader<String, Optional<UserAvatar>>() {
					@Override
					public Optional<UserAvatar> load(String key) throws Exception {
						return getUserMiniAvatar(key);
					}
				});
	}
	
	@Transactional
	public Optional<byte[]> getUserAvatar(String userName, boolean miniAvatar) {
		// Mini requests use the cache; a loader failure or any other exception from the cache is
		// logged as a warning and reported as no avatar instead of being thrown.
		if(miniAvatar){
			try {
				return miniAvatarCache.get(userName).map(UserAvatar::getAvatar);
			} catch (Exception ex) {
				log.warn("Problem with reading mini avatar for username \"" + userName + "\" from cache. " + ex.getMessage());
				return Optional.empty();
			}
		}
		// Full-size requests bypass the cache and query the DAO each time.
		return this.getUserAvatar(userName).map(UserAvatar::getAvatar);
	}

	/**
	 * The boolean passed to the DAO selects the full-size row (false) or the mini row (true).
	 */
	private Optional<UserAvatar> getUserAvatar(String userName) {
		return userAvatarDao.findByUserName(userName, false);
	}
	
	private Optional<UserAvatar> getUserMiniAvatar(String userName) {
		return userAvatarDao.findByUserName(userName, true);
	}

	@Transactional
	public Optional<byte[]> saveUserAvatar(String userName, byte[] avatar, Rectangle rect) throws IOException {
		// Both sizes are cut from the same rectangle of the upload, with 150 and 30 as the size
		// argument; an IOException from scaling aborts before any row is touched.
		byte[] avatarScaled = GraphicUtils.cutAndResizeImage(avatar, rect, 150);
		byte[] avatarScaledMini = GraphicUtils.cutAndResizeImage(avatar, rect, 30);
		Optional<UserAvatar> avatarInBase = userAvatarDao.findByUserName(userName, false);
		// Upsert of the full-size row: when none exists a new entity is linked to the user found
		// by name and saved, otherwise the loaded entity gets the new bytes and is updated.
		if (!avatarInBase.isPresent()) {
			UserAvatar newAvatar = new UserAvatar();
			newAvatar.setUser(userFinder.findByUserName(userName));
			newAvatar.setAvatar(avatarScaled);
			newAvatar.setMini(false);
			userAvatarDao.save(newAvatar);
		}
		else {
			avatarInBase.get().setAvatar(avatarScaled);
			userAvatarDao.update(avatarInBase.get());
		}
		
		Optional<UserAvatar> miniAvatar = userAvatarDao.findByUserName(userName, true);
		if (!miniAvatar.isPresent()) {
			UserAvatar newAvatar = new UserAvatar();
			newAvatar.setUser(userFinder.findByUserName(userName));
			// If scaling to the mini size yields null, the mini row stores the full-size bytes
			// instead.
			newAvatar.setAvatar(avatarScaledMini != null ? avatarScaledMini : avatarScaled);
			newAvatar.setMini(true);
			userAvatarDao.save(newAvatar);
		}
		else {
			miniAvatar.get().setAvatar(avatarScaledMini != null ? avatarScaledMini : avatarScaled);
			userAvatarDao.update(miniAvatar.get());
		}
		// Runs after both rows are written and again after commit, so the next mini read reloads the new image.
		miniAvatarCache.invalidate(userName);
		// An after-commit eviction is registered only when transaction synchronization is active;
		// outside a transaction the eviction above is the only one.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					miniAvatarCache.invalidate(userName);
				}
			});
		}
		// Returns the full-size bytes, or empty if scaling produced null.
		return Optional.ofNullable(avatarScaled);
	}

}
