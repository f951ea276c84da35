/*
 * Event holding a service name and an event type, both final and set only through the constructor.
 */
package com.jaltatia.mgmt.trust.notification;

public class TrustServiceEventImpl implements TrustServiceEvent
{

  private final String     m_Service;
  private final Type       m_Type;

  public TrustServiceEventImpl( String a_Service, Type a_Type )
  {
    m_Service = a_Service;
    m_Type = a_Type;
  }



  @Override
  public String getService()
  {
    return m_Service;
  }



  @Override
  public Type getType()
  {
    return m_Type;
  }


}
