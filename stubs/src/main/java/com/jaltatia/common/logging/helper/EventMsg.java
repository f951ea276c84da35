/*
 * Stand-in for the maker's logging library event message (not part of this project): an event id
 * with its parameters, logged as text.
 */
package com.jaltatia.common.logging.helper;

import java.util.Arrays;

public class EventMsg
{
    private final String m_EventId;
    private final Object[] m_Params;

    public EventMsg(String a_EventId)
    {
        this(a_EventId, new Object[0]);
    }

    public EventMsg(String a_EventId, Object[] a_Params)
    {
        m_EventId = a_EventId;
        m_Params = a_Params;
    }

    @Override
    public String toString()
    {
        return m_EventId + (m_Params.length == 0 ? "" : " " + Arrays.toString(m_Params));
    }
}
