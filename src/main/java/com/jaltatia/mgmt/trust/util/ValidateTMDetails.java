package com.jaltatia.mgmt.trust.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Checks of the host names, addresses and URIs given to the trust client.
 */
public class ValidateTMDetails
{
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");
	private static final Pattern DNS_NAME = Pattern.compile(
			"(\\*\\.)?([\\p{L}\\p{N}]([\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?)(\\.[\\p{L}\\p{N}]([\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?)*\\.?");

	/**
	 * An IPv6 address is put in brackets so that a port can follow it in a URL; any other host is
	 * returned as it is.
	 */
	public static String getIPAddressForURLCreation(String a_Host)
	{
		if (a_Host != null && !a_Host.startsWith("[") && IPV6.matcher(a_Host).matches())
			return "[" + a_Host + "]";
		return a_Host;
	}

	public static boolean validateIPPattern(String a_Address)
	{
		return a_Address != null && (IPV4.matcher(a_Address).matches() || IPV6.matcher(a_Address).matches());
	}

	public static boolean validateDNSNAMEPattern(String a_Name)
	{
		return a_Name != null && a_Name.length() <= 253 && DNS_NAME.matcher(a_Name).matches();
	}

	/**
	 * @return true for an absolute URI, one with a scheme.
	 */
	public static boolean validateURIPattern(String a_Uri)
	{
		try
		{
			return a_Uri != null && new URI(a_Uri).getScheme() != null;
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}
}
