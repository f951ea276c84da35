package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.CertStorePurpose;
import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This is class is used to facilitate encoding and decoding of the TrustService Response and Request
 * Objects respectively.
 * 
 */

public class TMServiceRequestEncoderDecoder 
{
	private static Logger s_Logger = LogEventCode.getLogger();

    /** The classes of the service's requests and responses; the decoder builds no other. */
    private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(
            XMLDecoder.class.getName(), Enum.class.getName(), ArrayList.class.getName(), Date.class.getName(),
            TMServiceReqRespFooter.class.getName(), UpdateClusterData.class.getName(), TSignerStore.class.getName(),
            SignerCertData.class.getName(), IDCertData.class.getName(), IDCertImpl.class.getName(),
            CertStorePurpose.class.getName(), TMStoreDetails.class.getName(),
            ToBeSignedCertificateData.class.getName(), TMServiceRequestType.class.getName()));
    /** The elements, attributes and methods that XMLEncoder writes for those classes. */
    private static final Set<String> MESSAGE_ELEMENTS = new HashSet<String>(Arrays.asList(
            "java", "object", "void", "null", "string", "char", "class", "boolean", "int", "long"));
    private static final Set<String> MESSAGE_ATTRIBUTES = new HashSet<String>(Arrays.asList(
            "version", "class", "method", "property", "id", "idref", "code"));
    private static final Set<String> MESSAGE_METHODS = new HashSet<String>(Arrays.asList("add", "valueOf"));
	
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
        // Checked before the decoder exists, since even its close builds the objects.
        if (!isMessage(a_Request.getBytes()))
        	return null;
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

    /**
     * Tells whether a request names only the classes, elements, attributes and methods of the
     * service's messages, and not the class of an object (property "class"). A refused request is
     * logged.
     */
    private static boolean isMessage(byte[] a_Request)
    {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The encoder writes no document type, and entities declared in one could change what
            // the decoder reads after this check.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(a_Request), new DefaultHandler() {
                /** The text of the open class element, or null outside one. */
                private StringBuilder m_ClassName = null;

                @Override
                public void startElement(String a_Uri, String a_LocalName, String a_QName, Attributes a_Attributes)
                        throws SAXException
                {
                    if (m_ClassName != null || !MESSAGE_ELEMENTS.contains(a_QName)
                            || "class".equalsIgnoreCase(a_Attributes.getValue("property")))
                        throw new SAXException("Not a trust service message element: " + a_QName);
                    for (int i = 0; i < a_Attributes.getLength(); i++)
                    {
                        String name = a_Attributes.getQName(i);
                        String value = a_Attributes.getValue(i);
                        if (!MESSAGE_ATTRIBUTES.contains(name) || (name.equals("class") && !MESSAGE_CLASSES.contains(value))
                                || (name.equals("method") && !MESSAGE_METHODS.contains(value)))
                            throw new SAXException("Not a trust service message: " + name + "=" + value);
                    }
                    if (a_QName.equals("class"))
                        m_ClassName = new StringBuilder();
                }

                @Override
                public void characters(char[] a_Chars, int a_Start, int a_Length)
                {
                    if (m_ClassName != null)
                        m_ClassName.append(a_Chars, a_Start, a_Length);
                }

                @Override
                public void endElement(String a_Uri, String a_LocalName, String a_QName) throws SAXException
                {
                    if (m_ClassName != null && !MESSAGE_CLASSES.contains(m_ClassName.toString()))
                        throw new SAXException("Not a trust service message class: " + m_ClassName);
                    m_ClassName = null;
                }
            });
            return true;
        } catch (Exception ex) {
            s_Logger.error("Refused XML that names more than the trust service messages :: " + ex.getMessage(), ex);
            return false;
        }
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
