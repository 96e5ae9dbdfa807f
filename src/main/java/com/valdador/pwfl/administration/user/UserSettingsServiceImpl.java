/*
 * Serves and stores per-user settings as name-to-value text, backed by a DAO of UserData rows and
 * a cache keyed by user name. Reads go through getSettings, which asks the cache. On a miss, the
 * cache's load function runs loadSettings inside a Hibernate transaction and builds a map of every
 * UserSetting name to its stored or default value. Each write or delete changes rows through the
 * DAO and then invalidates that user's cache entry, so the next read reloads. Typed helpers turn
 * settings into a Locale, a page size and a Skin, and default views are gathered from registered
 * providers plus legacy plugin modules.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.ui.SkinRegistry;
import com.valdador.pwfl.web.ui.skin.Skin;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("userSettingsService")
@Transactional
@Provides(UserSettingsService.class)
public class UserSettingsServiceImpl implements UserSettingsService {

    @Autowired
    private DefaultViewProviderRegistry defaultViewProviderRegistry;
    @Autowired
    private DefaultUserSettingsService defaultUserSettingsService;

    private UserDataDao dao;
    private UserService userService;
    private SkinRegistry skinRegistry;
    private TransactionWrapper transactionWrapper;
    private CacheFactory cacheFactory;

    /**
     * Keyed by user name; each value maps every UserSetting name to its stored or default text,
     * and entries are filled only by the load function set in initialize.
     */
    private PlusWorkflowCache<String, Map<String, String>> settingsCache;

    @Autowired
    public void setDao(UserDataDao dao) {
        this.dao = dao;
    }

    @Autowired
    void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Autowired
    void setSkinRegistry(SkinRegistry skinRegistry) {
        this.skinRegistry = skinRegistry;
    }

    @Autowired
    void setTransactionWrapper(TransactionWrapper transactionWrapper) {
        this.transactionWrapper = transactionWrapper;
    }

    @Autowired
    void setCacheFactory(CacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
    }

    /**
     * Runs after the setters are injected, which the load function needs because it uses
     * transactionWrapper and, through loadSettings, dao and defaultUserSettingsService; before
     * this runs settingsCache is null.
     */
    @PostConstruct
    private void initialize() {
        settingsCache = cacheFactory.createCache(SystemCacheId.USER_SETTINGS_CACHE, DefaultCacheConfig.<String, Map<String, String>>builder()
                .loadFunction(userName -> transactionWrapper.doInHibernateTransaction(session -> loadSettings(userName)))
                .build());
    }

    @Override
    public String getSetting(String username, UserSetting setting) {
        return getSetting(username, setting.getName());
    }

    /**
     * Both arguments must be non-blank or Assert throws IllegalArgumentException. The cached map
     * holds only UserSetting names, so a name outside that enum returns null even if a row exists
     * for it, as does a known setting with no row and no default.
     */
    public String getSetting(String username, String settingName) {
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Map<String, String> settings = getSettings(username);
        return settings.get(settingName);
    }

    @SneakyThrows
    public Map<String, String> getSettings(String username) {
        return settingsCache.get(username);
    }

    /**
     * Reads the user's rows once and, for each UserSetting, takes the first row whose field name
     * matches ignoring case, so keys always use the enum's spelling. Rows with names outside the
     * enum are dropped, and a setting with neither row nor default is kept with a null value.
     */
    private Map<String, String> loadSettings(String username) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        List<UserData> settings = dao.get(username);
        Map<String, String> result = new HashMap<>();
        List<String> userSettingsKeys = Arrays.stream(UserSettingsService.UserSetting.values())
                .map(UserSettingsService.UserSetting::getName).toList();
        for (final String userSettingName: userSettingsKeys) {
            final String value = settings.stream()
                    .filter(setting -> setting.getFieldName().equalsIgnoreCase(userSettingName))
                    .findFirst().map(UserData::getFieldValue).orElse(null);
            result.put(
                    userSettingName,
                    applyDefaultIfNecessary(userSettingName, value)
            );
        }

        return result;
    }

    /**
     * Only a null value asks DefaultUserSettingsService for a default; a stored empty string is
     * kept as is, and when no default exists orElse returns the null again.
     */
    private String applyDefaultIfNecessary(String settingName, String settingValue) {
        if (settingValue == null) {
            return defaultUserSettingsService.getDefaultSetting(UserSettingsService.UserSetting.fromString(settingName))
                    .orElse(settingValue);
        }
        return settingValue;
    }

    public void setUserSetting(String username, UserSetting setting, String value) throws UserNotFoundException {
        setUserSetting(username, setting.getName(), value);
    }

    /**
     * Resolves the user before writing so an unknown name fails with UserNotFoundException instead
     * of saving a row; a blank name fails the assertion first.
     */
    public void setUserSetting(String username, String settingName, String value) throws UserNotFoundException {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        User user = userService.getUser(username);
        if (user == null)
            throw new UserNotFoundException("User [" + username + "] not found");
        setUserSetting(user, settingName, value);
    }

    @Override
    public void setUserSetting(final String username, Map<String, String> settings) throws UserNotFoundException {
        User user = userService.getUser(username);
        if (user == null) {
            throw new UserNotFoundException("User [" + username + "] not found");
        }

        for (Map.Entry<String, String> setting : settings.entrySet()) {
            setUserSetting(user, setting.getKey(), setting.getValue());
        }
    }

    /**
     * Same loop for an already loaded User; null fails with UserNotFoundException before the
     * per-setting assertion is reached.
     */
    public void setUserSetting(User user, Map<String, String> settings) {
        if (user == null) {
            throw new UserNotFoundException("User not found");
        }

        for (Map.Entry<String, String> setting : settings.entrySet()) {
            setUserSetting(user, setting.getKey(), setting.getValue());
        }
    }

    @Override
    public void setUserSetting(User user, String settingName, String value) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        UserData setting = dao.get(user.getUserName(), settingName);

        String replacedValue = replaceOldValue(settingName, value);
        if (setting != null) {
            setting.setFieldValue(replacedValue);
            dao.update(setting);
        } else {
            setting = new UserData(user, settingName, replacedValue);
            dao.save(setting);
        }

        settingsCache.invalidate(user.getUserName());
    }

    public void deleteUserSetting(String username, UserSetting setting) {
        deleteUserSetting(username, setting.getName());
    }

    /**
     * A missing row is not an error; the cache entry is invalidated either way.
     */
    public void deleteUserSetting(String username, String settingName) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        UserData setting = dao.get(username, settingName);
        if (setting != null) {
            dao.delete(setting);
        }

        settingsCache.invalidate(username);
    }

    @Override
    public void deleteUserSettings(String username) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        dao.delete(username);

        settingsCache.invalidate(username);
    }

    @Override
    public Locale getUserLocale(String username) {
        String language = getSetting(username, UserSetting.LANGUAGE);
        if (language == null || "default".equals(language)) {
            return null;
        }
        return new Locale(language);
    }

    @Override
    public int getUserPageSize(String username) {
        String pageSize = getSetting(username, UserSetting.PAGE_SIZE);
        try {
            return Integer.valueOf(pageSize);
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /**
     * A blank username returns the default skin before getSetting, whose assertion would throw.
     * Compact mode is on only when COMPACT_TEMPLATE equals "compact" ignoring case, so "Compact"
     * counts while null or "true" do not. If the registry has no skin for the template and mode,
     * the default skin is used.
     */
    public Skin getSkinForUser(String username) {
        if (StringUtils.isBlank(username))
            return getDefaultSkin();

        String template = getSetting(username, UserSetting.TEMPLATE);
        String compactTemplateString = getSetting(username, UserSetting.COMPACT_TEMPLATE);
        boolean compactTemplate = "compact".equalsIgnoreCase(compactTemplateString);
        Skin skin = skinRegistry.getSkin(template, compactTemplate);
        if (skin == null) {
            return getDefaultSkin();
        }
        return skin;
    }

    public Skin getDefaultSkin() {
        return skinRegistry.getDefaultSkin();
    }

    @Override
    public List<DefaultView> getDefaultUserViews(String username) {
        List<DefaultView> defaultViews = defaultViewProviderRegistry.getAll().stream()
                .flatMap(defaultViewProvider -> defaultViewProvider.getDefaultViewsForUser(username).stream())
                .collect(Collectors.toList());
        defaultViews.addAll(getLegacyPluginDefaultViews());
        return defaultViews.stream()
                .sorted(Comparator.comparing(DefaultView::order))
                .toList();
    }

    /**
     * Looks up ModuleAccessor from the Spring context on each call and keeps the non-null objects
     * of DefaultView modules; these views do not depend on the user.
     */
    private List<DefaultView> getLegacyPluginDefaultViews() {
        return SpringContext.getBean(ModuleAccessor.class)
                .getModules(DefaultView.class).stream()
                .map(com.valdador.plugin.framework.Module::getObject)
                .filter(Objects::nonNull)
                .toList();
    }

    public String getSkinPathForUser(String username) {
        return getSkinForUser(username).getPath();
    }

    /**
     * Judges the resolved skin, so a user whose stored template is unknown is tested against the
     * default skin's key; both the normal and compact dark keys count.
     */
    public boolean isDarkSkin(String username) {
        String skinKey = getSkinForUser(username).getKey();
        return skinKey.equals("pwfl-dark") || skinKey.equals("pwfl-dark-compact");
    }

    public boolean isHighContrastSkin(String username) {
        String skinKey = getSkinForUser(username).getKey();
        return skinKey.equals("pwfl-high-contrast") || skinKey.equals("pwfl-high-contrast-compact");
    }

    /**
     * Empties the cache for every user; each user's next read reloads from the DAO.
     */
    @Override
    public void invalidateSettingsCache() {
        settingsCache.invalidateAll();
    }

    private static boolean checkRights(int rights) {
        return rights == 1 || rights == 0;
    }

    private static int getRights(String resourcePath, String username) {
        try {
            return Authorization.checkRight(resourcePath, username, false, false);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    private String replaceOldValue(String settingName, String value) {
        // Null or blank names and values come back unchanged, so a null value is stored as null.
        if (StringUtils.isBlank(settingName) || StringUtils.isBlank(value)) {
            return value;
        }
        // A stored default view of "com.valdador.plugin-dashboard:default-view" is saved as
        // "dashboard". Any other value or setting passes through unchanged.
        if (settingName.equals(UserSettingsService.UserSetting.DEFAULT_VIEW.getName())) {
            if (value.equals("com.valdador.plugin-dashboard:default-view")) {
                return "dashboard";
            }
        }

        return value;
    }

}
