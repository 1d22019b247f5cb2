package com.cyviria.arq.commons.ldap.providers;

import com.cyviria.arq.commons.ldap.LDAPGroupNotFoundException;
import com.cyviria.arq.commons.ldap.LDAPLatamUser;
import com.cyviria.arq.commons.ldap.LDAPProvider;
import com.cyviria.arq.commons.ldap.LDAPProviderDefinition;
import com.cyviria.arq.commons.ldap.LDAPProviderException;
import com.cyviria.arq.commons.ldap.LDAPUserNotFoundException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.security.auth.Subject;

import weblogic.security.Security;

@LDAPProviderDefinition(name = "dummy")
public class DummyProvider extends LDAPProvider {
	// Dummy ldap configurations.
	private static final String DUMMY_LDAP_BP = "ldap.dummy.bp";
	private static final String DUMMY_LDAP_FIRSTNAME = "ldap.dummy.firstname";
	private static final String DUMMY_LDAP_LASTNAME = "ldap.dummy.lastname";
	private static final String DUMMY_LDAP_EMAIL = "ldap.dummy.email";
	private static final String DUMMY_LDAP_GROUPS = "ldap.dummy.groups";

	// Default values for ldap configurations.
	private static final String DEFAULT_EMAIL = "nobody@corp.example";
	private static final String DEFAULT_BP = "0";

	/**
	 * The greedy prefix keeps only the text after the last ": ", e.g. "sn: Doe" gives "Doe".
	 */
	private static final Pattern ALL_PATTERN = Pattern.compile(".*\\: (.*)");
	private static final Pattern ALL_GROUP_PATTERN = Pattern.compile("(.*)");

	@Override
	public void init(Properties properties) throws LDAPProviderException {
		logger.info("Initilizing dummy LDAP.");

		addUserMapping("networkLogon", "sAMAccountName", ALL_PATTERN);
		addUserMapping("mail", "proxyAddresses", ALL_PATTERN);
		addUserMapping("bp", "pager", ALL_PATTERN);
		addUserMapping("firstName", "givenName", ALL_PATTERN);
		addUserMapping("lastName", "sn", ALL_PATTERN);

		addUserMapping("groupName", "memberOf", ALL_GROUP_PATTERN);

		// This keeps the caller's properties object itself; no copy is made here.
		this.ctxProperties = properties;
	}

	/**
	 * Get a DUMMY user.
	 * 
	 * @param networkLogon
	 *            The network logon
	 * @return a {@link LDAPLatamUser} with the user attributes.
	 * @throws LDAPProviderException
	 */
	@Override
	public LDAPLatamUser getUser(String networkLogon) throws LDAPUserNotFoundException, LDAPProviderException {
		// The attributes returned.
		Attributes attributes = new BasicAttributes();
		// Add the account name
		attributes.put(new BasicAttribute("sAMAccountName", networkLogon));
		attributes.put(new BasicAttribute("proxyAddresses", ctxProperties.getProperty(DUMMY_LDAP_EMAIL, DEFAULT_EMAIL)));
		try {
			// Verify if the network logon is numeric. If it is, then it is used
			// as bp.
			String bp = Integer.valueOf(networkLogon).toString();
			attributes.put(new BasicAttribute("pager", ctxProperties.getProperty(DUMMY_LDAP_BP, bp)));
		}
		catch (NumberFormatException e) {
			attributes.put(new BasicAttribute("pager", ctxProperties.getProperty(DUMMY_LDAP_BP, DEFAULT_BP)));
		}

		// Best effort to obtain firstName, lastName and groups.
		attributes.put(new BasicAttribute("givenName", ctxProperties.getProperty(DUMMY_LDAP_FIRSTNAME, networkLogon)));
		attributes.put(new BasicAttribute("sn", ctxProperties.getProperty(DUMMY_LDAP_LASTNAME, "")));
		// Must to return a single attribute that contains multiple values.
		Attribute groups = new BasicAttribute("memberOf", true);

		// Obtain the user subject obtained from login (or any other).
		Subject subject = Security.getCurrentSubject();
		if (subject != null) {
			for (Principal pr : subject.getPrincipals()) {
				// A principal counts as a group only when its class's simple name contains "group"
				// and its name is not blank.
				if (pr.getClass().getSimpleName().toLowerCase().contains("group") && pr.getName() != null
						&& pr.getName().trim().length() > 0) {
					groups.add(pr.getName());
				}
			}
		}
		// Add groups configured as dummy groups.
		for (String groupName : ctxProperties.getProperty(DUMMY_LDAP_GROUPS, "").split("\\,")) {
			groups.add(groupName.trim());
		}
		attributes.put(groups);

		return parseUser(attributes);
	}

	@Override
	public List<LDAPLatamUser> getUsersInGroup(String groupName) throws LDAPGroupNotFoundException,
			LDAPProviderException {
		// This always returns an empty list, so this provider never raises a group-not-found.
		return new ArrayList<LDAPLatamUser>();
	}

}
