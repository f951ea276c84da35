/*
 * Describes a certificate store purpose: the application that uses the store and the purpose's ID,
 * display name and description. All are plain strings held through getters and setters, and each
 * starts null.
 */
package com.jaltatia.mgmt.trust.data;

public class CertStorePurpose extends TMData {

	private static final long serialVersionUID = -4082594767373166721L;
	
	String m_APPId = null;
	String m_APPName = null;
	String m_APPUsageDesc = null;
	String m_PurposeID = null;
	String m_PurposeDisplayName = null;
	String m_PurposeDesc = null;
	String m_TemplatePurposeID = null;
	
	
	/**
	 * Sets every field except the template purpose ID, which stays null until setTemplatePurposeID
	 * is called. The purposeName argument becomes the store purpose display name.
	 */
	public CertStorePurpose(String appID, String appName, String appDescription, String purposeID, String purposeName, String purposeDescription) {
		
		m_APPId = appID;
		m_APPName = appName;
		m_APPUsageDesc = appDescription;
		m_PurposeID = purposeID;
		m_PurposeDisplayName = purposeName;
		m_PurposeDesc = purposeDescription;
		
	}
	
	public CertStorePurpose(){
		
	}
	
	public String getAPPId() {
		return m_APPId;
	}
	public String getAPPName() {
		return m_APPName;
	}
	public String getAPPUsageDescription() {
		return m_APPUsageDesc;
	}
	public String getPurposeDescription() {
		return m_PurposeDesc;
	}
	public String getPurposeID() {
		return m_PurposeID;
	}
	
	/**
	 * Held apart from the purpose ID; neither value is derived from the other.
	 */
	public String getTemplatePurposeID() {
		return m_TemplatePurposeID;
	}
	
	public void setTemplatePurposeID(String arg) {
		m_TemplatePurposeID = arg;
	}
	
	public String getStorePurposeDisplayName() {
		return m_PurposeDisplayName;
	}
	
	public void setAPPId(String arg) {
		m_APPId = arg;
	}
	
	public void setAPPName(String arg) {
		m_APPName = arg;
	}
	
	public void setAPPUsageDescription(String arg) {
		m_APPUsageDesc = arg;
	}
	
	public void setPurposeDescription(String arg) {
		m_PurposeDesc = arg;
	}
	
	public void setPurposeID(String arg) {
		m_PurposeID = arg;
	}
	
	public void setStorePurposeDisplayName(String arg) {
		m_PurposeDisplayName = arg;
	}
	
	
	
}
