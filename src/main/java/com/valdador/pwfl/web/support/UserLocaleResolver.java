/*
 * Resolves each request's locale from the session, the user's stored setting or the browser, and
 * accepts only languages listed in a system parameter. resolveLocale first checks a locale cached
 * in the session, then looks up the logged-in user's setting, and caches the result in the session
 * through setLocale. Any failure falls back to the browser or JVM default locale.
 * initDefaultLocale has to run before locales are judged, since it fills the supported list and
 * sets the JVM default.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

/**
 * Our own implementation of struts1 LocaleResolver. Here we check whether user
 * has set his language settings. If yes then return them, otherwise the
 * browser locale or the default locale is used.
 */
@Component("localeResolver")
public class UserLocaleResolver extends AbstractLocaleResolver {

	public static final String USER_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";
	public static final Logger log = Logger.getLogger( UserLocaleResolver.class );
	
	@Autowired
	private UserSettingsService settingsService;
	/**
	 * Holds language codes only. Until initDefaultLocale runs it is empty, no locale counts as
	 * supported, and every lookup falls back to Locale.getDefault().
	 */
	private List<String> supportedLocales = new ArrayList<String>();
	
	public void initDefaultLocale() {
		String supportedLangs = SystemProperties.getString( DefinedSystemParameter.SUPPORTED_LANGUAGES );
		// The parameter is split on semicolons, so "pl;en" gives [pl, en].
		this.supportedLocales = new ArrayList<String>(Arrays.asList(supportedLangs.split(";" )));
		
		// The first supported language becomes the JVM default locale
		Locale.setDefault( new Locale(this.supportedLocales.get( 0 )));
	}

	@Override
	public Locale getDefaultLocale() {
		return super.getDefaultLocale();
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request) {
		// Passing false avoids creating a session just to resolve a locale; without a session the
		// browser or default locale is returned and nothing is cached.
		HttpSession session = request.getSession( false );
		if (session == null) {
			return this.getDefaultLocale( request );
		}

		// check if is already set for this user
		Locale locale = (Locale) session.getAttribute( USER_LOCALE_ATTRIBUTE );
		// A cached locale is reused only while it is still supported, so narrowing the list forces
		// it to be resolved again.
		if( locale != null && this.isSupported( locale )){
			return locale;
		}
		
		try {
			String username = (String) session.getAttribute( "username" );
			// Without a username the browser-based locale is cached too, so later requests in the
			// same session stop at the check above.
			if( StringUtils.isBlank( username )){
				locale = this.getDefaultLocale( request );
				this.setSessionLocale(request, locale);
				return locale;
			}
			
			locale = this.resolveUserLocale( username, request );
			this.setSessionLocale( request, locale );
			return locale;			
		} catch (RuntimeException e) {
			// When the settings lookup fails, the error is logged and the browser or default
			// locale is returned without being cached.
			log.error("Nie udało się odczytać ustawień językowych użytkownika. Zostaną zastosowane ustawienia przeglądarki", e );
			return this.getDefaultLocale( request );
		}
	}
	
	protected Locale getDefaultLocale(HttpServletRequest request){
		Locale locale = request.getLocale();
		// Example: with [pl, en] supported, a browser locale de_DE is rejected and the JVM default
		// set by initDefaultLocale is used instead.
		if( locale == null || !this.isSupported(locale)){
			locale = Locale.getDefault();
		}
		
		return locale;
	}
	
	protected Locale resolveUserLocale( final String username, HttpServletRequest request ){
		Locale locale = this.settingsService.getUserLocale( username );
		if( locale == null || !this.isSupported( locale )){
			locale = this.getDefaultLocale(request);
		}
		
		return locale;
	}
	
	protected boolean isSupported( Locale locale ){
		// Compares only the language, so en_US and en_GB both match "en".
		return this.supportedLocales.contains( locale.getLanguage() );
	}

	protected void setSessionLocale(HttpServletRequest request, Locale locale) {
		// Passes a null response, which setLocale never reads.
		this.setLocale(request, null, locale);
	}
	
	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		Assert.notNull(locale);
		// Assert.notNull above rejects a null locale with IllegalArgumentException; an unsupported
		// locale is only logged and leaves the session unchanged.
		if( isSupported( locale )){
			Assert.notNull(request);
			// getSession() creates a session if none exists yet.
			HttpSession session = request.getSession();
			session.setAttribute(USER_LOCALE_ATTRIBUTE, locale);
		} else {
			log.debug("Can't set up not supported locale [" + locale + "].");
		}
	}
}
