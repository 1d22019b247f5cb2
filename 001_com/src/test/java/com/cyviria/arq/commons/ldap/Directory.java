/*
 * Builds and starts, at most once per JVM, the in-memory LDAP server the directory tests query,
 * and exposes counters for them. start makes a self-signed certificate in a temporary key store
 * and uses it for the StartTLS listener and as the JVM's default trust. It then adds reader
 * credentials and a bind interceptor, loads three domains of entries and begins listening. Tests
 * read BINDS to see whether credentials were sent, and openConnections to see whether connections
 * were released.
 */
package com.cyviria.arq.commons.ldap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * The in-memory directory of the LDAP tests on 127.0.0.1:10389 (the port of ldap.properties),
 * holding entries shaped as each provider searches them. Like Active Directory, it takes
 * "user@domain" binds: they are mapped to "cn=user". It offers StartTLS with a certificate made
 * for this run, which the JVM is set to trust; a second listener on a free port ("plain") does
 * not. It counts the binds it receives and the connections it holds open on port 10389.
 */
public final class Directory {

	/**
	 * Null until start has run; tests use it to change entries and to find the port of the "plain"
	 * listener.
	 */
	public static InMemoryDirectoryServer server;

	/**
	 * Incremented by the bind interceptor for every simple bind, before any name rewrite; a test
	 * compares it before and after a connection attempt.
	 */
	public static final AtomicInteger BINDS = new AtomicInteger();

	/**
	 * Every socket accepted on the main listener, open or closed. Nothing here removes entries, so
	 * openConnections scans them all. The copy-on-write list lets tests read it while listener
	 * threads add to it.
	 */
	private static final List<Socket> ACCEPTED = new CopyOnWriteArrayList<Socket>();

	/** Server sockets that keep the connections they accept, so that the open ones can be counted. */
	private static final class CountingServerSockets extends ServerSocketFactory {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			// Passes a backlog of 50 and no bind address, as the one-argument ServerSocket
			// constructor does.
			return createServerSocket(port, 50, null);
		}

		@Override
		public ServerSocket createServerSocket(int port, int backlog) throws IOException {
			return createServerSocket(port, backlog, null);
		}

		@Override
		public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
			return new ServerSocket(port, backlog, address) {
				@Override
				public Socket accept() throws IOException {
					Socket socket = super.accept();
					// Recorded before the socket is handed to the server, so no accepted
					// connection escapes the count.
					ACCEPTED.add(socket);
					return socket;
				}
			};
		}
	}

	private Directory() {
	}

	/** The connections to 127.0.0.1:10389 that the directory has not closed yet. */
	public static int openConnections() {
		// isClosed is true only once this side closes the socket, so a connection counts as open
		// until the directory itself closes it.
		int open = 0;
		for (Socket socket : ACCEPTED) {
			if (!socket.isClosed()) {
				open++;
			}
		}
		return open;
	}

	public static synchronized void start() throws Exception {
		// Later calls return here, keeping one server and one key store for the whole JVM;
		// synchronized stops two callers from both building one.
		if (server != null) {
			return;
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example");
		// No schema: entries may use object classes and attributes that the standard schema does
		// not define.
		config.setSchema(null);
		File keyStore = File.createTempFile("directory", ".jks");
		// Only the file's unique path is kept; the empty file is removed before the certificate
		// tool writes the key store there.
		keyStore.delete();
		keyStore.deleteOnExit();
		assertEquals(ResultCode.SUCCESS, ManageCertificates.main((java.io.InputStream) null, null, null, "generate-self-signed-certificate",
				"--keystore", keyStore.getPath(), "--keystore-password", "directory", "--keystore-type", "JKS", "--alias", "directory",
				"--subject-dn", "CN=127.0.0.1", "--subject-alternative-name-ip-address", "127.0.0.1", "--days-valid", "2"));
		SSLUtil serverTls = new SSLUtil(new KeyStoreKeyManager(keyStore, "directory".toCharArray()), new TrustAllTrustManager());
		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		// The listener on 10389 uses the counting sockets and offers StartTLS with the new key.
		// The "plain" listener binds port 0, so the system picks a free port, and it offers no
		// TLS.
		config.setListenerConfigs(new InMemoryListenerConfig("ldap", localhost, 10389, new CountingServerSockets(), null, serverTls.createSSLSocketFactory()),
				InMemoryListenerConfig.createLDAPConfig("plain", localhost, 0, null));
		// Replaces the JVM's default SSLContext with one that trusts the new key store, so clients
		// using the default context accept this server's certificate.
		SSLContext.setDefault(new SSLUtil(new TrustStoreTrustManager(keyStore)).createSSLContext());
		config.addAdditionalBindCredentials("cn=lanreader", "lanpass");
		config.addAdditionalBindCredentials("cn=tamreader", "tampass");
		config.addAdditionalBindCredentials("cn=latamreader", "latampass");
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String name = request.getRequest().getBindDN();
				BINDS.incrementAndGet();
				if (name.contains("@")) {
					request.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@')),
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		// Parent entries are added before their children, since each entry needs its parent to
		// exist.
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
		// Listening starts only after every entry is loaded, so no client sees a partial
		// directory.
		server.startListening();
	}
}
