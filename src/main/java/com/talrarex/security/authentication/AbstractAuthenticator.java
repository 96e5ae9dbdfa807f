/*
 * Authenticates a WorkflowPrincipal against stored User records and, when it succeeds, binds the
 * matched user into a fresh HTTP session. authenticate() first rejects names containing '/' and
 * blank passwords (both checks are skipped for SSO and AUTOLOGIN). It then tries the configured
 * universal password, then the subclass's canAuthenticate(). Next it looks the user up with a
 * Hibernate criteria query, narrows the matches by domain prefix, and requires the chosen user to
 * exist and be active. Extra verifiers from an external handler can veto success, and an SSO login
 * for an unknown user may create the account from a data source. The returned
 * InternalAuthenticationResult reads and replaces this authenticator's session, principal and
 * username when it registers or clears session attributes.
 */
package com.talrarex.security.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.PostAuthenticationHandler;
import com.valdador.pwfl.security.UserCreationStrategyDuringAuthentication;
import com.valdador.pwfl.security.extraverifiers.AuthenticationParameters;
import com.valdador.pwfl.security.extraverifiers.ExtraAuthVerifier;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.CsrfTokenDto;
import com.valdador.pwfl.web.CsrfTokenService;
import com.valdador.pwfl.web.util.SessionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only canAuthenticate() and may narrow candidate users through
 * customFilterPotentialUsers(); both authenticate methods are final, so the order of checks is
 * fixed here.
 */
public abstract class AbstractAuthenticator implements Authenticator {

    private static final Logger log = LoggerFactory.getLogger(AbstractAuthenticator.class);

    /**
     * Session attribute keys written by registrateInSession and cleared by invalidateInSession;
     * "username" holds the stored user name, while "originalusername" holds the name as it was
     * given at construction.
     */
    private static final String SESSION_USER_KEY = "user";
    private static final String SESSION_LOGIN_KEY = "username";
    private static final String SESSION_DOMAIN_KEY = "domain";
    private static final String SESSION_USERNAME_KEY = "originalusername";
    /**
     * Compared case-insensitively with the configured universal password; a match switches the
     * universal-password path off entirely.
     */
    private static final String UNIVERSAL_PASSWORD_DISABLED = "DISABLED";

    protected final AuthenticationInterceptor interceptor;
    protected final WorkflowPrincipal principal;
    /**
     * Name captured at construction. The principal's username may later be rewritten with a domain
     * prefix or with the stored spelling, but this field keeps the value as first given.
     */
    protected final String username;

    /**
     * True when the domain id is not the built-in one; user names are then matched and built as
     * "domainName/login".
     */
    protected boolean domainLogin;
    protected HttpSession session;
    protected LoginType loginType;

    /**
     * Read once at construction and used only to build the lookup query; userExists reads the same
     * property again on each call.
     */
    protected boolean caseSensitive;

    /**
     * Last lookup result, reused by getUser while its name equals the principal's current username
     * exactly.
     */
    private User user;

    public AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session, LoginType loginType) {
        this.username = principal.getUsername();
        this.principal = principal;
        this.session = session;
        this.loginType = loginType;
        // getDomainId() must not be null, or this constructor throws.
        this.domainLogin = !principal.getDomainId().equals("plusworkflow");
        this.caseSensitive = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN);
        // Depending on configuration, this is a shared instance or a fresh one per authenticator.
        this.interceptor = AuthenticationInterceptor.getInterceptor();
    }

    @Override
    public final InternalAuthenticationResult authenticate() {
        return this.authenticate(null, null);
    }

    @Override
    public final InternalAuthenticationResult authenticate(AuthenticationResult externalAuthenticationResult,
                                                           PostAuthenticationHandler externalPostAuthenticationHandler) {
        try {
            // Cleared so that a user cached by an earlier call on this instance is not reused.
            this.user = null;
            boolean valid = false;
            log.info("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w systemie poprzez: " + loginType);
            if (validUserName() && validPassword()) {
                // Reached only after both checks above pass. isUniversalPassword calls
                // getPassword().equals, so for SSO or AUTOLOGIN a null password throws, and the
                // catch below turns that into a failed result.
                if (isUniversalPassword()) {
                    log.info("Logowanie username {} za pomocą uniwersalnego hasła", username);
                    // The principal name gets the domain prefix and the cache is dropped before
                    // the eligibility check, so getUser inside canLogInWithUniversalPassword
                    // queries the prefixed name.
                    principal.setUsername(getLoginJoinedWithDomain(username));
                    this.user = null;
                    this.loginType = LoginType.UNIVERSAL_PASSWORD;
                    if (canLogInWithUniversalPassword()) {
                        valid = true;
                    }
                }
                // Runs when the universal password was not used or was refused. A
                // universal-password attempt that passes the subclass check is recorded as
                // PLUSWORKFLOW instead of UNIVERSAL_PASSWORD; note that canAuthenticate() still
                // sees UNIVERSAL_PASSWORD in loginType.
                if (!valid && canAuthenticate()) {
                    if (loginType.equals(LoginType.UNIVERSAL_PASSWORD)) {
                        loginType = LoginType.PLUSWORKFLOW;
                    }
                    valid = true;
                }
            }

            // The lookup runs even when validation failed, so a known but rejected user comes back
            // with authenticated=false rather than with a null user.
            User user = getUser(false);
            if (userExists(user)) {
                if (!valid) {
                    return new InternalAuthenticationResult(user, false, loginType);
                }
                // Extra verifiers run only when both the external result and the handler are
                // supplied.
                if (externalAuthenticationResult != null && externalPostAuthenticationHandler != null) {
                    AuthenticationParameters authenticationParameters = new AuthenticationParameters(user.getUserName(),
                                                                                                     externalAuthenticationResult
                                                                                                             .getUserName(),
                                                                                                     externalAuthenticationResult
                                                                                                             .getAttributes());
                    if (!validExtraAuthVerifiers(externalPostAuthenticationHandler.getExtraAuthVerifiers(),
                                                 authenticationParameters)) {
                        return new InternalAuthenticationResult(user, false, loginType);
                    }
                }
                // The principal name is replaced by the stored spelling, which may differ in case
                // or carry a domain prefix, before afterLogin sees it.
                principal.setUsername(user.getUserName());
                log.info("Wywoływanie interceptora po udanym logowaniu do systemu");
                interceptor.afterLogin(principal, loginType);
                return new InternalAuthenticationResult(user, true, loginType);
            }
            // Reached whenever userExists() is false, which includes a matched but inactive user.
            // Only SSO with a creation strategy creates an account here, and never for an inactive
            // matched user.
            if (loginType == LoginType.SSO && externalPostAuthenticationHandler != null &&
                    (user == null || Boolean.TRUE.equals(user.isActive())) &&
                    externalPostAuthenticationHandler.getUserCreationStrategyDuringAuthentication() != null) {
                // createUserFromDataSource throws unless exactly one row matches; the catch below
                // turns that throw into a failure with a null user.
                UserCreationStrategyDuringAuthentication userCreationStrategy = externalPostAuthenticationHandler
                        .getUserCreationStrategyDuringAuthentication();
                User newUser = createUserFromDataSource(userCreationStrategy);
                log.info("User '{}' created using dataSourceId: {}", newUser.getUserName(),
                        userCreationStrategy.getCreateUserFromDataSourceId());

                principal.setUsername(
                        newUser.getUserName());
                interceptor.afterLogin(principal, loginType);

                return new InternalAuthenticationResult(newUser, true,
                                                        loginType);
            }
            log.info("Uwierzytelnianie użytkownika " + principal.getUsername() + " w systemie nie powiodło się");
        } catch (Exception e) {
            log.error("Can not authenticate user " + principal.getUsername());
            log.error(e.getMessage(), e);
        }
        return new InternalAuthenticationResult(null, false, loginType);
    }

    /**
     * Stops at the first verifier that rejects. A null or empty list passes.
     */
    private boolean validExtraAuthVerifiers(List<ExtraAuthVerifier> extraAuthVerifiers,
                                            AuthenticationParameters authenticationParameters) {
        if (CollectionUtils.isNotEmpty(extraAuthVerifiers)) {
            log.info("Extra post authentication verifiers validation");
            for (ExtraAuthVerifier extraAuthVerifier : extraAuthVerifiers) {
                if (!extraAuthVerifier.isValid(authenticationParameters)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected abstract boolean canAuthenticate();

    /**
     * A null argument means the principal's current username. For a domain login with domain name
     * "corp", the login "alice" becomes "corp/alice".
     */
    protected String getLoginJoinedWithDomain(String userName) {
        userName = (userName == null) ? principal.getUsername() : userName;
        if (domainLogin) {
            userName = principal.getDomainName() + "/" + userName;
        }
        return userName;
    }

    protected String getLoginJoinedWithDomain() {
        return getLoginJoinedWithDomain(null);
    }

    /**
     * Skipped for SSO and AUTOLOGIN. For other logins, a '/' is refused because stored names use
     * '/' to separate the domain from the login.
     */
    private boolean validUserName() {
        if (loginType != LoginType.SSO && loginType != LoginType.AUTOLOGIN) {
            if (principal.getUsername().contains("/")) {
                log.warn(
                        "Nazwa logowania nie może zawierać znaku '/' - prawdopodobna próba zalogowania się na "
                                + "użytkownika domenowego bez autoryzacji w LDAP.");
                return false;
            }
        }
        return true;
    }

    /**
     * Blank covers null, empty and whitespace-only passwords; SSO and AUTOLOGIN skip this check.
     */
    private boolean validPassword() {
        if (loginType != LoginType.SSO && loginType != LoginType.AUTOLOGIN) {
            if (StringUtils.isBlank(principal.getPassword())) {
                log.warn("Nie jest możliwe zalogowanie się z pustym hasłem.");
                return false;
            }
        }
        return true;
    }

    /**
     * Queries again only when nothing is cached or the cached name differs from the principal's;
     * on a cache hit, useCustomFilters has no effect.
     */
    protected User getUser(boolean useCustomFilters) {
        if (user == null || !user.getUserName().equals(principal.getUsername())) {
            user = bestUserMatch(findPotentialUsers(principal.getUsername()), useCustomFilters);
        }
        return user;
    }

    @SneakyThrows
    private User createUserFromDataSource(UserCreationStrategyDuringAuthentication creationStrategy) {
        UserService userService = SpringContext.getBean(UserService.class);
        DataSourceInstance dataSource =
                SpringContext.getBean(DataSourceService.class).getDataSource(creationStrategy.getCreateUserFromDataSourceId());
        CountedResult<Map<String, Object>> result = dataSource.execute(Collections.singletonMap("userid", principal.getUsername()), null);
        List<Map<String, Object>> data = result.getData();
        if (data.size() != 1) {
            throw new AuthenticationException(
                    "Userid = " + principal.getUsername() + " not found in dataSource " + creationStrategy.getCreateUserFromDataSourceId());
        }
        String userName = data.get(0).get("username").toString();
        String firstName = data.get(0).get("firstname").toString();
        String lastName = data.get(0).get("lastname").toString();
        String email = data.get(0).get("email").toString();
        String groupsJson = data.get(0).get("groups").toString();

        User newUser = new User(userName, UUID.randomUUID().toString()); // password is unused in SSO login
        newUser.setFirstName(firstName);
        newUser.setLastName(lastName);
        newUser.setEmail(email);
        newUser.setOnlySsoLogin(true);
        List<Long> groupsIds = getUserGroupsIdsFromJson(creationStrategy.getDefaultGroupNames(), groupsJson, userService);
        userService.createUser(newUser, groupsIds, new ArrayList<>());

        return newUser;
    }

    /**
     * Default group ids come first, then ids from the JSON; group names that are not found are
     * skipped, and duplicate ids are kept.
     */
    private List<Long> getUserGroupsIdsFromJson(List<String> defaultGroups, String groupsJson, UserService userService) {
        List<Long> userGroups = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(defaultGroups)) {
            defaultGroups.forEach(group -> {
                UserGroup userGroup = userService.getGroup(group);
                if (userGroup != null) {
                    userGroups.add(userGroup.getObjectId());
                }
            });
        }
        if (StringUtils.isNotBlank(groupsJson)) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // Expects a JSON array of objects, for example [{"display":"Sales"}] yields the
                // group "Sales". A non-object element causes a ClassCastException, and malformed
                // JSON is rethrown as a RuntimeException.
                List<String> groups = objectMapper.readValue(groupsJson, List.class).stream()
                        .map(v -> ((LinkedHashMap) v).get("display"))
                        .toList();
                groups.forEach(group -> {
                    UserGroup userGroup = userService.getGroup(group);
                    if (userGroup != null) {
                        userGroups.add(userGroup.getObjectId());
                    }
                });
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        return userGroups;
    }

    /**
     * Matches userName by equality, ignoring case unless caseSensitive is set, so "Alice" and
     * "alice" can both be returned. Groups are joined in the same query.
     */
    private List<User> findPotentialUsers(String userName) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        criteria.setFetchMode("groups", FetchMode.JOIN);

        SimpleExpression loginRestriction = Restrictions.eq("userName", userName);
        if (!caseSensitive) {
            loginRestriction = loginRestriction.ignoreCase();
        }
        criteria.add(loginRestriction);
        return FinderFactory.getUserFinder().findByCriteria(criteria);
    }

    /**
     * Applies custom filters first. For domain logins it keeps only names whose part before the
     * first '/' equals the domain name. It then prefers an exact active match, then any active
     * user, and otherwise the first user. For example, with principal "corp/ALICE" and candidates
     * "corp/Alice" (inactive) and "corp/alice" (active), there is no exact match, so "corp/alice"
     * is chosen.
     */
    private User bestUserMatch(List<User> users, boolean useCustomFilters) {
        if (useCustomFilters) {
            users = customFilterPotentialUsers(users);
        }

        if (CollectionUtils.isEmpty(users)) {
            return null;
        }
        if (domainLogin) {
            users = users.stream()
                    .filter(user -> StringUtils.equals(user.getUserName().split("/")[0], principal.getDomainName()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(users)) {
                return null;
            }
        }

        Optional<User> exactMatchUser = users.stream()
                .filter(user -> StringUtils.equals(user.getUserName(), principal.getUsername()) && user.isActive())
                .findFirst();
        if (exactMatchUser.isPresent()) {
            return exactMatchUser.get();
        } else {
            Optional<User> activeUser = users.stream().filter(user -> user.isActive()).findFirst();
            return activeUser.isPresent() ? activeUser.get() : users.get(0);
        }
    }

    /**
     * Hook that returns the list unchanged by default; it runs only through getUser(true), while
     * the calls in this class pass false.
     */
    protected List<User> customFilterPotentialUsers(List<User> users) {
        return users;
    }

    /**
     * When case-sensitive login is on, a match whose stored name differs from the principal's
     * counts as missing; a user that exists must also be active.
     */
    private boolean userExists(User user) {
        boolean userExists = user != null;
        if (userExists && SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN) &&
                !user.getUserName().equals(principal.getUsername())) {
            userExists = false;
        }
        if (!userExists) {
            log.info("User {} does not exist.", principal.getUsername());
            return false;
        }
        return userIsActive(user);
    }

    private boolean userIsActive(User user) {
        // A null active flag counts as inactive.
        boolean isActive = user.isActive() == null ? false : user.isActive();
        if (!isActive) {
            log.info("User " + user.getUserName() + " is inactive.");
        }
        return isActive;
    }

    /**
     * Returns false when the configured value is "DISABLED" in any letter case; otherwise it
     * compares the password exactly.
     */
    private boolean isUniversalPassword() {
        final String universalPassword = SystemProperties.getPassword(DefinedSystemParameter.UNIVERSAL_PASSWORD);
        if (UNIVERSAL_PASSWORD_DISABLED.equalsIgnoreCase(universalPassword)) {
            return false;
        }
        return (principal.getPassword().equals(universalPassword));
    }

    /**
     * Refuses mobile logins unless they are allowed, refuses users whose password policy forbids
     * the universal password, and always refuses "admin". If no user is found, the policy check is
     * skipped.
     */
    private boolean canLogInWithUniversalPassword() {
        final boolean universalPasswordAllowMobile =
                SystemProperties.getBoolean(DefinedSystemParameter.UNIVERSAL_PASSWORD_ALLOW_MOBILE);
        if (principal.isMobile() && !universalPasswordAllowMobile) {
            return false;
        }
        User user = getUser(false);
        if (user != null) {
            PasswordPolicyResolverService passwordPolicyResolverService = SpringContext.getBean(PasswordPolicyResolverService.class);
            Optional<PasswordPolicyProfile> passwordPolicyProfile = passwordPolicyResolverService.getForUser(user);
            this.user = null; // forces the user to be looked up again on the next getUser call
            if (passwordPolicyProfile.isPresent() && !passwordPolicyProfile.get().isAllowUniversalPasswordLogin()) {
                return false;
            }
        }
        // Both names are checked: for a domain login the principal holds "corp/admin", which does
        // not equal "admin", so only the name given at construction catches it.
        if ("admin".equalsIgnoreCase(username) || "admin".equalsIgnoreCase(principal.getUsername())) {
            return false;
        }
        return true;
    }

    /**
     * Non-static inner class, so it reads the outer authenticator's principal and username and
     * replaces its session field.
     */
    public class InternalAuthenticationResult {

        private User user;
        private LoginType authenticationMethod;
        private boolean authenticated;

        public InternalAuthenticationResult(User user, boolean authenticated, LoginType loginType) {
            this.user = user;
            this.authenticated = authenticated;
            this.authenticationMethod = loginType;
        }

        public boolean authenticated() {
            return authenticated;
        }

        public boolean userExists() {
            return user != null;
        }

        /**
         * Falls back to the current request and to the response stored on that request.
         */
        public HttpSession registrateInSession() {
            return this.registrateInSession(null, null);
        }

        public HttpSession registrateInSession(HttpServletRequest request, HttpServletResponse response) {

            // Registers only an authenticated, non-null user when a session exists; otherwise it
            // logs each missing condition and returns the session unchanged.
            if (session != null && user != null && authenticated()) {

                log.info("Uwierzytelniono użytkownika " + principal.getUsername() + " w systemie.");
                if (request == null) {
                    request = SessionUtils.getCurrentRequest();
                }
                if (response == null) {
                    response = getCurrentResponse(request);
                }

                CsrfTokenService csrfTokenService = SpringContext.getBean(CsrfTokenService.class);
                // Read before invalidation, because the old session's attributes are lost after
                // it; the value is copied into the new session below.
                String changePasswordUser = (String) session.getAttribute("changePasswordUser");

                // Invalidating gives the user a new session after login. The outer session field
                // is reassigned, so a later invalidateInSession acts on the new session.
                session = invalidateAndCreateNewSession(request);

                session.setAttribute("sessionCreatorIP", request.getRemoteAddr());
                session.setAttribute(SESSION_USER_KEY, user);
                session.setAttribute(SESSION_LOGIN_KEY, user.getUserName());
                session.setAttribute(SESSION_USERNAME_KEY, username);
                session.setAttribute(SESSION_DOMAIN_KEY, principal.getDomainId());

                session.setAttribute("changePasswordUser", changePasswordUser);
                session.setAttribute("domainName", principal.getDomainName());
                session.setAttribute("showSystemMessages", true);

                SessionManager.registrateUser(session);
                AbstractI18N.removeSessionLocale(session);

                // A new CSRF token is issued for the new session and sent back in the response
                // header.
                CsrfTokenDto csrfToken = csrfTokenService.invalidateMaskedCsrfToken(request, response);
                response.setHeader(csrfToken.getHeaderName(), csrfToken.getToken());
            } else {
                if (session == null) {
                    log.warn("Can not registrate user in session: session is null ");
                }
                if (user == null) {
                    log.warn("Can not registrate user in session: user is null ");
                }
                if (!authenticated()) {
                    log.warn("Can not registrate user in session: canRegisterSession is false ");
                }
            }
            return session;
        }

        /**
         * Inwaliduje obecną sesję i tworzy nową.
         *
         * @param request obecny request
         * @return nowa wygenerowany obiekt HttpSession
         */
        private HttpSession invalidateAndCreateNewSession(HttpServletRequest request) {
            // The old session must be non-null; getSession(true) then creates a replacement on the
            // request.
            session.invalidate();
            return request.getSession(true);
        }

        /**
         * Clears only the four identity keys; other attributes such as domainName stay.
         * SessionManager is given the name as it was originally supplied.
         */
        public void invalidateInSession() {
            if (session != null) {
                session.setAttribute(SESSION_USER_KEY, null);
                session.setAttribute(SESSION_LOGIN_KEY, null);
                session.setAttribute(SESSION_USERNAME_KEY, null);
                session.setAttribute(SESSION_DOMAIN_KEY, null);
                SessionManager.invalidateSession(username, true);
            }
        }

        public User getUser() {
            return user;
        }

        public LoginType getAuthenticationMethod() {
            return authenticationMethod;
        }
    }

    /**
     * Returns null unless something stored the response as a request attribute under the
     * HttpServletResponse class name.
     */
    HttpServletResponse getCurrentResponse(HttpServletRequest currentRequest) {
        return (HttpServletResponse) currentRequest.getAttribute(HttpServletResponse.class.getName());
    }
}
