package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.tmclient.samplembean.TMSampleTopology;

import java.nio.file.Path;
import java.util.Properties;

import stub.host.TrustClientHost;

/**
 * Trust client settings over the JEE CRDs the client ships, with the inventory in a_Home, and the
 * trust client host stand-in started on loopback with them and six sample nodes.
 */
final class TrustClientHosts
{
	static Properties jeeProperties(Path a_Home, String a_TopologyClass)
	{
		Properties props = TestInventory.jeeProperties(a_Home);
		props.setProperty(TMServiceRequestLocal.CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY, a_TopologyClass);
		return props;
	}

	static TrustClientHost start(Path a_Home, boolean a_Ssl) throws Exception
	{
		return new TrustClientHost(jeeProperties(a_Home, TMSampleTopology.class.getName()), 0, 0, a_Ssl);
	}
}
