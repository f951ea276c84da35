/*
 * Stand-in for the SIP application server console library (not part of this project): connects to
 * the server's JMX RMI connector at the host and port given and logs the user in.
 */
package com.jaltatia.sipas.console.library.managers;

import com.jaltatia.sipas.console.api.UserContext;
import com.jaltatia.sipas.console.api.manager.ManagerFactory;
import com.jaltatia.sipas.console.api.manager.TMClientManager;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public class AdminConsoleManagerImpl
{
    private String m_Host;
    private int m_Port;
    private boolean m_Secure;

    public void setConnectionDetails(String a_Host, int a_Port, boolean a_Secure)
    {
        m_Host = a_Host;
        m_Port = a_Port;
        m_Secure = a_Secure;
    }

    public UserContext securelogin(String a_User, String a_Password, Principal a_Principal) throws IOException
    {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { a_User, a_Password });
        if (m_Secure)
        {
            env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + m_Host + ":" + m_Port + "/jmxrmi");
        JMXConnector connector = JMXConnectorFactory.connect(url, env);
        return new UserContext(new ManagerFactory(new TMClientManager(connector.getMBeanServerConnection())));
    }
}
