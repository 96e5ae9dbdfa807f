/*
 * Checks a user view settings form and throws ServiceException with a localized message at the
 * first invalid field. Null fields are skipped. A global change also accepts "IGNORE" for every
 * enumerated setting and for the language, and it first checks that the target user or group is
 * named consistently and exists. The default view is checked against the views available to the
 * current context user.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserConfigureFormValidator {

	@Autowired
	private SystemPropertiesHelper systemPropertiesHelper;
	@Autowired
	private MessageHelperBean messageHelper;
	@Autowired
	private UserService userService;
	@Autowired
	private UserSettingsService userSettingsService;

	public void validateUserViewConfigureForm(UserViewConfForm form, boolean isGlobalChange) {
		// Only a global change may send IGNORE, which non-global forms would reject as an invalid
		// value.
		List<String> acceptedValues = isGlobalChange ? Arrays.asList("on", "off", "IGNORE")
				: Arrays.asList("on", "off");
		List<String> pageSizeValues = isGlobalChange
				? Arrays.asList("10", "20", "30", "50",
						"100", "IGNORE")
				: Arrays.asList("10", "20", "30", "50",
						"100");
		List<String> avatarValues = isGlobalChange
				? Arrays.asList("avatarOnly", "avatarWithFirstAndLastName", "IGNORE")
				: Arrays.asList("avatarOnly", "avatarWithFirstAndLastName");

		// Copied into a new list so the entries added below do not modify the helper's list.
		List<String> supportedLanguages = new ArrayList<>(systemPropertiesHelper.getSupportedLanguagesParameter());
		supportedLanguages.add("default");
		if (isGlobalChange) {
			supportedLanguages.add("IGNORE");
			// Runs before the setting checks, so a bad target is reported before any bad value.
			validateResourceForGlobalChange(form);
		}
		validateSettingValue(acceptedValues, form.getEmails());
		validateSettingValue(acceptedValues, form.getNotifs());
		validateSettingValue(acceptedValues, form.getBlockChangeNotifs());
		validateSettingValue(pageSizeValues, form.getPageSize());
		validateSettingValue(avatarValues, form.getTaskAvatar());
		validateSettingValue(avatarValues, form.getViewAvatar());
		if (form.getDefaultView() != null) {
			validateDefaultView(form, isGlobalChange);
		}
		// The error message lists every accepted language, including "default" and, for a global
		// change, IGNORE.
		if (form.getLanguage() != null && supportedLanguages.stream()
				.noneMatch(listValue -> listValue.equals(form.getLanguage()))) {
			throw new ServiceException(
					messageHelper.getMessage("Jezyk_nie_jest_wspierany_przez_system") + ". " + messageHelper
							.getMessage("Wspierane_jezyki", String.join(", ", supportedLanguages)));
		}
	}

	private void validateDefaultView(UserViewConfForm form, boolean isGlobal) {
		// An empty string is accepted only for a global change. For a single user it is looked up
		// like any view id and fails.
		if (isGlobal && form.getDefaultView().equals(StringUtils.EMPTY)) {
			return;
		}
		// The views come from the user in the current context, not from the form's target user or
		// group.
		List<DefaultView> defaultUserViews = userSettingsService
				.getDefaultUserViews(UserContext.current().getUser().getUserName());
		boolean isViewAvailableForUser = defaultUserViews.stream()
				.anyMatch(defaultView -> defaultView.id().equals(form.getDefaultView()));
		if (!isViewAvailableForUser) {
			throw new ServiceException(messageHelper
					.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
	}

	private void validateResourceForGlobalChange(UserViewConfForm form) {
		// isGroup and resourceName must both be null or both be non-null; for example, isGroup
		// "true" with a null resourceName throws.
		if ((form.getIsGroup() == null && form.getResourceName() != null) || (form.getIsGroup() != null
				&& form.getResourceName() == null)) {
			throw new ServiceException(messageHelper.getMessage("Brak_definicji_uzytkownika_grupy"));
		}
		// Two blank values mean no target. With isGroup "" and resourceName "x" the code
		// continues, and the check below rejects "".
		if (StringUtils.isBlank(form.getResourceName()) && StringUtils.isBlank(form.getIsGroup())) {
			return;
		}
		validateSettingValue(Arrays.asList("true", "false"), form.getIsGroup());
		// "true" resolves the name as a group and "false" resolves it as a user; a missing one
		// throws with the name in the message.
		if (form.getIsGroup().equals("true")) {
			UserGroup group = userService.getGroup(form.getResourceName());
			if (group == null) {
				throw new ServiceException(messageHelper.getMessage(
						"Grupa_o_podanej_nazwie_nie_istnieje", form.getResourceName()));
			}
		} else {
			User user = userService.getUser(form.getResourceName());
			if (user == null) {
				throw new ServiceException(messageHelper
						.getMessage("Uzytkownik_nie_istnieje", form.getResourceName()));
			}
		}
	}

	private void validateSettingValue(List<String> valueList, String value) {
		// Null means the field was not sent. Other values must match an entry exactly, case
		// included.
		if (value == null) {
			return;
		}
		if (!valueList.contains(value)) {
			throw new ServiceException(messageHelper.getMessage("Niepoprawne_wartosci_parametrow"));
		}
	}
}
