/*
 * Adds to the common store fields a set of service IDs that is never left null and is not shared
 * between an entry and its clone.
 */
package com.jaltatia.mgmt.trust.data;

import java.util.HashSet;
import java.util.Set;

/**
 * Inventory entry of one trust (signer) store, with the IDs of the services that use it.
 */
public class TMClientInventory_SignerStore extends TMClientInventory_IDCertSignerCertCommon implements Cloneable
{
	private static final long serialVersionUID = 1L;

	private Set<String> m_Services = new HashSet<String>();

	public Set<String> getServices()
	{
		return m_Services;
	}

	public void setServices(Set<String> a_Services)
	{
		// A null argument gives an empty set, and a given set is copied, so later changes to the
		// caller's set do not reach this entry.
		m_Services = (a_Services == null) ? new HashSet<String>() : new HashSet<String>(a_Services);
	}

	@Override
	public TMClientInventory_SignerStore clone()
	{
		try
		{
			TMClientInventory_SignerStore copy = (TMClientInventory_SignerStore) super.clone();
			copy.m_Services = new HashSet<String>(m_Services);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
