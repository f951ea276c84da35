package com.jaltatia.mgmt.trust.tmclient.service;

/**
 * Factory class to construct a query interface that provides the file system locations
 * and credentials required to read the inventory data for a particular TM service.
 * Both serviceName and tmConfigurationLocation must be supplied for services that do not
 * use the local Trust Management installation.  Otherwise these values are extracted from
 * the local system environment
 * 
 *
 */
public class TMServiceQueryFactory {

  private static final String JBOSS = "JBOSS";
  private static final String WEBSPHERE = "WAS";

  /**
   * 
   * @param serviceName The name of the install and deployed service (App or Web)
   * @return the query for the service
   * @throws TMServiceException
   */
  public TMServiceQuery getTMServiceQuery (String serviceName) throws TMServiceException {
    // Only the JBOSS container is handled, so this returns a TMServiceQueryImpl for the service.
    if (JBOSS.equalsIgnoreCase(WEBSPHERE)) {
      throw new IllegalArgumentException("WebSphere is no longer a supported JEE container.");
    }
    
    if (JBOSS.equalsIgnoreCase(JBOSS)) {
      return new TMServiceQueryImpl(serviceName);
    }
    throw new IllegalArgumentException("Unsupported JEE Container.");
    
  }

  /**
   * A null location falls back to the jaltatia.tm.home.dir system property. A blank location, or an
   * empty system property, falls back to the packaged trust.properties.
   */
  public TMServiceQuery getTMServiceQuery(String serviceName, String tmConfigurationLocation) throws TMServiceException {
    if (JBOSS.equalsIgnoreCase(WEBSPHERE)) {
      throw new IllegalArgumentException("WebSphere is no longer a supported JEE container.");
    }
    
    if (JBOSS.equalsIgnoreCase(JBOSS)) {
      return new TMServiceQueryImpl(serviceName, tmConfigurationLocation);
    }
    throw new IllegalArgumentException("Unsupported JEE Container.");
  }  
}
