/*
 * Treats a remote JMX MBean as trusted once its metadata can be fetched over the given connection,
 * and logs each operation the MBean exposes as a Java-like signature. isTrusted reads the
 * MBeanInfo, then passes each MBeanOperationInfo to formatOperation, which subclasses can override
 * to change the logged text.
 */
package com.jaltatia.mgmt.trust;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.util.Arrays;
import java.util.Iterator;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class RemoteJMXTrustPolicy implements TrustPolicy {

    private static Logger s_Logger              = LogEventCode.getLogger();

    private final MBeanServerConnection m_Cxn;
    private final ObjectName            m_ObjName;
    
    /**
     * Construct the policy when you know the MBeanServer and ObjectName of the MBean.
     * 
     * @param a_Cxn the MBeanServer where the MBean instance lives.
     * @param a_ObjName the ObjectName for the MBean instance.
     */
    public RemoteJMXTrustPolicy(MBeanServerConnection a_Cxn, ObjectName a_ObjName) {
        m_Cxn     = a_Cxn; 
        m_ObjName = a_ObjName; 
    }
    
    @Override
    public boolean isTrusted() throws Exception {
        // Any failure here, such as an I/O error or an ObjectName that is not registered,
        // propagates out of isTrusted as an exception, so true is returned only after this lookup
        // succeeds.
        MBeanInfo beanInfo = m_Cxn.getMBeanInfo(m_ObjName);
        s_Logger.info(m_ObjName.getCanonicalName() + " supports the following operations:");
        for(final MBeanOperationInfo opInfo : beanInfo.getOperations()) {
            s_Logger.info(formatOperation(opInfo));
        }
        return true;
    }
    
    protected String formatOperation(MBeanOperationInfo a_OpInfo) {
        final Iterator<MBeanParameterInfo> paramIter = Arrays.asList(a_OpInfo.getSignature()).iterator();
        final StringBuilder buffer   = new StringBuilder();
        
        buffer.append("public ");
        buffer.append(a_OpInfo.getReturnType());
        buffer.append(" ");
        buffer.append(a_OpInfo.getName());
        buffer.append("(");
        // The hasNext lookahead puts a separator only between parameters: an operation add with
        // return type int and int parameters a and b becomes "public int add(int a, int b)", and
        // an empty signature ends in "()".
        while(paramIter.hasNext()) {
            final MBeanParameterInfo param = paramIter.next();
            buffer.append(param.getType());
            buffer.append(" ");
            buffer.append(param.getName());
            if(paramIter.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append(")");
        return buffer.toString();
    }
}
