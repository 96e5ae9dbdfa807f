/*
 * Connects the application to LDAP directories configured as Domain records: it checks a user's
 * password by binding as that user, and imports directory accounts into the local user store. An
 * import binds with the domain's service account, pages through every entry under the search base,
 * and for each user entry, or each user found under a group entry's member values, creates or
 * updates a local account named domain/account. With synchronize set it also brings profile data
 * and group membership in line with the directory and deactivates local domain users not seen in
 * the run. Instance state holds only the code and explanation of the last failed authorization.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class LDAPManager {
	private static final Logger log = Logger.getLogger(LDAPManager.class);
	
	public final static String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";
	/**
	 * Number of entries requested per page by searchAccounts.
	 */
	public final static int LDAP_PAGE_SIZE = 500;
	
	/**
	 * Set only when AuthorizeUserInDomain fails; both stay null until the first failure on this
	 * instance.
	 */
	private LdapErrorCodes errorCode;
	private String errorMessage;
		
	/**
	 * Returns true only when a bind as the templated user succeeds; an unknown domain id, an empty
	 * password or any NamingException gives false. A non-numeric domainId makes new Long throw
	 * NumberFormatException.
	 */
	public boolean AuthorizeUserInDomain(String userName, String password, String domainId){
		boolean bRet = false;
		DomainService ds = SpringContext.getBean(DomainService.class); 
		Domain domain = ds.getDomain(new Long(domainId));
		if(domain != null){
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// Referrals are not followed; a referral surfaces as a NamingException, which the
			// catch below treats as a failed login.
			env.put(Context.REFERRAL, "throw");    
			String LDAP = (domain.isLdapOverSsl() ? "ldaps://" : "ldap://") + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString() ;
			log.info("PROVIDER_URL: " + LDAP);
		    env.put(Context.PROVIDER_URL, LDAP);
		    String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());
		    // Checked before any connection is opened, so an empty password never reaches the
		    // server.
		    if(password == null || password.equals("")){
		    	log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się. Nie podano hasła!");
		    	return false;
		    }
		    log.info("SECURITY_PRINCIPAL: " + sFullUser);
		    env.put(Context.SECURITY_PRINCIPAL, sFullUser);
		    env.put(Context.SECURITY_CREDENTIALS, password);
		    try
		    {
		        // Creating the context performs the bind; it is closed at once because only the
		        // success of the bind matters.
		        new InitialDirContext(env).close();  // throws NamingException
		        log.info("Autoryzacja w LDAP, użytkownika: " + sFullUser + " powiodła się.");
		        bRet = true;
		    }
		    catch (NamingException ne)
		    {
		    	errorMessage = ne.getExplanation();
		    	log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się.");
		    	log.warn("Wyjaśnienie wyjątku: " + errorMessage);
		    	errorCode = extractErrorCode(ne.getExplanation());
		        log.error(ne.getMessage(), ne);
		    	bRet = false;
		    }
		}
	    return bRet;
	}
	
	/**
	 * Any exception during parsing, such as one from a null explanation, is logged and mapped to
	 * UNKNOWN instead of escaping the failure handler.
	 */
	private LdapErrorCodes extractErrorCode(String exceptionExplanation){
		try{
			return LdapErrorCodes.extractCodeFromErrorMessage(exceptionExplanation);
		}
		catch(Exception e){
			log.warn("Could not extract LDAP's error code from error message.");
		}
		return LdapErrorCodes.UNKNOWN;
	}
	
	/**
	 * Imports into the default group only, without LDAP groups, group creation or synchronization.
	 */
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup) throws TooManyUsersException {
		addUsersFromLdap(domainName, sFormFilter, sDomainGroup, true, false, false);
	}
	
	/**
	 * Uses no synchronization, admin as the default user and no excluded groups.
	 */
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup) throws TooManyUsersException {
		addUsersFromLdap(domainName, sFormFilter, sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup, false, "admin", "");
	}
	
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize,
			String defaultUser) throws TooManyUsersException {
		addUsersFromLdap(domainName, sFormFilter, sDomainGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize, defaultUser, "");
	}
	
	/**
	 * Only logs when no domain has the given name. TooManyUsersException is thrown before any user
	 * is created; NamingException and IOException are wrapped in RuntimeException, and the context
	 * is closed in every case.
	 */
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, 
			String defaultUser, String excludedGroups) throws TooManyUsersException {
		log.info("addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter + ", String sDomainGroup=" + sDomainGroup + ")");
		DomainService ds = SpringContext.getBean(DomainService.class);
		Domain domain = ds.getByName(domainName);
		if(domain != null){
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.REFERRAL, "throw");
			String LDAP = (domain.isLdapOverSsl() ? "ldaps://" : "ldap://") + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString() ;
			log.debug("LDAP:" + LDAP);
			env.put(Context.PROVIDER_URL, LDAP);
			String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), domain.getDomainUser(), domain.getDomainName());
			log.debug("sFullUser:" + sFullUser);
			// Parsed once and passed into every addUser call, where these groups are never removed
			// from a synchronized user.
			final Set<String> excludedGroupsSet = getExcludedGroups(excludedGroups);
			env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			env.put(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
			LdapContext ctx = null;
			try
			{
				// Binds with the domain's stored service account; all later searches, including
				// those inside addUser, reuse this context.
				ctx = new InitialLdapContext(env, null);
				log.debug("AuthorizeUserInDomain OK");
				SearchControls constraints = new SearchControls();
				log.debug("Setting constraints");
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				constraints.setCountLimit(0);
				log.debug("Setting filters");
				// The empty AND filter matches every entry, so only the base DN and subtree scope
				// decide what is returned.
				String filter = "(&)"; 
			    String baseSearch = domain.getDomainBaseSearch();
			    // The form filter is a DN prefix, not an LDAP filter: OU=Staff with base
			    // DC=corp,DC=local searches OU=Staff,DC=corp,DC=local.
			    if(sFormFilter != null && sFormFilter.compareTo("") != 0)
			    	baseSearch = sFormFilter + "," + baseSearch; 
				log.debug("Setting filters to:" + filter);
				log.debug("Searching base using:" + baseSearch);
				List<SearchResult> accounts = searchAccounts(ctx, constraints, filter, baseSearch);
				int resultSize = accounts.size();
				// The count covers all returned entries, groups and other objects included, and is
				// checked before any user is created.
				if (!LicenseVerificator.areNextUsersAllowed(resultSize)) {
					throw new TooManyUsersException();
				}
				final Set<User> addedUsers = new HashSet<>();
				log.debug("Enumerating results.");
				// The user and group checks are independent, so an entry carrying both object
				// classes goes through both branches.
				for (final SearchResult account : accounts) {
					Attributes sAttr = account.getAttributes();
					Attribute attrAccountName = sAttr.get(domain.getUsernameMapping());
					Attribute attrMember = sAttr.get(domain.getMemberMapping());
					Attribute attrObjectClass = sAttr.get("objectClass");
					String objAccountName = "";
					if(attrAccountName != null)
						objAccountName = (String) attrAccountName.get();
					// Only entries whose objectClass values include exactly "user" and that have a
					// non-empty account name are imported.
					if(hasObjectClass("user",attrObjectClass) && objAccountName.compareTo("") != 0){
						User user = addUser(sDomainGroup, objAccountName, domain, ctx, constraints, filter, sAttr, toDefaultGroup,
								toLDAPGroup, createGroup, synchronize, excludedGroupsSet);
						addedUsers.add(user);
					}
					if(hasObjectClass("group", attrObjectClass) && attrMember != null && attrMember.size() > 0){
						for(int p = 0; p < attrMember.size(); p++){
							String sMemberDefinition = (String) attrMember.get(p);
							log.debug("Searching member base using:" + sMemberDefinition);
							// Each member value serves as a search base with the same match-all
							// filter and subtree scope, so the member entry and everything below
							// it are examined.
							NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, filter, constraints);
							log.debug("Enumerating results.");
							while (memberResults.hasMore()) {
								SearchResult memberSr = memberResults.next();
								Attributes sMemberAttr = memberSr.getAttributes();
								log.debug("Attributes:" + sMemberAttr.toString());
								Attribute attrMemberAccountName = sMemberAttr.get(domain.getUsernameMapping());
								Attribute attrMemberObjectClass = sMemberAttr.get("objectClass");
								String objMemberAccountName = "";
								if(attrMemberAccountName != null)
									objMemberAccountName = (String) attrMemberAccountName.get();
								log.debug("Try create object in system: objMemberAccountName:"+objMemberAccountName);
								if(hasObjectClass("user",attrMemberObjectClass) && objMemberAccountName.compareTo("") != 0){
									User user = addUser(sDomainGroup, objMemberAccountName, domain, ctx, constraints, filter, sMemberAttr, 
											toDefaultGroup,toLDAPGroup,createGroup, synchronize, excludedGroupsSet);
									addedUsers.add(user);
								}
							}
						}
					}
				}
				// Runs only after every entry is processed, so the set holds all users met in this
				// run.
				if (synchronize) { 
					deactivateOldUsersInDomain(domainName, addedUsers, defaultUser);
				}
			}
			catch(NamingException | IOException e1)
			{
				String errorMessage = "AuthorizeUserInDomain Failed: " + e1.getMessage();
				log.error(errorMessage, e1);
				throw new RuntimeException(errorMessage);
			}
			finally
			{
				closeContext(ctx);
			}
		}
		log.info("addUsersFromLdap( String domainName=" + domainName + ", String sFormFilter=" + sFormFilter + ", String sDomainGroup=" + sDomainGroup + ") finished");
	}

	/**
	 * Collects every page into one list. The first request asks for LDAP_PAGE_SIZE entries with a
	 * non-critical control; each later request repeats the search with the cookie from the last
	 * response, and the loop ends when the server returns no cookie.
	 */
	private static List<SearchResult> searchAccounts(LdapContext ctx, SearchControls constraints, String filter, String baseSearch) throws NamingException, IOException {
		List<SearchResult> accounts = new ArrayList<>();
		// Starting as null makes the loop stop after one pass when the server sends no paging
		// response.
		byte[] cookie = null;
		ctx.setRequestControls(new Control[] {new PagedResultsControl(LDAP_PAGE_SIZE, false)});
		do {
			NamingEnumeration<SearchResult> results = ctx.search(baseSearch, filter, constraints);
			while (results.hasMoreElements()) {
				accounts.add(results.nextElement());
			}
			Control [] controls = ctx.getResponseControls();
			if (controls != null) {
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
						cookie = prrc.getCookie();
					}
				}
			} else {
				log.debug("No controls were sent from the server");
			}
			// Set before the loop test, so when a cookie came back the next search resumes from
			// it.
			ctx.setRequestControls(new Control[] {new PagedResultsControl(LDAP_PAGE_SIZE, cookie, true)});
		} while (cookie != null);
		return accounts;
	}

	/**
	 * Close failures are logged and swallowed so they never replace an exception already thrown by
	 * the import.
	 */
	private static void closeContext(Context ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				log.warn("Could not close LDAP context: " + e.getMessage());
			}
		}
	}

	/**
	 * Splits on semicolons without trimming: "A;B" gives {A, B}, while "A; B" keeps the space in "
	 * B". Null or blank input yields an empty set.
	 */
	private static Set<String> getExcludedGroups(String excludedGroups) {
		if (StringUtils.isBlank(excludedGroups)) {
			return Collections.emptySet();
		}
		String[] groups = excludedGroups.split(";");
		return Arrays.asList(groups).stream().collect(Collectors.toSet());
	}

	/**
	 * Loads every local user whose name starts with the domain name and a slash, drops those
	 * handled in this run, and deactivates the rest. The removal depends on User equality between
	 * loaded and added instances.
	 */
	private static void deactivateOldUsersInDomain(String domainName, Set<User> addedUsers, String defaultUser) {
		final UserFinder uf = FinderFactory.getUserFinder();
		final UserService us = ServiceFactory.getUserService();
		final DetachedCriteria dc = DetachedCriteria.forClass(User.class).add(Restrictions.like("userName", domainName + "/%"));
		List<User> users = uf.findByCriteria(dc);
		users.removeAll(addedUsers);
		final String targetUserName = StringUtils.isEmpty(defaultUser) ? "admin" : defaultUser;
		users.forEach(user -> us.deactivateUser(user.getUserName()));
	}

	/**
	 * Case-sensitive exact match against each value of the multi-valued attribute; a missing
	 * attribute counts as no match.
	 */
	private static boolean hasObjectClass(String objectClass, Attribute attr) throws NamingException {
		if (attr == null) {
			return false;
		}
		for (int i = 0; i < attr.size(); i++) {
			String clazz = (String) attr.get(i);
			if (objectClass.equals(clazz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes sure the workflow group sDomainGroup exists, then stores the user as domain/lowercased
	 * account. Returns null when the account already existed and synchronize is off; a caught
	 * group or user exception can also leave it null.
	 */
	private static User addUser(String sDomainGroup, String objAccountName, Domain domain, DirContext ctx, SearchControls constraints, String filter,
			Attributes sAttr, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize, final Set<String> excludedGroups) throws NamingException {
		final UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		final UserService us = ServiceFactory.getUserService();
		log.debug("Attributes:" + sAttr.toString());
		Attribute attrMemberOf = sAttr.get(domain.getMemberOfMapping());
		final LdapUserInfo ldapUserInfo = getLdapUserInfo(domain, sAttr);
		User user = null;
		try {
			if (!uga.doesGroupExist(sDomainGroup)) {
				uga.createGroup(sDomainGroup, sDomainGroup);
			}
			// Lowercasing maps the same account in different letter case to one local user name.
			objAccountName = objAccountName.toLowerCase();
			String sFullUserName = domain.getDomainName() + "/" + objAccountName;
			if (!uga.doesUserExist(sFullUserName)) {
				List<String> groups = new ArrayList<>();
				if (toLDAPGroup) {
					groups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
				}
				// sDomainGroup is appended last so it becomes the default group below. Example:
				// LDAP groups [A, B] with toDefaultGroup give [A, B, D]; D is used at creation and
				// A, B are added after. Without toDefaultGroup, B is the default and only A is
				// added.
				if (groups.isEmpty() || toDefaultGroup) {
					groups.add(sDomainGroup);
				}
				user = new User(sFullUserName, "");
				updateUserInfo(ldapUserInfo, user);
				final String defaultGroup = getDefaultGroup(groups);
				try{
					// A rejected e-mail is replaced by an empty one and creation is retried once;
					// a second rejection is not caught here.
					us.createUser(user, defaultGroup);
				}catch(InvalidEmailException e){
					user.setEmail("");
					us.createUser(user, defaultGroup);
				}
				if (!groups.isEmpty()) {
					us.addUserToGroups(user.getUserName(), groups);
				}	
			} else if (synchronize) {
				// Loads the user together with its groups, which the membership comparison below
				// reads.
				user = us.getUser(sFullUserName, new String[] { "groups" });
				if (shouldUpdateUser(user, ldapUserInfo)) {
					updateUserInfo(ldapUserInfo, user);
					try{
						us.updateUser(user);
					}catch(InvalidEmailException e){
						user.setEmail("");
						us.updateUser(user);
					}
				}
				// Any inactive user still found in the directory is activated again.
				if (!user.isActive()) {
					us.activateUser(sFullUserName);
				}
				List<String> currentUserGroups = getGroupsNames(user.getGroups());
				List<String> externalUserGroups = new ArrayList<>();
				if (toLDAPGroup) {
					externalUserGroups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
				}
				if (externalUserGroups.isEmpty() || toDefaultGroup) {
					externalUserGroups.add(sDomainGroup);
				}
				// The filter removes each matched group from currentUserGroups, so after collect
				// it holds only groups absent from LDAP; this list must be collected before the
				// removal list is built. Example: current [D, X, Y], external [A, D], excluded {Y}
				// gives add [A] and remove [X].
				List<String> groupsToAdd = externalUserGroups.stream().filter(externalGroup -> !currentUserGroups.remove(externalGroup)).collect(Collectors.toList());
				List<String> groupsToRemove = currentUserGroups.stream().filter(currentGroup -> !excludedGroups.contains(currentGroup)).collect(Collectors.toList());	
				synchronizeUserGroups(us, sFullUserName, groupsToRemove, groupsToAdd);
			}
		} catch (BaseException e) {
			log.warn("Błąd podczas tworzenia grupy [" + sDomainGroup + "]. Exception:" + e.getLocalizedMessage());
			if (synchronize) {
				throw new RuntimeException("Błąd podczas tworzenia grupy [" + sDomainGroup + "]", e);
			}
		} catch (UserAlreadyExistException e) {
			log.warn("Dany użytkownik [" + objAccountName + "] już istnieje: Exception:" + e.getLocalizedMessage());
		} catch (GroupNotFoundException e) {
			log.warn("Nie znaleziono grupy [" + sDomainGroup + "]. Exception:" + e.getLocalizedMessage());
		} catch (GroupAlreadyExistException e) {
			log.warn("Grupa o nazwie [" + sDomainGroup + "] już istnieje. Exception:" + e.getLocalizedMessage());
		}
		return user;
	}

	/**
	 * Additions run first, so the user gains new groups before losing stale ones.
	 */
	private static void synchronizeUserGroups(UserService us, String sFullUserName, List<String> groupsToRemove, List<String> groupsToAdd) throws GroupNotFoundException {
		if (!groupsToAdd.isEmpty()) {
			us.addUserToGroups(sFullUserName, groupsToAdd);
		}
		if (!groupsToRemove.isEmpty()) {
			us.removeUserFromGroups(sFullUserName, groupsToRemove);
		}
	}

	/**
	 * Removes and returns the last entry, leaving only the extra groups in the list; the list must
	 * be non-empty, which the default-group rule in addUser ensures.
	 */
	private static String getDefaultGroup(List<String> groups) {
		return groups.remove(groups.size() - 1);
	}

	private static void updateUserInfo(LdapUserInfo ldapUserInfo, User user) {
		user.setFirstName(ldapUserInfo.getObjGivenName());
		user.setLastName(ldapUserInfo.getObjSN());
		user.setEmail(ldapUserInfo.getObjMail());
		user.setNumber(ldapUserInfo.getObjNumber());
	}

	/**
	 * Missing attributes become empty strings and only the first value of each attribute is read,
	 * so same never calls equals on a null field for an absent attribute.
	 */
	private static LdapUserInfo getLdapUserInfo(Domain domain, Attributes sAttr) throws NamingException {
		Attribute attrGivenName = sAttr.get(domain.getFirstnameMapping());
		Attribute attrSN = sAttr.get(domain.getLastnameMapping()); 
		Attribute attrMail = sAttr.get(domain.getEmailMapping());
		Attribute attrNumber = sAttr.get(domain.getNumberMapping());
		String objGivenName = "";
		String objSN = "";
		String objMail = "";
		String objNumber = "";
		if(attrGivenName != null)
			objGivenName = (String) attrGivenName.get();
		if(attrSN != null)
			objSN = (String) attrSN.get();
		if(attrMail != null)
			objMail = (String) attrMail.get();
		if(attrNumber != null)
			objNumber = (String) attrNumber.get();
		return new LdapUserInfo(objGivenName, objSN, objMail, objNumber);
	}

	private static boolean shouldUpdateUser(User user, final LdapUserInfo ldapUserInfo) {
		return !ldapUserInfo.same(user); 
	}

	/**
	 * Holds the four profile values read from one directory entry, used both to fill a User and to
	 * decide whether an existing one needs saving.
	 */
	static class LdapUserInfo {
		private String objGivenName;
		private String objSN;
		private String objMail;
		private String objNumber;
		
		public LdapUserInfo(String objGivenName, String objSN, String objMail, String objNumber) {
			this.objGivenName = objGivenName;
			this.objSN = objSN;
			this.objMail = objMail;
			this.objNumber = objNumber;
		}
		
		/**
		 * True only if all four values equal the user's; a null on the user side counts as
		 * different.
		 */
		public boolean same(User user) {
			return objGivenName.equals(user.getFirstName()) 
					&& objSN.equals(user.getLastName())  
					&& objMail.equals(user.getEmail()) 
					&& objNumber.equals(user.getNumber());
		}

		public String getObjGivenName() {
			return objGivenName;
		}

		public String getObjSN() {
			return objSN;
		}

		public String getObjMail() {
			return objMail;
		}

		public String getObjNumber() {
			return objNumber;
		}
	}
	
	private static List<String> getGroupsNames(Set<UserGroup> groups) {
		return groups.stream().map(group -> group.getName()).collect(Collectors.toList());
	}

	/**
	 * For each memberOf DN, searches that entry's subtree and reads the name attribute of each
	 * result. A name is kept only if a local group with it exists or, with createGroup set, is
	 * created now; results without a name are skipped.
	 */
	private static List<String> getLDAPUserGroups(UserService us, DirContext ctx, SearchControls constraints, String filter, Attribute attrMember, 
			String sFullUserName, boolean createGroup) throws NamingException, GroupNotFoundException, GroupAlreadyExistException {
		List<String> groups = new ArrayList<>();
		if (attrMember != null && attrMember.size() > 0) {
			for (int p = 0; p < attrMember.size(); p++) {
				String sMemberDefinition = (String) attrMember.get(p);
				log.debug("Searching member base using:" + sMemberDefinition);
				NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, filter, constraints);
				log.debug("Enumerating results.");
				while (memberResults.hasMore()) {
					SearchResult memberSr = memberResults.next();
					Attributes sMemberAttr = memberSr.getAttributes();
					Attribute groupNameAttr = sMemberAttr.get("name");
					if (groupNameAttr != null) {
						String groupName= (String) groupNameAttr.get();
						UserGroup group = us.getGroup(groupName);
						if (group == null && createGroup) {
							group = new UserGroup(groupName);
							us.createGroup(group);
						}
						if (group != null) {
							groups.add(groupName);
						}
					}
				}
			}
		}
		return groups;
	}
	
	/**
	 * Null or empty counts as valid because getFullNameFromTemplate then falls back to the
	 * default; otherwise at least one placeholder, in any letter case, is required.
	 */
	public static boolean validateTemplate(String template) {
		if (template == null || template.isEmpty()) {
			return true;
		}
		return template.toLowerCase().contains("<user>") || template.toLowerCase().contains("<domain>");
	}
	
	/**
	 * Placeholders are replaced case-insensitively and literally; quoteReplacement keeps a $ or \
	 * in names from being read as group references. Example: <USER>@<domain> with user1 and corp
	 * gives user1@corp.
	 */
	public static String getFullNameFromTemplate(String template, String username, String domainName) {
		if (StringUtils.isEmpty(template) || !validateTemplate(template)) {
			template = DEFAULT_USERNAME_TEMPLATE;
		}
		template = Pattern.compile("<user>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(username));
		template = Pattern.compile("<domain>", Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(template).replaceAll(Matcher.quoteReplacement(domainName));
		return template;
	}
	
	/**
	 * Code of the last failed authorization on this instance.
	 */
	public LdapErrorCodes getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
