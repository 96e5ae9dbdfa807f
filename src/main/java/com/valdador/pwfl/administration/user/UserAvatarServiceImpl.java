/*
 * Keeps two avatar records per user, a full one and a mini one, each holding an uploaded image, a
 * generated initials image and a background color. Mini records are read through a cache that
 * expires three hours after a write and loads from the database on a miss. Full records are always
 * read straight from the database. Database reads create both records on first access and generate
 * the initials images whenever the generated image is missing. The write paths that change images
 * change both records and then drop the cached mini entry. When serving bytes, the uploaded image
 * takes precedence over the generated one.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.GraphicUtils;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@SuppressWarnings("deprecation")
@Service("userAvatarService")
@Provides(UserAvatarService.class)
@Transactional
public class UserAvatarServiceImpl implements UserAvatarService {
	private static final Logger log = LoggerFactory.getLogger(UserAvatarServiceImpl.class);
	/**
	 * Picks the background color for newly created avatar records.
	 */
	private final Random random = new Random();

	@Autowired
	private UserAvatarDao userAvatarDao;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private UserInfoCache userInfoCache;
	@Autowired
	private UserAvatarImageGenerationService userAvatarImageGenerationService;
	@Autowired
	private MessageHelperBean messageHelperBean;
	@Autowired
	private CacheFactory cacheFactory;
	/**
	 * Keyed by user name and built in init, so it is not usable before the bean's post-construct
	 * step has run.
	 */
	private PlusWorkflowCache<String, UserAvatar> miniAvatarCache;

	@PostConstruct
	private void init() {
		// On a miss the loader goes through the same database path as direct reads, so a cache
		// load can also create records and generate images.
		DefaultCacheConfig<String, UserAvatar> cacheConfig =
				DefaultCacheConfig.<String, UserAvatar>builder()
				.expireAfterWrite(Duration.ofHours(3))
				.loadFunction(userId -> getUserAvatarFromDatabase(userId, true))
				.build();
		miniAvatarCache = cacheFactory.createCache(SystemCacheId.MINI_AVATAR_CACHE, cacheConfig);
	}

	/**
	 * A missing user yields an empty result rather than an exception. The result is also empty
	 * when neither image is present, for example after image generation failed.
	 */
	public Optional<byte[]> getUserAvatarImage(final String userName, final boolean miniAvatar) {
		try {
			final UserAvatar userAvatar = getUserAvatar(userName, miniAvatar);
			// An uploaded image hides the generated initials image; resetAvatar clears it so the
			// initials show again.
			final byte[] userAvatarImage = userAvatar.getAvatar() != null ? userAvatar.getAvatar() : userAvatar.getGeneratedAvatar();
			return Optional.ofNullable(userAvatarImage);
		} catch (final UserNotFoundException e) {
			return Optional.<byte[]>empty();
		}
	}

	public UserAvatar getUserAvatar(final String userName, boolean mini) {
		return mini ? getMiniUserAvatar(userName) : getFullUserAvatar(userName);
	}

	public Optional<byte[]> saveUserAvatar(final String userName, final byte[] avatar, final Rectangle rect) throws IOException {
		// The same crop rectangle is scaled twice, with 150 for the full record and 30 for the
		// mini record.
		byte[] avatarScaled = GraphicUtils.cutAndResizeImage(avatar, rect, 150);
		byte[] avatarScaledMini = GraphicUtils.cutAndResizeImage(avatar, rect, 30);

		final UserAvatar avatarInBase = getUserAvatarFromDatabase(userName, false);
		avatarInBase.setAvatar(avatarScaled);
		userAvatarDao.update(avatarInBase);

		UserAvatar miniAvatar = getUserAvatarFromDatabase(userName, true);
		// If mini scaling produced null, the mini record stores the full-size bytes instead, so it
		// never ends up without an uploaded image here.
		miniAvatar.setAvatar(avatarScaledMini != null ? avatarScaledMini : avatarScaled);
		userAvatarDao.update(miniAvatar);

		// Dropped again after commit, since a read in the meantime may have cached the old image.
		miniAvatarCache.invalidate(userName);
		// Without an active transaction synchronization only the immediate invalidation above
		// happens.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					miniAvatarCache.invalidate(userName);
				}
			});
		}

		// Returns the full-size scaled bytes; the mini bytes are stored but not returned.
		return Optional.ofNullable(avatarScaled);
	}

	@Override
	@Transactional
	public boolean hasAvatar(String userName) {
		// Reads the mini record, possibly from the cache. A generated image alone counts as no
		// avatar.
		return getUserAvatar(userName, true).getAvatar() != null;
	}

	@Transactional
	public void resetAvatar(String userName) {
		// Clears only the uploaded image and keeps the generated one, so reads fall back to the
		// initials.
		UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
		userAvatar.setAvatar(null);
		userAvatarDao.update(userAvatar);
		UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
		miniUserAvatar.setAvatar(null);
		userAvatarDao.update(miniUserAvatar);
		miniAvatarCache.invalidate(userName);
	}

	@Transactional
	public void resetGeneratedAvatar(String userName) {
		// Nulling the generated image makes the next database read regenerate both initials
		// images.
		UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
		userAvatar.setGeneratedAvatar(null);
		userAvatarDao.update(userAvatar);
		UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
		miniUserAvatar.setGeneratedAvatar(null);
		userAvatarDao.update(miniUserAvatar);
		miniAvatarCache.invalidate(userName);
	}

	@Override
	@Transactional
	public void deleteAvatar(String userName) {
		// After deletion, the next read recreates both records through the lazy path, with a newly
		// drawn random color.
		UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
		userAvatarDao.delete(userAvatar);
		UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
		userAvatarDao.delete(miniUserAvatar);
		miniAvatarCache.invalidate(userName);
	}

	public void changeBackgroundColor(String userName, DivanteColor backgroundColor) {
		UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
		userAvatar.setBackgroundColor(backgroundColor);
		userAvatarDao.update(userAvatar);
		final UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
		miniUserAvatar.setBackgroundColor(backgroundColor);
		userAvatarDao.update(miniUserAvatar);
		// Without this step the stored initials images would keep the old color until regenerated.
		resetGeneratedAvatar(userName);
	}

	@Override
	public void createAvatar(final String userName) {
		final List<DivanteColor> colors = DivanteColor.getColorsForAvatar();
		// Both records share this one color. An empty color list would make nextInt throw.
		final DivanteColor backgroundColor = colors.get(random.nextInt(colors.size()));

		final User user = userFinder.findByUserName(userName);
		if (user == null) {
			throw new UserNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName));
		}
		// The generated image is left unset here and is filled by the first database read.
		final UserAvatar userAvatar = UserAvatar.builder().user(user).mini(false).backgroundColor(backgroundColor).build();
		userAvatarDao.save(userAvatar);
		final UserAvatar miniUserAvatar = UserAvatar.builder().user(user).mini(true).backgroundColor(backgroundColor).build();
		userAvatarDao.save(miniUserAvatar);
	}

	@Override
	@Transactional
	public DivanteColor getUserBackgroundColor(final String userName) {
		return getUserAvatar(userName, true).getBackgroundColor();
	}

	private UserAvatar getFullUserAvatar(final String userName) {
		return getUserAvatarFromDatabase(userName, false);
	}

	/**
	 * A cache null or any cache exception falls back to a direct database read, and exceptions are
	 * logged only as warnings.
	 */
	private UserAvatar getMiniUserAvatar(final String userName) {
		try {
			final UserAvatar miniUserAvatar = miniAvatarCache.get(userName);
			if (miniUserAvatar != null) {
				return miniUserAvatar;
			}
		} catch (Exception ex) {
			log.warn("Problem with reading mini avatar for username \"" + userName + "\" from cache. " + ex.getMessage());
		}
		return getUserAvatarFromDatabase(userName, true);
	}

	private UserAvatar getUserAvatarFromDatabase(String userName, boolean mini) {
		// Lazy creation: a missing record triggers createAvatar for both records, then the lookup
		// is repeated and its get() assumes the save is visible.
		UserAvatar userAvatar = userAvatarDao.findByUserName(userName, mini).orElseGet(() -> {
			this.createAvatar(userName);
			return userAvatarDao.findByUserName(userName, mini).get();
		});
		// A missing generated image on either record regenerates the images of both records.
		if (userAvatar.getGeneratedAvatar() == null) {
			generateAvatarImages(userName);
		}
		return userAvatar;
	}

	private void generateAvatarImages(String userName) {
		try {
			final UserInfo userInfo = userInfoCache.get(userName);

			// Both records are reloaded here, and each image uses that record's own background
			// color. Any failure is logged and swallowed, leaving the generated image null so the
			// next read tries again.
			final UserAvatar userAvatar = userAvatarDao.findByUserName(userName, false).get();
			BufferedImage fullAvatarImage = userAvatarImageGenerationService.generateFullAvatarInitialsImage(userInfo.getInitials(), userAvatar.getBackgroundColor());
			userAvatar.setGeneratedAvatar(this.userAvatarImageGenerationService.convertToByteArray(fullAvatarImage));
			userAvatarDao.update(userAvatar);

			final UserAvatar userAvatarMini = userAvatarDao.findByUserName(userName, true).get();
			BufferedImage miniAvatarImage = userAvatarImageGenerationService.generateMiniAvatarInitialsImage(userInfo.getInitials(), userAvatarMini.getBackgroundColor());
			userAvatarMini.setGeneratedAvatar(this.userAvatarImageGenerationService.convertToByteArray(miniAvatarImage));
			userAvatarDao.update(userAvatarMini);
		} catch (Exception e) {
			log.warn(messageHelperBean.getMessage("Blad_podczas_generowania_avatarow_uzytkownika"), e);
		}
	}
}
