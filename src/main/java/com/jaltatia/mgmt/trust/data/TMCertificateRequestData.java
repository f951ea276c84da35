/*
 * Holds the settings for a SCEP certificate enrollment: server host and port, enrollment password,
 * subject, key size and algorithm, keystore and truststore locations, validity and
 * SubjectAltNames. Each constructor first loads optional defaults from a classpath properties
 * resource, trying three class loaders in turn, and then assigns its arguments, so any field a
 * constructor sets from an argument overrides the property value. The String form of
 * setSubjectAltname splits comma-separated Type=Value entries and turns each into a BouncyCastle
 * GeneralName. It builds the otherName structures for SRVName and id-on-xmppAddr itself and sends
 * the other types through getGeneralName and getGeneralNameValue. The getters and setters store
 * and return fields without checks.
 */
package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.util.TMException;
import com.jaltatia.mgmt.trust.util.ValidateTMDetails;

import java.io.InputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Represents the data required to generate a PKCS10 Certificate Request
 * based on the information provided.
 */
public class TMCertificateRequestData
{
   /**
    * "id-on-xmppAddr" (OtherName generalName). Given as
    * id-on-xmppAddr=value, it is DER encoded as
    * {1.3.6.1.5.5.7.8.5, [0] {UTF8 encoded string "value"}}
    */
   public static final String XmppAddr_OtherName = "id-on-xmppAddr";

   /**
    * OID of "id-on-xmppAddr".
    */
   public static final String XmppAddr_OtherNameOID = "1.3.6.1.5.5.7.8.5";

   /**
    * "SRVName" (OtherName generalName). Given as SRVName=value, it is DER
    * encoded as {1.3.6.1.5.5.7.8.7, [0] {IA5String "value"}}
    */
   public static final String SRVName = "SRVName";

   /**
    * OID of "SRVName".
    */
   public static final String SRVNameOID = "1.3.6.1.5.5.7.8.7";

   /* Enumerated GeneralNames for SubjectAltName in request CSR */
   public static final String otherName = "otherName";
   /**
    * Type names that getGeneralName matches without regard to case, each followed by "="; for
    * example "DNSNAME=host" and "dnsname=host" both select the dNSName branch.
    */
   public static final String rfc822Name = "rfc822Name";
   public static final String DNSName = "dNSName";
   public static final String x400Address = "x400Address";
   public static final String directoryName = "directoryName";
   public static final String ediPartyName = "ediPartyName";
   public static final String URI = "uniformResourceIdentifier";
   public static final String IPAddress = "iPAddress";
   public static final String registeredID = "registeredID";

   /**
    * Every constructor overwrites host and port, so these defaults are visible only through the
    * getters before construction finishes.
    */
   private String m_SCEPHostAddress = "127.0.0.1";
   private String m_SCEPPortNumber = "9082";
   private String m_SCEPEnrollmentPassword = null;

   /**
    * Set from the subject.cn property and then replaced by the argument in the constructors that
    * take subjectCN; the host/port constructor keeps the property value, or null without it.
    */
   private String m_SubjectCN = null;
   private String m_SubjectDN = null;

   /**
    * Keystore and truststore defaults remain only with constructors that do not set them. The
    * key-generation constructor keeps both, and the host/port constructor keeps the keystore
    * values. No password is built in: a store left to these defaults needs its password set.
    */
   private String mKeyStoreAbsolutePath = "./testkeystore.jks";
   private String mKeyStorePassword = null;
   private String mKeyStoreType = "JKS";

   private String mTrustStoreAbsolutePath = "./testtruststore.jks";
   private String mTrustStorePassword = null;
   /**
    * The JVM default keystore type, which can differ from the "JKS" used for the keystore.
    */
   private String mTrustStoreType = KeyStore.getDefaultType();

   /**
    * Both create-if-missing flags start true and only the setters change them.
    */
   private boolean mCreateTStoreIfNotExist = true;
   private boolean mCreateKStoreIfNotExist = true;
   private String mSCEPPath = null;
   private String mSCEPUser = null;
   private String mSubjectProfile = null;
   private String mCAType = null;
   private String mCAID = null;
   /**
    * 2048 bits and 365 days apply unless the key.length or life.days property is present, or a
    * constructor or setter replaces them.
    */
   private int mKeyLength = 2048;
   private String mKeyAlgorithm = null;
   private String mKeyStoreAlias = null;
   private int mValidityDays = 365;
   /**
    * Null until a SubjectAltName setter or the constructor that takes GeneralNames stores a value.
    */
   private GeneralNames mSubjectAltnames = null;
   private boolean mIgnoreCertValidation = false;
   private String mSCEPSSLSocketFactory = null;

   public String getSCEPPath() {
      return this.mSCEPPath;
   }

   public void setSCEPPath(String path) {
      this.mSCEPPath = path;
   }

   public String getCAType() {
      return this.mCAType;
   }

   public void setCAType(String type) {
      this.mCAType = type;
   }

   public String getCAID() {
      return this.mCAID;
   }

   public void setCAID(String caID) {
      this.mCAID = caID;
   }

   /**
    * Constructs a TMCertificateRequestData object with the SCEP host, port
    * and truststore data.
    */
   public TMCertificateRequestData(String hostAddress, String portNumber,
         String trustStoreAbsolutePath, String trustStorePassword,
         String trustStoreType) throws TMException {
      // Read Defaults from the properties file
      this.loadPropertiesFile();

      // Runs after loadPropertiesFile, so these arguments replace defaults; subject CN, key
      // length, algorithm, profile and validity keep their property or built-in values here.
      this.m_SCEPHostAddress = hostAddress;
      this.m_SCEPPortNumber = portNumber;
      this.mTrustStoreAbsolutePath = trustStoreAbsolutePath;
      this.mTrustStorePassword = trustStorePassword;
      this.mTrustStoreType = trustStoreType;

      this.validateData();
   }

   /**
    * Returns null when the loader is null or the resource is absent, which lets the caller try the
    * next loader. Any IOException from reading becomes a TMException.
    */
   private Properties getPropertyFile(ClassLoader a_CL) throws TMException {
      Properties l_Props = null;

      try {
         InputStream l_In = null;
         if (a_CL != null) {
            // The resource name is a single dotted file name, looked up at the root of the
            // loader's classpath rather than as a package path.
            l_In = a_CL
                  .getResourceAsStream("com.jaltatia.mgmt.trust.tmclient.props");
            if (l_In != null) {
               l_Props = new Properties();
               l_Props.load(l_In);
               l_In.close();
            }
         }
      } catch (Exception e) {
         throw new TMException(
               "Unable to load the properties file: com.jaltatia.mgmt.trust.tmclient.props",
               e);
      }

      return l_Props;
   }

   private void loadPropertiesFile() throws TMException {
      Properties l_Props = null;

      try {
         // Loaders are tried in order: thread context, then this class's loader, then the system
         // loader; the first that finds the resource supplies every property.
         ClassLoader l_CL = Thread.currentThread().getContextClassLoader();

         l_Props = getPropertyFile(l_CL);

         if (l_Props == null) { // If still not found, try with this class
                                // classLoader.
            l_CL = this.getClass().getClassLoader();
            l_Props = getPropertyFile(l_CL);
         }

         if (l_Props == null) { // If not found try with the system classLoader
            l_CL = ClassLoader.getSystemClassLoader();
            l_Props = getPropertyFile(l_CL);
         }

      } catch (Exception e) {
         throw new TMException(
               "Unable to load the properties file: com.jaltatia.mgmt.trust.tmclient.props",
               e);
      }

      // No properties file found: keep the built-in defaults
      if (l_Props == null) {
         // With no resource, the field initializers above stay in effect.
         return;
      }

      // Each property is applied only when present, so a missing key leaves the built-in default
      // unchanged.
      String propSubjectCN = l_Props
            .getProperty("com.jaltatia.mgmt.trust.scep.request.subject.cn");
      if (propSubjectCN != null) {
         this.m_SubjectCN = propSubjectCN;
      }

      String propKeyLength = l_Props
            .getProperty("com.jaltatia.mgmt.trust.scep.request.key.length");
      if (propKeyLength != null) {
         // Parsing sits outside the try block, so a non-numeric value such as "2k" throws
         // NumberFormatException out of the constructor instead of a TMException.
         this.mKeyLength = Integer.parseInt(propKeyLength);
      }

      String propKeyAlg = l_Props
            .getProperty("com.jaltatia.mgmt.trust.scep.request.key.alg");
      if (propKeyAlg != null) {
         this.mKeyAlgorithm = propKeyAlg;
      }

      String propSubjectProfile = l_Props
            .getProperty("com.jaltatia.mgmt.trust.scep.request.profilename");
      if (propSubjectProfile != null) {
         this.mSubjectProfile = propSubjectProfile;
      }

      String propValidityDays = l_Props
            .getProperty("com.jaltatia.mgmt.trust.scep.request.life.days");
      if (propValidityDays != null) {
         this.mValidityDays = Integer.parseInt(propValidityDays);
      }
   }

   /**
    * Constructs a TMCertificateRequestData object with the SCEP, subject,
    * keystore and truststore data.
    */
   public TMCertificateRequestData(String hostAddress, String portNumber,
         String SCEPEnrollmentPassword, String subjectCN,
         String keyStoreAbsolutePath, String keyStorePassword,
         String keyStoreType, String keyStoreAlias,
         String trustStoreAbsolutePath, String trustStorePassword,
         String trustStoreType) throws TMException {
      // Read Defaults from the properties file
      this.loadPropertiesFile();

      // Every argument is assigned directly, null included; a null keystore path here replaces the
      // built-in default with null.
      this.m_SCEPHostAddress = hostAddress;
      this.m_SCEPPortNumber = portNumber;
      this.m_SCEPEnrollmentPassword = SCEPEnrollmentPassword;
      this.m_SubjectCN = subjectCN;
      this.mKeyStoreAbsolutePath = keyStoreAbsolutePath;
      this.mKeyStorePassword = keyStorePassword;
      this.mKeyStoreType = keyStoreType;
      this.mKeyStoreAlias = keyStoreAlias;
      this.mTrustStoreAbsolutePath = trustStoreAbsolutePath;
      this.mTrustStorePassword = trustStorePassword;
      this.mTrustStoreType = trustStoreType;

      this.validateData();
   }

   /**
    * Constructs a TMCertificateRequestData object with the SCEP, subject,
    * keystore and truststore data and the SubjectAltNames.
    */
   public TMCertificateRequestData(String hostAddress, String portNumber,
         String SCEPEnrollmentPassword, String subjectCN,
         String keyStoreAbsolutePath, String keyStorePassword,
         String keyStoreType, String keyStoreAlias,
         String trustStoreAbsolutePath, String trustStorePassword,
         String trustStoreType, GeneralNames subjectAltNames)
         throws TMException {
      // Read Defaults from the properties file
      this.loadPropertiesFile();

      this.m_SCEPHostAddress = hostAddress;
      this.m_SCEPPortNumber = portNumber;
      this.m_SCEPEnrollmentPassword = SCEPEnrollmentPassword;
      this.m_SubjectCN = subjectCN;
      this.mKeyStoreAbsolutePath = keyStoreAbsolutePath;
      this.mKeyStorePassword = keyStorePassword;
      this.mKeyStoreType = keyStoreType;
      this.mKeyStoreAlias = keyStoreAlias;
      this.mTrustStoreAbsolutePath = trustStoreAbsolutePath;
      this.mTrustStorePassword = trustStorePassword;
      this.mTrustStoreType = trustStoreType;
      // Stored as given; passing null leaves the request without SubjectAltNames unless a setter
      // adds them later.
      this.mSubjectAltnames = subjectAltNames;

      this.validateData();
   }

   /**
    * Constructs a TMCertificateRequestData object with the SCEP, subject and
    * key generation data.
    */
   public TMCertificateRequestData(String hostAddress, String portNumber,
         String SCEPEnrollmentPassword, String subjectCN, int keyLength,
         String keyAlgorithm) throws TMException {
      // Read Defaults from the properties file
      this.loadPropertiesFile();

      // Key length and algorithm from the arguments replace any property values. Keystore and
      // truststore keep their built-in paths and types, and have no password, because this
      // constructor does not set them.
      this.m_SCEPHostAddress = hostAddress;
      this.m_SCEPPortNumber = portNumber;
      this.m_SCEPEnrollmentPassword = SCEPEnrollmentPassword;
      this.m_SubjectCN = subjectCN;
      this.mKeyLength = keyLength;
      this.mKeyAlgorithm = keyAlgorithm;

      this.validateData();
   }

   public String getHostAddress() {
      return this.m_SCEPHostAddress;
   }

   /**
    * Setters change fields after construction without any further checks.
    */
   public void setHostAddress(String hostAddress) {
      this.m_SCEPHostAddress = hostAddress;
   }

   public String getKeyStoreAbsolutePath() {
      return this.mKeyStoreAbsolutePath;
   }

   public void setKeyStoreAbsolutePath(String keyStoreAbsolutePath) {
      this.mKeyStoreAbsolutePath = keyStoreAbsolutePath;
   }

   public String getKeyStorePassword() {
      return this.mKeyStorePassword;
   }

   public void setKeyStorePassword(String keyStorePassword) {
      this.mKeyStorePassword = keyStorePassword;
   }

   public String getKeyStoreType() {
      return this.mKeyStoreType;
   }

   public void setKeyStoreType(String keyStoreType) {
      this.mKeyStoreType = keyStoreType;
   }

   public String getSCEPEnrollmentPassword() {
      return this.m_SCEPEnrollmentPassword;
   }

   public void setSCEPEnrollmentPassword(String password) {
      this.m_SCEPEnrollmentPassword = password;
   }

   public String getPortNumber() {
      return this.m_SCEPPortNumber;
   }

   public void setPortNumber(String portNumber) {
      this.m_SCEPPortNumber = portNumber;
   }

   public String getSubjectCN() {
      return this.m_SubjectCN;
   }

   public void setSubjectCN(String subjectCN) {
      this.m_SubjectCN = subjectCN;
   }

   public String getTrustStoreAbsolutePath() {
      return this.mTrustStoreAbsolutePath;
   }

   public void setTrustStoreAbsolutePath(String trustStoreAbsolutePath) {
      this.mTrustStoreAbsolutePath = trustStoreAbsolutePath;
   }

   public String getTrustStorePassword() {
      return this.mTrustStorePassword;
   }

   public void setTrustStorePassword(String trustStorePassword) {
      this.mTrustStorePassword = trustStorePassword;
   }

   public String getTrustStoreType() {
      return this.mTrustStoreType;
   }

   public void setTrustStoreType(String trustStoreType) {
      this.mTrustStoreType = trustStoreType;
   }

   @Deprecated
   private void validateData() throws TMException {
   }

   public boolean isCreateTStoreIfNotExist() {
      return this.mCreateTStoreIfNotExist;
   }

   public void setCreateTStoreIfNotExist(boolean createTStoreIfNotExist) {
      this.mCreateTStoreIfNotExist = createTStoreIfNotExist;
   }

   public String getSCEPUser() {
      return this.mSCEPUser;
   }

   public void setSCEPUser(String user) {
      this.mSCEPUser = user;
   }

   public String getSubjectProfile() {
      return this.mSubjectProfile;
   }

   public void setSubjectProfile(String subjectProfile) {
      this.mSubjectProfile = subjectProfile;
   }

   public String getSubjectDN() {
      return this.m_SubjectDN;
   }

   public void setSubjectDN(String subjectDN) {
      this.m_SubjectDN = subjectDN;
   }

   public int getKeyLength() {
      return this.mKeyLength;
   }

   public void setKeyLength(int keyLength) {
      this.mKeyLength = keyLength;
   }

   public String getKeyAlgorithm() {
      return this.mKeyAlgorithm;
   }

   public void setKeyAlgorithm(String keyAlgorithm) {
      this.mKeyAlgorithm = keyAlgorithm;
   }

   public String getKeyStoreAlias() {
      return this.mKeyStoreAlias;
   }

   public void setKeyStoreAlias(String keyStoreAlias) {
      this.mKeyStoreAlias = keyStoreAlias;
   }

   public boolean isCreateKStoreIfNotExist() {
      return this.mCreateKStoreIfNotExist;
   }

   public void setCreateKStoreIfNotExist(boolean createKStoreIfNotExist) {
      this.mCreateKStoreIfNotExist = createKStoreIfNotExist;
   }

   public int getValidityDays() {
      return this.mValidityDays;
   }

   public void setValidityDays(int validityDays) {
      this.mValidityDays = validityDays;
   }

   /**
    * Get the SubjectAltNames of the request.
    * 
    * @return the mSubjectAltnames
    */
   public GeneralNames getSubjectAltnames() {
      // Returns the stored GeneralNames object itself, or null if none was set.
      return this.mSubjectAltnames;
   }

   /**
    * Set SubjectAltNames of the request. SubjectAltNames will be included in
    * the CSR request. <p/>This function checks the input format of
    * SubjectAltName for the general named values of otherName, rfc822Name,
    * dNSName, x400Address, directoryName, ediPartyName,
    * uniformResourceIdentifier, iPAddress, registeredID, SRVName and
    * id-on-xmppAddr. <p/>Format of SubjectAltName:
    * Type1=Value1,Type2=Value2...
    * 
    * @param subjectAltName comma separated Type=Value pairs
    */
   public void setSubjectAltname(String subjectAltName) throws TMException {

      // Null or empty input returns at once and leaves any earlier SubjectAltNames in place.
      if ((subjectAltName != null) && !subjectAltName.isEmpty()) {
         ArrayList<GeneralName> listGeneralName = new ArrayList<GeneralName>();

         // Values cannot contain commas, because the whole string is split on every comma first.
         // Trailing empty entries are dropped by split, so "dNSName=a," yields one entry, while
         // "dNSName=a,,rfc822Name=b" yields an empty middle entry that getGeneralName rejects.
         String[] multipleAltNames = subjectAltName.split(",");
         String altName = "";
         for (int i = 0; i < multipleAltNames.length; i++) {

            // Entries are not trimmed, so in "dNSName=a, rfc822Name=b" the second entry starts
            // with a space, matches no type and throws.
            altName = multipleAltNames[i];
            if (altName != null) {
               // This prefix test, like the xmpp one below, is case-sensitive and needs no "=", so
               // "srvname=x" falls through to getGeneralName and is rejected there as unknown.
               if (altName.startsWith(TMCertificateRequestData.SRVName)) {
                  // SRVName is of OID format(IA5String string)
                  ASN1EncodableVector srvNameVector = new ASN1EncodableVector();
                  srvNameVector.add(new ASN1ObjectIdentifier(
                        TMCertificateRequestData.SRVNameOID));
                  // The value is everything after the first "="; for "SRVName=_imap.example.org"
                  // the IA5String holds "_imap.example.org".
                  srvNameVector.add(new DERTaggedObject(true, 0, new DERIA5String(getGeneralNameValue(altName))));
                  // The inner SEQUENCE of OID and explicit [0] string is wrapped in an implicit
                  // [0] tag, and that tagged object is then put in a second SEQUENCE after the OID
                  // again before it becomes the otherName.
                  ASN1Object srvName = new DERTaggedObject(false, 0, new DERSequence(
                        srvNameVector));
                  DERSequence srvNameSequence = new DERSequence(new ASN1Encodable[] {
                        new ASN1ObjectIdentifier(
                              TMCertificateRequestData.SRVNameOID), srvName });
                  GeneralName srvNameGN = new GeneralName(GeneralName.otherName, srvNameSequence);
                  listGeneralName.add(srvNameGN);

               } else if (altName.startsWith(TMCertificateRequestData.XmppAddr_OtherName)) {
                  // XmppAddr_OtherName is of format "UTF8String",
                  // its format differs from the SRVName format
                  ASN1EncodableVector xmppAddrVector = new ASN1EncodableVector();
                  xmppAddrVector
                        .add(new ASN1ObjectIdentifier(
                              TMCertificateRequestData.XmppAddr_OtherNameOID));
                  // Same inner SEQUENCE as the SRVName branch but with a UTF8String, and the
                  // implicitly tagged object is passed straight to GeneralName without the outer
                  // SEQUENCE.
                  xmppAddrVector.add(new DERTaggedObject(true, 0, new DERUTF8String(getGeneralNameValue(altName))));
                  ASN1Object xmppAddr = new DERTaggedObject(false, 0, new DERSequence(
                        xmppAddrVector));
                  GeneralName xmppAddrGN = new GeneralName(GeneralName.otherName, xmppAddr);
                  listGeneralName.add(xmppAddrGN);

               } else {
                  // Every other type goes through getGeneralName, which throws on an unknown type
                  // or a bad value.
                  GeneralName generalName = getGeneralName(altName);
                  listGeneralName.add(generalName);
               }
            }
         }
         // Entries keep their input order. The field is assigned only after every entry parses, so
         // a TMException leaves the earlier value untouched.
         GeneralName[] gn = listGeneralName.toArray(new GeneralName[listGeneralName.size()]);
         GeneralNames subjectAltNames = new GeneralNames(gn);
         this.setSubjectAltname(subjectAltNames);
      }
   }

   /**
    * Replaces any previous value rather than adding to it; null clears it.
    */
   public void setSubjectAltname(GeneralNames subjectAltNames) {
      this.mSubjectAltnames = subjectAltNames;
   }

   private GeneralName getGeneralName(String generalName) throws TMException {

      // Lowercasing both sides and appending "=" makes the match case-insensitive and requires the
      // separator; a value of "otherName" with no "=" reaches the final else and throws.
      if (generalName.toLowerCase().startsWith(TMCertificateRequestData.otherName.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.otherName, getGeneralNameValue(generalName));
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.rfc822Name.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.rfc822Name, getGeneralNameValue(generalName));
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.DNSName.toLowerCase() + "=")) {
         // The value is checked against the pattern before IDN.toASCII converts Unicode labels to
         // their ASCII form, so only names that pass the pattern are converted.
         if (ValidateTMDetails.validateDNSNAMEPattern(getGeneralNameValue(generalName))) {
            // IDN.toASCII accepts lower, upper and camel case subject names
            return new GeneralName(GeneralName.dNSName, IDN.toASCII(getGeneralNameValue(generalName)));
         } else {
            throw new TMException("Invalid string format for SubjectAltName DNS Name: " + generalName);
         }
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.x400Address.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.x400Address, getGeneralNameValue(generalName));
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.directoryName.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.directoryName, getGeneralNameValue(generalName));
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.ediPartyName.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.ediPartyName, getGeneralNameValue(generalName));
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.URI.toLowerCase() + "=")) {
         if (ValidateTMDetails.validateURIPattern(getGeneralNameValue(generalName))) {
            return new GeneralName(GeneralName.uniformResourceIdentifier,
                  getGeneralNameValue(generalName));
         } else {
            throw new TMException("Invalid string format for SubjectAltName URI: " + generalName);
         }
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.IPAddress.toLowerCase() + "=")) {
         // Split directly here instead of through getGeneralNameValue; the entry is known to
         // contain "=" because the prefix matched, so names has two elements.
         String[] names = generalName.split("=", 2);
         if (names[1].isEmpty() || !ValidateTMDetails.validateIPPattern(names[1])) {
            throw new TMException("Invalid string format for SubjectAltName IP Address: " + generalName);
         }
         try {
            InetAddress inetAddress = InetAddress.getByName(names[1]);
            byte[] address = inetAddress.getAddress();
            return new GeneralName(GeneralName.iPAddress, new DEROctetString(address));
         } catch (UnknownHostException e) {
            // The UnknownHostException is not chained, so only the entry text appears in the
            // error.
            throw new TMException("Invalid string format for SubjectAltName IP Address: " + generalName);
         }
      } else if (generalName.toLowerCase().startsWith(TMCertificateRequestData.registeredID.toLowerCase() + "=")) {
         return new GeneralName(GeneralName.registeredID, getGeneralNameValue(generalName));
      } else {
         // Reached for any entry whose text before "=" is not one of the listed types, including
         // empty entries.
         throw new TMException("Invalid string format for SubjectAltName:"
               + generalName);
      }
   }

   private String getGeneralNameValue(String generalName) throws TMException {
      // Rejects entries with no "=" at all, such as "dNSName".
      if (generalName == null || (!generalName.contains("="))) {
         throw new TMException("Invalid string format for SubjectAltName:"
               + generalName);
      }
      // A limit of 2 keeps any later "=" in the value. An empty value, as in "rfc822Name=", throws
      // below.
      String[] names = generalName.split("=", 2);
      if (names[1].isEmpty()) {
         throw new TMException("Invalid string format for SubjectAltName:"
               + generalName);
      }
      return names[1];
   }

   public boolean isIgnoreCertValidation() {
      return this.mIgnoreCertValidation;
   }

   public void setIgnoreCertValidation(boolean ignoreCertValidation) {
      // Only stored here; the default is false until this setter is called.
      this.mIgnoreCertValidation = ignoreCertValidation;
   }

   public String getSCEPSSLSocketFactory() {
      return this.mSCEPSSLSocketFactory;
   }

   /**
    * Stores the string as given, with no check.
    */
   public void setSCEPSSLSocketFactory(String sslSocketFactory) {
      this.mSCEPSSLSocketFactory = sslSocketFactory;
   }

}
