/*
 * Stand-in for the SIP application server console API (not part of this project): the session of
 * a logged-in console user.
 */
package com.jaltatia.sipas.console.api;

import com.jaltatia.sipas.console.api.manager.ManagerFactory;

public class UserContext
{
    private final ManagerFactory m_ManagerFactory;

    public UserContext(ManagerFactory a_ManagerFactory)
    {
        m_ManagerFactory = a_ManagerFactory;
    }

    public ManagerFactory getManagerFactory()
    {
        return m_ManagerFactory;
    }
}
