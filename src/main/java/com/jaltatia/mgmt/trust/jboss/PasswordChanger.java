/*
 * Rotates the password of every key store and trust store listed in the trust-management inventory
 * under a home directory to one newly generated password, and saves the inventory with the new
 * passwords. changePassword registers the JCE provider, generates the password and hands it to
 * updateKeyStores. updateKeyStores loads the inventory, merges its signer-store and ID-certificate
 * entries into one set and rewrites each store through changeStorePassword. A failing store is
 * logged and skipped, and m_RewrittenStores lets later entries that point at an already rewritten
 * file take over its password instead of reopening it.
 */
package com.jaltatia.mgmt.trust.jboss;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCertSignerCertCommon;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.util.PasswordGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PasswordChanger
{

  private static Logger     logger = LogEventCode.getAuditLogger();

  /**
   * Home directory: the inventory is loaded from its absolute path, and each store path from the
   * inventory is resolved beneath it.
   */
  private final File        m_JBossTrustManagementConf;

  /**
   * Maps each store file already rewritten by this instance to the password it was written with;
   * an entry is added only after the file has been stored.
   */
  private Map<File, char[]> m_RewrittenStores;



  public PasswordChanger( String a_TMHome )
  {
    m_JBossTrustManagementConf = new File( a_TMHome );
    m_RewrittenStores = new HashMap<File, char[]>();
  }



  public void changePassword() throws Exception, TMClientLibException
  {
    info( "# Security.addProvider(TMJCEProvider)" );
    // Registered before any KeyStore.getInstance call so that store types supplied by this
    // provider can be resolved.
    Security.addProvider( new TMJCEProvider() );

    // A single password is shared by every store and every key entry touched in this run.
    char[] newPassword = getNewPassword();

    updateKeyStores( newPassword );
  }


  private void error( Object a_Message )
  {
    System.out.println( a_Message );
    logger.error( a_Message );
  }


  private void info( Object a_Message )
  {
    System.out.println( a_Message );
    logger.info( a_Message );
  }


  /**
   * Protected so a subclass can supply a fixed password in place of a generated one.
   */
  protected char[] getNewPassword()
  {
    PasswordGenerator gen = new PasswordGenerator();
    return gen.generatePassword().toCharArray();
  }


  protected void updateKeyStores( char[] newPassword ) throws TMClientLibException
  {
    info( "> Reading inventory" );
    TMClientInventory inv = new TMClientInventory( m_JBossTrustManagementConf.getAbsolutePath() );
    // If loading fails, the method stops here, before any store file has been touched.
    if( !inv.Load( true ) )
    {
      throw new TMClientLibException( "Exception occurred while loading TM inventory file." );
    }

    TMClientInventory_SignerStore exampleTrustStore = new TMClientInventory_SignerStore();
    TMClientInventory_IDCert exampleKeyPair = new TMClientInventory_IDCert();

    // Both entry kinds share this common base, so one loop can handle them. Iteration order of the
    // set is not fixed, so which of several entries sharing one file gets rewritten first is not
    // fixed either.
    Set<TMClientInventory_IDCertSignerCertCommon> certStores = new HashSet<TMClientInventory_IDCertSignerCertCommon>();

    Object[] trustStores = inv.getObjectArrayList( exampleTrustStore );
    for( Object trustStoreObj : trustStores )
    {
      certStores.add( (TMClientInventory_SignerStore)trustStoreObj );
    }

    Object[] keyPairs = inv.getObjectArrayList( exampleKeyPair );
    for( Object keyPairObj : keyPairs )
    {
      certStores.add( (TMClientInventory_IDCert)keyPairObj );
    }

    // Each store is attempted on its own; an exception is logged and the loop moves on to the next
    // entry.
    for( TMClientInventory_IDCertSignerCertCommon certStore : certStores )
    {
      try
      {
        changeStorePassword( certStore, newPassword );
      }
      catch( Exception e )
      {
        error( e );
      }
    }

    info( "< Writing inventory" );
    // Saved even when some stores failed; an entry whose store failed before its password was set
    // keeps its old password.
    inv.Save();
  }


  /**
   * Loads the store with its old password, re-keys every key entry under the new password with its
   * chain unchanged, updates the inventory entry, then writes the file and records it.
   */
  private void changeStorePassword( TMClientInventory_IDCertSignerCertCommon a_certStore, char[] newPassword )
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
      UnrecoverableKeyException
  {
    // The store password also unlocks each key entry, so a key protected by a different password
    // makes getKey throw and the whole store is skipped.
    char[] oldPassword = a_certStore.getStorePassword().toCharArray();

    File store = new File( a_certStore.getStoreLocation(), a_certStore.getStoreName() );
    // For example, location "certs" and name "tls.jks" resolve to the file home/certs/tls.jks.
    File storeFile = new File( m_JBossTrustManagementConf, store.getPath() );

    // A later entry for the same file only takes over the recorded password. Its own stored
    // password would not open the rewritten file. A file is recorded only once rewritten, so an
    // entry whose file failed keeps its own password.
    if( m_RewrittenStores.containsKey( storeFile ) )
    {
      a_certStore.setStorePassword( new String( m_RewrittenStores.get( storeFile ) ) );
      return;
    }

    FileInputStream fis = new FileInputStream( storeFile );

    info( "\t> Reading " + storeFile );
    KeyStore ks = KeyStore.getInstance( a_certStore.getStoreType() );
    // A wrong old password makes load throw, and the caller logs it.
    ks.load( fis, oldPassword );
    Enumeration<String> aliases = ks.aliases();
    while( aliases.hasMoreElements() )
    {
      String alias = aliases.nextElement();
      // Trusted-certificate entries carry no key password and are left as they are.
      if( ks.isCertificateEntry( alias ) )
      {
        info( "\t\t[" + alias + "] ignored" );
        continue;
      }

      Key key = ks.getKey( alias, oldPassword );
      Certificate[] chain = ks.getCertificateChain( alias );

      info( "\t\t[" + alias + "] password changed" );
      // Replaces the entry under the same alias, now protected by the new password.
      ks.setKeyEntry( alias, key, newPassword, chain );
    }
    a_certStore.setStorePassword( new String( newPassword ) );

    info( "\t< Writing " + storeFile );
    // Opening the stream truncates the file; the whole store is rewritten from the in-memory copy.
    FileOutputStream fos = new FileOutputStream( storeFile );
    ks.store( fos, newPassword );
    m_RewrittenStores.put( storeFile, newPassword );

    if( fis != null )
    {
      fis.close();
    }

    if( fos != null )
    {
      fos.close();
    }
  }


  /**
   * Expects exactly one argument, the trust-management home directory; any other count throws with
   * a usage message.
   */
  public static void main( String[] a_Args ) throws Exception, TMClientLibException
  {
    if( a_Args.length != 1 )
    {
      String msg = "Usage: java " + PasswordChanger.class.getCanonicalName() + " <jaltatia.tm.home.dir>";
      throw new RuntimeException( msg );
    }

    PasswordChanger changer = new PasswordChanger( a_Args[0] );
    changer.changePassword();
  }

}
