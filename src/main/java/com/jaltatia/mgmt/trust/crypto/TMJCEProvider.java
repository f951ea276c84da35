package com.jaltatia.mgmt.trust.crypto;

import java.security.Provider;

/**
 * Registers the PEM (non-JKS) KeyStore implementations with JCE. 
 * Optional- only needed if you are using a non-standard KeyStore 
 * type (i.e., not JKS or PKCS12.)
 * 
 * @see TMPEMKeyStore.DefaultTMPEMKeyStore
 */
public final class TMJCEProvider extends Provider {

	public static final String PROVIDER_NAME = "TMJCE";
	private static final double VERSION      = 0.1;
	private static final String INFO         = "TrustManagement Security Provider v0.2 (PEM KeyStore support)";
	private static final long serialVersionUID = 1L;
	

 	/**
 	 * Registering this provider lets KeyStore.getInstance resolve the four PEM types below; each
 	 * maps to a class name, so renaming a class keeps the mapping.
 	 */
 	public TMJCEProvider() {
 		super(PROVIDER_NAME, VERSION, INFO);
		// Keys follow the JCA "KeyStore.<type>" form.
		put("KeyStore.PEM",              TMPEMKeyStore.DefaultTMPEMKeyStore.class.getName()                       );
		put("KeyStore.PEM-UNENC",        TMPEMKeyStore.UnencryptedTMPEMKeyStore.class.getName()                   );
		put("KeyStore.PEM-PKCS8",        TMPEMKeyStore.PKCS8TMPEMKeyStore.class.getName()                         );
		put("KeyStore.PEM-PKCS8-AES256-CBC", TMPEMKeyStore.PKCS8_AES256_CBC_TMPEMKeyStore.class.getName()         );
 	}
}
