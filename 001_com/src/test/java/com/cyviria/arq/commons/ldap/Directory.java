package com.cyviria.arq.commons.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * The in-memory directory of the LDAP tests on 127.0.0.1:10389 (the port of ldap.properties),
 * holding entries shaped as each provider searches them. Like Active Directory, it takes
 * "user@domain" binds: they are mapped to "cn=user".
 */
public final class Directory {

	public static InMemoryDirectoryServer server;

	private Directory() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 10389, null));
		config.addAdditionalBindCredentials("cn=lanreader", "lanpass");
		config.addAdditionalBindCredentials("cn=tamreader", "tampass");
		config.addAdditionalBindCredentials("cn=latamreader", "latampass");
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String name = request.getRequest().getBindDN();
				if (name.contains("@")) {
					request.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@')),
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example", "objectClass: domain", "dc: example");
		server.add("dn: dc=corp,dc=example", "objectClass: domain", "dc: corp");
		server.add("dn: cn=jdoe,dc=corp,dc=example", "objectClass: user", "cn: jdoe", "sAMAccountName: jdoe",
				"proxyAddresses: SMTP:john.doe@corp.com.br", "pager: BP 1234", "givenName: John", "sn: Doe",
				"memberOf: CN=AppUsers,OU=Aplicaciones,DC=corp,DC=example");
		server.add("dn: cn=AppUsers,dc=corp,dc=example", "objectClass: group", "cn: AppUsers", "member: cn=jdoe,dc=corp,dc=example");
		server.add("dn: dc=partner,dc=example", "objectClass: domain", "dc: partner");
		server.add("dn: cn=msilva,dc=partner,dc=example", "objectClass: user", "cn: msilva", "sAMAccountName: msilva",
				"mail: maria.silva@tam.com.br", "description: 5678", "givenName: Maria", "sn: Silva",
				"memberOf: CN=Pilots,OU=data,OU=share,DC=partner,DC=example");
		server.add("dn: dc=directory,dc=example", "objectClass: domain", "dc: directory");
		server.add("dn: cn=UsersCorp,dc=directory,dc=example", "objectClass: container", "cn: UsersCorp");
		server.add("dn: cn=projas,cn=UsersCorp,dc=directory,dc=example", "objectClass: userProxyFull", "cn: projas",
				"networkLogon: projas", "mail: pedro.rojas@directory.example", "latamBPChapa: BP 999", "givenName: Pedro",
				"sn: Rojas", "memberOf: CN=Crew,CN=GroupsCorp,DC=directory,DC=example");
		server.startListening();
	}
}
