package com.dalvalio.trustpool;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.exception.GCHConnectException;
import com.dalvalio.interfaces.TrustPoolInterface;
import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.db.DBManager;
import com.dalvalio.trustpool.http.HttpDownload;
import com.dalvalio.trustpool.ssl.CertificateTransform;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.io.File;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Singleton
 */

public class TrustPool implements TrustPoolInterface {
	private static final Logger logger = TPLogger.getLogger();
	private static TrustPool instance;
	private static Object lockObj = new Object();

	/**
	 * Open API
	 * 
	 * @return instance
	 */

	public static TrustPool getInstance() {
		// Lazy singleton guarded by lockObj. The same lock also serializes every bundle-changing
		// operation.
		synchronized(lockObj) {
			if (instance == null) {
				instance = new TrustPool();
			}
			return instance;
		}
	}

	/**
	 * Default auto download to default URL
	 * 
	 * @throws CallHomeException
	 */
	public void autoDownload() throws CallHomeException {
		// DB update is enabled here. What the empty URL selects is left to HttpDownload.
		autoDownload("", true); 
	}
	
	/**
	 * Do auto download to specified customized URL
	 * 
	 * @param customizedURL
	 * @throws GCHConnectException
	 * @throws CallHomeException
	 */
	public void autoDownload(String customizedURL, boolean dbUpdateFlg) throws GCHConnectException, CallHomeException {

		// Download and import both run under lockObj. Java monitors are reentrant, so the nested
		// autoDownload from handleMissP7BFile in the same thread does not block.
		synchronized (lockObj) {
			logger.info("start to auto download by using customized URL: "+customizedURL);

			TPConstants.TrustPoolErrorCode errorCode;

			errorCode = BundleManager.canAutoDownloadPerformed();

			if (TPConstants.TrustPoolErrorCode.TP_OK != errorCode) {

				String errMsg = TPConstants.getErrorString(errorCode);
				logger.error(errMsg);
				throw new CallHomeException(errMsg);
			}

			HttpDownload downLoader = HttpDownload.getInstance(
					TPConstants.DOWNLOAD_P7B_FILE, customizedURL);

			// A null downloader is reported to the caller as a download already in progress.
			if (null == downLoader) {
				throw new CallHomeException(
						TPConstants
								.getErrorString(TPConstants.TrustPoolErrorCode.TP_AUTO_DOWNLOAD_IN_PROGRESS));

			}

			// When downLoad returns false, the method returns without importing and without
			// throwing.
			if (downLoader.downLoad(dbUpdateFlg)) {
				transformAndImportCertificate(true);
			} 
		}
	}

	/**
	 * set the certificates to specified location with calling this API
	 * 
	 * @param path
	 * @throws CallHomeException
	 */
	public void setCAFilePath(String path) throws CallHomeException{
		// A null or blank path resets to the default location without copying the current bundle
		// there.
		if(null == path ||"".equals(path.trim())){
			BundleManager.setCAFilePath(DBConstants.DEFAUL_CA_FILE_PATH);
			return;
		}
		// The same path returns early, so the file is never copied onto itself.
		if(path.equals(getCAFilePath())){
			return;
		}
		TPConstants.TrustPoolErrorCode errorCode = FileUtil.checkFilePathSanity(path);
		if(TPConstants.TrustPoolErrorCode.TP_OK.equals(errorCode)){
			//Copy the existing "old" CA Cert file to the new file path
			FileUtil.CopyFile(getCAFilePath(), path);
			BundleManager.setCAFilePath(path);
			return;
		}
		
		throw new CallHomeException(TPConstants.getErrorString(errorCode));
	}
	
	/**
	 * Set the flag to indicate to whether allow auto download
	 * @param enable
	 * 	true - enable automatic download
	 * 	false - disable automatic download
	 */
	public void setAutoDownLoadAllowed(boolean enable){
		BundleManager.setAutoDownloadAllowed(enable);
	}
	
	public boolean isAutoDownLoadAllowed(){
		return DBManager.getInstance().getAutoDownloadAllowed();
	}

	/**
	 * This method is used to import private certificate into CA bundle,which is
	 * called by outside
	 * 
	 * @param privateCertificatePath
	 * @throws CallHomeException
	 */

	public void importPrivateCertificate(String privateCertificatePath)
			throws CallHomeException {
		logger.info("Import private certs from :"+privateCertificatePath);
		// Only the path check runs outside the lock. The import itself is serialized with the
		// other bundle operations.
		TPConstants.TrustPoolErrorCode errorCode = FileUtil
				.checkFilePathSanity(privateCertificatePath);

		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {

			throw new CallHomeException(TPConstants.getErrorString(errorCode));
		}
		synchronized (lockObj) {
			errorCode = BundleManager
					.importPrivatePEMIntoBundle(privateCertificatePath);
		}
		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {

			throw new CallHomeException(TPConstants.getErrorString(errorCode));
		}
	}

	/**
	 * This method is used to remove private certificate from CA bundle,which is
	 * called by outside
	 * 
	 * @param privateCertificatePath
	 * @throws CallHomeException
	 */

	public void removePrivateCertificate_old(String privateCertificatePath)
			throws CallHomeException {

		TPConstants.TrustPoolErrorCode errorCode = FileUtil
				.checkFilePathSanity(privateCertificatePath);

		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {

			throw new CallHomeException(TPConstants.getErrorString(errorCode));
		}

		synchronized (lockObj) {
			errorCode = BundleManager.removePrivateFromDB(privateCertificatePath);

			if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {
				throw new CallHomeException(TPConstants.getErrorString(errorCode));
			}

			// With the private path cleared, the bundle is rebuilt from the p7b alone. Passing
			// false lets a missing p7b be re-downloaded instead of failing at once.
			transformAndImportCertificate(false);
		}
	}
	
	/**
	 * New method for File based
	 * This method is used to remove private certificate from CA bundle,which is
	 * called by outside
	 * User can provide their private certs in PEM format to remove some of the certs on the import_private_certs.pem
	 *   
	 * @param privateCertificatePath
	 * @throws CallHomeException
	 */
	
	public void removePrivateCertificate(String privateCertificatePath)
			throws CallHomeException {

		TPConstants.TrustPoolErrorCode errorCode = FileUtil
				.checkFilePathSanity(privateCertificatePath);

		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {

			throw new CallHomeException(TPConstants.getErrorString(errorCode));
		}

		synchronized (lockObj) {
			boolean removeUpdateFlg = CertificateUtil.removePrivateCertFromImportFile(privateCertificatePath);

			// The bundle is rebuilt only when the removal changed the import file.
			if (removeUpdateFlg) {
				transformAndImportCertificate(false);
			}
		}
	}
	
	/**
	 * 
	 * This method is used to transform default downloaded p7b file into pem file, 
	 * and import it into the CA file
	 * 
	 * @throws CallHomeException
	 */

	private void transformAndImportCertificate(boolean afterDwnldFlg) throws CallHomeException {

		File p7bFile = new File(TPConstants.DOWNLOAD_P7B_FILE);
		
		// handleMissP7BFile either leaves a p7b file in place or throws, so the transform below
		// never runs without one.
		if (!p7bFile.exists()) {
			handleMissP7BFile(afterDwnldFlg);
		}
		
		File p7bVerifyFile = new File(TPConstants.CISCO_M1_FILE);
		
		// The verification file is reinstalled on demand, before the transform needs it.
		if (!p7bVerifyFile.exists()) {
			TPConstants.installP7BVerfiyFile();
		}
			

		CertificateTransform transformer = new CertificateTransform();

		Result<String> res = transformer.transformCert();

		if (res.getErrorCode() == TPConstants.TrustPoolErrorCode.TP_OK) {
			logger.info("transformation of certifications is done, start to import them into CA file");

			TPConstants.TrustPoolErrorCode errorCode = BundleManager
					.importAutoDownloadPEMIntoBundle(res.getValue());

			if (TPConstants.TrustPoolErrorCode.TP_OK != errorCode) {

				throw new CallHomeException(
						TPConstants.getErrorString(errorCode));

			}

		} else {
			logger.error("transformation of certifications failed");
			throw new CallHomeException(
					TPConstants.getErrorString(res.getErrorCode()));

		}

	}

	/**
	 * Try to re-download and prepare verify file if p7b file is missing
	 * 
	 * @throws CallHomeException
	 */
	private synchronized void handleMissP7BFile(boolean afterDwnldFlg) throws CallHomeException {
		//This code is for the case after P7B file got downloaded, but now P7B file is missing.
		if(afterDwnldFlg && TPConstants.p7b_file_download_flag && (TPConstants.p7b_file_download_url != null)) {
			String errMsg = String.format("Have download p7b file from %s, but now doesn't exist, please check it.", TPConstants.p7b_file_download_url);
			logger.error(errMsg);
			throw new CallHomeException(errMsg);
		}
		
		// Pre-configured files are installed first so the p7b may be restored without any network
		// access.
		logger.info("handleMissP7BFile start");
		//Install P7B file if missging
		TPConstants.installPreConfigFiles();
		
		//Re-Download if not succ and re-download flag is true
		if(TPConstants.p7b_file_download_flag &&
				(TPConstants.p7b_file_download_url != null)) {
			try {
				// The rate limit is lifted so the recovery download is not refused. The finally
				// block restores it even if the download throws.
				BundleManager.turnOffRateLimit();
				logger.info("re-download miss p7b file from "+TPConstants.p7b_file_download_url);
				autoDownload(TPConstants.p7b_file_download_url, false);
			}catch(Exception e) {
				// Download failures are only logged. Recovery is judged by whether the file exists
				// below.
				logger.error(e);
			}finally {
				BundleManager.turnOnRateLimit();
			}
		}
		
		// The miss flag is recorded whether or not recovery succeeded.
		DBManager.getInstance().setP7BMissFlag();
		File p7bFile = new File(TPConstants.DOWNLOAD_P7B_FILE);
		if (!p7bFile.exists()) {
			logger.error("cannot hanlde p7b file miss case");
			throw new CallHomeException(
					TPConstants.getErrorString(TPConstants.TrustPoolErrorCode.TP_P7B_FILE_NOT_FOUND));

		}
		logger.info("handleMissP7BFile finish");
	}
	
	/**
	 * Return a Array of Certificates that are in the CA Trust Pool as per the
	 * configured path.
	 * 
	 * @return "Collection<? extends Certificate>"
	 * @throws CallHomeException
	 *             - in case of error
	 */
	public Collection<? extends Certificate> getCertsFromTrustPool()
			throws CallHomeException {
		synchronized (lockObj) {
			Collection<? extends Certificate> certs;
			certs = BundleManager.getCertsFromCAFile();

			if (certs.isEmpty()) {
				logger.error("Get empty certs getCertsFromCAFile ");
				// The flag is set only for this rebuild. The finally block resets it even when the
				// rebuild throws.
				CertificateUtil.Unsafe_SigAlg_Check_Flg = true;
				try {
					transformAndImportCertificate(false);
				} finally {
					CertificateUtil.Unsafe_SigAlg_Check_Flg = false;
				}
				// The second read may still be empty and is returned as-is, never null.
				certs = BundleManager.getCertsFromCAFile();
			}

			return certs;
		}
	}

	/**
	 * get CA Store path
	 * 
	 * @return CA Store path
	 */
	public String getCAFilePath(){
		return DBManager.getInstance().getCAFilePath();	
	}
	
	/**
	 * Rebuild the SSL Certs in TrustPool
	 * @throws CallHomeException
	 */
	public void rebuildTrustPoolCerts() throws CallHomeException{
		synchronized (lockObj) 
		{
			logger.info("Rebuild the SSL Certs in TrustooL and update the call_home_ca file");
			CertificateUtil.Unsafe_SigAlg_Check_Flg = true;
			try {
				transformAndImportCertificate(false);
			} finally {
				CertificateUtil.Unsafe_SigAlg_Check_Flg = false;
			}
		}
	}
	
	public void setNonProdSSLCertImportFlg(boolean enableFlg){
		logger.info("set nonProd SSL Cert Imporlt Flag : " + enableFlg);
		synchronized (lockObj) {
			// The bundle is rebuilt only when the flag actually changes. If the rebuild fails, the
			// new flag stays stored and the failure is only logged.
			if(enableFlg != DBManager.getInstance().getNonProdSSLCertImportFlg()){
				DBManager.getInstance().setNonProdSSLCertImportFlg(enableFlg);
				try{
					transformAndImportCertificate(false);
				}catch(CallHomeException e){
					logger.error("Fail to update call_home_ca base on the non-product SSL Cert Import Flag!");
				}
			}
		}
	}
	
	public boolean getNonProdSSLCertImportFlg(){
		return DBManager.getInstance().getNonProdSSLCertImportFlg();
	}

}
