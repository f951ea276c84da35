/*
 * Groups the identity certificates to renew with an element IP and an event name. Unlike the
 * classes beside it, it does not extend TMData, and its setter keeps the caller's list instead of
 * a copy.
 */
package com.jaltatia.mgmt.trust.data;

import java.util.List;

public class IDCertRenewalData {

	private List<IDCertData> IDCertDataList;
	private String elementIP;
	private String eventName;
	
	public List<IDCertData> getIDCertDataList() {
		return IDCertDataList;
	}
	
	public void setIDCertDataList(List<IDCertData> iDCertDataList) {
		IDCertDataList = iDCertDataList;
	}
	
	public String getElementIP() {
		return elementIP;
	}
	
	public void setElementIP(String elementIP) {
		this.elementIP = elementIP;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	
}
