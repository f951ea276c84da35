/*
 * Holds the subject and key settings for CSR generation, filled through setters and read back
 * through getters. Setters for CN, DN prefix, email, DNS, IP and URI store the value and return
 * true. Setters for directory name, GUID, UPN, UID and user name store nothing and return false,
 * and their getters always return null.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * Input for generating a CSR. Defaults are 3650 days validity, a 2048-bit key, RSA and an empty
 * password.
 */
public class CSRGenInputParams extends TMData{
	
	private static final long serialVersionUID = 701465444956663829L;

	String m_CN;
	String m_DNPrefix;
	String m_EmailID;
	String m_SubAltName_DNS;
	String m_SubAltName_IP;
	String m_SubAltName_URI;
	int    m_ValidDays = 3650;
	int    m_KeySize   = 2048;
	boolean m_useRSAKey = true;
	String m_Password = "";
	
	public String getCN() {
		
		return m_CN;
	}
	public String getDNPrefix() {
		
		return m_DNPrefix;
	}
	public String getEmailID() {
		
		return m_EmailID;
	}
	public String getPassword() {
		return m_Password;
	}
	public String getSubjectAltName_DIRName() {
		return null;
	}
	public String getSubjectAltName_DNS() {
		return m_SubAltName_DNS;
	}
	public String getSubjectAltName_GUID() {
		return null;
	}
	public String getSubjectAltName_IPAddr() {
		return m_SubAltName_IP;
	}
	public String getSubjectAltName_UPN() {
		return null;
	}
	public String getSubjectAltName_URI() {
		return m_SubAltName_URI;
	}
	/**
	 * Always true, because setSubjectAltName_UseEmailID ignores its argument and stores nothing.
	 */
	public boolean getSubjectAltName_UseEmailID() {
		return true;
	}
	public String getUID() {
		return null;
	}
	public String getUserName() {
		return null;
	}
	public boolean setCN(String cn) {
		m_CN = cn;
		return true;
	}
	public boolean setDNPrefix(String dnPrefix) {
		m_DNPrefix = dnPrefix;
	  return true;
	}
	public boolean setEmailID(String emailID) {
		m_EmailID = emailID;
		return true;
	}
	/**
	 * Replaces the empty-string default with whatever is passed, null included.
	 */
	public boolean setPassword(String password) {
		m_Password = password;
		return true;
	}
	public boolean setSubjectAltName_DIRName(String dirName) {
		return false;
	}
	public boolean setSubjectAltName_DNS(String dnsName) {
		m_SubAltName_DNS = dnsName;
		return true;
	}
	public boolean setSubjectAltName_GUID(String guid) {
		return false;
	}
	public boolean setSubjectAltName_IPAddr(String ipaddr) {
		m_SubAltName_IP = ipaddr;
		return true;
	}
	public boolean setSubjectAltName_UPN(String upn) {
		return false;
	}
	public boolean setSubjectAltName_URI(String uri) {
		m_SubAltName_URI = uri;
		return true;
	}
	public boolean setSubjectAltName_UseEmailID(boolean useEmailID) {
		return true;
	}
	public boolean setUID(String uid) {
		return false;
	}
	public boolean setUserName(String userName) {
		return false;
	}
	public int getValidDays() {
		return m_ValidDays;
	}
	/**
	 * The value is stored as given with no range check, so zero or negative days are kept;
	 * setKeySize behaves the same way.
	 */
	public void setValidDays(int days) {
		m_ValidDays = days;
	}
	
  public int getKeySize() {		
		return m_KeySize;
	}
	public void setKeySize(int keySize) {
		m_KeySize = keySize;
	}
	public boolean IsKeyALGRSA() {
		return m_useRSAKey;
	}
	public void SetKeyALGRSA(boolean rsaKeyALG) {
		m_useRSAKey = rsaKeyALG;
	}
}
