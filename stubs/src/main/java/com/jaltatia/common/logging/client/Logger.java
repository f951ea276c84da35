/*
 * Stand-in for the maker's logging library client (not part of this project). Only the members
 * that the trust client calls; every call is written through java.util.logging.
 */
package com.jaltatia.common.logging.client;

import java.util.logging.Level;

public class Logger
{
    private final java.util.logging.Logger m_Log;

    private Logger(String a_Name)
    {
        m_Log = java.util.logging.Logger.getLogger(a_Name);
    }

    public static Logger getLogger(String a_Name)
    {
        return new Logger(a_Name);
    }

    public void error(Object a_Msg)
    {
        m_Log.log(Level.SEVERE, String.valueOf(a_Msg));
    }

    public void error(Object a_Msg, Throwable a_Cause)
    {
        m_Log.log(Level.SEVERE, String.valueOf(a_Msg), a_Cause);
    }

    public void warn(Object a_Msg)
    {
        m_Log.log(Level.WARNING, String.valueOf(a_Msg));
    }

    public void info(Object a_Msg)
    {
        m_Log.log(Level.INFO, String.valueOf(a_Msg));
    }

    public void fine(Object a_Msg)
    {
        m_Log.log(Level.FINE, String.valueOf(a_Msg));
    }

    public void finest(Object a_Msg)
    {
        m_Log.log(Level.FINEST, String.valueOf(a_Msg));
    }

    public boolean isFineEnabled()
    {
        return m_Log.isLoggable(Level.FINE);
    }
}
