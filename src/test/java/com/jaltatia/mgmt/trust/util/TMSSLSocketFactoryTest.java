/*
 * Builds the inventory at HOME once and adds a new self-signed server certificate to the "trust"
 * signer store through addSignerCert. It then starts a TLS server on loopback that requires a
 * client certificate and trusts the container_tls and psqlSU certificates. The acceptor thread
 * queues on s_Peers each client's first certificate, or the exception raised. Tests open sockets
 * with TMSSLSocketFactory and TMRMISSLSocketFactory and compare the certificate the server saw
 * with the one in the service's key store. One test checks the javax.net.ssl system properties
 * that TMPropertiesHandler sets.
 */
package com.jaltatia.mgmt.trust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TLS clients built from the inventory under JBOSS_HOME, against a loopback server that requires a
 * client certificate and trusts the service certificates.
 */
class TMSSLSocketFactoryTest
{
	private static final Path HOME = TestInventory.JBOSS_TM_HOME;

	/**
	 * Set once in installAndServe, and the tests read its port from it. Closing it in stop ends
	 * the acceptor loop.
	 */
	private static SSLServerSocket s_Server;

	/**
	 * Gets one item per accepted connection: the client certificate on success, or the Exception.
	 * A failed handshake therefore shows up as an assertion mismatch and not as a wait.
	 */
	private static final BlockingQueue<Object> s_Peers = new LinkedBlockingQueue<Object>();

	/**
	 * Finds the service's key store through a query, opens it and returns the first certificate of
	 * the chain under the key alias. For store types starting with "PEM", load is given a null
	 * password.
	 */
	private static X509Certificate keyCertificate(String a_Service) throws Exception
	{
		TMServiceQuery query = new TMServiceQueryFactory().getTMServiceQuery(a_Service, HOME.toString());
		KeyStore ks = KeyStore.getInstance(query.getKeyStoreType());
		try (FileInputStream in = new FileInputStream(query.getKeyStorePath()))
		{
			ks.load(in, query.getKeyStoreType().startsWith("PEM") ? null : query.getKeyStorePassword().toCharArray());
		}
		return (X509Certificate) ks.getCertificateChain(query.getKeyAlias())[0];
	}

	@BeforeAll
	static void installAndServe() throws Exception
	{
		TestInventory.clear(HOME);
		Files.createDirectories(HOME);
		// create returns the TMServiceRequest that is then used to add the server's certificate as
		// a signer.
		TMServiceRequest service = TestInventory.create(HOME, new JBossClusterTopology());

		// The server's own certificate is added to the trust store as a user adds a signer
		KeyPair keys = CertTools.genKeys("2048", "RSA");
		// The CN matches the loopback address the clients connect to.
		X509Certificate serverCert = CertTools.generateSelfSignedCert("CN=127.0.0.1", keys, new Date(), new Date(System.currentTimeMillis() + 86400000L), false, "SHA256WithRSA");
		SignerCertImpl signer = new SignerCertImpl();
		signer.setX509CertData(serverCert);
		TSignerStore store = new TSignerStore();
		store.setRefName("trust");
		// The store reference and the signer data are encoded in that order into one request. The
		// reply is decoded, and its error code must be 0 before the server starts.
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
		request.encodeObject(store);
		request.encodeObject(signer.getSignerCertData());
		assertEquals(0, new TMServiceRequestEncoderDecoder().buildObjectList(service.addSignerCert(request.endEncoding())).getErrorCode());

		// load(null, null) makes an empty store in memory. It holds the server key and, as
		// certificate entries, the two service certificates.
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("server", keys.getPrivate(), "server".toCharArray(), new Certificate[] { serverCert });
		serverKeys.setCertificateEntry("container_tls", keyCertificate("container_tls"));
		serverKeys.setCertificateEntry("psqlSU", keyCertificate("psqlSU"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key entry was stored with the password "server", so kmf.init must be given the same
		// password.
		kmf.init(serverKeys, "server".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is used as trust material. Its certificate entries for container_tls and
		// psqlSU are what let those client certificates pass the handshake.
		tmf.init(serverKeys);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		s_Server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		s_Server.setNeedClientAuth(true);
		// After close, accept throws. That exception is queued, and the loop check then sees the
		// socket closed and ends.
		Thread acceptor = new Thread(() -> {
			while (!s_Server.isClosed())
			{
				try (SSLSocket socket = (SSLSocket) s_Server.accept())
				{
					socket.startHandshake();
					// Client authentication is required, so after a successful handshake element 0
					// is the client's own certificate.
					s_Peers.add(socket.getSession().getPeerCertificates()[0]);
				}
				catch (Exception e)
				{
					s_Peers.add(e);
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if stop is never reached.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		s_Server.close();
	}

	/** Completes the handshake on the socket and gives the certificate the server saw. */
	private static Object handshake(Socket a_Socket) throws Exception
	{
		try (SSLSocket socket = (SSLSocket) a_Socket)
		{
			socket.startHandshake();
			// The server closes its side only after it queues its result, so this read returning
			// means the queue already holds that result.
			socket.getInputStream().read();
		}
		// Waits up to 30 seconds and returns null if nothing arrives.
		return s_Peers.poll(30, TimeUnit.SECONDS);
	}

	@Test
	void serviceSocketPresentsTheServiceCertificate() throws Exception
	{
		Socket socket = new TMSSLSocketFactory("container_tls").createSocket("127.0.0.1", s_Server.getLocalPort());
		assertEquals(keyCertificate("container_tls"), handshake(socket));
	}

	@Test
	void systemPropertiesNameTheContainerKeyStoreAndTheOutboundTrustStore() throws Exception
	{
		TMPropertiesHandler.setSystemPropertiesForTM();
		// The key store properties must come from container_tls, while the trust store properties
		// come from TM_OUTBOUND_TLS.
		TMServiceQuery query = new TMServiceQueryFactory().getTMServiceQuery("TM_OUTBOUND_TLS", HOME.toString());
		TMServiceQuery container = new TMServiceQueryFactory().getTMServiceQuery("container_tls", HOME.toString());
		assertEquals(Path.of(container.getKeyStorePath()), Path.of(System.getProperty("javax.net.ssl.keyStore")));
		assertEquals(container.getKeyStorePassword(), System.getProperty("javax.net.ssl.keyStorePassword"));
		assertEquals("JKS", System.getProperty("javax.net.ssl.keyStoreType"));
		assertEquals(Path.of(query.getTrustStorePath()), Path.of(System.getProperty("javax.net.ssl.trustStore")));
		assertEquals(query.getTrustStorePassword(), System.getProperty("javax.net.ssl.trustStorePassword"));
		assertEquals("JKS", System.getProperty("javax.net.ssl.trustStoreType"));
	}

	@Test
	void rmiSocketsUseTheSuperUserDefaultContextUntilAnotherFactoryIsSet() throws Exception
	{
		TMPropertiesHandler.setSuperUserSSLContext();
		TMRMISSLSocketFactory factory = new TMRMISSLSocketFactory();
		Socket socket = factory.createSocket("127.0.0.1", s_Server.getLocalPort());
		// 15 * 60 * 1000 is 900000 ms, a 15-minute read timeout on each socket the factory
		// creates.
		assertEquals(15 * 60 * 1000, socket.getSoTimeout());
		// After setSuperUserSSLContext the socket must present the psqlSU certificate.
		assertEquals(keyCertificate("psqlSU"), handshake(socket));

		// The factory already made above must now present the container_tls certificate, so it
		// reads the default when it creates each socket.
		TMRMISSLSocketFactory.setDefault(new TMSSLSocketFactory());
		assertEquals(keyCertificate("container_tls"), handshake(factory.createSocket(InetAddress.getByName("127.0.0.1"), s_Server.getLocalPort())));
	}
}
