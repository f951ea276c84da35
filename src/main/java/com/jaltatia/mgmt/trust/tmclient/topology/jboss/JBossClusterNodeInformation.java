/*
 * Describes the local machine as a single node. The host name, IPv4 address and a global IPv6
 * address are looked up from the JVM's network view on each call. The key store and trust store
 * passwords are held in fields that the caller fills. The host-derived getters share two private
 * helpers that resolve the local host, so the common name, host name and node name all return the
 * same canonical name.
 */
package com.jaltatia.mgmt.trust.tmclient.topology.jboss;

import com.jaltatia.mgmt.trust.data.TMNodeDetails;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class JBossClusterNodeInformation implements TMNodeDetails
{
	private static final String TYPE = "JEE";
	private static final String GUID = "";
	private static final String DOMAIN_SUFFIX = "vendor.example";

	/**
	 * Both start null until the setters are called; the topology sets them right after creating
	 * the node.
	 */
	private String m_KeyStorePassword;
	private String m_TrustStorePassword;

	public JBossClusterNodeInformation()
	{
		
	}

	@Override
	public String getNodeDefCN()
	{
		return getHostName();
	}

	@Override
	public String getNodeDomainSuffix()
	{
		return DOMAIN_SUFFIX;
	}

	@Override
	public String getNodeGUID()
	{
		return GUID;
	}

	@Override
	public String getNodeHostName()
	{
		return getHostName();
	}

	@Override
	public String getNodeIP()
	{
		return getHostAddress();
	}

	@Override
	public String getNodeIPV6Address() {
		String ipv6AddressStr = null;
		try
		{
			// Only the interface named eth0 is examined; if it doesn't exist the method returns
			// null.
			NetworkInterface iface = NetworkInterface.getByName("eth0");

			if (iface != null)
			{
				Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
				InetAddress inetAddr = null;
				Inet6Address ipv6InetAdd = null;
				// There is no break, so when several addresses qualify the last one enumerated
				// wins.
				while (inetAddrs.hasMoreElements())
				{
					inetAddr = inetAddrs.nextElement();

					if ((inetAddr instanceof Inet6Address))
					{
						ipv6InetAdd = (Inet6Address) inetAddr;
						if (!(ipv6InetAdd.isAnyLocalAddress())
								&& !(ipv6InetAdd.isLinkLocalAddress())
								&& !(ipv6InetAdd.isLoopbackAddress())
								&& !(ipv6InetAdd.isMulticastAddress())
								&& !(ipv6InetAdd.isSiteLocalAddress()))
						{
							ipv6AddressStr = ipv6InetAdd.getHostAddress();
							// Strips a scope suffix, so for example 2001:db8::1%eth0 becomes
							// 2001:db8::1 and only the bare address is returned.
							if (ipv6AddressStr != null
									&& ipv6AddressStr.contains("%"))
							{
								ipv6AddressStr = ipv6AddressStr.substring(0,
										ipv6AddressStr.indexOf('%'));

							} else if (ipv6AddressStr != null
									&& ipv6AddressStr.contains("/"))
							{
								ipv6AddressStr = ipv6AddressStr.substring(0,
										ipv6AddressStr.indexOf('/'));
							}
						}
					}
				}
			}
		} catch (SocketException e)
		{
			e.printStackTrace();
		}
		return ipv6AddressStr;
	}

	@Override
	public String getNodeLevelKeyStorePassword()
	{
		return m_KeyStorePassword;
	}

	@Override
	public String getNodeLevelTrustStorePassword()
	{
		return m_TrustStorePassword;
	}

	@Override
	public String getNodeName()
	{
		return getNodeHostName();
	}

	@Override
	public SignerCert getNodeSSCert()
	{		
		return (null);
	}

	@Override
	public String getNodeType()
	{
		return TYPE;
	}

	@Override
	public void setNodeLevelKeyStorePassword(String a_Password)
	{
		m_KeyStorePassword = a_Password;
	}

	@Override
	public void setNodeLevelTrustStorePassword(String a_Password)
	{
		m_TrustStorePassword = a_Password;
	}

	/**
	 * Returns the localhost's IP address.
	 * @return
	 */
	private String getHostAddress()
	{
		try
		{
			final InetAddress ip = InetAddress.getLocalHost();
			return (ip.getHostAddress());
		}
		catch (UnknownHostException e)
		{
			return ("(Unknown)");
		}
	}

	/**
	 * Returns the localhost's canonical hostname. The value is a FQDN .
	 * @return
	 */
	private String getHostName()
	{
		try
		{
			// getCanonicalHostName does a reverse lookup and may fall back to the textual IP if
			// that fails. A failure to resolve the local host yields the placeholder (Unknown)
			// instead of an exception.
			final InetAddress ip = InetAddress.getLocalHost();
			return (ip.getCanonicalHostName());
		}
		catch (UnknownHostException e)
		{
			return ("(Unknown)");
		}
	}

}
