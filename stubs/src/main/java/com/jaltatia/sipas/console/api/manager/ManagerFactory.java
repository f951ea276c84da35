/*
 * Stand-in for the SIP application server console API (not part of this project): hands out the
 * managers of a console session.
 */
package com.jaltatia.sipas.console.api.manager;

public class ManagerFactory
{
    private final TMClientManager m_TMClientManager;

    public ManagerFactory(TMClientManager a_TMClientManager)
    {
        m_TMClientManager = a_TMClientManager;
    }

    public TMClientManager getTMClientManager()
    {
        return m_TMClientManager;
    }
}
