/*
 * Checks LDAPProviderManager.getInstance in three cases: a listed provider that fails to start
 * raises LDAPProviderException, a later call with changed properties builds the manager again, and
 * a provider that cannot be instantiated is left out while the others still answer lookups.
 */
package com.cyviria.arq.commons.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class LDAPProviderManagerTest {

	/** Can't be instantiated. */
	@LDAPProviderDefinition(name = "broken")
	public static abstract class BrokenProvider extends LDAPProvider {
	}

	@Test
	public void aFailedSetUpIsRetriedAndAProviderThatCantBeMadeIsLeftOut() throws Exception {
		Properties properties = new Properties();
		// The lan provider refuses to start without ldap.lan.user.
		properties.setProperty("ldap.providers", "lan");
		try {
			LDAPProviderManager.getInstance(properties);
			fail("the lan provider started without a user");
		} catch (LDAPProviderException expected) {
		}

		// The abstract broken class cannot be created, so only custom serves users.
		properties.setProperty("ldap.providers", "broken,custom");
		LDAPProviderManager manager = LDAPProviderManager.getInstance(properties);
		assertEquals("custom@corp.example", manager.getUser("custom.user").getMail());
		try {
			manager.getUser("nobody");
			fail();
		} catch (LDAPProviderException expected) {
		}
	}
}
