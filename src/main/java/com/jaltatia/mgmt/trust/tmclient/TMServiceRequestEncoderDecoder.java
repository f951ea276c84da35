package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This is class is used to facilitate encoding and decoding of the TrustService Response and Request
 * Objects respectively.
 * 
 */

public class TMServiceRequestEncoderDecoder 
{
	private static Logger s_Logger = LogEventCode.getLogger();
	
    /************************************************************************
     * Variables                                                            *
     ************************************************************************/
    /** The request/response metadata holder object. */
    private final TMServiceReqRespFooter m_ReqRespSummary;
    /** The decoded object list. */
    private final List<Object>        m_DecodedObjectList;
    /** The OutStream bound to the XML Encoder. */
    private final ByteArrayOutputStream  m_OutStream;
    /** Encoder which encodes the given objects into XML. */
    private final XMLEncoder             m_Encoder;
    /** The number of the objects written to the XMLEncoder. */
    private int m_NumResponseObjects = 0;


    public TMServiceRequestEncoderDecoder ()
    {
        m_OutStream             = new ByteArrayOutputStream ();
        m_Encoder               = new XMLEncoder (m_OutStream);
        m_ReqRespSummary        = new TMServiceReqRespFooter ();
        m_NumResponseObjects    = 0;
        m_DecodedObjectList     = new ArrayList<Object> ();
    }

    
    public TMServiceRequestEncoderDecoder (String a_ClusterName)
    {
        this ();
        m_ReqRespSummary.setClusterName (a_ClusterName);
    }

    public String endEncoding ()
    {
        m_ReqRespSummary.setNumObjects (m_NumResponseObjects);
        encodeObject (m_ReqRespSummary);

        if (m_Encoder != null)
        {
            m_Encoder.close ();
        }
        if (m_OutStream != null)
        {
            return m_OutStream.toString();
        }
        return null;
    }

    public String endEncoding (int a_ErrorCode, String a_ErrorDescription)
    {
        m_ReqRespSummary.setErrorCode (a_ErrorCode);
        m_ReqRespSummary.setErrorDescription (a_ErrorDescription);
        return endEncoding ();
    }
    public void encodeObject (Object a_Obj)
    {
        if (null != m_Encoder)
        {
        	m_NumResponseObjects++;
            m_Encoder.writeObject (a_Obj);
        }
    }
    
    public String getEncoded()
    {
    	if (m_OutStream != null)
    	{
    		return m_OutStream.toString();
    	}
    	return null;
    }
    
	@SuppressWarnings ({ "unchecked", "deprecation" })
    public TMServiceReqRespFooter buildObjectList(String a_Request)
    {
        ByteArrayInputStream inStream = new ByteArrayInputStream(a_Request.getBytes());
        XMLDecoder decoder = new XMLDecoder(inStream, null, null, TMServiceRequestEncoderDecoder.class.getClassLoader());
        try {
        	Object o;
        	do {
        		o = decoder.readObject();
        		m_DecodedObjectList.add(o);
        	} while( !(o instanceof TMServiceReqRespFooter) );
        	
        	return (TMServiceReqRespFooter) o;
        } catch (ArrayIndexOutOfBoundsException ex) {
        	s_Logger.info("Not good getting response without proper footer");
        } catch (Exception ex) {
            
        	s_Logger.error("Exception while decoding XML into objects :: " + ex.getMessage(), ex);
        } 
        
        decoder.close();
    	return null;
    }

    public Collection<Object> getObjects()
    {
        return Collections.unmodifiableList(m_DecodedObjectList);
    }
    
    @Deprecated
    public Object getObjectOfType(Object a_Obj, boolean a_Remove)
    {
        return getObjectOfType (a_Obj.getClass(), a_Remove);
    }
    
    public <T> T getObjectOfType(Class<T> a_Class)
    {
        return getObjectOfType (a_Class, false);
    }

    /**
     * Returns the first decoded object whose class is exactly a_Class, or null.
     * If the object needs to be removed from the decoded list once it is
     * fetched, the a_Remove flag should be set to true.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObjectOfType(Class<T> a_Class, boolean a_Remove)
    {
        Object  decodedObj;
        if (!m_DecodedObjectList.isEmpty())
        {
            for (Iterator<Object> i = m_DecodedObjectList.iterator(); i.hasNext();)
            {
                decodedObj = i.next();
                if (decodedObj.getClass().equals(a_Class))
                {
                    if (a_Remove)
                    {
                        i.remove();
                    }
                    return (T)decodedObj;
                }
            }
        }
        return null;
    }
}
