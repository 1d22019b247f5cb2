/*
 * Looks up directory users and group members over LDAP under the provider name "lan". init copies
 * the given settings, then checkProperties resolves the connection keys and writes them under
 * generic ldap.* names, which getUser and getUsersInGroup read back. Both lookups build filters
 * from escaped input, run searches through the base class, and turn the first matching entry's
 * attributes into a user with parseUser, using the attribute mappings registered in the
 * constructor.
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
 * LDAP Provider for LAN. This provider must to be used to obtain LAN users,
 * actual basic attributes only.
 */
@LDAPProviderDefinition(name = "lan")
public class LANProvider extends LDAPProvider {
	// Names for lan ldap configuration keys.
	private static final String LAN_LDAP_HOST = "ldap.lan.host";
	/**
	 * In checkProperties, each ldap.lan.* key takes precedence over its generic ldap.*
	 * counterpart.
	 */
	private static final String LAN_LDAP_PORT = "ldap.lan.port";
	private static final String LAN_LDAP_DOMAIN = "ldap.lan.domain";
	private static final String LAN_LDAP_USER = "ldap.lan.user";
	private static final String LAN_LDAP_PASSWORD = "ldap.lan.password";
	private static final String LAN_LDAP_BASE_DN = "ldap.lan.dn";

	// LAN ldap default values.
	private static final String DEFAULT_LDAP_HOST = "ldap.corp.example";
	/**
	 * These fallbacks apply only when neither the lan-specific key nor the generic key is set;
	 * user and password have none.
	 */
	private static final String DEFAULT_LDAP_PORT = "3268";
	private static final String DEFAULT_LDAP_DOMAIN = "cl.corp.example";
	private static final String DEFAULT_LDAP_BASE_DN = "dc=corp,dc=example";

	/**
	 * Each pattern's first group extracts the mapped value from an attribute's text, for example
	 * "pager: BP 12345" yields 12345 and "CN=Sales,OU=Aplicaciones" yields Sales.
	 */
	private static Pattern PATTERN_PROXY_ADDRESSES = Pattern
			.compile("SMTP:([A-Z_a-z|0-9]+.[A-Z_a-z]+@[A-Z_a-z]+.com(\\.br){0,1})\\,*.*");
	private static Pattern PATTERN_PAGER = Pattern.compile("pager:\\s*BP\\s*([0-9]+)\\s*");
	private static Pattern PATTERN_GROUP = Pattern.compile("CN=(.*)\\,OU=Aplicaciones");
	private static Pattern PATTERN_GIVEN_NAME = Pattern.compile("\\s*givenName:\\s*(.*)\\s*");
	private static Pattern PATTERN_SN = Pattern.compile("\\s*sn:\\s*(.*)\\s*");
	private static Pattern PATTERN_SAMACCOUNTNAME = Pattern.compile("\\s*sAMAccountName:\\s*(.*)\\s*");

	/**
	 * The mappings are registered at construction, so they are in place before init or any lookup
	 * runs.
	 */
	public LANProvider() {
		addUserMapping("networkLogon", "sAMAccountName", PATTERN_SAMACCOUNTNAME);
		addUserMapping("mail", "proxyAddresses", PATTERN_PROXY_ADDRESSES);
		addUserMapping("bp", "pager", PATTERN_PAGER);
		addUserMapping("firstName", "givenName", PATTERN_GIVEN_NAME);
		addUserMapping("lastName", "sn", PATTERN_SN);

		addUserMapping("groupName", "memberOf", PATTERN_GROUP);

		setMemberGroupAttribute("member");
	}

	@Override
	public void init(Properties properties) throws LDAPProviderException {
		logger.info("Initilizing LDAP LAN.");
		// Copies into a fresh Properties and turns every value into a string so getProperty can
		// see it; checkProperties then writes only to this copy, not to the caller's object.
		this.ctxProperties = new Properties();
		for (Object keyObject : properties.keySet()) {
			String key = keyObject.toString();
			this.ctxProperties.setProperty(key, properties.get(key).toString());
		}

		checkProperties(this.ctxProperties);
	}

	/*
	 * Check some configuration properties, adding the defaults values if it is
	 * necessary.
	 */
	private void checkProperties(Properties properties) throws LDAPProviderException {
		// Check LDAP context host property.
		String val = null;
		// Example: with ldap.lan.port unset and ldap.port "389", the port stays 389; with both
		// unset it becomes 3268. The chosen value is always stored under the generic key.
		val = properties.getProperty(LAN_LDAP_HOST);
		if (val == null) {
			val = properties.getProperty("ldap.host", DEFAULT_LDAP_HOST);
		}
		properties.setProperty("ldap.host", val);

		// Check LDAP context port property.
		val = properties.getProperty(LAN_LDAP_PORT);
		if (val == null) {
			val = properties.getProperty("ldap.port", DEFAULT_LDAP_PORT);
		}
		properties.setProperty("ldap.port", val);

		// Check LDAP context domain property.
		val = properties.getProperty(LAN_LDAP_DOMAIN);
		if (val == null) {
			val = properties.getProperty("ldap.domain", DEFAULT_LDAP_DOMAIN);
		}
		properties.setProperty("ldap.domain", val);

		// Check LDAP Base DN property.
		val = properties.getProperty(LAN_LDAP_BASE_DN);
		if (val == null) {
			val = properties.getProperty("ldap.dn", DEFAULT_LDAP_BASE_DN);
		}
		properties.setProperty("ldap.dn", val);

		// Check LDAP user property.
		val = properties.getProperty(LAN_LDAP_USER);
		// Credentials have no default, so init fails with LDAPProviderException when neither the
		// lan-specific key nor the generic key is present.
		if (val == null) {
			val = properties.getProperty("ldap.user");
			if (val == null) {
				throw new LDAPProviderException("The property \"" + LAN_LDAP_USER + "\" must be defined.");
			}
		}
		properties.setProperty("ldap.user", val);

		// Check LDAP password property.
		val = properties.getProperty(LAN_LDAP_PASSWORD);
		if (val == null) {
			val = properties.getProperty("ldap.password");
			if (val == null) {
				throw new LDAPProviderException("The property \"" + LAN_LDAP_PASSWORD + "\" must be defined.");
			}
		}
		properties.setProperty("ldap.password", val);
	}

	@Override
	public LDAPLatamUser getUser(String networkLogon) throws LDAPUserNotFoundException, LDAPProviderException {

		// Null or blank logons are rejected before any search.
		if (networkLogon == null || networkLogon.trim().length() == 0) {
			throw new LDAPProviderException("The query user can be null.");
		}

		String searchBaseDN = ctxProperties.getProperty("ldap.dn");

		if (searchBaseDN == null) {
			throw new LDAPProviderException(
					"The ldap.dn property is missing. Can't obtain the user from the ldap context");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Searching ldap for user \"" + networkLogon + "\" using " + searchBaseDN);
		}

		// Escaping keeps characters such as * or ) in the logon from changing the filter, so "a*"
		// matches that literal name, not every name starting with a.
		String searchFilter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(networkLogon) + "))";
		try {
			// Search into the LDAP using the filter.
			NamingEnumeration<SearchResult> answer = super.searchUser(searchBaseDN, searchFilter);
			// An empty result raises LDAPUserNotFoundException, a distinct subtype of
			// LDAPProviderException that callers can catch to try elsewhere.
			if (!answer.hasMoreElements()) {
				throw new LDAPUserNotFoundException(
						"Can't obtain a valid LDAP Latam User with name \"" + networkLogon + "\".");
			}

			// Only the first match is used, and the enumeration is closed before parsing.
			SearchResult sr = answer.next();
			answer.close();
			return super.parseUser(sr.getAttributes());
		}
		catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	}

	@Override
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPGroupNotFoundException,
			LDAPProviderException {
		if (groupName == null || groupName.trim().length() == 0) {
			throw new LDAPProviderException("The query group can be null.");
		}

		String searchBaseDN = ctxProperties.getProperty("ldap.dn");

		if (searchBaseDN == null) {
			throw new LDAPProviderException(
					"The ldap.dn property is missing. Can't obtain the user from the ldap context");
		}

		List<LDAPLatamUser> out = new ArrayList<LDAPLatamUser>();

		String searchFilter = "(&(cn=" + escapeFilterValue(groupName) + ")(objectclass=group))";
		try {
			// Search into the LDAP using the filter.
			NamingEnumeration userList = searchGroup(searchBaseDN, searchFilter);
			// An empty enumeration is reported as a missing group, not returned as an empty list.
			if (!userList.hasMore()) {
				throw new LDAPGroupNotFoundException("No user in group \"" + groupName + "\".");
			}

			// Each element is taken as a member DN string and resolved with its own search, so a
			// group of N members costs N further searches. If any member lookup fails, the whole
			// call fails and no partial list is returned.
			while (userList.hasMoreElements()) {
				String userDN = (String) userList.next();
				out.add(getUserByDN(userDN));
			}
		}
		catch (NamingException e) {
			throw new LDAPProviderException(e);
		}

		return out;
	}

	/*
	 * This method gets the basic information of a user given a userDN and
	 * creates a LDAPLatamUserInstance. This user is used to get all groups from
	 * the one defined just one.
	 */
	private LDAPLatamUser getUserByDN(String userDN) throws LDAPProviderException {
		// All users.
		String searchFilter = "(objectClass=user)";

		// The DN itself is the search base, so the objectClass filter only has to confirm that the
		// entry is a user. An empty result here is a plain LDAPProviderException, not a not-found
		// one.
		try {
			// Search into the LDAP using the filter.
			NamingEnumeration<SearchResult> answer = super.searchUser(userDN, searchFilter);

			if (!answer.hasMoreElements()) {
				throw new LDAPProviderException("Can't obtain a valid LDAPLatamUser");
			}

			SearchResult sr = answer.next();
			answer.close();
			return super.parseUser(sr.getAttributes());
		}
		catch (NamingException e) {
			throw new LDAPProviderException(e);
		}
	}

	/*
	 * Escapes the special characters of a value used inside an LDAP search
	 * filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// Each special character becomes a backslash plus two hex digits, and every other
		// character passes through unchanged. Example: "a*(b)" becomes "a\2a\28b\29", and an empty
		// string stays empty.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
