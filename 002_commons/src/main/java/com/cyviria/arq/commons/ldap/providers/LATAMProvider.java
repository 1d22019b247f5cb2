/*
 * Directory lookups for the "latam" provider, built on LDAPProvider. The constructor pairs each
 * user field with a directory attribute and a pattern. init copies the given properties and
 * translates the ldap.latam.* keys into generic ldap.* keys. getUser and getUsersInGroup then read
 * ldap.dn from ctxProperties to build search filters for the inherited searchUser, searchGroup and
 * parseUser, so init must run before either lookup. Group lookups first fetch member DNs, then
 * resolve each one through getUserByDN.
 */
package com.cyviria.arq.commons.ldap.providers;

import com.cyviria.arq.commons.ldap.LDAPGroupNotFoundException;
import com.cyviria.arq.commons.ldap.LDAPLatamUser;
import com.cyviria.arq.commons.ldap.LDAPProvider;
import com.cyviria.arq.commons.ldap.LDAPProviderDefinition;
import com.cyviria.arq.commons.ldap.LDAPProviderException;
import com.cyviria.arq.commons.ldap.LDAPUserNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * LATAM specific LDAPProvider.
 * <p>&nbsp;The properties <code>ldap.latam.host</code>, <code>ldap.latam.port</code>,
 * <code>ldap.latam.domain</code> and <code>ldap.latam.dn</code> of the ldap context could be defined
 * with deploy specific parameters.</p>
 * <p>&nbsp;If not defined, default values are used (port <code>389</code>, empty domain).</p>
 * <p>The LATAM specific definition of the next properties is required:</p>
 * <ul><li><code>ldap.latam.user</code>,</li>
 * <li><code>ldap.latam.password</code></li></ul>
 * @see LDAPProvider
 */
@LDAPProviderDefinition(name = "latam")
public class LATAMProvider extends LDAPProvider {

	/**
	 * Deployment-specific keys; checkProperties reads each one and writes its value, or a default,
	 * onto the matching generic ldap.* key.
	 */
	private static final String LATAM_LDAP_HOST = "ldap.latam.host";

	private static final String LATAM_LDAP_PORT = "ldap.latam.port";

	private static final String LATAM_LDAP_DOMAIN = "ldap.latam.domain";

	private static final String LATAM_LDAP_USER = "ldap.latam.user";

	private static final String LATAM_LDAP_PASSWORD = "ldap.latam.password";

	private static final String LATAM_LDAP_BASE_DN = "ldap.latam.dn";

	/**
	 * Fallbacks for host, port, domain and base DN when the specific key is absent; user and
	 * password have none and must be supplied.
	 */
	private static final String DEFAULT_LDAP_HOST = "directory.corp.example";

	private static final String DEFAULT_LDAP_PORT = "389";

	private static final String DEFAULT_LDAP_DOMAIN = "";

	private static final String DEFAULT_LDAP_BASE_DN = "cn=Apps,dc=DIRECTORY,dc=EXAMPLE";
	
	/**
	 * Captures everything after "mail:" and one whitespace character, so "mail: a@host" yields
	 * "a@host".
	 */
	private static Pattern PATTERN_MAIL = Pattern.compile("mail:\\s(.*)");

	/**
	 * Skips up to three leading characters drawn from B, P and whitespace before capturing, so
	 * "latamBPChapa: BP12345" yields "12345".
	 */
	private static Pattern PATTERN_LATAMBP = Pattern.compile("latamBPChapa:\\s*[BP\\s]{0,3}(.*)\\s*");

	/**
	 * Takes the group name from a memberOf value, so "CN=Admins,CN=GroupsCorp" yields "Admins".
	 */
	private static Pattern PATTERN_GROUP = Pattern.compile("CN=(.*)\\,CN=GroupsCorp");

	private static Pattern PATTERN_GIVEN_NAME = Pattern.compile("\\s*givenName:\\s*(.*)\\s*");

	private static Pattern PATTERN_SN = Pattern.compile("\\s*sn:\\s*(.*)\\s*");

	private static Pattern PATTERN_NETWORKLOGON = Pattern.compile("\\s*networkLogon:\\s*(.*)\\s*");
	
	/**
	 * The first argument of each addUserMapping is the user field and the second is the directory
	 * attribute it is read from; bp comes from latamBPChapa and groupName from memberOf.
	 */
	public LATAMProvider() {
		super();
		addUserMapping("networkLogon", "networkLogon",PATTERN_NETWORKLOGON);	
		addUserMapping("mail", "mail", PATTERN_MAIL);	
		addUserMapping("bp", "latamBPChapa", PATTERN_LATAMBP);	
		addUserMapping("firstName", "givenName", PATTERN_GIVEN_NAME);	
		addUserMapping("lastName", "sn", PATTERN_SN);	
		addUserMapping("groupName", "memberOf", PATTERN_GROUP);	
		setMemberGroupAttribute("member");
	}
	
	/* (non-Javadoc)
	 * @see com.cyviria.arq.commons.ldap.LDAPProvider#init(java.util.Properties)
	 */
	@Override
	public void init(Properties properties) throws LDAPProviderException {
		logger.info("Initilizing LDAP LATAM.");
		// A fresh Properties gets the string form of every key and value, so checkProperties can
		// add ldap.* keys without altering the caller's object.
		this.ctxProperties = new Properties();
		for (Object keyObject : properties.keySet()) {
			String key = keyObject.toString();
			ctxProperties.setProperty(key, properties.get(key).toString());
		}
		// If this throws, ctxProperties has already been replaced by the copy, with host, port,
		// domain and base DN written but no user or password.
		checkProperties(ctxProperties);
	}

	/**
	 * Checks the LDAP context properties. 
	 * @param properties a {@link Properties} instance with the ldap context properties.
	 * @throws LDAPProviderException if the user or the password property is not defined.
	 */
	private void checkProperties(Properties properties) throws LDAPProviderException {
		// Every lookup except user and password falls back to a default, so only those two can
		// throw. With only ldap.latam.user and ldap.latam.password given, ldap.port becomes "389"
		// and ldap.dn the default base DN.
		String val = null;
		val = properties.getProperty(LATAM_LDAP_HOST, DEFAULT_LDAP_HOST);
		properties.setProperty("ldap.host",val);
		val = properties.getProperty(LATAM_LDAP_PORT, DEFAULT_LDAP_PORT);
		properties.setProperty("ldap.port",val);
		val = properties.getProperty(LATAM_LDAP_DOMAIN, DEFAULT_LDAP_DOMAIN);
		// getProperty with a non-null default never returns null, so ldap.domain is always
		// written, as an empty string when unset.
		if (val!=null) properties.setProperty("ldap.domain",val);
		val = properties.getProperty(LATAM_LDAP_BASE_DN, DEFAULT_LDAP_BASE_DN);
		properties.setProperty("ldap.dn",val);
		val = properties.getProperty(LATAM_LDAP_USER);
		if (val == null) throw new LDAPProviderException(new StringBuilder("The property \"")
				.append(LATAM_LDAP_USER).append("\" must be defined.").toString());
		properties.setProperty("ldap.user",val);
		val = properties.getProperty(LATAM_LDAP_PASSWORD);
		if (val == null) throw new LDAPProviderException(new StringBuilder("The property \"")
				.append(LATAM_LDAP_PASSWORD).append("\" must be defined.").toString());
		properties.setProperty("ldap.password",val);
	}

	/**
	 * Escapes the special characters of a value placed inside an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		// Backslash, asterisk, parentheses and NUL each become a backslash plus two hex digits, so
		// "j(doe)*" becomes "j\28doe\29\2a" and cannot change the filter's structure; other
		// characters pass through.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.cyviria.arq.commons.ldap.LDAPProvider#getUser(java.lang.String)
	 */
	@Override
	public LDAPLatamUser getUser(String networkLogon) throws LDAPUserNotFoundException, LDAPProviderException {
		// Rejects null, empty and blank logons before escapeFilterValue, which would fail on null.
		if (networkLogon==null || networkLogon.trim().length()==0)
				throw new LDAPProviderException("The query user can be null.");
		String searchBaseDN = ctxProperties.getProperty("ldap.dn");
		if (searchBaseDN==null)
			throw new LDAPProviderException(new StringBuilder("The ")
						.append(LATAM_LDAP_BASE_DN)
						.append(" property is missing. Can't obtain the user from the ldap context").toString());
		// User searches are rooted under cn=UsersCorp; with the default base DN they start at
		// "cn=UsersCorp,cn=Apps,dc=DIRECTORY,dc=EXAMPLE".
		searchBaseDN = new StringBuilder("cn=UsersCorp,").append(searchBaseDN).toString();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Searching ldap for user \"")
				.append(networkLogon).append("\" using ")
				.append(searchBaseDN).toString());
		// Logon "jdoe" gives "(&(objectClass=userProxyFull)(networkLogon=jdoe))".
		String searchFilter = new StringBuilder("(&(objectClass=userProxyFull)(networkLogon=").append(escapeFilterValue(networkLogon)).append("))").toString();
		try {
			NamingEnumeration<SearchResult> answer = super.searchUser(searchBaseDN, searchFilter);
			// Only the first result is parsed and further matches are ignored. No result raises
			// LDAPUserNotFoundException, and a NamingException is wrapped into
			// LDAPProviderException.
			if(answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				answer.close();
		        return super.parseUser(sr.getAttributes());
			} else {
				throw new LDAPUserNotFoundException("Can't obtain a valid LDAPLatamUser");
			}
		} catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cyviria.arq.commons.ldap.LDAPProvider#getUsersInGroup(java.lang.String)
	 */
	@Override
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPGroupNotFoundException, LDAPProviderException {
		if (groupName==null || groupName.trim().length()==0)
			throw new LDAPProviderException("The query group can be null.");
		String searchBaseDN = ctxProperties.getProperty("ldap.dn");
		if (searchBaseDN==null)
			throw new LDAPProviderException(new StringBuilder("The ")
						.append("ldap.dn")
						.append(" property is missing. Can't obtain the user from the ldap context").toString());
		List<LDAPLatamUser> out = new ArrayList<LDAPLatamUser>();
		// Groups are searched from the base DN itself, not under cn=UsersCorp; group "Admins"
		// gives "(&(cn=Admins)(objectclass=group))".
		String searchFilter = new StringBuilder("(&(cn=").append(escapeFilterValue(groupName)).append(")(objectclass=group))").toString();
		try {
			NamingEnumeration userList = super.searchGroup(searchBaseDN, searchFilter);
			// Each element is a member DN string resolved by a separate search. An empty result
			// yields an empty list, while a single unresolvable member aborts the whole call with
			// an exception.
			while (userList.hasMoreElements()) {
				String userDN = (String)userList.next();
				out.add(this.getUserByDN(userDN));
			}
			return out;
		} catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	}

	/**
	 * Looks up one user by using its DN as the search base. Unlike getUser, a missing entry raises
	 * LDAPProviderException rather than LDAPUserNotFoundException.
	 */
	private LDAPLatamUser getUserByDN(String userDN) throws LDAPProviderException {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Searching ldap for user by DN \"")
				.append(userDN)
				.append("\"").toString());
		String searchFilter = "(objectClass=userProxyFull)";
		try {
			NamingEnumeration<SearchResult> answer = super.searchUser(userDN, searchFilter);
			if(answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				answer.close();
		        return super.parseUser(sr.getAttributes());
			} else {
				throw new LDAPProviderException("Can't obtain a valid LDAPLatamUser");
			}
		} catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	}
}
