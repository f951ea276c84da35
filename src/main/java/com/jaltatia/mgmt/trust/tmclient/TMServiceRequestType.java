package com.jaltatia.mgmt.trust.tmclient;

/**
 * Whether a trust service request targets one node or the whole cluster. It is encoded into each
 * request of the remote clients.
 */
public enum TMServiceRequestType
{
	NODE,
	CLUSTER
}
