/*
 * Runs the JMX clients that the factory builds against two trust client hosts, one over SSL and
 * one over plain JMX RMI, both started on one shared temp home. The one-time setup runs a single
 * update through the SSL client. The tests then reach the hosts by host:port and by full service
 * URL, compare the node and cluster request modes through a subclass that records its raw
 * requests, and check which credentials the factory sends when system properties name them.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.host.TrustClientHost;

/**
 * The WildFly/JBoss JMX clients the factory makes, against the trust client host over SSL and
 * plain JMX RMI.
 */
class TMServiceRequestRemoteWildFlyTest
{
	@TempDir
	static Path m_Home;

	/**
	 * Started once for the whole class and shared by every test.
	 */
	private static TrustClientHost m_SslHost;
	private static TrustClientHost m_PlainHost;
	private static TMServiceRequestRemoteBase m_SslClient;

	@BeforeAll
	static void startHostsAndUpdate() throws Exception
	{
		m_SslHost = TrustClientHosts.start(m_Home, true);
		// Both hosts are started over the same home directory.
		m_PlainHost = TrustClientHosts.start(m_Home, false);
		// Host and port alone; no caller principal.
		m_SslClient = TMServiceRequestRemoteFactory.createTMServiceRequest("WILDFLY", "127.0.0.1:" + m_SslHost.getJmxPort(), null);
		assertTrue(m_SslClient.update(new UpdateClusterData()));
	}

	@Test
	void factoryClientsHaveEveryOperationAnsweredByTheHostsTrustClient() throws Exception
	{
		List<TSignerStore> stores = m_SslClient.getTSignerStoreList();
		assertEquals("trust", stores.get(0).getRefName());

		// The plain host is reached through the "JBOSS" type with an explicit extra flag.
		TMServiceRequestRemoteBase plain = TMServiceRequestRemoteFactory.createTMServiceRequest("JBOSS", "127.0.0.1:" + m_PlainHost.getJmxPort(), (Principal) null, "false");
		SignerCert signer = new SignerCertImpl();
		signer.setX509CertData(CertTools.generateSelfSignedCert("CN=Remote CA", CertTools.genKeys("2048", "RSA"), new Date(), new Date(System.currentTimeMillis() + 86400000L), true, "SHA256WithRSA"));
		assertTrue(plain.addSignerCert(stores.get(0), signer));
		assertEquals(1, plain.getSignerCertList(stores.get(0)).size());
		assertTrue(plain.deleteSignerCert(stores.get(0), signer));

		// The full JMX service URL form, pointed at the SSL host's port.
		TMServiceRequestRemoteBase url = TMServiceRequestRemoteFactory.createTMServiceRequest("WILDFLY", "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + m_SslHost.getJmxPort() + "/jmxrmi", null);
		// The SSL host's trust store is expected to hold no signers at this point.
		assertTrue(url.getSignerCertList(stores.get(0)).isEmpty());
		List<IDCert> idCerts = url.getIDCertList();
		assertEquals(18, idCerts.size());
		// Date(Long.MAX_VALUE) is the latest representable date, so all 18 certificates expire
		// before it.
		assertEquals(18, url.getExpiringIdentityCertificates(new Date(Long.MAX_VALUE)).size());
		assertSame(TrustPolicy.NEVER, url.getTrustPolicy());
	}

	@Test
	void errorAnswerIsThrownWithTheHostsDescriptionInNodeAndClusterMode() throws Exception
	{
		Properties props = new Properties();
		props.setProperty(TMServiceRequestRemoteWildFly.JMX_SERVICE_URL, "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + m_PlainHost.getJmxPort() + "/jmxrmi");
		List<String> requests = new ArrayList<String>();
		// Node mode with cluster name "cluster"; the override records each raw request before
		// sending it on.
		TMServiceRequestRemoteBase node = new TMServiceRequestRemoteWildFly("cluster", props, TMServiceRequestType.NODE)
		{
			@Override
			protected String invoke(String a_Operation, String a_Request) throws TMClientLibException
			{
				requests.add(a_Request);
				return super.invoke(a_Operation, a_Request);
			}
		};
		// A cluster-mode client for the same host, built by the factory.
		TMServiceRequestRemoteBase cluster = TMServiceRequestRemoteFactory.createTMServiceRequest("WILDFLY", "127.0.0.1:" + m_PlainHost.getJmxPort(), (Principal) null, "false");
		for (TMServiceRequestRemoteBase client : new TMServiceRequestRemoteBase[] { node, cluster })
		{
			// The store list is fetched first, then an empty signer is deleted; both modes must
			// raise the host's error text.
			TMClientLibException e = assertThrows(TMClientLibException.class, () -> client.deleteSignerCert(client.getTSignerStoreList().get(0), new SignerCertImpl()));
			assertEquals("Invalid signer certificate PEM text", e.getMessage());
		}
		// The first recorded request comes from getTSignerStoreList and carries the node client's
		// cluster name.
		assertEquals("cluster", new TMServiceRequestEncoderDecoder().buildObjectList(requests.get(0)).getClusterName());
	}

	@Test
	void jmxCredentialsAreTheConfiguredOnes() throws Exception
	{
		System.setProperty(TMServiceRequestRemoteWildFly.USERNAME_PROPERTY, "monitor");
		System.setProperty(TMServiceRequestRemoteWildFly.PASSWORD_PROPERTY, "monitor-pw");
		try
		{
			TMServiceRequestRemoteFactory.createTMServiceRequest("WILDFLY", "127.0.0.1:" + m_PlainHost.getJmxPort(), (Principal) null, "false");
			// The host saw the user name and password from the system properties.
			assertArrayEquals(new String[] { "monitor", "monitor-pw" }, (String[]) m_PlainHost.getCredentials());
		}
		finally
		{
			// Cleared so that other clients do not inherit these credentials.
			System.clearProperty(TMServiceRequestRemoteWildFly.USERNAME_PROPERTY);
			System.clearProperty(TMServiceRequestRemoteWildFly.PASSWORD_PROPERTY);
		}
	}
}
