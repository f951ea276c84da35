/*
 * Runs the SIPAS setup through TMClientCRDProcessorSIPASTest.runSetup against a SCEP CA on
 * loopback. The CRD input names that CA for the trust store and for two services. The CA is built
 * with the password SERVERsecret. container_tls sends secret and must get a certificate signed by
 * the CA. sip_tls sends wrong and must end with a self-signed certificate. The trust store written
 * under install/stores must also hold the CA certificate.
 */
package com.jaltatia.mgmt.trust.tmclient.sipas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.mgmt.trust.data.TMClientInventory;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.scep.ScepCAServer;

/**
 * The SIPAS node setup command against a SCEP CA named by the CRD input.
 */
class TMClientCRDProcessorSIPASScepTest
{
	@TempDir
	Path m_Dir;

	@Test
	void setupEnrolsWithTheCAAndFallsBackToSelfSignedOnAWrongPassword() throws Exception
	{
		// The JALTATIA CA type prefixes the service's cert profile (SERVER) to the password
		ScepCAServer ca = new ScepCAServer(0, "/scep", "SERVERsecret");
		// The CA's port is read back with getPort and put into SCEPURLPORT, so the input always
		// points at the running CA.
		String input = "<CRDInput xmlns=\"http://www.jaltatia.com/mgmt/trust/crd\">"
				+ "<INPUTTRUSTSTORE><caInternalName>TMCA</caInternalName><SCEPURLHOST>127.0.0.1</SCEPURLHOST>"
				+ "<SCEPURLPORT>" + ca.getPort() + "</SCEPURLPORT><SCEPURLPATH>/scep</SCEPURLPATH></INPUTTRUSTSTORE>"
				+ "<INPUTIDCert><ServiceID>container_tls</ServiceID><NodeType>?</NodeType><NodeName>?</NodeName>"
				+ "<SSCertCN>%HOSTNAME%</SSCertCN><SSValidDays>365</SSValidDays>"
				+ "<SCEPCAInternalName>TMCA</SCEPCAInternalName><SCEPPASSWORD>secret</SCEPPASSWORD></INPUTIDCert>"
				+ "<INPUTIDCert><ServiceID>sip_tls</ServiceID><NodeType>?</NodeType><NodeName>?</NodeName>"
				+ "<SSCertCN>?</SSCertCN><SSValidDays>365</SSValidDays>"
				+ "<SCEPCAInternalName>TMCA</SCEPCAInternalName><SCEPPASSWORD>wrong</SCEPPASSWORD></INPUTIDCert></CRDInput>";
		Files.write(m_Dir.resolve("input.xml"), input.getBytes(StandardCharsets.UTF_8));

		Properties props = new Properties();
		// Unlike the other SIPAS test, the CRDs are named as resource paths with a leading slash
		// and are not copied into a folder.
		props.setProperty("tmcrd", "/CRDSIPASTM.xml");
		props.setProperty("tmsvccrd", "/CRDSIPAS.xml");
		props.setProperty("tmcrdinput", m_Dir.resolve("input.xml").toString());
		props.setProperty("ignoreCertValidation", "true");
		TMClientInventory inventory;
		// The CA is stopped in finally, so it is stopped even when setup throws. Its certificate
		// is still read later through getCACert.
		try
		{
			inventory = TMClientCRDProcessorSIPASTest.runSetup(m_Dir, props);
		}
		finally
		{
			ca.stop();
		}
		Path install = m_Dir.resolve("install");
		KeyStore trust = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(install.resolve("stores").resolve("trust.jks").toFile()))
		{
			// The trust store password is taken from the inventory's "trust" signer store entry,
			// the same place the client reads it from.
			trust.load(in, inventory.getTSignerStore("trust").getStorePassword().toCharArray());
		}
		// Only the first alias is compared, so this relies on the CA certificate being the first
		// entry the store lists.
		assertEquals(ca.getCACert(), trust.getCertificate(trust.aliases().nextElement()));

		X509Certificate enrolled = TMClientCRDProcessorSIPASTest.certificate(install, inventory.getInvIDCert("SIPAS#node1#container_tls"));
		// verify throws unless the CA's key signed this certificate, which proves the enrolment
		// went through the CA.
		enrolled.verify(ca.getCACert().getPublicKey());
		X509Certificate fallback = TMClientCRDProcessorSIPASTest.certificate(install, inventory.getInvIDCert("SIPAS#node1#sip_tls"));
		// A certificate checks against its own public key only when it is self-signed, which shows
		// that the wrong password led to the fallback.
		fallback.verify(fallback.getPublicKey());
	}
}
