package com.valdador.pwfl.security;

import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.administration.user.Domain;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * A user's own connection to the LDAP server of a domain, bound with the user's credentials. On
 * connecting it reads when the user's password expires: the directory's computed expiry time of
 * the account (a Windows file time), found under the domain's base search by its username mapping.
 */
public class LdapPasswordChanger {

    static final String PASSWORD_EXPIRY_ATTRIBUTE = "msDS-UserPasswordExpiryTimeComputed";

    /** Windows file times count 100 ns steps from 1601-01-01; this many lie before 1970. */
    private static final long FILE_TIME_OF_EPOCH = 116444736000000000L;

    private final LdapContext context;

    private final int daysToPasswordExpiration;

    public LdapPasswordChanger(Domain domain, String username, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (domain.isLdapOverSsl() ? "ldaps://" : "ldap://")
                + domain.getDomainServerAdres() + ":" + domain.getDomainServerPort());
        env.put(Context.SECURITY_PRINCIPAL,
                LDAPManager.getFullNameFromTemplate(domain.getUsernameTemplate(), username, domain.getDomainName()));
        env.put(Context.SECURITY_CREDENTIALS, password);
        context = new InitialLdapContext(env, null);
        try {
            daysToPasswordExpiration = readDaysToPasswordExpiration(domain, username);
        } catch (NamingException | RuntimeException e) {
            try {
                context.close();
            } catch (NamingException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
    }

    /**
     * Integer.MAX_VALUE where the account's password never expires or the directory keeps no
     * expiry time for it.
     */
    private int readDaysToPasswordExpiration(Domain domain, String username) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[] { PASSWORD_EXPIRY_ATTRIBUTE });
        NamingEnumeration<SearchResult> results = context.search(domain.getDomainBaseSearch(),
                "(" + domain.getUsernameMapping() + "={0})", new Object[] { username }, controls);
        Attribute expiry;
        try {
            expiry = results.hasMore() ? results.next().getAttributes().get(PASSWORD_EXPIRY_ATTRIBUTE) : null;
        } finally {
            results.close();
        }
        long fileTime = expiry == null ? 0 : Long.parseLong(expiry.get().toString());
        if (fileTime <= 0 || fileTime == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long expiresAt = (fileTime - FILE_TIME_OF_EPOCH) / 10000;
        return (int) TimeUnit.MILLISECONDS.toDays(expiresAt - System.currentTimeMillis());
    }

    public int daysToPasswordExpiration() {
        return daysToPasswordExpiration;
    }

    public void close() throws NamingException {
        context.close();
    }
}
