/*
 * Directory lookups for the "tam" provider, built on LDAPProvider. The constructor pairs user
 * fields with attributes and patterns, and init copies the properties and translates the
 * ldap.tam.* keys into generic ldap.* keys. The lookups then build filters for the inherited
 * search and parse methods. Here networkLogon is read from sAMAccountName and bp from description,
 * and user searches are rooted directly at the base DN and match users by cn. init must run before
 * any lookup.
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

@LDAPProviderDefinition(name="tam")
public class TAMProvider extends LDAPProvider {

	/**
	 * Keys specific to this provider; checkProperties copies each one, or its default, onto the
	 * generic ldap.* key.
	 */
	private static final String TAM_LDAP_HOST = "ldap.tam.host";

	private static final String TAM_LDAP_PORT = "ldap.tam.port";

	private static final String TAM_LDAP_DOMAIN = "ldap.tam.domain";

	private static final String TAM_LDAP_USER = "ldap.tam.user";

	private static final String TAM_LDAP_PASSWORD = "ldap.tam.password";

	private static final String TAM_LDAP_BASE_DN = "ldap.tam.dn";

	/**
	 * Defaults used when a key is absent, including port 3268 and a non-empty domain; user and
	 * password have no default.
	 */
	private static final String DEFAULT_LDAP_HOST = "directory.partner.example";

	private static final String DEFAULT_LDAP_PORT = "3268";

	private static final String DEFAULT_LDAP_DOMAIN = "directory.partner.example";

	private static final String DEFAULT_LDAP_BASE_DN = "dc=directory, dc=partner, dc=example";
	
	private static Pattern PATTERN_MAIL = Pattern.compile("mail:\\s*([A-Z_a-z]+.[A-Z_a-z]+@[A-Z_a-z]+.com[\\.br]*)\\,*.*");

	/**
	 * bp is taken from description, with whitespace around the label tolerated, so "description:
	 * 12345" yields "12345".
	 */
	private static Pattern PATTERN_CHAPA = Pattern.compile("description:\\s*(.*)\\s*");

	/**
	 * Group name from memberOf: "CN=Admins,OU=data,OU=share" yields "Admins".
	 */
	private static Pattern PATTERN_GROUP = Pattern.compile("CN=(.*)\\,OU=data,OU=share");

	private static Pattern PATTERN_GIVEN_NAME = Pattern.compile("\\s*givenName:\\s*(.*)\\s*");

	private static Pattern PATTERN_SN = Pattern.compile("\\s*sn:\\s*(.*)\\s*");

	private static Pattern PATTERN_SAMACCOUNTNAME = Pattern.compile("\\s*sAMAccountName:\\s*(.*)\\s*");
	
	public TAMProvider() {
		super();
		addUserMapping("networkLogon", "sAMAccountName",PATTERN_SAMACCOUNTNAME);	
		addUserMapping("mail", "mail", PATTERN_MAIL);	
		addUserMapping("bp", "description", PATTERN_CHAPA);	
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
		logger.info("Initilizing LDAP TAM.");
		// Copying into a new Properties leaves the caller's object unchanged while checkProperties
		// adds the ldap.* keys.
		this.ctxProperties = new Properties();
		for (Object keyObject : properties.keySet()) {
			String key = keyObject.toString();
			ctxProperties.setProperty(key, properties.get(key).toString());
		}
		checkProperties(ctxProperties);
	}	
	
	/**
	 * Writes host, port, domain and base DN before checking user and password, so a missing
	 * credential leaves those four already set in ctxProperties. The domain always gets a value
	 * because its default is non-null.
	 */
	private void checkProperties(Properties properties)	throws LDAPUserNotFoundException, LDAPProviderException {
		String val = null;
		val = properties.getProperty(TAMProvider.TAM_LDAP_HOST, DEFAULT_LDAP_HOST);
		properties.setProperty("ldap.host",val);
		val = properties.getProperty(TAMProvider.TAM_LDAP_PORT, DEFAULT_LDAP_PORT);
		properties.setProperty("ldap.port",val);
		val = properties.getProperty(TAMProvider.TAM_LDAP_DOMAIN, DEFAULT_LDAP_DOMAIN);
		if (val!=null) properties.setProperty("ldap.domain",val);
		val = properties.getProperty(TAMProvider.TAM_LDAP_BASE_DN, DEFAULT_LDAP_BASE_DN);
		properties.setProperty("ldap.dn",val);
		val = properties.getProperty(TAM_LDAP_USER);
		if (val == null) throw new LDAPProviderException(new StringBuilder("The property \"")
				.append(TAM_LDAP_USER).append("\" must be defined.").toString());
		properties.setProperty("ldap.user",val);
		val = properties.getProperty(TAM_LDAP_PASSWORD);
		if (val == null) throw new LDAPProviderException(new StringBuilder("The property \"")
				.append(TAM_LDAP_PASSWORD).append("\" must be defined.").toString());
		properties.setProperty("ldap.password",val);
	}	

	/**
	 * Escapes the special characters of a value placed inside an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		// Backslash, asterisk, parentheses and NUL become a backslash plus two hex digits, so
		// "a*b" becomes "a\2ab" and a logon or group name cannot add filter terms.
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
	public LDAPLatamUser getUser(String networkLogon) throws LDAPGroupNotFoundException, LDAPProviderException {
		// Null or blank input is rejected here, before escapeFilterValue would fail on null.
		if (networkLogon==null || networkLogon.trim().length()==0)
			throw new LDAPProviderException("The query user can be null.");
		String searchBaseDN = ctxProperties.getProperty("ldap.dn");
		if (searchBaseDN==null)
			throw new LDAPProviderException(new StringBuilder("The ")
						.append("ldap.dn")
						.append(" property is missing. Can't obtain the user from the ldap context").toString());
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Searching ldap for user \"")
				.append(networkLogon).append("\" using ")
				.append(searchBaseDN).toString());
		// Matches on cn, not sAMAccountName: "jdoe" gives "(&(objectClass=user)(cn=jdoe))",
		// searched from the base DN with no extra prefix.
		String searchFilter = new StringBuilder("(&(objectClass=user)(cn=").append(escapeFilterValue(networkLogon)).append("))").toString();
		try {
			NamingEnumeration<SearchResult> answer = super.searchUser(searchBaseDN, searchFilter);
			// Only the first match is parsed. No match raises LDAPUserNotFoundException, and a
			// NamingException is wrapped into LDAPProviderException.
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
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPProviderException {
		if (groupName==null || groupName.trim().length()==0)
			throw new LDAPProviderException("The query group can be null.");
		String searchBaseDN = ctxProperties.getProperty("ldap.dn");
		if (searchBaseDN==null)
			throw new LDAPProviderException(new StringBuilder("The ")
						.append("ldap.dn")
						.append(" property is missing. Can't obtain the user from the ldap context").toString());
		List<LDAPLatamUser> out = new ArrayList<LDAPLatamUser>();
		// Group "Admins" gives "(&(cn=Admins)(objectclass=group))", searched from the same base DN
		// as users.
		String searchFilter = new StringBuilder("(&(cn=").append(escapeFilterValue(groupName)).append(")(objectclass=group))").toString();
		try {
			NamingEnumeration userList = super.searchGroup(searchBaseDN, searchFilter);
			// Each element is a member DN resolved by its own search, so a group of n members
			// costs n extra searches, and any failure aborts the whole list.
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
	 * Uses the DN itself as the search base, and a missing entry raises LDAPProviderException;
	 * unlike the latam variant, nothing is logged.
	 */
	private LDAPLatamUser getUserByDN(String userDN) throws LDAPProviderException {
		String searchFilter = "(objectClass=user)";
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
