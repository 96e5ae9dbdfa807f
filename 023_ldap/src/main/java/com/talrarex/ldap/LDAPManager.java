/*
 * Checks user credentials against the LDAP server configured for a Domain record, and imports
 * directory accounts into the workflow user store. Both paths build a JNDI environment from the
 * domain's host, port, SSL flag and username template, and treat a successful InitialDirContext
 * construction as a good bind. The import binds with the domain's own account and lists every
 * entry in the subtree under the search base. It checks the license against that count, then
 * creates users for entries of class user and for the members of entries of class group. addUser
 * places each new user in groups, and getLDAPUserGroups turns memberOf DNs into group names.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class LDAPManager
{

	/**
	 * Klasa sluzy do zarzadzania autoryzacja LDAP
	 */

	public final static Logger log = Logger.getLogger(LDAPManager.class);

	/**
	 * Domyslny template dla pattern'u login uzytkownika.
	 */
	public final static String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";

	/**
	 * Holds no state; an instance is only needed for AuthorizeUserInDomain, since every other
	 * member is static.
	 */
	public LDAPManager() { }

	/**
	 * Returns true only when a bind with the templated principal and the given password succeeds;
	 * an unknown domain, a null or empty password, or any NamingException gives false. domainId
	 * must parse as a long, or new Long throws NumberFormatException, which is not caught here.
	 */
	public boolean AuthorizeUserInDomain( String userName, String password, String domainId) {
		boolean bRet = false;

		DomainService ds = (DomainService) SpringContext.getBean(DomainService.class);
		Domain domain = ds.getDomain(new Long(domainId));
		if (domain != null)
		{
			
			
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
			// With "throw", referrals surface as ReferralException, a NamingException, and are not
			// followed.
			env.put( Context.REFERRAL, "throw" );
			String LDAP = (domain.isLdapOverSsl() ? "ldaps://" : "ldap://")+domain.getDomainServerAdres()+":"+domain.getDomainServerPort().toString();
			log.info("PROVIDER_URL: "+LDAP);
			env.put( Context.PROVIDER_URL, LDAP );
			// Example: no template, user "jan", domain "CORP" gives the principal "CORP\jan".
			String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());
			// Rejected before any connection, because a server can treat a bind with an empty
			// password as an unauthenticated bind that succeeds.
			if (password==null || password.equals(""))
			{
				log.warn("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " nie powiod\u0142a si\u0119. Nie podano has\u0142a!");
				return false;
			}
			log.info("SECURITY_PRINCIPAL: "+sFullUser);
			env.put( Context.SECURITY_PRINCIPAL, sFullUser );
			env.put( Context.SECURITY_CREDENTIALS, password );
			try 
			{
				// Constructing the context performs the bind; the context itself is not used
				// afterwards.
				new InitialDirContext(env);
				log.info("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " powiod\u0142a si\u0119.");
				bRet = true;
			} 
			catch (NamingException ne) 
			{
				log.warn("Autoryzacja w LDAP, u\u017cytkownika: " + sFullUser + " nie powiod\u0142a si\u0119.");
				log.warn("Wyja\u015bnienie wyj\u0105tku: " + ne.getExplanation());
				log.error(ne.getMessage(), ne);
				bRet = false;
			} 

		}
		return bRet;
	}

	/**
	 * Imports users into sDomainGroup only, without reading directory groups and without creating
	 * groups.
	 */
	public static void addUsersFromLdap(String domainName, String sFormFilter, String sDomainGroup)
	throws TooManyUsersException
	{
		addUsersFromLdap(domainName, sFormFilter, sDomainGroup, true, false, false);
	}

	/**
	 * Dodanie uzytkwonikow z katalogu LDAP.
	 * 
	 * @param domainName nazwa domeny (dla arkusza)
	 * @param sFormFilter dodatkowy filtr
	 * @param sDomainGroup grupa domenowa, do ktorej ma nastapic przypisanie
	 * @param toDefaultGroup czy przypisywac uzytkownikow do wskazanej {@code sDomainGroup} grupy uzytkownikow.
	 * @param toLDAPGroup czy przypisywac uzytkownikow do ich grup z katalogu LDAP.
	 * @param createGroup czy tworzyc grupy AD w Workflow, jesli takowych nie znajdziemy
	 * @throws TooManyUsersException gdy licencja nie pozwala na dodanie kolejnych uzytkownikow
	 */
	public static void addUsersFromLdap( String domainName, String sFormFilter, String sDomainGroup,
			boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup)
	throws TooManyUsersException
	{
		log.info("addUsersFromLdap( String domainName="+domainName+", String sFormFilter="+sFormFilter+", String sDomainGroup="+sDomainGroup+")");
		DomainService ds = (DomainService) SpringContext.getBean(DomainService.class);
		// An unknown domain name makes the method do nothing beyond logging.
		Domain domain = ds.getByName(domainName);
		if (domain != null)
		{
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
			env.put( Context.REFERRAL, "throw" );
			String LDAP = (domain.isLdapOverSsl() ? "ldaps://" : "ldap://")+domain.getDomainServerAdres()+":"+domain.getDomainServerPort().toString();
			log.debug("LDAP:"+LDAP);
			env.put( Context.PROVIDER_URL, LDAP );
			String sFullUser = getFullNameFromTemplate(domain.getUsernameTemplate(), domain.getDomainUser(), domain.getDomainName());
			log.debug("sFullUser:"+sFullUser);
			env.put( Context.SECURITY_PRINCIPAL, sFullUser );
			// The search runs with the domain's configured service user and its decrypted
			// password, not with the caller's credentials.
			env.put( Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
			try 
			{
				DirContext ctx = new InitialDirContext( env ); 

				log.debug("AuthorizeUserInDomain OK");

				//create the search controls 		
				SearchControls searchCtls = new SearchControls();
				//searching in base certain domain
				log.debug("Setting constraints");
				searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// A count limit of 0 means no client-side limit on the number of entries.
				searchCtls.setCountLimit(0);

				//specify the LDAP search filter
				log.debug("Setting filters");
				// "(&)" is the absolute true filter and matches every entry, so the base and scope
				// alone decide what is returned.
				String searchFilter = "(&)";

				String baseSearch = domain.getDomainBaseSearch();
				// The form filter is a DN prefix, not a search filter: "OU=Sales" with base
				// "DC=corp,DC=local" gives "OU=Sales,DC=corp,DC=local".
				if (sFormFilter!=null && sFormFilter.compareTo("")!=0)
				{
					baseSearch = sFormFilter+","+baseSearch;
				}

				log.debug("Setting filters to:"+searchFilter);
				log.debug("Searching base using:"+baseSearch);
				NamingEnumeration<SearchResult> results = ctx.search(baseSearch, searchFilter, searchCtls);

				String objAccountName = "";

				//loop through the search results
				final List<SearchResult> accounts = Collections.list(results);
				final int resultSize = accounts.size();
				if (!LicenseVerificator.areNextUsersAllowed(resultSize)) {
					throw new TooManyUsersException();
				}

				log.debug("Enumerating results.");
				for (SearchResult account : accounts)
				{
					Attributes sAttr = account.getAttributes();
					Attribute attrAccountName = sAttr.get(domain.getUsernameMapping());
					Attribute attrMember = sAttr.get(domain.getMemberMapping());
					

					Attribute attrObjectClass = sAttr.get("objectClass");

					objAccountName = "";
					if (attrAccountName!=null)
					{
						objAccountName = (String)attrAccountName.get();
					}

					if (hasObjectClass("user", attrObjectClass)){
						// Entries of class user whose mapped account attribute is missing or empty
						// are skipped.
						if(objAccountName.compareTo("")!=0) {
							addUser(sDomainGroup, objAccountName, domain, ctx, searchCtls, searchFilter, 
									sAttr, toDefaultGroup, toLDAPGroup, createGroup);
						}
					}

					// Each member value is used as a search base with subtree scope, and only
					// results of class user are added, so nested groups are not expanded. A user
					// found both directly and through a group is only created once, because
					// addUser skips existing users.
					if(hasObjectClass("group", attrObjectClass)) {
						if(attrMember!=null && attrMember.size()>0) {
							for (int p=0; p<attrMember.size(); p++)
							{
								String sMemberDefinition =  (String) attrMember.get(p);
								log.debug("Searching member base using:"+sMemberDefinition);
								NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, searchFilter, searchCtls);
								log.debug("Enumerating results.");
								while (memberResults.hasMore())
								{
									// obtain the next object
									SearchResult memberSr = memberResults.next();
									Attributes sMemberAttr = memberSr.getAttributes();
									log.debug("Attributes:"+sMemberAttr.toString());
									Attribute attrMemberAccountName  = sMemberAttr.get(domain.getUsernameMapping());
									

									Attribute attrMemberObjectClass = sMemberAttr.get("objectClass");

									String objMemberAccountName  = "";
									if (attrMemberAccountName!=null)
									{
										objMemberAccountName = (String)attrMemberAccountName.get();
									}

									//Jesli ma klase uzytkownik i ma sensowna wartosc to dodajemy uzytkownika
									log.debug("Try create object in system: objMemberAccountName:"+objMemberAccountName);
									if (hasObjectClass("user", attrMemberObjectClass)){
										if(objMemberAccountName.compareTo("")!=0) {
											addUser(sDomainGroup, objMemberAccountName, domain, ctx, searchCtls, searchFilter, 
													sMemberAttr, toDefaultGroup, toLDAPGroup, createGroup);
										}
									}

								}
							}
						}
					}

				}
			}

			catch (NamingException e1)
			{
				// Any directory failure, including a failed service bind, becomes an unchecked
				// exception. Users created before the failure stay, and the cause is only logged.
				log.error("AuthorizeUserInDomain Failed: "+e1.getMessage(), e1);
				throw new RuntimeException("AuthorizeUserInDomain Failed: "+e1.getMessage());
			}
		}
		log.info("addUsersFromLdap( String domainName="+domainName+", String sFormFilter="+sFormFilter+", String sDomainGroup="+sDomainGroup+") finished");
	}

	/**
	 * Case-sensitive exact match on any value. Example: objectClass values top, person, user with
	 * "user" gives true; a null attribute gives false.
	 */
	private static boolean hasObjectClass(String objectClass, Attribute attr) throws NamingException {
		if(attr == null) {
			return false;
		}

		for (int i = 0; i < attr.size(); i++) {
			String clazz = (String) attr.get(i);

			if(objectClass.equals(clazz)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates one workflow user from a directory entry. Each mapped attribute contributes its
	 * first value, or an empty string when absent.
	 */
	private static void addUser(String sDomainGroup, String objAccountName, 
			Domain domain, DirContext ctx, SearchControls searchCtls, 
			String searchFilter, Attributes sAttr, 
			boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup) throws NamingException {
		String objGivenName;
		String objSN;
		String objMail;
		String objNumber;

		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		UserService us = ServiceFactory.getUserService();

		log.debug("Attributes:"+sAttr.toString());
		Attribute attrGivenName = sAttr.get(domain.getFirstnameMapping());
		Attribute attrSN = sAttr.get(domain.getLastnameMapping());
		Attribute attrMail = sAttr.get(domain.getEmailMapping());
		Attribute attrMemberOf = sAttr.get(domain.getMemberOfMapping());
		Attribute attrNumber = sAttr.get(domain.getNumberMapping());

		objGivenName = "";
		objSN = "";
		objMail = "";
		objNumber="";

		if (attrGivenName!=null)
		{
			objGivenName = (String)attrGivenName.get();
		}
		if (attrSN!=null)
		{
			objSN = (String)attrSN.get();
		}
		if (attrMail!=null)
		{
			objMail = (String)attrMail.get();
		}
		if (attrNumber!=null)
		{
			objNumber = (String)attrNumber.get();
		}
		try
		{
			// The target group is created in Shark if it is missing, with its name passed for both
			// arguments.
			if (!uga.doesGroupExist(sDomainGroup))
			{
				uga.createGroup(sDomainGroup, sDomainGroup);
			}

			// Lowercasing makes the existence check independent of directory case, e.g.
			// "JKowalski" in domain CORP becomes "CORP/jkowalski".
			objAccountName = objAccountName.toLowerCase();

			String sFullUserName = domain.getDomainName()+"/"+objAccountName;

			// Existing users are left untouched; their names, mail and groups are not refreshed.
			if (!uga.doesUserExist(sFullUserName))
			{

				List<String> groups = new ArrayList<String>();

				if(toLDAPGroup) {
					groups = getLDAPUserGroups(us, ctx, searchCtls, searchFilter, 
						attrMemberOf, sFullUserName, createGroup);
				}

				// The default group is appended when no directory group was resolved or
				// toDefaultGroup is set, so the list is never empty for the remove below.
				if(groups.isEmpty() || toDefaultGroup) {
					groups.add(sDomainGroup);
				}

				// The user is created with an empty password string.
				User user = new User(sFullUserName, "");

				user.setFirstName(objGivenName);
				user.setLastName(objSN);
				user.setEmail(objMail);
				user.setNumber(objNumber);
				// The last element becomes the primary group passed to createUser, and the rest
				// are added afterwards. Example: LDAP groups Sales and HR with toDefaultGroup set
				// and sDomainGroup "Users" gives primary "Users", then Sales and HR. Without
				// toDefaultGroup, HR would be primary.
				String basicGroup = groups.remove((groups.size() - 1));

				us.createUser(user, basicGroup);

				if(!groups.isEmpty()) {
					us.addUserToGroups(user.getUserName(), groups);
				}
			}
		}
		catch (BaseException e)
		{
			// These exceptions are logged and swallowed so that one failing entry does not stop
			// the import; NamingException still propagates to the caller.
			log.warn("Błąd podczas tworzenia grupy ["+sDomainGroup+"]. Exception:"+e.getLocalizedMessage());
		} catch (UserAlreadyExistException e) {
			log.warn("Dany użytkownik ["+objAccountName+"] już istnieje: Exception:"
					+e.getLocalizedMessage());
		} catch (GroupNotFoundException e) {
			log.warn("Nie znaleziono grupy ["+sDomainGroup+"]. Exception:"+e.getLocalizedMessage());
		} catch (GroupAlreadyExistException e) {
			log.warn("Grupa o nazwie ["+sDomainGroup+"] już istnieje. Exception:"+e.getLocalizedMessage());
		}
	}

	/**
	 * Receives the memberOf attribute under the name attrMember. Each DN is searched with subtree
	 * scope, and the "name" attribute of each result is taken as a group name. Groups unknown to
	 * the user service are created when createGroup is set, otherwise dropped. A DN whose subtree
	 * holds several entries adds each of them, and duplicates are possible. Group exceptions
	 * propagate to addUser, whose catch then abandons that user.
	 */
	private static List<String> getLDAPUserGroups(UserService us, DirContext ctx, 
			SearchControls searchCtls, String searchFilter, Attribute attrMember, 
			String sFullUserName, boolean createGroup) throws NamingException, GroupNotFoundException, GroupAlreadyExistException {
		List<String> groups = new ArrayList<String>();

		if(attrMember!=null && attrMember.size()>0) {
			for (int p=0; p<attrMember.size(); p++)
			{
				String sMemberDefinition =  (String) attrMember.get(p);
				log.debug("Searching member base using:"+sMemberDefinition);
				NamingEnumeration<SearchResult> memberResults = ctx.search(sMemberDefinition, searchFilter, searchCtls);
				log.debug("Enumerating results.");
				while (memberResults.hasMore())
				{
					// obtain the next object
					SearchResult memberSr = memberResults.next();
					Attributes sMemberAttr = memberSr.getAttributes();
					Attribute groupNameAttr = sMemberAttr.get("name");
					if(groupNameAttr!=null) {
						String groupName = (String)groupNameAttr.get();

						UserGroup group = us.getGroup(groupName);

						if(createGroup && group==null) {
							group = new UserGroup(groupName);

							us.createGroup(group);
						}

						if(group!=null) {
							groups.add(groupName);
						}
					}
				}
			}
		}
		return groups;
	}

	/**
	 * Null or empty counts as valid because the default template is used then. Otherwise the
	 * template needs either placeholder, matched case-insensitively: "CN=<USER>" passes, "admin"
	 * fails.
	 */
	public static boolean validateTemplate(String template)
	{
		if (template==null || template.isEmpty())
		{
			return true;
		}
		else {
			return template.toLowerCase().contains("<user>") || template.toLowerCase().contains("<domain>");
		}
	}

	/**
	 * Empty or invalid templates fall back to the default. Since replaceAll reads $ and \ in the
	 * replacement as syntax, usernames and domain names containing them do not come through
	 * literally.
	 */
	public static String getFullNameFromTemplate(String template, String username, String domainName)
	{
		if (StringUtils.isEmpty(template) || !validateTemplate(template))
		{
			template = DEFAULT_USERNAME_TEMPLATE;
		}
		//Zastępuje <user> dynamicznie co <domain>. Search and Replace -> Case Insensitive.
		template = java.util.regex.Pattern.compile("<user>",Pattern.LITERAL|Pattern.CASE_INSENSITIVE).matcher(template).replaceAll(username);
		template = java.util.regex.Pattern.compile("<domain>",Pattern.LITERAL|Pattern.CASE_INSENSITIVE).matcher(template).replaceAll(domainName);
		return template;
	}
}
