package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertStoreDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTrustStorePurpose;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** This class contains a client's data to create a trust store.
 * @see com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore
 */
public class TMClientTrustStoreCRD extends TMClientInventory_SignerStore
{
	private static final long serialVersionUID = 1L;

	/**
	 * Consolidates a trust store descriptor with its purpose (the one the store names, else the
	 * first) and the services whose trust store it is. The store's name is its reference name, and
	 * its service ID is that of the first such service, or the store's name when none uses it.
	 */
	public static TMClientTrustStoreCRD getInstance(CRDCertStoreDescriptor a_TrustStore, List<CRDTrustStorePurpose> a_Purposes,
			List<CRDServiceDescriptor> a_Services)
	{
		TMClientTrustStoreCRD crd = new TMClientTrustStoreCRD();
		crd.setRefName(a_TrustStore.getName());
		crd.setNodeType(a_TrustStore.getCertStoreNodeType());
		crd.setNodeName(a_TrustStore.getCertStoreNodeName());
		crd.setIsScopeGlobal(a_TrustStore.getCertStoreScopeGlobal());
		crd.setStoreLocation(a_TrustStore.getCertStoreLocation());
		crd.setStoreName(a_TrustStore.getCertStoreName());
		crd.setStorePassword(a_TrustStore.getCertStorePassword());
		crd.setStoreType(a_TrustStore.getCertStoreType());

		for (CRDTrustStorePurpose purpose : a_Purposes)
		{
			if (purpose.getPurposeID().equals(a_TrustStore.getCertStorePurpose()) || crd.getPurposeID() == null)
			{
				crd.setPurposeID(purpose.getPurposeID());
				crd.setTemplatePurposeID(purpose.getPurposeID());
				crd.setPurposeDisplayName(purpose.getPurposeDisplayName());
				crd.setPurposeDescription(purpose.getPurposeDescription());
			}
		}

		Set<String> services = new HashSet<String>();
		crd.setServiceID(a_TrustStore.getName());
		for (CRDServiceDescriptor service : a_Services)
		{
			if (a_TrustStore.getName().equals(service.getServiceTrustStoreName()))
			{
				if (services.isEmpty())
				{
					crd.setServiceID(service.getServiceID());
					crd.setServiceDisplayName(service.getServiceDisplayName());
					crd.setServiceDescription(service.getServiceCertUsageDescription());
				}
				services.add(service.getServiceID());
			}
		}
		crd.setServices(services);
		return crd;
	}
}
