/*
 * Checks the provider used when no provider is configured. The user it returns takes the logon as
 * network logon, first name and BP, and takes the last name and mail from its settings. Its groups
 * come from the calling Subject's principals, followed by the configured ones.
 */
package com.cyviria.arq.commons.ldap;

import static org.junit.Assert.assertEquals;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.Subject;

import org.junit.Test;

public class DummyProviderTest {

	public static class ShopGroup implements Principal {
		public String getName() {
			return "Buyers";
		}
	}

	@Test
	public void theDummyProviderBuildsAUserFromItsSettingsAndTheSubjectsGroups() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("ldap.dummy.email", "dev@corp.example");
		properties.setProperty("ldap.dummy.lastname", "Developer");
		properties.setProperty("ldap.dummy.groups", "Admins");
		// No ldap.providers key: the dummy provider is the default.
		final LDAPProviderManager manager = LDAPProviderManager.getInstance(properties);
		Subject subject = new Subject(true, Collections.singleton(new ShopGroup()), Collections.emptySet(), Collections.emptySet());
		// Runs the lookup as the Subject so the provider can read its principals; the principal's
		// group "Buyers" is expected before the configured "Admins".
		LDAPLatamUser user = Subject.doAs(subject, (PrivilegedExceptionAction<LDAPLatamUser>) () -> manager.getUser("4242"));

		assertEquals("4242", user.getNetworkLogon());
		assertEquals("4242", user.getFirstName());
		assertEquals("Developer", user.getLastName());
		assertEquals("dev@corp.example", user.getMail());
		assertEquals("4242", user.getBp());
		// The expected list fixes the order: the Subject's groups first, then the configured ones.
		assertEquals(java.util.Arrays.asList("Buyers", "Admins"), user.getGroups());
	}
}
