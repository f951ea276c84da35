/*
 * Collects update events in one FIFO queue per event type, so callers can later drain a type and
 * learn which services changed. The constructor creates a queue for every Type value,
 * serviceUpdated appends to the matching queue, and getServices empties that queue into a set of
 * names. Draining also clears, so each event is reported once unless clear or clearAll drops it
 * first.
 */
package com.jaltatia.mgmt.trust.notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class TrustServiceEventListenerSupport
    implements TrustServiceEventListener
{

  private final Map<TrustServiceEvent.Type, Queue<TrustServiceEvent>> m_Queues = new HashMap<TrustServiceEvent.Type, Queue<TrustServiceEvent>>();



  public TrustServiceEventListenerSupport()
  {
    // A queue exists for every enum value from the start, so the containsKey checks below turn
    // away only a null type.
    for( TrustServiceEvent.Type type : TrustServiceEvent.Type.values() )
    {
      m_Queues.put( type, new LinkedList<TrustServiceEvent>() );
    }
  }



  public void clearAll()
  {
    for( TrustServiceEvent.Type type : m_Queues.keySet() )
    {
      clear( type );
    }
  }



  public void clear( TrustServiceEvent.Type a_Type )
  {
    if( m_Queues.containsKey( a_Type ) )
    {
      m_Queues.get( a_Type ).clear();
    }
  }



  @Override
  public void serviceUpdated( TrustServiceEvent a_Event )
  {
    if( m_Queues.containsKey( a_Event.getType() ) )
    {
      m_Queues.get( a_Event.getType() ).add( a_Event );
    }
  }



  public Collection<String> getServices( TrustServiceEvent.Type a_Type )
  {
    if( m_Queues.containsKey( a_Type ) )
    {
      Set<String> services = new HashSet<String>();
      TrustServiceEvent event;
      Queue<TrustServiceEvent> q = m_Queues.get( a_Type );

      // Polling empties the queue while duplicates collapse: events for "a", "a" and "b" give
      // {"a", "b"}, and a second call returns an empty set until new events arrive.
      while( ( event = q.poll() ) != null )
      {
        services.add( event.getService() );
      }

      return services;
    }

    // Reached only for a null type; the returned set cannot be modified.
    return Collections.emptySet();
  }

}
