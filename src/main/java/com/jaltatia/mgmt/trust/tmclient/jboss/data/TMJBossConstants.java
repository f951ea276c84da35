/*
 * Deprecated string constants for a JBoss server layout and its clustering setup: directory and
 * file names, an XPath into cluster-service.xml, and JGroups AUTH names and values.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss.data;

@Deprecated
public class TMJBossConstants
{
	public static final String TM_HOME_FOR_JBOSS = "tm";
	public static final String JBOSS_HOME = "JBOSS_HOME";
	public static final String JGROUP_SERVER_CONFIGURATION_NAME = "panther";
	public static final String TM_SERVER_STR = "server";
	public static final String TM_CONF_STR = "conf";
	public static final String JGROUP_CLUSTER_SERVICE_XML_FILE_NAME = "cluster-service.xml";
	/**
	 * Selects the pbcast.GMS element inside the PartitionConfig attribute of the ClusterPartition
	 * mbean; the class name is split across two literals.
	 */
	public static final String JGROUP_XPATH_SEARCH_EXPRESSION = "server/mbean[@code='org." +
                                                        "jboss.ha.framework.server.ClusterPartition']/attribute[@name='PartitionConfig']/Config/pbcast.GMS"; 
	/**
	 * Element name, then attribute names, for the JGroups AUTH protocol entry.
	 */
	public static final String JGROUP_DIGEST_AUTH      = "AUTH"; 
	public static final String JGROUP_AUTH_CLASS       = "auth_class";                                               
	public static final String JGROUP_AUTH_VALUE       = "auth_value";                                               
	public static final String JGROUP_TOKEN_HASH       = "token_hash";    
	/**
	 * Values that pair with the auth_class and token_hash attributes above.
	 */
	public static final String JGROUP_AUTH_CLASS_VALUE = "org.jgroups.auth.MD5Token";
	public static final String JGROUP_TOKEN_HASH_VALUE = "SHA"; 
	
}
