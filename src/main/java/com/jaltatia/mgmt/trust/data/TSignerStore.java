/*
 * Pairs a reference name, inherited from TMData, with two things: the certificate store purpose
 * the store serves, and the TMStoreDetails that describe where and how the store is built.
 * toString renders both as a multi-line text report.
 */
package com.jaltatia.mgmt.trust.data;

public class TSignerStore extends TMData
{
	private static final long serialVersionUID = 7275766342326066676L;
	CertStorePurpose m_TSignerStorePurpose = null;
	TMStoreDetails m_StoreDetails = null;
	
	public TSignerStore()
	{
	}
	
	public TSignerStore(String referenceName, 
			String appID,
			String appName, 
			String appDescription, 
			String purposeID,
			String purposeName, 
			String purposeDescription, 
			String signerStorePswd)
	{
		// Passes the reference name to TMData; the two-argument constructor makes no such call, so
		// objects built that way get TMData's no-argument defaults.
		super(referenceName);

		// Builds a new purpose from the six app and purpose values in this order; store details
		// stay null until setStoreDetails is called.
		this.m_TSignerStorePurpose = new CertStorePurpose(appID, appName, appDescription, purposeID, purposeName, purposeDescription);
	}
	
	public TSignerStore(CertStorePurpose signerStorePurpose, String signerStorePassword)
	{
		this.m_TSignerStorePurpose = signerStorePurpose;
	}
	
	public CertStorePurpose getTSignerStorePurpose()
	{
		return m_TSignerStorePurpose;
	}
	
	public void setTSignerStorePurpose(CertStorePurpose arg)
	{
		this.m_TSignerStorePurpose = arg;
	}

	public TMStoreDetails getStoreDetails() 
	{
		return m_StoreDetails;
	}
	
	public void setStoreDetails(TMStoreDetails arg) 
	{
		this.m_StoreDetails = arg;
	}
	
	@Override
	public String toString()
	{
		// Each line ends with CRLF and detail lines start with a tab. Both the store details and
		// the purpose are dereferenced, so both must be set before calling toString, or a
		// NullPointerException is thrown.
		String toStr = "Ref: " + this.getRefName() + "\r\n" ;
		toStr+= "\tNode: " + this.getStoreDetails().getNodeName() + "\r\n";
			toStr+= "\tNodeType: " + this.getStoreDetails().getNodeType() + "\r\n";
			toStr+= "\tGlobal? " + this.getStoreDetails().getIsScopeGlobal() + "\r\n";
			toStr+= "\tLocation: " + this.getStoreDetails().getStoreLocation() + "\r\n";
			toStr+= "\tStoreName: " + this.getStoreDetails().getStoreName() + "\r\n";
		toStr+= "\tService: " + this.getTSignerStorePurpose().getAPPId() + "\r\n";
			toStr+= "\tService Name: " + this.getTSignerStorePurpose().getAPPName() + "\r\n";
			toStr+= "\tService Description: " + this.getTSignerStorePurpose().getAPPUsageDescription() + "\r\n";
		toStr+= "\tPurpose ID: " + this.getTSignerStorePurpose().getPurposeID() + "\r\n";
			toStr+= "\tPurpose Display Name: " + this.getTSignerStorePurpose().getStorePurposeDisplayName() + "\r\n" ;
			toStr+= "\tPurpose Descriptio: " + this.getTSignerStorePurpose().getPurposeDescription() + "\r\n" ;
			toStr+= "\tPurpose Template ID: " + this.getTSignerStorePurpose().getTemplatePurposeID() + "\r\n" ;
		
		return toStr;
	}
}
