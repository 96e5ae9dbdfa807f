/*
 * Returns the locale UserLocaleResolver picks for the request as a map with languageCode and
 * countryCode.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("user/settings")
public class UserSettingsController {
	
	@Autowired
	private UserLocaleResolver userLocaleResolver;
	
	@RequestMapping(value = "locale", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, String> getLocale(HttpServletRequest request) {
		Locale locale = userLocaleResolver.resolveLocale(request);
		Map<String, String> map = new HashMap<String, String>();
		map.put("languageCode", locale.getLanguage());
		// Locale.getCountry returns an empty string when the locale has no country, e.g.
		// Locale("pl") gives languageCode "pl" and countryCode "".
		map.put("countryCode", locale.getCountry());
		return map;
	}

}
