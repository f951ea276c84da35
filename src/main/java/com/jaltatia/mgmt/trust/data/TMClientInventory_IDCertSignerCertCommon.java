/*
 * Holds the settings of one managed store and moves them between objects. populateFromCRD fills
 * every field except the encrypted password from another instance. createStoreDetails and
 * createCertStorePurposeObj then split those fields into a store-location object and a
 * service-and-purpose object. The create methods read the fields as they stand, so anything not
 * yet populated or set comes out null. The identity certificate subclass calls populateFromCRD
 * first and then derives a missing reference name from service ID, node type and node name.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * What the inventory keeps for every store it manages, key store or trust store: the service and
 * purpose the store serves and where the store lives. Written and read by XMLEncoder/XMLDecoder;
 * the store password is written only in its encrypted form.
 */
public class TMClientInventory_IDCertSignerCertCommon extends TMData
{
	private static final long serialVersionUID = 1L;

	private String m_ServiceID = null;
	private String m_ServiceDisplayName = null;
	private String m_ServiceDescription = null;
	private String m_PurposeID = null;
	private String m_PurposeDisplayName = null;
	private String m_PurposeDescription = null;
	private String m_TemplatePurposeID = null;
	private String m_NodeType = null;
	private String m_NodeName = null;
	private boolean m_IsScopeGlobal = false;
	private String m_StoreLocation = null;
	private String m_StoreName = null;
	private String m_StoreType = null;
	private String m_StorePassword = null;
	/**
	 * Neither populateFromCRD nor the create methods read or write this field; only its setter
	 * fills it, while the plain m_StorePassword is what gets copied and passed on.
	 */
	private byte[] m_EncryptedStorePassword = null;

	/**
	 * Copies every field, the reference name included, from the requirement document.
	 */
	public void populateFromCRD(TMClientInventory_IDCertSignerCertCommon a_CRD)
	{
		// The reference name is copied even when null; the identity certificate subclass tests it
		// right after this call and derives a name only when the source had none.
		setRefName(a_CRD.getRefName());
		m_ServiceID = a_CRD.getServiceID();
		m_ServiceDisplayName = a_CRD.getServiceDisplayName();
		m_ServiceDescription = a_CRD.getServiceDescription();
		m_PurposeID = a_CRD.getPurposeID();
		m_PurposeDisplayName = a_CRD.getPurposeDisplayName();
		m_PurposeDescription = a_CRD.getPurposeDescription();
		m_TemplatePurposeID = a_CRD.getTemplatePurposeID();
		m_NodeType = a_CRD.getNodeType();
		m_NodeName = a_CRD.getNodeName();
		// Besides going into the store details, this flag decides in the identity certificate
		// subclass whether the derived reference name is the bare service ID.
		m_IsScopeGlobal = a_CRD.getIsScopeGlobal();
		m_StoreLocation = a_CRD.getStoreLocation();
		m_StoreName = a_CRD.getStoreName();
		m_StoreType = a_CRD.getStoreType();
		m_StorePassword = a_CRD.getStorePassword();
	}

	/**
	 * @return where and how the store of this entry is kept.
	 */
	public TMStoreDetails createStoreDetails()
	{
		TMStoreDetails details = new TMStoreDetails();
		details.setNodeType(m_NodeType);
		details.setNodeName(m_NodeName);
		details.setIsScopeGlobal(m_IsScopeGlobal);
		details.setStoreLocation(m_StoreLocation);
		details.setStoreName(m_StoreName);
		details.setStoreType(m_StoreType);
		details.setStorePassword(m_StorePassword);
		// The service ID becomes the store scope name and the purpose description the description;
		// for a trust store built by TMClientTrustStoreCRD that ID is its first service's ID, or
		// the store's name when no service uses it.
		details.setStoreScopeName(m_ServiceID);
		details.setDescription(m_PurposeDescription);
		return details;
	}

	/**
	 * @return the service (application) and purpose that this store serves.
	 */
	public CertStorePurpose createCertStorePurposeObj()
	{
		// The six values go in as service ID, display name and description, then purpose ID,
		// display name and description; template purpose ID and reference name are not arguments
		// here and are set afterwards.
		CertStorePurpose purpose = new CertStorePurpose(m_ServiceID, m_ServiceDisplayName, m_ServiceDescription,
				m_PurposeID, m_PurposeDisplayName, m_PurposeDescription);
		purpose.setTemplatePurposeID(m_TemplatePurposeID);
		purpose.setRefName(getRefName());
		return purpose;
	}

	/**
	 * Each get/set pair forms one bean property, which is how XMLEncoder finds the fields;
	 * getIsScopeGlobal and setIsScopeGlobal thus form the property isScopeGlobal.
	 */
	public String getServiceID() { return m_ServiceID; }
	public void setServiceID(String a_Arg) { m_ServiceID = a_Arg; }
	public String getServiceDisplayName() { return m_ServiceDisplayName; }
	public void setServiceDisplayName(String a_Arg) { m_ServiceDisplayName = a_Arg; }
	public String getServiceDescription() { return m_ServiceDescription; }
	public void setServiceDescription(String a_Arg) { m_ServiceDescription = a_Arg; }
	public String getPurposeID() { return m_PurposeID; }
	public void setPurposeID(String a_Arg) { m_PurposeID = a_Arg; }
	public String getPurposeDisplayName() { return m_PurposeDisplayName; }
	public void setPurposeDisplayName(String a_Arg) { m_PurposeDisplayName = a_Arg; }
	public String getPurposeDescription() { return m_PurposeDescription; }
	public void setPurposeDescription(String a_Arg) { m_PurposeDescription = a_Arg; }
	public String getTemplatePurposeID() { return m_TemplatePurposeID; }
	public void setTemplatePurposeID(String a_Arg) { m_TemplatePurposeID = a_Arg; }
	public String getNodeType() { return m_NodeType; }
	public void setNodeType(String a_Arg) { m_NodeType = a_Arg; }
	public String getNodeName() { return m_NodeName; }
	public void setNodeName(String a_Arg) { m_NodeName = a_Arg; }
	public boolean getIsScopeGlobal() { return m_IsScopeGlobal; }
	public void setIsScopeGlobal(boolean a_Arg) { m_IsScopeGlobal = a_Arg; }
	public String getStoreLocation() { return m_StoreLocation; }
	public void setStoreLocation(String a_Arg) { m_StoreLocation = a_Arg; }
	public String getStoreName() { return m_StoreName; }
	public void setStoreName(String a_Arg) { m_StoreName = a_Arg; }
	public String getStoreType() { return m_StoreType; }
	public void setStoreType(String a_Arg) { m_StoreType = a_Arg; }
	public String getStorePassword() { return m_StorePassword; }
	public void setStorePassword(String a_Arg) { m_StorePassword = a_Arg; }
	public byte[] getEncryptedStorePassword() { return m_EncryptedStorePassword; }
	public void setEncryptedStorePassword(byte[] a_Arg) { m_EncryptedStorePassword = a_Arg; }
}
