package com.jaltatia.mgmt.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A trust management home as a JBoss host keeps it: the inventory made by CRD processing and the
 * trust.properties beside it.
 */
public final class TestInventory
{
	/** The home the packaged trust.properties names, under the JBOSS_HOME the build sets. */
	public static final Path JBOSS_TM_HOME = new File(System.getenv("JBOSS_HOME"), "avmgmt/configuration/tm").toPath();

	private TestInventory()
	{
	}

	/** Removes what an earlier run left in a home outside the test's temporary folders. */
	public static void clear(Path a_Home) throws IOException
	{
		if (Files.exists(a_Home))
		{
			try (Stream<Path> paths = Files.walk(a_Home))
			{
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** Trust client settings over the JEE CRDs the client ships, with the inventory in a_Home. */
	public static Properties jeeProperties(Path a_Home)
	{
		Properties props = new Properties();
		props.setProperty("installdir", a_Home.toString());
		props.setProperty("tmcrd", "/CRDJEETM.xml");
		props.setProperty("tmsvccrd", "/CRDJEE.xml");
		props.setProperty("tmcrdinput", "/CRDJEE_Input.xml");
		return props;
	}

	/** A client whose transport calls the same-named String to String operation of the service, as the host's MBean does. */
	public static class ServiceClient extends TMServiceRequestRemoteBase
	{
		private final TMServiceRequest m_Service;

		public ServiceClient(TMServiceRequest a_Service)
		{
			m_Service = a_Service;
		}

		@Override
		protected boolean initialize(Properties a_Props)
		{
			return true;
		}

		@Override
		protected String invoke(String a_Op, String a_Xml) throws TMClientLibException
		{
			try
			{
				return (String) TMServiceRequest.class.getMethod(a_Op, String.class).invoke(m_Service, a_Xml);
			}
			catch (ReflectiveOperationException e)
			{
				throw new TMClientLibException(e.toString());
			}
		}
	}

	public static TMServiceRequest create(Path a_Home, TMTopologyDetails a_Topology) throws Exception
	{
		Files.createDirectories(a_Home);
		Files.write(a_Home.resolve("trust.properties"), ("installdir=" + a_Home + "\n").getBytes());
		Properties props = jeeProperties(a_Home);
		TMClientCRDProcessor processor = TMClientCRDProcessor.createInstance(props);
		processor.initialize(a_Topology, null);
		TMServiceRequest service = TMServiceRequestImpl.createInstance(processor, null);
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
		request.encodeObject(new UpdateClusterData());
		assertEquals(0, new TMServiceRequestEncoderDecoder().buildObjectList(service.update(request.endEncoding())).getErrorCode());
		return service;
	}
}
