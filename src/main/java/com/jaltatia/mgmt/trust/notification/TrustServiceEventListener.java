package com.jaltatia.mgmt.trust.notification;

/**
 * Callback receiving trust material update events, one call per event.
 */
public interface TrustServiceEventListener
{
  /**
   * Called when a service has been updated.
   * 
   * @param a_Event the update event for a given service
   */
  void serviceUpdated( TrustServiceEvent a_Event );
}
