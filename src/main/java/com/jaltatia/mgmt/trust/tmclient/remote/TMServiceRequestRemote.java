package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.mgmt.trust.Trustable;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**********************************************************************
 * This interface is used to provide multiple implementations of remote access
 * to the trust service
 */
public interface TMServiceRequestRemote extends Trustable {

	/*********************************************************************
	 * Constant for SDP cluster server name
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static final String PROP_SDP_CLUSTER_SERVER_NAME = "clustername";

	/**
	 * This operation name is passed to invoke. The local stub dispatches it to generateCSR, while
	 * the file system stub has no branch for it and returns null.
	 */
	public static final String GENERATE_CSR_CERT_OPNAME = "generateCSR";
	/**
	 * Neither the local nor the file system invoke has a branch for this name. The JBoss stub
	 * forwards any name to the remote MBean unchanged.
	 */
	public static final String GENERATE_CSR_FOR_ADD_CERT_OPNAME = "generateCSRForAdd";

	/**
	 * Adds signer cert to available root stores.
	 * 
	 * @param trustedCert
	 *            signer cert to add
	 * @return {@code true} if operation succeeded
	 * 
	 * @throws TMClientLibException
	 *             will be thrown when an error occurs during certificate
	 *             addition
	 * 
	 * @deprecated
	 */
	@Deprecated
	boolean addSignerToAllTrustStores(SignerCert trustedCert)
			throws TMClientLibException;

	/** Updates the services using the cluster data. */
	public boolean update(final UpdateClusterData overrideData)
			throws TMClientLibException;

	/** Returns a list of all the TSignerStores managed by the trust service. */
	ArrayList<TSignerStore> getTSignerStoreList() throws TMClientLibException;

	/** Returns a list of all the signer certs within the trust store. */
	ArrayList<SignerCert> getSignerCertList(final TSignerStore tSignerStore)
			throws TMClientLibException;

	/** Adds a signer cert to the trust store. */
	boolean addSignerCert(final TSignerStore tSignerStore,
			final SignerCert signerCert) throws TMClientLibException;

	/** Deletes a signer cert from the trust store. */
	boolean deleteSignerCert(final TSignerStore tSignerStore,
			final SignerCert signerCert) throws TMClientLibException;

	/** Returns a list of all the id certs within the trust store. */
	ArrayList<IDCert> getIDCertList() throws TMClientLibException;

	/**
	 * Add ID Cert to the trust store
	 * 
	 * @deprecated Use the
	 *             {@link #addIDCert(UpdateClusterData, IDCert, IDCert)}
	 *             instead.
	 */
	@Deprecated
	boolean addIDCert_PKCS12(IDCert idCert) throws TMClientLibException;

	/**
	 * Adds an ID Cert to the trust stores.
	 * 
	 * @param idCert
	 *            the cert to add
	 * @param cryptoObject
	 *            optional cert used to sign the cert to be added
	 * @throws TMClientLibException
	 *             error
	 */
	boolean addIDCert(IDCert idCert, IDCert cryptoObject)
			throws TMClientLibException;

	/**
	 * Adds a new ID Cert to the trust stores.
	 * 
	 * @param overrideData
	 *            TLS certificates will be generated for the servers listed in
	 *            this object
	 * @param idCert
	 *            the cert to add
	 * @param cryptoObject
	 *            optional cert used to sign the cert to be added
	 * @throws TMClientLibException
	 *             error
	 */
	boolean addIDCert(UpdateClusterData overrideData, IDCert idCert,
			IDCert cryptoObject) throws TMClientLibException;

	
	/**
	 * Removes an ID Cert from the trust stores
	 * 
	 * @param certToDelete
	 *            the cert to remove
	 */
	boolean removeIDCert(IDCert certToDelete) throws TMClientLibException;
	
	/**
	 * Removes an ID Cert from the trust stores specified in the UpdateClusterData instance.
	 * 
	 * @param overrideData
	 *            the stores to remove the cert from
	 * @param certToDelete
	 *            the cert to remove
	 */
	boolean removeIDCert(UpdateClusterData overrideData, IDCert certToDelete) throws TMClientLibException;

	/** Makes the specified cert the default web server cert. */
	boolean makeCertDefault(IDCert idCert) throws TMClientLibException;

	/** Replaces the idCert with the new idCert. */
	boolean replaceIDCert(IDCert certToDelete, IDCert certToAdd)
			throws TMClientLibException;

	/**
	 * Replaces the idCert in the list of stores specified in
	 * UpdateClusterData.
	 */
	boolean replaceIDCert(UpdateClusterData overrideData, IDCert certToDelete,
			IDCert certToAdd) throws TMClientLibException;

	/**
	 * Gets list of expiring signer certificates.
	 * 
	 * @param dateBeforeExpiration
	 *            date before expiring cert.
	 * @return list of expiring certs
	 * @throws TMClientLibException
	 *             on error
	 * 
	 * @deprecated
	 */
	@Deprecated
	List<SignerCert> getExpiringSignerCertificates(Date dateBeforeExpiration)
			throws TMClientLibException;

	/**
	 * Gets list of expiring identity certificates.
	 * 
	 * @param dateBeforeExpiration
	 *            date before expiring cert.
	 * @return list of expiring identity certs
	 * @throws TMClientLibException
	 *             on error
	 * 
	 * @deprecated
	 */
	@Deprecated
	List<IDCert> getExpiringIdentityCertificates(Date dateBeforeExpiration)
			throws TMClientLibException;

	/**
	 * Returns the exceptions that occurred during invocation.
	 * 
	 * @return the exceptions that occurred during invocation.
	 * 
	 * @deprecated
	 */
	@Deprecated
	Collection<Exception> getExceptions();

	/**
	 * Checks to see if exceptions occurred during the last invocation.
	 * 
	 * @return {@code true} if exceptions occurred during invocation.
	 * 
	 * @deprecated
	 * @see #exceptionsThrownDuringInvocation
	 */
	@Deprecated
	boolean exceptionsOccurred();

	/**
	 * Checks to see if exceptions should be thrown during invocation.
	 * 
	 * @return {@code true} if exceptions are thrown during invocation.
	 */
	boolean exceptionsThrownDuringInvocation();

	/**
	 * Controls whether exceptions are thrown during invocation.
	 * 
	 * @param throwExceptions
	 *            {@code true} to throw exceptions during invocation
	 * 
	 * @deprecated
	 */
	@Deprecated
	void throwExceptionsDuringInvocation(boolean throwExceptions);

	/**
	 * Clears the cache used by services.
	 * 
	 * @deprecated
	 */
	@Deprecated
	void discardCache();

	/**
	 * Executes the generation of a CSR.
	 * 
	 * @param existingIdCert
	 *            the existing identity certificate
	 * @param newCsr
	 *            The csr instance to use CN and various other properties for
	 *            generating a CSR Request
	 * @return the CSR request result
	 * @throws TMClientLibException
	 */
	public String generateCSR(final IDCert existingIdCert,
			final IDCert newCsr) throws TMClientLibException;

	/**
	 * Executes the generation of a CSR for adding a certificate.
	 * 
	 * @param existingIdCert
	 *            the existing identity certificate
	 * @param newCsr
	 *            The csr instance to use various properties for generating a
	 *            CSR Request
	 * @return the CSR request result
	 * @throws TMClientLibException
	 */
	public String generateCSRForAdd(final IDCert existingIdCert,
			final IDCert newCsr) throws TMClientLibException;
}
