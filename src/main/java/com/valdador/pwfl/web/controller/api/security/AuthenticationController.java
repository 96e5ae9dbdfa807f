/*
 * Serves the authentication endpoints as JSON. Login checks credentials against the current
 * session through the authorization component and can also set the user's locale. Logout ends the
 * session, and the domain list offers the login domains with a fixed default entry first.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.web.dto.authentication.DomainDto;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.util.JsonMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authentication")
public class AuthenticationController {

	private static Logger log = Logger.getLogger(AuthenticationController.class);

	@Autowired
	private DomainService domainService;
	@Autowired
	private UserAuthorization userAuthorization;
	@Autowired
	private UserLocaleResolver resolver;

	@RequestMapping("logout")
	@ResponseBody
	public JsonMessage logout(HttpServletRequest request) {
		// Passing false avoids creating a session only to discard it; with no session the reply is
		// the same empty message.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		return new JsonMessage();
	}

	@RequestMapping(value = "domains", method = RequestMethod.GET)
	@ResponseBody
	public List<DomainDto> getDomainList() {
		List<Domain> domains = domainService.getDomainList();

		// A name-only entry always heads the list, so the list is never empty even when the
		// service returns no domains.
		DomainDto defaultDomain = new DomainDto("PlusWorkflow");

		List<DomainDto> domainsDto = new ArrayList<DomainDto>();
		domainsDto.add(defaultDomain);
		for (Domain domain : domains) {
			domainsDto.add(new DomainDto(domain));
		}

		return domainsDto;
	}

	@RequestMapping("login")
	@ResponseBody
	public String login(@RequestParam String userName,
			@RequestParam String password,
			@RequestParam(required = false) Long domainId,
			@RequestParam(required = false) String language,
			HttpServletRequest request) {

		// getSession() creates a session if none exists, so authorization always has one; the
		// returned id is sent back as a plain string body.
		String userId = userAuthorization.authorizeUser(userName, password, domainId, request.getSession());

		// Runs after authorization; a blank or missing language leaves the locale untouched.
		setLocale(request, language);


		return userId;
	}

	private void setLocale(HttpServletRequest request, String language) {
		if(StringUtils.isBlank(language)) {
			return;
		}

		// The text is used as is, e.g. "pl" gives a locale with language pl and no country; no
		// response object is passed.
		resolver.setLocale(request, null, new Locale(language));
	}
}
