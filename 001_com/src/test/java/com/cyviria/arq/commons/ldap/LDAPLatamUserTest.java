/*
 * Tests the directory user service against the in-memory directory, which is started before the
 * application is deployed. Each configured provider finds users in its own domain and attribute
 * layout. A provider defined in the application is used because configuration names it, and login
 * listeners hear of each user found. Other tests cover equality by BP, caching of users and group
 * members, the logon read from a Subject, the context utility's StartTLS requirement and the
 * release of connections.
 */
package com.cyviria.arq.commons.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.ldap.annotations.LoginListener;
import com.cyviria.arq.commons.ldap.listeners.LDAPLoginListener;
import com.cyviria.arq.commons.util.LocalJNDI;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class LDAPLatamUserTest {

	/**
	 * Written by the login listener and read by the test; the synchronized wrapper keeps
	 * concurrent adds intact.
	 */
	static final List<String> LOGGED_IN = Collections.synchronizedList(new ArrayList<String>());

	@LoginListener
	public static class RecordingLoginListener implements LDAPLoginListener {
		public void postLoginActions(LDAPLatamUser user) {
			LOGGED_IN.add(user.getNetworkLogon());
		}
	}

	/** An application provider, used because ldap.providers names it. */
	@LDAPProviderDefinition(name = "custom")
	public static class CustomProvider extends LDAPProvider {
		/**
		 * The patterns capture the value after "uid: " and "mail: "; the other four attributes map
		 * to themselves and take the whole value.
		 */
		public CustomProvider() {
			addUserMapping(NETWORKLOGON_USER_ATTRIBUTE_NAME, "uid", java.util.regex.Pattern.compile("uid: (.*)"));
			addUserMapping(MAIL_USER_ATTRIBUTE_NAME, "mail", java.util.regex.Pattern.compile("mail: (.*)"));
			for (String name : new String[] { BP_USER_ATTRIBUTE_NAME, FIRSTNAME_USER_ATTRIBUTE_NAME, LASTNAME_USER_ATTRIBUTE_NAME, GROUPNAME_USER_ATTRIBUTE_NAME }) {
				addUserMapping(name, name, java.util.regex.Pattern.compile("(.*)"));
			}
		}

		public void init(Properties props) {
		}

		public LDAPLatamUser getUser(String networkLogon) throws LDAPUserNotFoundException {
			// Only "custom.user" exists for this provider; every other logon throws
			// LDAPUserNotFoundException.
			if (!networkLogon.equals("custom.user")) {
				throw new LDAPUserNotFoundException(networkLogon);
			}
			// true makes the attribute ids case-insensitive.
			BasicAttributes attributes = new BasicAttributes(true);
			attributes.put(new BasicAttribute("uid", networkLogon));
			attributes.put(new BasicAttribute("mail", "custom@corp.example"));
			return parseUser(attributes);
		}

		public List<LDAPLatamUser> getUsersInGroup(String groupName) {
			return new ArrayList<LDAPLatamUser>();
		}
	}

	public static class DirectoryUser implements Principal, Serializable {
		private static final long serialVersionUID = 1L;

		public String getName() {
			return "projas";
		}
	}

	private static LDAPLatamUserService service;

	@BeforeClass
	public static void deploy() throws Exception {
		Directory.start();
		Deployment.deploy();
		service = LocalJNDI.lookupEJB(LDAPLatamUserService.class);
	}

	private static String describe(LDAPLatamUser user) {
		// Joins the six fields with "|", with groups in List.toString form, so one string
		// comparison checks a whole user.
		return user.getNetworkLogon() + "|" + user.getFirstName() + "|" + user.getLastName() + "|" + user.getMail() + "|"
				+ user.getBp() + "|" + user.getGroups();
	}

	@Test
	public void eachProviderFindsItsUsersAndTheLoginListenersHearOfThem() throws Exception {
		// The entry's pager holds "BP 1234" but the expected BP is only the digits, and the group
		// is the first CN of memberOf.
		assertEquals("jdoe|John|Doe|john.doe@corp.com.br|1234|[AppUsers]", describe(service.getLDAPLatamUser("jdoe")));
		assertEquals("msilva|Maria|Silva|maria.silva@tam.com.br|5678|[Pilots]", describe(service.getLDAPLatamUser("msilva")));
		assertEquals("projas|Pedro|Rojas|pedro.rojas@directory.example|999|[Crew]", describe(service.getLDAPLatamUser("projas")));
		assertEquals("custom@corp.example", service.getLDAPLatamUser("custom.user").getMail());
		assertTrue(LOGGED_IN.toString(), LOGGED_IN.containsAll(Arrays.asList("jdoe", "msilva", "projas", "custom.user")));
	}

	@Test
	public void usersWithTheSameBpAreOneUser() {
		LDAPLatamUser user = new LDAPLatamUser();
		user.setBp("1234");
		user.setFirstName("John");
		LDAPLatamUser renamed = new LDAPLatamUser();
		renamed.setBp("1234");
		renamed.setFirstName("Johnny");
		// Two users with the same BP but different first names collapse to one in a HashSet, so
		// equality and hash do not depend on the first name.
		assertEquals(1, new java.util.HashSet<LDAPLatamUser>(Arrays.asList(user, renamed)).size());
	}

	@Test
	public void anUnknownLogonIsRefused() {
		try {
			service.getLDAPLatamUser("nobody");
			fail();
		} catch (LDAPLatamUserException expected) {
		}
	}

	@Test
	public void aSecondLookupIsServedFromTheCache() throws Exception {
		assertEquals("Maria", service.getLDAPLatamUser("msilva").getFirstName());
		// The entry is changed directly in the directory; the unchanged first name shows the
		// second lookup never reached it.
		Directory.server.modify("cn=msilva,dc=partner,dc=example", new Modification(ModificationType.REPLACE, "givenName", "Mary"));
		assertEquals("Maria", service.getLDAPLatamUser("msilva").getFirstName());
	}

	@Test
	public void groupMembersAreCachedUntilTheCacheIsCleared() throws Exception {
		assertEquals(1, service.getUsersInGroup("AppUsers").size());
		// The new user and its group membership go straight into the directory; the group answer
		// stays at one member until clearUsersCache.
		Directory.server.add("dn: cn=asmith,dc=corp,dc=example", "objectClass: user", "sAMAccountName: asmith",
				"proxyAddresses: SMTP:ann.smith@corp.com", "pager: BP 4321", "givenName: Ann", "sn: Smith");
		Directory.server.modify("cn=AppUsers,dc=corp,dc=example", new Modification(ModificationType.ADD, "member", "cn=asmith,dc=corp,dc=example"));
		assertEquals(1, service.getUsersInGroup("AppUsers").size());
		service.clearUsersCache();
		List<LDAPLatamUser> members = service.getUsersInGroup("AppUsers");
		assertEquals(2, members.size());
		// After the clear, the added user comes second in the list.
		assertEquals("ann.smith@corp.com", members.get(1).getMail());
	}

	@Test
	public void theLogonIsTakenFromTheSubjectsUserPrincipal() throws Exception {
		// The Subject's only principal names "projas", which the service uses as the logon.
		Subject subject = new Subject(true, Collections.singleton(new DirectoryUser()), Collections.emptySet(), Collections.emptySet());
		assertEquals("pedro.rojas@directory.example", service.getLDAPLatamUser(subject).getMail());
	}

	/**
	 * Settings for LDAPContextUtil with the first reader's credentials; only the port changes
	 * between tests.
	 */
	private static Properties contextProperties(int port) {
		Properties properties = new Properties();
		properties.setProperty("ldap.host", "127.0.0.1");
		properties.setProperty("ldap.port", String.valueOf(port));
		properties.setProperty("ldap.domain", "corp.example");
		properties.setProperty("ldap.user", "lanreader");
		properties.setProperty("ldap.password", "lanpass");
		return properties;
	}

	@Test
	public void theContextUtilityConnectsToTheDirectory() throws Exception {
		LdapContext context = LDAPContextUtil.getLdapContext(contextProperties(10389));
		assertEquals("jdoe", context.getAttributes("cn=jdoe,dc=corp,dc=example").get("sAMAccountName").get());
		context.close();
	}

	@Test
	public void theCredentialsGoOnlyToADirectoryThatStartsTls() throws Exception {
		int binds = Directory.BINDS.get();
		try {
			// The "plain" listener offers no StartTLS, so the utility must fail. An unchanged
			// BINDS count shows that no bind, and so no password, reached the server.
			LDAPContextUtil.getLdapContext(contextProperties(Directory.server.getListenPort("plain")));
			fail("bound without TLS");
		} catch (LDAPContextUtilException expected) {
		}
		assertEquals(binds, Directory.BINDS.get());
	}

	@Test
	public void providerLookupsReleaseTheirConnections() throws Exception {
		// Baseline of open connections, since earlier tests may have left some that this test does
		// not own.
		int open = Directory.openConnections();
		LDAPProviderManager manager = LDAPProviderManager.getInstance(null);
		for (String logon : new String[] { "jdoe", "msilva", "projas" }) {
			manager.getUser(logon);
		}
		assertTrue(manager.getUsersInGroup("AppUsers").size() > 0);
		// Polls every 50 ms for up to five seconds, because the directory may close the lookups'
		// connections a little after the calls return.
		for (long deadline = System.currentTimeMillis() + 5000; Directory.openConnections() > open && System.currentTimeMillis() < deadline;) {
			Thread.sleep(50);
		}
		assertTrue("connections left open", Directory.openConnections() <= open);
	}
}
