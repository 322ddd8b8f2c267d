/*
 * Declares what a host can do with the trust pool: fetch the signed CA bundle, place and read the
 * CA file, add or remove private certificates, toggle the non-production list, and list or rebuild
 * the pooled certificates.
 */
package com.dalvalio.interfaces;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.exception.GCHConnectException;

import java.security.cert.Certificate;
import java.util.Collection;

/**
 * The trust pool API that the call-home host holds.
 */
public interface TrustPoolInterface {

	public void autoDownload() throws CallHomeException;

	/**
	 * The tests pass dbUpdateFlg as true and then find the URL and outcome in db.properties;
	 * refusals come back as CallHomeException messages.
	 */
	public void autoDownload(String customizedURL, boolean dbUpdateFlg) throws GCHConnectException, CallHomeException;

	public void setCAFilePath(String path) throws CallHomeException;

	public String getCAFilePath();

	public void setAutoDownLoadAllowed(boolean enable);

	public boolean isAutoDownLoadAllowed();

	public void importPrivateCertificate(String privateCertificatePath) throws CallHomeException;

	public void removePrivateCertificate(String privateCertificatePath) throws CallHomeException;

	public Collection<? extends Certificate> getCertsFromTrustPool() throws CallHomeException;

	public void rebuildTrustPoolCerts() throws CallHomeException;

	public void setNonProdSSLCertImportFlg(boolean enableFlg);

	public boolean getNonProdSSLCertImportFlg();
}
