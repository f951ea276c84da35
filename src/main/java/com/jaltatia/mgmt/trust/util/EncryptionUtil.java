package com.jaltatia.mgmt.trust.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * The EncryptionUtil class provides an easy-to-use byte array encryption/decryption method. A simple
 * example of using the basic features of this class is as follows:
 * <pre>
 * 	EncryptionUtil enc = EncryptionUtil.getInstance(EncryptionUtil.getDefaultAlgorithm());
 *  
 *  // Generate a new encryption key and init the instance for encrypting.
 *  SecretKey key = enc.createNewKey();
 *  enc.init(key);
 *
 *  // Encrypt some bytes.
 *  byte[] ciphertext = enc.encrypt(cleartextBytes);
 *
 *  // Now to decrypt the ciphertext.
 *  byte[] cleartext = enc.decrypt(ciphertext);
 * </pre>
 * New keys are always generated for the default algorithm (AES).
 * <p>
 */
public final class EncryptionUtil
{
	private static final String DEFAULT_ALGORITHM = "AES";

	private final Cipher m_Cipher;
	private final String m_Algorithm;
	private SecretKey m_Key = null;
	private int keySize = 128;


	/**
	 * Private constructor.
	 * @param a_Algorithm The name used to initialize the encryption algorithm.
	 *   Ex: DES, DESede,...
	 */
	private EncryptionUtil(final String a_Algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		m_Algorithm = a_Algorithm;
		m_Cipher = Cipher.getInstance(m_Algorithm);
	}

	/**
	 * Static factory method
	 * @param a_Algorithm The name used to initialize this encryption algorithm.
	 *   Ex: Blowfish, DESede,...
	 */
	public static EncryptionUtil getInstance(final String a_Algorithm)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return (new EncryptionUtil(a_Algorithm));
	}

	/**
	 * Returns a string representation of the default encryption algorithm used
	 * internally. The values can be used with this class or to initialize a KeyGenerator.
	 * The class default is: AES.
	 * @return
	 */
	public static final String getDefaultAlgorithm()
	{
		return (DEFAULT_ALGORITHM);
	}


	public final SecretKey getEncryptionKey()
	{
		if (m_Key != null)
		{
			return (m_Key);
		}
		
		return null;
	}
	/**
	 * Initializes the EncryptionUtil object with the supplied key when
     * encrypting or decrypting. Note: The form of the key depends upon
     * the algorithm used.
	 * @param a_Key The encryption key.
	 * @throws java.security.spec.InvalidKeySpecException
	 */
	public void init(final SecretKey a_Key)
		throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		m_Key = a_Key;

	}


	public SecretKey createNewKey()
		throws NoSuchAlgorithmException
	{
		final KeyGenerator generator =
			KeyGenerator.getInstance(DEFAULT_ALGORITHM);
		generator.init(keySize);

		return (generator.generateKey());
	}


	/**
	 * Encrypts the supplied cleartext bytes with the current key.
	 * @param a_CleartextBytes The data to encrypt.
	 */
	public byte[] encrypt(final byte[] a_CleartextBytes)
		throws InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException
	{
		try {
			m_Cipher.init(Cipher.ENCRYPT_MODE, m_Key);	
		}catch(Exception ex) {
			System.out.println("Error while encryption " +  ex);
		}
			
		return (m_Cipher.doFinal(a_CleartextBytes));
	}


	/**
	 * Decrypts the supplied cipher text with the current key.
	 * @param a_CiphertextBytes The raw(not Base64 encoded) cipher text.
	 */
	public byte[] decrypt(final byte[] a_CiphertextBytes)
			throws InvalidKeyException, InvalidAlgorithmParameterException,
				IllegalBlockSizeException, BadPaddingException
	{
		m_Cipher.init(Cipher.DECRYPT_MODE, m_Key);


		return (m_Cipher.doFinal(a_CiphertextBytes));
	}

}
