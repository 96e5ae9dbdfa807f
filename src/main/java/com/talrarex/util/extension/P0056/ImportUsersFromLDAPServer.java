/*
 * Synchronises the workflow system's accounts, positions, organisational units, roles and group
 * memberships with entries from a directory server reached through JNDI LDAP. A run first pages
 * through every entry under the domain's search base that the filter admits, keeping only their
 * distinguishedName values. It then opens a fresh context and searches each DN that begins with
 * "CN" for its full attributes. Each entry goes to createUserInWorkflow, which creates, renames or
 * updates the account and its position; the entry's manager is handled the same way, and the
 * manager's position becomes the higher position of the member's positions. Logins returned during
 * the run are collected, and afterwards every stored account of the domain missing from them loses
 * its positions and groups, unless the static bEntryFailed flag was raised. The two static fields
 * are shared by all callers, so two concurrent runs would overwrite each other's values.
 */
package com.talrarex.util.extension.P0056;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class ImportUsersFromLDAPServer{
	
    public static final Logger log = Logger.getLogger(ImportUsersFromLDAPServer.class);
    
    /**
     * The login of the member being processed. Each non-manager call resets it to "", and only
     * the branch for an account that already exists fills it in. A manager call (bManager true)
     * leaves it untouched. Being static, it is shared by every caller of this class.
     */
    private static String whoGetsHigherPosition;
    
    /**
     * Set when a directory entry fails with an error before its login is returned. That entry's
     * account is then missing from the run's active logins, so the run strips no account as
     * inactive.
     */
    private static boolean bEntryFailed;
    
        /**
         * Entry point with a fixed configuration. Values wrapped in angle brackets name directory
         * attributes that createUserInWorkflow reads for each entry; the other values are used
         * literally. For example, domainForUser "intra" has no bracket, so obtainDomainName finds
         * no "dc=" part in it and the login prefix falls back to the stored domain name.
         */
        public static void addUsersFromLdap() throws IOException
        {
            // domainName selects the DomainTable row that holds server, port, base, bind account
            // and password. It is also the login prefix that the inactive-account pass checks with
            // startsWith.
            String domainName = "intra";
            String domainForLogging = "intra";
            String domainForUser = "intra";
            // An empty sFormFilter leaves the search base as the domain's own base search, with
            // nothing prepended.
            String sFormFilter = "";
            // sDomainGroup may list several comma-separated groups; a new account is created in
            // the first one and then added to the rest.
            String sDomainGroup = "Pracownicy";
            // Comma-separated role ids. Each is looked up through getRolesByRoleId and attached to
            // the entry's position when that position does not hold it yet.
            String sRole = "wnioskujacy_o_urlop";
            String sOUSymbol = "<division>";
            String sOU = "<division>";
            // sPositionNr names the attribute whose value becomes the position symbol. When the
            // entry has no such attribute, createUserInWorkflow uses the account name instead.
            String sPositionNr = "<sAMAcountName>";
            String sPosition = "<title>";
            // The number read through sNumber decides whether an entry is imported at all: only
            // values starting with "0" count as users.
            String sNumber = "<personalID>";
            // Names the attribute that holds the manager's DN. getManagerLocation reads it only
            // because the value is wrapped in angle brackets.
            String sHigherPositionField = "<manager>";
            
            addUsersFromLdap(domainName, domainForLogging, domainForUser, sFormFilter, sDomainGroup, sRole, 
                    sOUSymbol, sOU, sPositionNr, sPosition, sNumber, sHigherPositionField);
        }
        
	/**
	 * Runs one full import for the domain. It binds with the stored service account and collects
	 * every admitted DN in pages of 100. It then handles each member and its manager with
	 * createUserInWorkflow and addHigherPosition, and finally strips positions and groups from
	 * domain accounts not seen in the run. A NamingException is logged and ends the run before the
	 * inactive pass; the context is closed in the finally block. An unknown domain name produces
	 * only log lines.
	 */
	private static void addUsersFromLdap(String domainName, String domainForLogging, String domainForUser, String sFormFilter, String sDomainGroup, 
                String sRole, String sOUSymbol, String sOU, String sPositionNr, String sPosition, String sNumber, String sHigherPositionField) throws IOException
	{
            
            log.info("addUsersFromLdap( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup +
                     " String sRole=" + sRole + 
                     ", String sOUSymbol=" + sOUSymbol +
                     ", String sOU=" + sOU +
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber + 
                     ", String sHigherPositionField=" + sHigherPositionField + ")");
		
		// An unknown domainName gives null here; the method then writes only its start and finish
		// log lines and touches nothing else.
		DBManagement dbm = new DBManagement();
		DomainTable domain  = dbm.getDomainByName(domainName);
                LdapContext  ctx = null;
		if (domain != null)
		{
			log.info("Domena znaleziona");
			// Only the JDK's JNDI LDAP provider is configured. This environment map is reused for
			// both contexts opened below, so any change here affects the listing and the per-DN
			// searches alike.
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                        // REFERRAL is put again further down with "follow", and Hashtable keeps
                        // only the later value, so referrals end up being followed.
                        env.put(Context.REFERRAL, "ignore");
			
			String LDAP = (Boolean.TRUE.equals(domain.getLdapOverSsl()) ? "ldaps://" : "ldap://") + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();
			
                        log.info("LDAP:" + LDAP);
			
                        env.put(Context.PROVIDER_URL, LDAP);
                        String sFullUser = "";
                        // A prefix that is neither empty nor a single space produces a principal
                        // of the form prefix\account. For example, "intra" with stored account
                        // "svc" gives "intra\svc"; otherwise the stored account is used unchanged.
                        if (!StringUtils.isEmpty(domainForLogging) && domainForLogging.compareToIgnoreCase(" ") != 0)                            
                        {
                            sFullUser = domainForLogging + "\\" + domain.getDomainUser();
                        }
                        else
                        {
                            sFullUser = domain.getDomainUser();
                        }
				
			log.info("sFullUser:" + sFullUser);
			
                        env.put(Context.SECURITY_PRINCIPAL, sFullUser);
			// The password is decrypted from the domain row and handed to JNDI as the bind
			// credential; it is never written to the log.
			env.put(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());
                        env.put(Context.REFERRAL, "follow");
			
                        // Collects the logins returned by createUserInWorkflow for members and
                        // managers. The inactive pass compares every stored account against this
                        // list, so anything left out here is treated as gone from the directory.
                        ArrayList<String> correctUsersLogins = new ArrayList<String>();
                        // The flag is static, so it has to be cleared at the start of each run,
                        // before any entry is processed, or a failure from an earlier run would
                        // suppress this run's inactive pass.
                        bEntryFailed = false;
                        
		  try {
                        byte[] cookie = null;
                        // The bind happens here. A failed login raises a NamingException that
                        // jumps straight to the catch below, so neither the import nor the
                        // inactive pass runs.
                        ctx = new InitialLdapContext(env, null);
                         
                        
                        log.info("AuthorizeUserInDomain OK");
                        SearchControls constraints = new SearchControls();
                        log.info("Setting constraints");
			// Subtree scope applies both to the paged listing and, later, to each per-DN search.
			// Those later searches therefore also return entries that lie below the given DN.
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                        // A count limit of 0 sets no client-side limit on returned entries; paging
                        // below bounds each response instead.
                        constraints.setCountLimit(0);
			
		
                        String baseSearch = domain.getDomainBaseSearch();
			
                        // A non-empty sFormFilter is prepended as extra RDNs. For example,
                        // "OU=Staff" with base "DC=corp,DC=local" gives
                        // "OU=Staff,DC=corp,DC=local".
                        if ((sFormFilter != null) && (sFormFilter.compareTo("") != 0))
                        {
                            baseSearch = sFormFilter + "," + baseSearch;
                        }
			
                        log.info("Searching base using:"+ baseSearch);
			
                        // The same filter is used for the listing, for checkAuthorization and for
                        // every member and manager search. An entry it rejects yields no search
                        // results, although checkAuthorization still returns true for it.
                        String filter = "(&" +
                                     "(!(userAccountControl:1.2.840.113556.1.4.803:=2))" +
                          ")";
			
                        log.info("Setting filters to:"+ filter); 
                        
                        // Page size sent in the paged-results control. Each search returns at most
                        // this many entries before the next cookie is needed.
                        int pageSize = 100;

                        boolean isFinished =  false;
                        // The control is marked critical, so a server that cannot page fails the
                        // search instead of silently returning unpaged results.
                        Control[] ctls = { new PagedResultsControl(pageSize, true) };
                        ctx.setRequestControls(ctls);    
                        // Holds the distinguishedName attribute of each listed entry. The DNs are
                        // resolved to full entries only after paging has finished and the listing
                        // context is closed.
                        List<Attribute> attrMemberList = new ArrayList();

                        // Each pass sends one search with the current paging controls and collects
                        // one page; the loop stops when the server returns an empty cookie.
                        while (!isFinished)
                        {
                        // Only distinguishedName is requested during paging. The full attribute
                        // set is fetched per DN in the second phase, where the returning
                        // attributes are reset to null.
                        String[] returnedAtts ={"distinguishedName"};
                        constraints.setReturningAttributes(returnedAtts);
                        
                        NamingEnumeration results = ctx.search(baseSearch, filter, constraints);
			
			log.info("Enumerating results.");
			
				while (results.hasMoreElements()) 
				{
				
						SearchResult sr = (SearchResult) results.next();
						Attributes sAttr = sr.getAttributes();		
                       
						
                                                if (sAttr != null)
                                                {
                                                    // Attribute IDs are scanned rather than fetched by a
                                                    // fixed name. An ID may carry options after ";", so
                                                    // only the part before it is compared, ignoring
                                                    // case.
                                                    NamingEnumeration<String> enumMember = sAttr.getIDs();
                                                   while (enumMember.hasMore())
                                                   {
                                                       String oneID = enumMember.nextElement();
                                                       // A null ID ends the scan of this entry's
                                                       // attributes; any IDs after it are not examined.
                                                       if (oneID == null) break;
                                                       String[] oneIDTable = oneID.split(";");
                                                       
                                                       if (oneIDTable[0].equalsIgnoreCase("distinguishedName"))
                                                       {
                                                           // The attribute is fetched again under its full ID,
                                                           // options included, so the stored Attribute keeps
                                                           // all of its values.
                                                           attrMemberList.add(sAttr.get(oneID));
                                                           log.debug("Dodane do listy: "+sAttr.get(oneID));
                                                       }
                                                   }
                                                }
					}
                        
				// parseControls never returns null. It yields an empty array when the response has
				// no paged-results control or the cookie is empty.
				cookie = parseControls(ctx.getResponseControls());
				// The next search must carry the cookie the server returned; without it, the
				// server would start again from the first page.
				ctx.setRequestControls(new Control[] {
				new PagedResultsControl(pageSize, cookie, true) });
			
				// An empty cookie means the server has sent the last page, so the loop ends after
				// this page has been collected.
				if (cookie == null || cookie.length == 0)
				{
				  isFinished = true;
				}
			}
                        
                        // The listing context still carries the paging request controls. It is
                        // closed, and a fresh context without them is opened with the same
                        // environment for the per-DN searches.
                        ctx.close();
                        
                       // Counts members and managers that returned a login. A manager shared by
                       // several members is counted once for each of them.
                       int totalResults = 0;
			 ctx = new InitialLdapContext(env, null);
			
			
                        for (Attribute attrMember : attrMemberList)
                        {
                        // A null or valueless attribute is skipped; otherwise every value of the
                        // attribute is treated as one DN.
                        if (attrMember == null || attrMember.size() == 0)
                        {
                         log.debug("Atrybut na liście jest pusty, pomijamy go.");
                        }
                        else
                        {
                        
                            int valueIdx = 0;
                            log.info("attrMember.size():" + attrMember.size());
                            while (valueIdx < attrMember.size())
                            {
                            String sMemberDefinition = (String)attrMember.get(valueIdx);
                            
                            // startsWith is case-sensitive, so only DNs beginning with upper-case
                            // "CN" are searched. For instance, "OU=Staff,DC=corp" is logged and
                            // skipped.
                            if (!sMemberDefinition.startsWith("CN"))
                            {
                              log.debug("Ścieżka "+ sMemberDefinition + " nie jest ścieżką do użytkownika.");
                            }
                            
                            else
                            {
                                log.info("Searching member base using:"+ sMemberDefinition);
                                // null requests every attribute of the entry, which
                                // createUserInWorkflow needs for names, mail, number, position,
                                // unit and manager fields.
                                constraints.setReturningAttributes(null);

                                // The probe search runs before the real one. A DN that cannot be
                                // searched is then logged and skipped, instead of raising a
                                // NamingException that would end the whole run.
                                if (!checkAuthorization(ctx, sMemberDefinition, filter, constraints)) 
                                {
                                  log.debug("Użytkownik nieautoryzowany, pomijamy go.");
                                }
                                else
                                {
                                // With subtree scope this search can return the member entry and
                                // any entries below it, and each result is imported separately.
                                NamingEnumeration memberResults = ctx.search(sMemberDefinition, filter, constraints);

                                        while (memberResults.hasMore()) 
                                        {
                                                SearchResult memberSr = (SearchResult) memberResults.next();
                                                Attributes sMemberAttr = memberSr.getAttributes();		

                                                // Returns the member's login, or null when the entry
                                                // is not a user, when the call failed before a login
                                                // was known, or when a matching account under
                                                // another login could not be renamed.
                                                String userMemberCreated = createUserInWorkflow(domain, sMemberAttr, sPositionNr, sPosition, sOUSymbol, sOU, sNumber, 
                                                                                                domainForUser, sDomainGroup, sRole, false);



                                                // Null means the entry was skipped. No manager
                                                // lookup is made for it, and its login is not added
                                                // to the active list.
                                                if (userMemberCreated == null || userMemberCreated.equalsIgnoreCase(""))
                                                {
                                                    log.info("Nie udało się dodać użytkownika lub użytkownik już istnieje, dalsze działania będą pominięte.");
                                                }
                                                else
                                                {
                                                    log.info("Uzytkownik utworzony. Proba dodania stanowiska nadrzednego");
                                                    

                                                    // This list alone decides which accounts stay active
                                                    // in the pass below. Manager logins returned further
                                                    // down are added to it as well.
                                                    correctUsersLogins.add(userMemberCreated);
                                                    totalResults ++;
                                                    
                                                    // Reads the DN stored in the member's manager
                                                    // attribute; an empty result stops the manager step
                                                    // for this member.
                                                    String managerDistinguishName = getManagerLocation(sMemberAttr, sHigherPositionField);
                                                    
                                                    if (StringUtils.isEmpty(managerDistinguishName))
                                                    {
                                                        log.debug("Nie udało się pobrać ścieżki do danych przełożonego, dalsze działania będą pomijane.");
                                                    }
                                                    else
                                                    {
                                                        log.info("Searching manager base using: "+ managerDistinguishName);
                                                        // Reset to all attributes before the manager search,
                                                        // because the manager's position, number and account
                                                        // attributes are read from its entry.
                                                        constraints.setReturningAttributes(null);

                                                        if (!checkAuthorization(ctx, managerDistinguishName, filter, constraints)) 
                                                        {
                                                          log.debug("Manager nieautoryzowany, pomijamy go.");
                                                        }
                                                        else
                                                        {
                                                            // Each entry under the manager DN is imported with
                                                            // bManager true, which leaves whoGetsHigherPosition
                                                            // as the member call set it.
                                                            NamingEnumeration managerResults = ctx.search(managerDistinguishName, filter, constraints);

                                                            log.info("Manager result");


                                                                    while (managerResults.hasMore()) 
                                                                    {
                                                                            SearchResult managerSr = (SearchResult) managerResults.next();
                                                                            Attributes sManagerAttr = managerSr.getAttributes();		

                                                                            String managerName = createUserInWorkflow(domain, sManagerAttr, sPositionNr, sPosition, sOUSymbol, sOU, 
                                                                                                                      sNumber, domainForUser, sDomainGroup, sRole, true);
                                                                            // A null login means the manager entry was skipped
                                                                            // or failed, and no higher position is set from it.
                                                                            // A non-null login is appended to the active list
                                                                            // even when it is already there.
                                                                            if (managerName != null)
                                                                            {
                                                                                totalResults ++;
                                                                                correctUsersLogins.add(managerName);
                                                                                log.info("Pobieranie informacji o stanowisku nadrzednym");
                                                                                // The manager's position symbol and name are read
                                                                                // with the same attribute mapping used for members.
                                                                                // A slot stays null when its mapping is not wrapped
                                                                                // in angle brackets.
                                                                                String[] higherPositionTable = getManagerPosition(sManagerAttr, sPositionNr, sPosition);
                                                                                String sHigherPositionNr = higherPositionTable[0];
                                                                                String sHigherPosition = higherPositionTable[1];

                                                                                log.info("Dodawanie stanowiska nadrzednego (" + sHigherPositionNr + "," + sHigherPosition + ")" +
                                                                                          " dla uzytkownika " + userMemberCreated);      
                                                                                // The member's login returned by its own
                                                                                // createUserInWorkflow call is used, which also
                                                                                // covers a member created or renamed in this run.
                                                                                addHigherPosition(userMemberCreated, sHigherPositionNr, sHigherPosition); 

                                                                            }


                                                                    }
                                                        }
                                                    }

                                                }
                                        }
                                }
                            }
                            valueIdx ++;
                            }
                        }
                        }
                        
                        
                        log.info("Wszystkich znalezionych uzytkownikow: " + totalResults);

                        log.info("Przetworzenie użytkowników nieaktywnych");
                        // Every account stored in the database is compared against the logins
                        // collected above, whatever its domain. The prefix check below then limits
                        // the changes to this domain.
                        List<String> allSystemUsers = DBManagement.getAllUsers();
                        UserGroupAdministration uga;
                        // Group memberships are removed through the Shark user-group
                        // administration, while positions are removed through the structure
                        // service.
                        uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                        
                        StructureService ss = ServiceFactory.getStructureService();
                        
                        // An account that is missing from correctUsersLogins is treated as
                        // inactive. After a failure inside createUserInWorkflow, which is caught
                        // there and returns null, no account is treated as inactive. The
                        // comparison is case-sensitive.
                        for (String oneSystemUser:allSystemUsers)
                        {
                            // isActive becomes true on an exact match with any collected login;
                            // duplicate entries in the list make no difference.
                            boolean isActive = false;
                            
                            for (String oneLdapUser:correctUsersLogins)
                            {
                                if (oneLdapUser.compareTo(oneSystemUser)==0) isActive = true;
                            }
                            // Logins have the form "domain/account", so the prefix includes the
                            // "/". With domainName "intra", "intra/abc" matches and "intranet/abc"
                            // does not. Any login containing "magazyn" is never touched.
                            if (!bEntryFailed && !isActive && oneSystemUser.startsWith(domainName + "/") &&
                                    oneSystemUser.indexOf("magazyn")<0)
                            {
                                try{
                                    log.debug("Użytkownik " + oneSystemUser + " jest już nieaktywny.");
                                    // Positions are removed first, then every group is checked. An
                                    // exception from either step is logged and the pass moves on
                                    // to the next account, leaving that account's remaining groups
                                    // in place.
                                    ss.detachAllPositions(oneSystemUser);

                                    // Group names are fetched again for each inactive account, and
                                    // membership is tested group by group before each removal.
                                    String[] sGroups = uga.getAllGroupnames();
                                    for (int i = 0; i<sGroups.length; i++)
                                    {
                                        if (uga.doesUserBelongToGroup(sGroups[i], oneSystemUser))
                                        {
                                            uga.removeUserFromGroup(sGroups[i], oneSystemUser);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                          
                                                                                                       
                    }
                      catch (NamingException e1) {
                                   // Any naming error from binding, paging, or a member or manager
                                   // search lands here. Entries not yet handled are dropped and
                                   // the inactive pass does not run. Other runtime exceptions are
                                   // not caught and leave the method after the finally block runs.
                                   log.error("AuthorizeUserInDomain Failed: " +
                                           e1.getMessage(), e1);
                      } 
                      finally
                      {
                            try
                            {
                                // Once the second phase has started, ctx is the second context;
                                // before that it is the first. Either way, whichever context is
                                // still open is closed here, and a failure while closing is only
                                // logged.
                                if (ctx!=null) ctx.close();
                            }
                            catch (Exception e)
                            {
                               log.error(e.getMessage(), e); 
                            }
                            
                      }
		}
            log.info("addUsersFromLdap( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup + 
                     ", String sRole=" + sRole + 
                     "String sOUSymbol=" + sOUSymbol +
                     "String sOU=" + sOU +
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber +
                     ", String sHigherPositionField=" + sHigherPositionField + ") finished");           
	}
        
        /**
         * Runs the import with no role or organisational-unit mapping. An empty sRole skips role
         * assignment, and an empty sOUSymbol skips creating or updating units in
         * createUserInWorkflow.
         */
        public static void addUsersFromLdapWithoutRoleAndOU(String domainName, String domainForLogging, String domainForUser,
                String sFormFilter, String sDomainGroup, String sPositionNr, String sPosition, 
                String sNumber, String sHigherPositionField) throws IOException
	{
           
            log.info("addUsersFromLdapWithoutRoleAndOU( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup +
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber + 
                     ", String sHigherPositionField=" + sHigherPositionField + ")");
            
            addUsersFromLdap(domainName, domainForLogging, domainForUser, sFormFilter, sDomainGroup, "", 
                    "","", sPositionNr, sPosition, sNumber, sHigherPositionField);
            log.info("addUsersFromLdapWithoutRoleAndOU( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup +
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber +
                     ", String sHigherPositionField=" + sHigherPositionField + ") finished");           
	}
        
        /**
         * Same as the full import but with empty unit fields. Positions keep whatever unit they
         * already have, except when a position switch copies the unit of the user's current
         * position onto the new one.
         */
        public static void addUsersFromLdapWithoutOU(String domainName, String domainForLogging, String domainForUser,
                String sFormFilter, String sDomainGroup, String sRole, String sPositionNr, String sPosition, 
                String sNumber, String sHigherPositionField) throws IOException
	{
           
            log.info("addUsersFromLdapWithoutOU( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup +
                     " String sRole=" + sRole + 
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber + 
                     ", String sHigherPositionField=" + sHigherPositionField + ")");
            
            addUsersFromLdap(domainName, domainForLogging, domainForUser, sFormFilter, sDomainGroup, sRole, 
                    "","", sPositionNr, sPosition, sNumber, sHigherPositionField);
            log.info("addUsersFromLdapWithoutOU( String domainName=" + domainName + 
                     ", String domainForLogging=" + domainForLogging + 
                     ", String domainForUser=" + domainForUser +
                     ", String sFormFilter=" + sFormFilter +
                     ", String sDomainGroup=" + sDomainGroup +
                     " String sRole=" + sRole + 
                     ", String sPositionNr=" + sPositionNr +
                     ", String sPosition=" + sPosition +
                     ", String sNumber=" + sNumber +
                     ", String sHigherPositionField=" + sHigherPositionField + ") finished");           
	}
	

	/**
	 * Returns true when a search from this DN does not throw, and false on any NamingException,
	 * such as a missing entry or missing rights. The results are closed unread.
	 */
	private static boolean checkAuthorization(LdapContext ctx, String def, String filter, SearchControls constraints)
	{
	log.info("******************* checkAuthorization(LdapContext, String, String, SearchControls) **************************");

		// The enumeration from a successful search is never read. A DN that exists but fails the
		// filter therefore still yields true, and the caller's own search then simply finds
		// nothing.
		boolean result = false;
		
		try
		{
		NamingEnumeration results = ctx.search(def, filter, constraints);			
		if (results != null)
		{
			result = true;
			results.close();
		}
		}
		catch (NamingException e1)
		{
			result = false;
			log.info("AuthorizeUserInDomain Failed: " + e1.getMessage());
		}
		
		
		return result;
	}

	/**
	 * Finds the stored account whose number equals sNumber, ignoring case, by walking every Shark
	 * user and loading each one through the user service. Returns the first match's login, or ""
	 * when sNumber is empty, nothing matches, or a lookup throws.
	 */
	private static String userNumberExists(String sNumber)
	{
		log.info("******************** userParamsExists(String sNumber=" + sNumber + ")******************************");
		String result = "";

		String existedUserLogin = "";
                String helpNumber = "";
		
                UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                UserService us = ServiceFactory.getUserService();
                
		try{
                    if (!StringUtils.isEmpty(sNumber))
                    {
                        String[] users = uga.getAllUsers();

                        // The scan is linear over all accounts and the first hit ends it. An
                        // account whose number is null or empty never matches.
                        for (String user:users)
                        {
                            helpNumber = "";
                            if (us.getUser(user).getNumber()!=null)
                            {
                                helpNumber = us.getUser(user).getNumber();
                            }
				if (!StringUtils.isEmpty(helpNumber))
				{
					if (sNumber.compareToIgnoreCase(helpNumber) == 0)
					{	
						log.info("Odkryto probe dodania powtarzajacego sie uzytkownika");
						existedUserLogin = user;
                                                break;
					}			
				}
			}
		}
	}
		catch (Exception e)
		{
			log.info ("userParamsExists Failed: " + e.getMessage());
		}
	
		
		result = existedUserLogin; 	
		return result;
	}
        
	/**
	 * Looks for a stored account with the same mail, first name and last name, all compared
	 * ignoring case. With bConvert, both sides first have Polish letters with diacritics mapped to
	 * plain letters, so "Łąka" and "Laka" compare equal. Returns the first matching login, or ""
	 * when a name is empty, the mail is null, nothing matches, or the scan throws.
	 */
	private static String userParamsExist(String sMail, String sName, String sLastName, boolean bConvert)
	{
		log.info("******************** userParamsExists(String sMail=" + sMail + 
                         ", String sName=" + sName + ", Strings LastName=" + sLastName + ", boolean bConvert) ******************************");
		String result = "";

		String existedUserLogin = "";
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		// Both names must be non-empty and the mail non-null, otherwise no scan is made. An empty
		// mail is allowed and then matches only accounts whose stored mail compares equal to "".
		if ((!StringUtils.isEmpty(sName))&&(!StringUtils.isEmpty(sLastName))&&sMail!=null)
		{
		
			if (bConvert)
			{
				// Each Polish letter with a diacritic is mapped to its base letter in both cases;
				// ż and ź both become z, and Ż and Ź both become Z.
				sName = sName.replaceAll("ą", "a");
				sLastName = sLastName.replaceAll("ą", "a");
				sName = sName.replaceAll("Ą", "A");
				sLastName = sLastName.replaceAll("Ą", "A");
				sName = sName.replaceAll("ć", "c");
				sLastName = sLastName.replaceAll("ć", "c");
				sName = sName.replaceAll("Ć", "C");
				sLastName = sLastName.replaceAll("Ć", "C");
				sName = sName.replaceAll("ę", "e");
				sLastName = sLastName.replaceAll("ę", "e");
				sName = sName.replaceAll("Ę", "E");
				sLastName = sLastName.replaceAll("Ę", "E");
				sName = sName.replaceAll("ł", "l");
				sLastName = sLastName.replaceAll("ł", "l");
				sName = sName.replaceAll("Ł", "L");
				sLastName = sLastName.replaceAll("Ł", "L");
				sName = sName.replaceAll("ó", "o");
				sLastName = sLastName.replaceAll("ó", "o");
				sName = sName.replaceAll("Ó", "O");
				sLastName = sLastName.replaceAll("Ó", "O");
				sName = sName.replaceAll("ś", "s");
				sLastName = sLastName.replaceAll("ś", "s");
				sName = sName.replaceAll("Ś", "S");
				sLastName = sLastName.replaceAll("Ś", "S");
				sName = sName.replaceAll("ż", "z");
				sLastName = sLastName.replaceAll("ż", "z");
				sName = sName.replaceAll("Ż", "Z");
				sLastName = sLastName.replaceAll("Ż", "Z");
				sName = sName.replaceAll("ź", "z");
				sLastName = sLastName.replaceAll("ź", "z");
				sName = sName.replaceAll("Ź", "Z");
				sLastName = sLastName.replaceAll("Ź", "Z");
			}			
			
			try{
		
			String[] users = uga.getAllUsers();
			String helpName;
			String helpLastName;
		
			for (int i=0; i<users.length; i++)
			{
				// Stored names go through the same mapping, so both sides are compared in the same
				// form. With bConvert, a null stored name throws here, which ends the scan and
				// returns "".
				helpName = uga.getUserFirstName(users[i]);
			helpLastName = uga.getUserLastName(users[i]);
		
				if (bConvert)
				{
				helpName = helpName.replaceAll("ą", "a");
				helpLastName = helpLastName.replaceAll("ą", "a");
				helpName = helpName.replaceAll("Ą", "A");
				helpLastName = helpLastName.replaceAll("Ą", "A");
				helpName = helpName.replaceAll("ć", "c");
				helpLastName = helpLastName.replaceAll("ć", "c");
				helpName = helpName.replaceAll("Ć", "C");
				helpLastName = helpLastName.replaceAll("Ć", "C");
				helpName = helpName.replaceAll("ę", "e");
				helpLastName = helpLastName.replaceAll("ę", "e");
				helpName = helpName.replaceAll("Ę", "E");
				helpLastName = helpLastName.replaceAll("Ę", "E");
				helpName = helpName.replaceAll("ł", "l");
				helpLastName = helpLastName.replaceAll("ł", "l");
				helpName = helpName.replaceAll("Ł", "L");
				helpLastName = helpLastName.replaceAll("Ł", "L");
				helpName = helpName.replaceAll("ó", "o");
				helpLastName = helpLastName.replaceAll("ó", "o");
				helpName = helpName.replaceAll("Ó", "O");
				helpLastName = helpLastName.replaceAll("Ó", "O");
				helpName = helpName.replaceAll("ś", "s");
				helpLastName = helpLastName.replaceAll("ś", "s");
				helpName = helpName.replaceAll("Ś", "S");
				helpLastName = helpLastName.replaceAll("Ś", "S");
				helpName = helpName.replaceAll("ż", "z");
				helpLastName = helpLastName.replaceAll("ż", "z");
				helpName = helpName.replaceAll("Ż", "Z");
				helpLastName = helpLastName.replaceAll("Ż", "Z");
				helpName = helpName.replaceAll("ź", "z");
				helpLastName = helpLastName.replaceAll("ź", "z");
				helpName = helpName.replaceAll("Ź", "Z");
				helpLastName = helpLastName.replaceAll("Ź", "Z");
			}
			
					// Mail is compared first, so a null stored mail throws in this comparison and
					// ends the scan with "". All three fields must match for the account to count.
					if (sMail.compareToIgnoreCase(uga.getUserEMailAddress(users[i])) == 0 &&
						sName.compareToIgnoreCase(helpName) == 0 &&
						sLastName.compareToIgnoreCase(helpLastName) == 0)
					{
					
						log.info("Odkryto probe dodania powtarzajacego sie uzytkownika");
						existedUserLogin = users[i];
					break;
					}
					
				}
			}
			catch (Exception e)
			{
					log.info ("userParamsExists Failed: " + e.getMessage());
			}
		}
		
		result = existedUserLogin;
		return result;
	}
        
        /**
         * Strips one leading "<" and one trailing ">" from each comma-separated part and joins the
         * parts again with commas. For example, "<title>" gives "title" and "<a>,<b>" gives "a,b".
         * The -1 limit keeps empty parts, so "<a>," gives "a,". On an exception the error is
         * logged and whatever value holds at that point is returned.
         */
        private static String removeTags(String value)
        {
            try{

                String[] table = value.split(",", -1);
                value = "";
                int counter = 0;
                for (String oneValue: table)
                {
                    counter ++;
                    String marker = "";
                    if (oneValue.length()>0)
                    {
                    marker = oneValue.substring(0, 1);  

                    if (marker.compareToIgnoreCase("<")==0)
                    oneValue = oneValue.substring(1, oneValue.length());
                    }
                    if (oneValue.length()>0)
                    {
                         marker = oneValue.substring(oneValue.length()-1, oneValue.length());
                         if (marker.compareToIgnoreCase(">")==0)
                           oneValue = oneValue.substring(0, oneValue.length()-1);
                    }
                    
                    // A comma follows every part except the last, which restores the original
                    // separators between parts.
                    if (counter<table.length)
                    {
                      value = value + oneValue + ",";
                    }
                    else value = value + oneValue;
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
                    
            }
            
            return value;
        }
        
        /**
         * Returns the value of the first RDN whose type is "dc", compared ignoring case, or ""
         * when there is none. For example, "CN=x,OU=y,DC=corp,DC=local" gives "corp", while a
         * plain word such as "intra" gives "", and the caller then falls back to the stored domain
         * name.
         */
        private static String obtainDomainName(String distinguishName)
        {
            
            String domainName = "";
            try{
                if (!StringUtils.isEmpty(distinguishName))        
                {
            
                   String[] distNameTable = distinguishName.split(",");
                
                   for (int i = 0; i<distNameTable.length; i++)
                   {
                       // A part must be longer than three characters, so an empty "DC=" is
                       // skipped. Parts are not trimmed, so " DC=corp" with a leading space does
                       // not match.
                       if (distNameTable[i].length()>3)
                       {
                        String subString = distNameTable[i].substring(0, 3);
                        if (subString.compareToIgnoreCase("dc=")==0)
                        {
                          domainName = distNameTable[i].substring(3, distNameTable[i].length());
                          break;
                        }
                      }
                   }
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            
            return domainName;
        }
        
	/**
	 * Creates or updates one workflow account from a directory entry and returns its login, or
	 * null when the entry is skipped or fails. An entry counts only if its account name is
	 * non-empty and its number starts with "0"; the login is "domain/account" in lower case. A new
	 * login either creates an account or, when another account has the same number, renames that
	 * account. An existing login has its number, unit, position and roles brought up to date.
	 */
	private static String createUserInWorkflow(DomainTable domain, Attributes sAttr, String sPositionNr, String sPosition, String sOUSymbol, String sOU,
                                                        String sNumber, String domainForUser, String sDomainGroup, String sRole, boolean bManager)
	{

		String result = null;
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                UserService us = ServiceFactory.getUserService();
                StructureService ss = ServiceFactory.getStructureService();
                PositionFinder pf = FinderFactory.getPositionFinder();
                RoleService rs = ServiceFactory.getRoleService();
                
                // Only member calls clear the shared login field; the manager call that follows
                // keeps the value the member call stored.
                if (!bManager)
                {
                    whoGetsHigherPosition = "";
                }
                
          try {
		Attribute attrGivenName = sAttr.get("givenname");
		Attribute attrSN = sAttr.get("sn");
		Attribute attrAccountName = sAttr.get("sAMAccountName");
		Attribute attrMail = sAttr.get("mail");
		                
		String objGivenName="";
		String objSN="";
		String objAccountName="";
		String objMail="";
                String objIsUser="";
		
		// Only the first value of each attribute is used, and a missing attribute leaves an empty
		// string.
		if (attrGivenName != null) objGivenName = (String) attrGivenName.get();
		if (attrSN != null) objSN = (String) attrSN.get();
		if (attrAccountName != null) objAccountName = (String) attrAccountName.get();
		if (attrMail != null) objMail = (String) attrMail.get();
		
                String marker = "";
                
                // Each mapping starts as its literal value and is replaced below only when it
                // begins with "<".
                String objUserPositionNr = sPositionNr;
                String objUserPosition = sPosition;
                String objUserOUSymbol = sOUSymbol;
                String objUserOU = sOU;
                String objUserNr = sNumber;
                String objUserDomain = domainForUser;
                
                // The first character decides whether the parameter is an attribute reference. For
                // "<sAMAcountName>", removeTags yields the attribute name sAMAcountName. If the
                // entry has no such attribute, the account name is used as the position symbol.
                if (!StringUtils.isEmpty(sPositionNr))                
                {
                    marker = sPositionNr.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                if (marker.compareToIgnoreCase("<")==0)
                {
                    Attribute attrUserPositionNr = sAttr.get(removeTags(sPositionNr));
                    if (attrUserPositionNr != null)
                       objUserPositionNr = (String) attrUserPositionNr.get();
                   else objUserPositionNr = objAccountName;
                }
                
                // The position name follows the same rule, again falling back to the account name
                // when the attribute is absent.
                if (!StringUtils.isEmpty(sPosition))                
                {
                   marker = sPosition.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                
                if (marker.compareToIgnoreCase("<")==0)
                {
                   Attribute attrUserPosition = sAttr.get(removeTags(sPosition));   
                   if (attrUserPosition != null)
                   objUserPosition = (String) attrUserPosition.get();
                   else objUserPosition = objAccountName;
                }
                            
                // Unit symbol and unit name fall back to "" when their attribute is absent. An
                // empty symbol later skips the whole unit step, so the position's unit is left as
                // it is.
                if (!StringUtils.isEmpty(sOUSymbol))                
                {
                   marker = sOUSymbol.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                if (marker.compareToIgnoreCase("<")==0)
                {
                   Attribute attrUserOUSymbol = sAttr.get(removeTags(sOUSymbol));
                   if (attrUserOUSymbol != null)
                   objUserOUSymbol = (String) attrUserOUSymbol.get();
                   else objUserOUSymbol = "";
                }
                
                if (!StringUtils.isEmpty(sOU))                
                {
                   marker = sOU.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                if (marker.compareToIgnoreCase("<")==0)
                {
                   Attribute attrUserOU = sAttr.get(removeTags(sOU));
                   if (attrUserOU != null)
                   objUserOU = (String) attrUserOU.get();
                   else objUserOU = "";
                }
                                
                if (!StringUtils.isEmpty(sNumber))                
                {
                   marker = sNumber.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                // With "<personalID>", an entry lacking that attribute falls back to its account
                // name, so it passes the check below only if the account name itself starts with
                // "0".
                if (marker.compareToIgnoreCase("<")==0)
                {
                   Attribute attrUserNr = sAttr.get(removeTags(sNumber));
                   if (attrUserNr != null)
                   objUserNr = (String) attrUserNr.get();
                   else objUserNr = objAccountName;
                }
                
                if (!StringUtils.isEmpty(domainForUser))                
                {
                   marker = domainForUser.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                // The login prefix is derived from this value by obtainDomainName. An absent
                // attribute leaves "", and the stored domain name is used instead.
                if (marker.compareToIgnoreCase("<")==0)
                {
                   Attribute attrUserDomain = sAttr.get(removeTags(domainForUser));
                   if (attrUserDomain != null)
                   objUserDomain = (String) attrUserDomain.get();
                   else objUserDomain = "";
                }
                
		Position oPosition = null;
                OrganizationalUnit oOrganizationalUnit = null;
                
                // tylko wpisy z numerem zaczynajacym sie od "0" sa traktowane jako uzytkownicy
                boolean isUser = false;
                // For example, number "01234" qualifies while "1234" or "" does not. A non-user
                // entry returns null without touching groups or accounts.
                if (objUserNr != null && objUserNr.compareTo("") != 0)
                {
                    if (objUserNr.startsWith("0"))
                    {
                        isUser = true;                        
                    }
                }
                
		if (objAccountName.compareTo("")!=0 && isUser
			)
			{
				
				// Every listed group is created when missing, before the account is touched; the
				// group name is also used as its description.
				String[] groupTab = sDomainGroup.split(",");
				
				// sprawdzenie czy istnieje dana grupa
				for (int groupIdx=0; groupIdx<groupTab.length; groupIdx++)
				{
					log.debug("GROUP: " + groupTab[groupIdx]);
					if (!uga.doesGroupExist(groupTab[groupIdx]))
				  {
					  uga.createGroup(groupTab[groupIdx], groupTab[groupIdx]);
				  }
                                  else
                                  {
                                     log.info("Grupa o nazwie: <" + groupTab[groupIdx] + "> juz istnieje");
                                  }
				}
					
					// Lower-casing makes the login independent of the directory's letter case:
					// "ABC" and "abc" both become "intra/abc" when the prefix is "intra".
					objAccountName = objAccountName.toLowerCase();
                                        
                                        String sFullUserName = "";
                                        String whichDomianForUser = obtainDomainName(objUserDomain);
                                        if (!StringUtils.isEmpty(whichDomianForUser))
                                        {
                                            sFullUserName = whichDomianForUser + "/" + objAccountName ;
                                        }
                                        else
                                        {
                                            sFullUserName = domain.getDomainName() + "/" + objAccountName;
                                        }
					
					// Shark does not know this login yet. The entry is either a new person or an
					// existing account stored under another login, which is told apart by number
					// or by mail and names.
					if (!uga.doesUserExist(sFullUserName))
					{	
					
                                                String maybeUserExists = "";
                                                
                                                // A non-empty number is matched by number only; mail
                                                // and names are compared only when the number is
                                                // empty.
                                                if (!StringUtils.isEmpty(objUserNr))
                                                    maybeUserExists = userNumberExists(objUserNr);
                                                else
                                                    maybeUserExists = userParamsExist(objMail, objGivenName, objSN, true);
                                                
                                                // No matching account: a new one is created in the
                                                // first group with an empty password and then added
                                                // to the remaining groups. result is set right after
                                                // creation, so a later failure still returns this
                                                // login.
                                                if (StringUtils.isEmpty(maybeUserExists))                                                     
					  {
                                        uga.createUser(groupTab[0], sFullUserName, "", objGivenName, objSN, objMail);
					log.info("Dodano nowego uzytkownika: <" + sFullUserName + "> w grupie: <" + groupTab[0] +">");
					  result = sFullUserName;
                                          for (int groupIdx=1; groupIdx<groupTab.length; groupIdx++)
                                          {
                                                  uga.addUserToGroup(groupTab[groupIdx], sFullUserName);
                                                  log.info("Dodano uzytkownika: <" + sFullUserName + "> do grupy: <" + groupTab[groupIdx] + ">");
                                          }    
                                          // The number is written only when the service reports
                                          // none yet for the new account.
                                          User user = us.getUser(sFullUserName);
                                        if (uga.doesUserExist(sFullUserName))
                                        {
                                            if (user!=null && user.getNumber() == null)
                                            {
                                                user.setNumber(objUserNr);
                                                us.updateUser(user);
                                                log.info("Dodano numer użytkownika " + sFullUserName + " : "+objUserNr);
                                            }
                                        }
                                        
                                        // The unit is looked up by symbol. A missing unit is
                                        // created; an existing one has only its name rewritten. A
                                        // null unit name is stored as "".
                                        boolean bOrganizationalUnitExist = true;
                                        if (!StringUtils.isEmpty(objUserOUSymbol))
                                        {
                                          oOrganizationalUnit = ss.getOrganizationalUnit(objUserOUSymbol);
                                          if (oOrganizationalUnit == null)              
                                          {
                                                bOrganizationalUnitExist = false;
                                                oOrganizationalUnit = new OrganizationalUnit();
                                                oOrganizationalUnit.setSymbol(objUserOUSymbol);
                                                log.info("Dodawanie nowej jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          // Symbol nie podlega modyfikacji
                                          if (objUserOU != null)
                                          {
                                            oOrganizationalUnit.setName(objUserOU);
                                          }
                                          else oOrganizationalUnit.setName("");
                                          
                                          if (bOrganizationalUnitExist)
                                          {
                                            ss.updateOrganizationalUnit(oOrganizationalUnit);
                                            log.info("Zmieniono dane jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          else
                                          {
                                            ss.createOrganizationalUnit(oOrganizationalUnit);
                                            log.info("Dodano nowa jednostke organizacyjna: " + objUserOUSymbol);
                                          }
                                        }
                                        
                                        boolean bPositionExists = true; 
                                        // A position needs both a symbol and a name. It is looked
                                        // up by symbol and created with name and symbol when
                                        // missing; otherwise only its name is overwritten. The
                                        // unit found above, if any, is attached before saving.
                                        if (!StringUtils.isEmpty(objUserPositionNr) && !StringUtils.isEmpty(objUserPosition))
                                        {
                                          // W Symbolu ustawiony jest parametr objUserPositionNr - stanowisko pochodzi ze wskazanego pola.
                                           oPosition = ss.getPosition(objUserPositionNr);  
                                           if (oPosition == null)
                                           {
                                            bPositionExists = false;
                                            oPosition = new Position(objUserPosition, objUserPositionNr);
                                            log.info("Dodawanie nowego stanowiska: " + objUserPositionNr);
                                           }
                                           
                                           // Symbol nie podlega modyfikacji
                                           // W Nazwie stanowiska ustawiony jest parametr objUserPosition
                                            
                                            oPosition.setName(objUserPosition);
                                            if (oOrganizationalUnit != null)
                                            {
                                            
                                               oPosition.setOrganizationalUnit(oOrganizationalUnit);
                                               log.info("Powiazano jednostke : " + objUserOUSymbol + " ze stanowiskiem: " + objUserPositionNr);
                                            }
                                             
                                            if (bPositionExists)
                                            {
                                              ss.updatePosition(oPosition);    
                                              log.info("Zmieniono dane stanowiska: " + objUserPositionNr);
                                            }
                                            else
                                            {
                                                 ss.createPosition(oPosition);
                                                 log.info("Dodano nowe stanowisko: " + objUserPositionNr);
                                            } 
                                            
                                            // For each comma-separated role id, every matching
                                            // Role is checked. The role is added to this position
                                            // only when the positions that already hold it do not
                                            // include this position's id, compared as strings
                                            // ignoring case.
                                            if (sRole != null && sRole.compareToIgnoreCase("")!=0)
                                            {
                                               String[] roleTab = sRole.split(",");
                                               List<Position> aoPositionList;
                                               boolean bPositionRoleExist;
                                               String sPositionId = oPosition.getId().toString();
                                               for (int roleIdx = 0; roleIdx < roleTab.length; roleIdx++)
                                               {
                                                    List<Role> roles = getRolesByRoleId(roleTab[roleIdx]);
                                                    for (int roleListIdx = 0; roleListIdx < roles.size(); roleListIdx++)
                                                    {
                                                        Role oRole = roles.get(roleListIdx);
                                                        aoPositionList = pf.findByRole(oRole.getId());
                                                        bPositionRoleExist = false;
                                                        for (int positionIdx = 0; positionIdx < aoPositionList.size(); positionIdx ++)
                                                        {
                                                            if (aoPositionList.get(positionIdx).getId().toString().
                                                                compareToIgnoreCase(sPositionId)==0)
                                                            {
                                                                 bPositionRoleExist = true;
                                                            }
                                                        
                                                        }
                                                        if (!bPositionRoleExist)
                                                        {
                                                            rs.addRole(oPosition.getId(), oRole.getId());
                                                            log.info("Dodano nowa role: " + roleTab[roleIdx]);
                                                        }
                                                        
                                                    }
                                                
                                               } 
                                            }

                                        }
                                        
                                        // If the user is already linked to this position, the link
                                        // is detached first; the position is then added to the
                                        // user.
                                        if (uga.doesUserExist(sFullUserName) && oPosition != null)
                                        {
                                            List<Position> positionList = pf.findByUserName(sFullUserName);
                                            if (positionList.contains(oPosition))
                                                ss.detachPositionFromUser(oPosition.getId());

                                            ss.addPositionToUser(sFullUserName, oPosition.getId());
                                            log.info("Powiazano uzytkownika: " + sFullUserName + " ze stanowiskiem: " + objUserPositionNr);
                                        }
                                        
                                    }
                                        else
                                        {
                                            // Another account carries the same number, or the same
                                            // mail and names, so that account is renamed to the
                                            // new login instead of a second account being created.
                                            // Its names and mail are refreshed, its password is
                                            // set to "", and no unit, position or role work is
                                            // done on this path.
                                            log.info("Uzytkwnik o identycznych parametrach lecz z innym loginem juz istnieje. Zmiana loginu uzytkownika w systemie z " +
                                                     maybeUserExists + " na uzytkownika " + sFullUserName);
                                            try{
                                               // The rename runs only if the old login still
                                               // exists. On failure result stays null, so the entry
                                               // is counted as not added and the run strips no
                                               // account as inactive.
                                               if (uga.doesUserExist(maybeUserExists) && 
                                                  !StringUtils.isEmpty(sFullUserName)) 
                                               {
                                                 uga.updateUser(maybeUserExists, objGivenName, objSN, objMail);
                                                 UsersManagement um = new UsersManagement();
                                                 um.ChangeUserLogin(maybeUserExists, sFullUserName, "admin");
                                                 uga.setPassword(sFullUserName, "");
                                                 result = sFullUserName;
                                               }
                                            }
                                            catch (Exception e)
                                            {
                                                bEntryFailed = true;
                                                log.info("Blad podczas zmiany loginu uzytkownika z " +
                                            maybeUserExists + " na uzytkownika " + sFullUserName);
                                            }
                                        }
                    }
                                else
                                {
                                    // The login already exists, so result is set before any
                                    // update. A failure later in this branch still returns the
                                    // login, and the account stays in the active list.
                                    log.info("Uzytkownik o nazwie: <" + sFullUserName + "> juz istnieje");
                                    
                                    result = sFullUserName;
                                    List<Position> positionList;
                                    
                                    if (!bManager) 
                                    {
                                        // Only a member call records its login in the shared
                                        // field; manager calls leave it unchanged.
                                        whoGetsHigherPosition = sFullUserName;
                                    }

                                    // Whether the user already holds positions picks one of two
                                    // update paths. With none, a position is found or created and
                                    // then attached; with some, the position from the directory
                                    // may replace them.
                                    positionList = pf.findByUserName(sFullUserName);
                                            
                                    
                                    if (positionList == null || positionList.size()==0)
                                    {
                                        log.info("Uzytkownik nie ma stanowiska. Proba tworzenia stanowiska dla uzytkownika " + sFullUserName);
                                      
                                        // The stored number is set when empty and overwritten when
                                        // it differs, ignoring case. For example, stored "0123"
                                        // against directory "0124" leads to an update, while
                                        // "0ABC" against "0abc" does not.
                                        if (!StringUtils.isEmpty(objUserNr))
                                        {
                                            User oUser = us.getUser(sFullUserName);
                                            String sOldUsrNumber;
                                            if(StringUtils.isEmpty(oUser.getNumber())) 
                                                {
                                                oUser.setNumber(objUserNr);
                                                us.updateUser(oUser);
                                                log.info("Dodano numer użytkownika " + sFullUserName + " : "+objUserNr);
                                                }
                                            else
                                            {
                                              sOldUsrNumber = oUser.getNumber();
                                              if (StringUtils.isEmpty(sOldUsrNumber)||
                                                      !sOldUsrNumber.equalsIgnoreCase(objUserNr))
                                             {
                                                 oUser.setNumber(objUserNr);
                                                 us.updateUser(oUser);
                                                 log.info("Zmieniono numer użytkownika " + sFullUserName + " : "+objUserNr);
                                             }
                                            }
                                        }
                                        
                                        // The unit step is the same as for new accounts: look up
                                        // by symbol, create when missing, otherwise rewrite only
                                        // the name.
                                        boolean bOrganizationalUnitExist = true;
                                        if (!StringUtils.isEmpty(objUserOUSymbol))
                                        {
                                          oOrganizationalUnit  = ss.getOrganizationalUnit(objUserOUSymbol);
                                          if (oOrganizationalUnit == null)              
                                          {
                                              bOrganizationalUnitExist = false;
                                              oOrganizationalUnit = new OrganizationalUnit();
                                              oOrganizationalUnit.setSymbol(objUserOUSymbol);
                                              log.info("Dodawanie nowej jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          
                                          if (objUserOU != null)
                                          {
                                            oOrganizationalUnit.setName(objUserOU);
                                          }
                                          else oOrganizationalUnit.setName("");
                                          
                                          if (bOrganizationalUnitExist)
                                          {
                                              ss.updateOrganizationalUnit(oOrganizationalUnit);
                                              log.info("Zmieniono dane jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          else
                                          {
                                              ss.createOrganizationalUnit(oOrganizationalUnit);
                                              log.info("Dodano nowa jednostke organizacyjna: " + objUserOUSymbol);
                                          }
                                          
                                        }

                                        boolean bPositionExists = true;

                                        if (!StringUtils.isEmpty(objUserPositionNr) && !StringUtils.isEmpty(objUserPosition))
                                        {
                                           
                                           // This path finds the position through the finder by
                                           // symbol, where the other two paths use the structure
                                           // service's getPosition.
                                           oPosition = pf.findBySymbol(objUserPositionNr);
                                           if (oPosition == null)
                                           {
                                            bPositionExists = false;
                                            oPosition = new Position(objUserPosition, objUserPositionNr);
                                            log.info("Dodawanie nowego stanowiska: " + objUserPositionNr);                                                
                                           }
                                         
                                           oPosition.setName(objUserPosition);
                                           if (oOrganizationalUnit != null)
                                           {
                                            oPosition.setOrganizationalUnit(oOrganizationalUnit);
                                            log.info("Powiazano jednostke : " + objUserOUSymbol + " ze stanowiskiem: " + objUserPositionNr);
                                           }

                                           if (bPositionExists)
                                           {
                                              ss.updatePosition(oPosition);
                                              log.info("Zmieniono dane stanowiska: " + objUserPositionNr);
                                           }
                                           else
                                           {
                                                 ss.createPosition(oPosition);
                                                 log.info("Dodano nowe stanowisko: " + objUserPositionNr);
                                           } 
                                             
                                           // The same role step as for new accounts: each
                                           // configured role is added only when this position is
                                           // not yet among its holders.
                                           if (sRole != null && sRole.compareToIgnoreCase("")!=0)
                                           {
                                               String[] roleTab = sRole.split(",");
                                               List<Position> aoPositionList;
                                               boolean bPositionRoleExist;
                                               String sPositionId = oPosition.getId().toString();
                                               
                                               for (int roleIdx = 0; roleIdx < roleTab.length; roleIdx++)
                                               {
                                                    List<Role> roles = getRolesByRoleId(roleTab[roleIdx]);
                                                    for (int roleListIdx = 0; roleListIdx < roles.size(); roleListIdx++)
                                                    {
                                                        Role oRole = roles.get(roleListIdx);
                                                        aoPositionList = pf.findByRole(oRole.getId());
                                                        bPositionRoleExist = false;
                                                        for (int positionIdx = 0; positionIdx < aoPositionList.size(); positionIdx ++)
                                                        {
                                                            if (aoPositionList.get(positionIdx).getId().toString().
                                                                compareToIgnoreCase(sPositionId)==0)
                                                            {
                                                                 bPositionRoleExist = true;
                                                            }
                                                        
                                                        }
                                                        if (!bPositionRoleExist)
                                                        {
                                                            rs.addRole(oPosition.getId(), oRole.getId());
                                                            log.info("Dodano nowa role: " + roleTab[roleIdx]);
                                                        }
                                                        
                                                    }
                                                
                                               } 
                                           }
                                        }

                                        // Attaches the position found or created above to the
                                        // user, detaching it first if the user's position list
                                        // already contains it.
                                        if (uga.doesUserExist(sFullUserName) && oPosition != null)
                                        {
                                              if (positionList.contains(oPosition))
                                                   ss.detachPositionFromUser(oPosition.getId());

                                              ss.addPositionToUser(sFullUserName, oPosition.getId());
                                              log.info("Powiazano uzytkownika: " + sFullUserName + " ze stanowiskiem: " + objUserPositionNr);
                                        }
                                    }
                                    else
                                    {
                                        // The user holds positions. The directory's position is
                                        // prepared as in the other paths and then compared with
                                        // the first of the current ones.
                                        log.info("Uzytkownik " + sFullUserName + " posiada juz stanowiska - aktualizacja stanowisk");         
                                        
                                        
                                        
                                        // The same number update as in the no-position path: set
                                        // when empty, overwritten when it differs ignoring case.
                                        if (!StringUtils.isEmpty(objUserNr))
                                        {
                                            User oUser = us.getUser(sFullUserName);
                                            String sOldUsrNumber;
                                            if(StringUtils.isEmpty(oUser.getNumber())) 
                                                {
                                                oUser.setNumber(objUserNr);
                                                us.updateUser(oUser);
                                                log.info("Dodano numer użytkownika " + sFullUserName + " : "+objUserNr);
                                                }
                                            else
                                            {
                                              sOldUsrNumber = oUser.getNumber();
                                              if (StringUtils.isEmpty(sOldUsrNumber)||
                                                      !sOldUsrNumber.equalsIgnoreCase(objUserNr))
                                             {
                                                 oUser.setNumber(objUserNr);
                                                 us.updateUser(oUser);
                                                 log.info("Zmieniono numer użytkownika " + sFullUserName + " : "+objUserNr);
                                             }
                                            }
                                        }
                                        
                                        boolean bOrganizationalUnitExist = true;
                                        if (!StringUtils.isEmpty(objUserOUSymbol))
                                        {
                                          oOrganizationalUnit = ss.getOrganizationalUnit(objUserOUSymbol);
                                          if (oOrganizationalUnit == null)              
                                          {
                                                bOrganizationalUnitExist = false;
                                                oOrganizationalUnit = new OrganizationalUnit();
                                                oOrganizationalUnit.setSymbol(objUserOUSymbol);
                                                log.info("Dodawanie nowej jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          // Symbol nie podlega modyfikacji
                                          if (objUserOU != null)
                                          {
                                            oOrganizationalUnit.setName(objUserOU);
                                          }
                                          else oOrganizationalUnit.setName("");
                                          
                                          if (bOrganizationalUnitExist)
                                          {
                                            ss.updateOrganizationalUnit(oOrganizationalUnit);
                                            log.info("Zmieniono dane jednostki organizacyjnej: " + objUserOUSymbol);
                                          }
                                          else
                                          {
                                            ss.createOrganizationalUnit(oOrganizationalUnit);
                                            log.info("Dodano nowa jednostke organizacyjna: " + objUserOUSymbol);
                                          }
                                        }
                                        
                                        boolean bPositionExists = true; 
                                        
                                        if (!StringUtils.isEmpty(objUserPositionNr) && !StringUtils.isEmpty(objUserPosition))
                                        {

                                           oPosition = ss.getPosition(objUserPositionNr);
                                           if (oPosition == null)
                                           {
                                            bPositionExists = false;
                                            oPosition = new Position(objUserPosition, objUserPositionNr);
                                            log.info("Dodawanie nowego stanowiska: " + objUserPositionNr);
                                           }

                                            // Symbol nie podlega modyfikacji
                                            oPosition.setName(objUserPosition);
                                            
                                            if (oOrganizationalUnit != null)
                                            {
                                               oPosition.setOrganizationalUnit(oOrganizationalUnit);
                                               log.info("Powiazano jednostke : " + objUserOUSymbol + " ze stanowiskiem: " + objUserPositionNr);
                                            }
                                             
                                            if (bPositionExists)
                                            {
                                              ss.updatePosition(oPosition);
                                              log.info("Zmieniono dane stanowiska: " + objUserPositionNr);
                                            }
                                            else
                                            {
                                                 ss.createPosition(oPosition);                                            
                                                 log.info("Dodano nowe stanowisko: " + objUserPositionNr);
                                            } 
                                            
                                            // Configured roles are added to the directory's
                                            // position here, before any roles are copied from the
                                            // current position below.
                                            if (sRole != null && sRole.compareToIgnoreCase("")!=0)
                                            {
                                               String[] roleTab = sRole.split(",");
                                               List<Position> aoPositionList;
                                               boolean bPositionRoleExist;
                                               String sPositionId = oPosition.getId().toString();
                                               for (int roleIdx = 0; roleIdx < roleTab.length; roleIdx++)
                                               {
                                                    List<Role> roles = getRolesByRoleId(roleTab[roleIdx]);
                                                    for (int roleListIdx = 0; roleListIdx < roles.size(); roleListIdx++)
                                                    {
                                                        Role oRole = roles.get(roleListIdx);
                                                        aoPositionList = pf.findByRole(oRole.getId());
                                                        bPositionRoleExist = false;
                                                        for (int positionIdx = 0; positionIdx < aoPositionList.size(); positionIdx ++)
                                                        {
                                                            if (aoPositionList.get(positionIdx).getId().toString().
                                                                compareToIgnoreCase(sPositionId)==0)
                                                            {
                                                                 bPositionRoleExist = true;
                                                            }
                                                        
                                                        }
                                                        if (!bPositionRoleExist)
                                                        {
                                                            rs.addRole(oPosition.getId(), oRole.getId());
                                                            log.info("Dodano nowa role: " + roleTab[roleIdx]);
                                                        }
                                                        
                                                    }
                                                
                                               } 
                                            }

                                        }
                                                                                 
                                       // Only the first current position is compared. When its id
                                       // equals the directory position's id nothing changes, even
                                       // if the user holds other positions.
                                       Position currentUserPosition = positionList.get(0);
                                    
                                       String sOldUserPosId = Long.toString(currentUserPosition.getId());
                                     // These lookups only feed the log. Any exception, such as
                                     // from a position without a unit, is logged and ignored so
                                     // that the update continues.
                                     try {
                                        log.info("Old position symbol:" + ss.getPosition(sOldUserPosId).getSymbol());
                                        log.info("Old position ou:" + ss.getPosition(sOldUserPosId).getOrganizationalUnit().getId());
                                        } catch (Exception e)
                                         {
                                           log.error(e.getMessage(), e);
                                         }
                                       if (oPosition != null)
                                       log.info("sOldUserPosId:" + sOldUserPosId + ", oPosition.getId():" + oPosition.getId().toString());
                                       else log.info("oPosition is null");       
                                                                        
                                       // The switch happens only when the ids differ. For example,
                                       // current id 12 with directory id 15 moves the user from 12
                                       // to 15, while 15 with 15 only logs that no update is
                                       // needed.
                                       if (uga.doesUserExist(sFullUserName) && oPosition != null &&
                                           !sOldUserPosId.equalsIgnoreCase(oPosition.getId().toString()))
                                        {
                                            if (currentUserPosition != null)
                                            {
                                                log.info("currentUserPosition:" + currentUserPosition.getId());
                                            }
                                            else log.info("currentUserPosition is null");
                                            
                                            if (currentUserPosition != null)
                                            {
                                                StringBuilder sbCurrentPositionRole = new StringBuilder();
                                                
                                                // The current position is reloaded through the
                                                // finder so that its organisational unit can be
                                                // read.
                                                Position currentPosition = pf.get(currentUserPosition.getId());
                                                
                                                // If the current position has no organisational
                                                // unit, the log line below shows null.
                                                OrganizationalUnit sCurrentOU = currentPosition.getOrganizationalUnit();
                                                log.info("Nowa przepisana jedn.org stanowiska: " + oPosition.getSymbol() + " to:" + (sCurrentOU != null ? sCurrentOU.getId() : null));
                                                // The new position takes over the current position's
                                                // unit, replacing any unit set from the directory
                                                // mapping above, and is saved again.
                                                oPosition.setOrganizationalUnit(sCurrentOU);
                                                ss.updatePosition(oPosition); 
                                                
                                                
                                                // The current position is loaded once more together
                                                // with its roles association, so that getRoles
                                                // returns them.
                                                Position oRolesFromPosition = ss.getPosition(currentUserPosition.getId(), new String[] { "roles" });
                                                Set<Role> positionRoles = oRolesFromPosition.getRoles();
                                                for (Role positionRole : positionRoles) {
                                                    if (sbCurrentPositionRole.length() > 0)
                                                    { 
                                                        sbCurrentPositionRole.append(",");
                                                    }
                                                    // Role ids are joined with commas and then fed
                                                    // through the same lookup-and-add loop as the
                                                    // configured roles. Each role of the old position
                                                    // that the new one lacks is added to it.
                                                    sbCurrentPositionRole.append(positionRole.getId());
                                                }
                                                
                                                log.info("Stare role stanowiska: " + oPosition.getSymbol() + " to:" + sbCurrentPositionRole);
                                                if (sbCurrentPositionRole != null && 
                                                    sbCurrentPositionRole.toString().compareToIgnoreCase("")!=0)
                                                {
                                                   String[] roleTab = sbCurrentPositionRole.toString().split(",");
                                                   List<Position> aoPositionList;
                                                   boolean bPositionRoleExist;
                                                   String sPositionId = oPosition.getId().toString();
                                                   for (int roleIdx = 0; roleIdx < roleTab.length; roleIdx++)
                                                   {
                                                        List<Role> roles = getRolesByRoleId(roleTab[roleIdx]);
                                                        for (int roleListIdx = 0; roleListIdx < roles.size(); roleListIdx++)
                                                        {
                                                            Role oRole = roles.get(roleListIdx);
                                                            aoPositionList = pf.findByRole(oRole.getId());
                                                            bPositionRoleExist = false;
                                                            for (int positionIdx = 0; positionIdx < aoPositionList.size(); positionIdx ++)
                                                            {
                                                                if (aoPositionList.get(positionIdx).getId().toString().
                                                                    compareToIgnoreCase(sPositionId)==0)
                                                                {
                                                                     bPositionRoleExist = true;
                                                                }
                                                            }
                                                            if (!bPositionRoleExist)
                                                            {
                                                                rs.addRole(oPosition.getId(), oRole.getId());
                                                                log.info("Dodano nowa role: " + roleTab[roleIdx]);
                                                            }

                                                        }

                                                   } 
                                                }

                                                // All of the user's current positions are detached,
                                                // not only the first, before the new one is attached
                                                // below.
                                                for (int i=0; i<positionList.size(); i++)    
                                                {
                                                    ss.detachPositionFromUser(positionList.get(i).getId());
                                                }
                                            }
                                            
                                            ss.addPositionToUser(sFullUserName, oPosition.getId());
                                            log.info("Powiazano uzytkownika: " + sFullUserName + " ze stanowiskiem: " + objUserPositionNr);
                                        }
                                        else log.info("Aktualizacja stanowiska dla uzytkownika " + sFullUserName + " niewymagana");
                                        
                                        
                                    }
					
				}
			}
          }
          catch (Exception e)
          {
              // Only an entry that returns no login is missing from the active logins.
              if (result == null) bEntryFailed = true;
              log.error(e.getMessage(), e);
          }
		
		// result is null for skipped entries, failed new entries and failed renames, and holds the
		// login otherwise.
		return result;
	}
        
        /**
         * Returns the first value of the attribute named by sHigherPositionField, for example the
         * DN held in "manager" for "<manager>". A field without a leading "<", a missing attribute
         * or any exception gives "".
         */
        private static String getManagerLocation(Attributes sAttr, String sHigherPositionField)
        {
            String managerDistiguishName = "";
            try{
                Attribute attrUserManager;
                
                String marker = "";
                
                if (!StringUtils.isEmpty(sHigherPositionField))                
                {
                   marker = sHigherPositionField.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                if (marker.compareToIgnoreCase("<")==0)
                {
                   attrUserManager = sAttr.get(removeTags(sHigherPositionField));                
                   if (attrUserManager != null)
                   managerDistiguishName = (String) attrUserManager.get();
                   else managerDistiguishName = "";
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            
            return managerDistiguishName;
        }
        
        /**
         * Reads the manager's position symbol into slot 0 and its name into slot 1, using the same
         * bracket rules as createUserInWorkflow; a missing attribute falls back to the manager's
         * account name. A mapping without "<" leaves its slot null, and an exception leaves any
         * slot not yet filled as null.
         */
        private static String[] getManagerPosition(Attributes sAttr, String sPositionNr, String sPosition)
        {
            String[] sManagerPositionTable = new String[2];
            
            try
            {
                String objAccountName = "";
                Attribute attrAccountName = sAttr.get("sAMAccountName");
               
                if (attrAccountName != null) objAccountName = (String) attrAccountName.get();
                
                String marker = "";
                
                if (!StringUtils.isEmpty(sPositionNr))                
                {
                    marker = sPositionNr.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                
                if (marker.compareToIgnoreCase("<")==0)
                {
                    Attribute attrManagerPosNr = sAttr.get(removeTags(sPositionNr));
                    if (attrManagerPosNr != null)
                    sManagerPositionTable[0] = (String) attrManagerPosNr.get();
                    else sManagerPositionTable[0] = objAccountName;
                }
                
                if (!StringUtils.isEmpty(sPosition))                
                {
                     marker = sPosition.substring(0, 1);
                }
                else
                {
                    marker = "";
                }
                if (marker.compareToIgnoreCase("<")==0)
                {  
                    Attribute attrManagerPos = sAttr.get(removeTags(sPosition));   
                    if (attrManagerPos != null)
                    sManagerPositionTable[1] = (String) attrManagerPos.get();
                    else sManagerPositionTable[1] = objAccountName;
                }
                
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            
            return sManagerPositionTable;
        }
        
        /**
         * Sets the position named by sHigherPositionsSymbol as the higher position of every
         * position held by userId. Each held position is reloaded by its symbol, and one that
         * cannot be reloaded is skipped. An empty higher symbol changes nothing. Any exception is
         * logged and stops the remaining positions.
         */
        private static void addHigherPosition(String userId, String sHigherPositionsSymbol, String sHigherPositionsName)
        {
            
            DBManagement dbm = new DBManagement();
            StructureService ss = ServiceFactory.getStructureService();
            PositionFinder pf = FinderFactory.getPositionFinder();
            List<Position> positionList = null;
            
            try{
                
                positionList = pf.findByUserName(userId);
             
                // A null or empty position list is only logged; no position is created for the
                // user here.
                if (positionList!=null&&positionList.size()>0)
                {
                    log.info("Pobrano stanowiska uzytkownika " + userId);
                    
                    for (Position oneUserPosition:positionList)
                    {
                        if (oneUserPosition == null) continue;
                        String id = oneUserPosition.getId().toString()         ; 
                        String symbol = oneUserPosition.getSymbol();

                        if (StringUtils.isEmpty(id)) continue;
                        

                        Position oPosition = pf.findBySymbol(symbol);
                        if (oPosition == null) continue;
                    
                        String sPositionSymbol = oPosition.getSymbol();
                        // A null symbol is treated as "" in the self-reference check below.
                        if(sPositionSymbol==null)sPositionSymbol="";
                        
                        log.info("Modyfikowanie stanowiska o symbolu "  + sPositionSymbol );
                    
                        if (StringUtils.isEmpty(sHigherPositionsSymbol)==false)
                        {

                          // A missing higher position is created from the given symbol and name.
                          // When that symbol equals the held position's own symbol, ignoring case,
                          // the held position object is used instead, so the position becomes its
                          // own higher position.
                          Position oHigherPosition = ss.getPosition(sHigherPositionsSymbol);

                          if (oHigherPosition == null)
                          {
                              if (sHigherPositionsSymbol.compareToIgnoreCase(sPositionSymbol)==0)
                              {
                                  oHigherPosition = oPosition;
                              }
                              else {
                                oHigherPosition = new Position(sHigherPositionsName, sHigherPositionsSymbol);
                                oHigherPosition.setSymbol(sHigherPositionsSymbol);
                                oHigherPosition.setName(sHigherPositionsName);
                              }
                              ss.createPosition(oHigherPosition);
                              log.info("Brak podanego stanowiska nadrzednego. Dodanie stanowiska: " + sHigherPositionsSymbol);
                                  if (sHigherPositionsSymbol.compareToIgnoreCase(sPositionSymbol)==0)
                                  {
                                      oPosition = oHigherPosition;
                                      log.info("Stanowisko nadrzedne rowne obecnemu.");
                                  }
                          }

                          Long higherPositionId = oHigherPosition.getId();

                          // The higher position is written onto the held position and saved; for
                          // an existing higher position, only this link changes.
                          oPosition.setHigherPosition(oHigherPosition);

                          ss.updatePosition(oPosition);
                          log.info("Stanowisko nadrzedne dla uzytkownika " + userId + " dodane/uaktualnione");
                           

                        }
                    }    
                }
                else log.info("Brak okreslonych stanowisk dla uzytkowinka " + userId);                
                
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
        
	/**
	 * Extracts the paging cookie from the response controls of the last search. The last
	 * PagedResultsResponseControl found wins. No control, or a null cookie, gives an empty array,
	 * which tells the caller the listing is complete.
	 */
	private static byte[] parseControls(Control[] controls) throws NamingException 
	{
		byte[] cookie = null;
		if (controls != null) 
		{
			for (int i = 0; i < controls.length; i++) 
			{
				if (controls[i] instanceof javax.naming.ldap.PagedResultsResponseControl) 
				{
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					cookie = prrc.getCookie();
					// Writes a marker to standard output each time a paging response is found, in
					// addition to the log output.
					System.out.println(">>Next Page \n");
				} 
			}
		}
		return (cookie == null) ? new byte[0] : cookie;
	}
        
        /**
         * Builds a Hibernate criteria query for roles whose roleId property equals the argument;
         * the result may hold several roles or none.
         */
        private static List<Role> getRolesByRoleId(String roleId) {
            RoleFinder rf = FinderFactory.getRoleFinder();
            DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
            dc.add(Restrictions.eq("roleId", roleId));
            return rf.findByCriteria(dc);
        }
        
}
