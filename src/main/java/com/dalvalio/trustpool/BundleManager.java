/*
 * Static helpers that keep the CA bundle up to date and decide whether an auto download may run.
 * importAutoDownloadPEMIntoBundle writes the downloaded content first. It then layers in private
 * certificates from the path stored in DBManager, and the non-production SSL list when that flag
 * is set. The DBManager singleton holds the shared state: private path, CA file path, allow flag
 * and rate-limit status. The static rate-limit flag can make the rate-limit check always pass.
 */
package com.dalvalio.trustpool;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.db.DBManager;
import com.dalvalio.trustpool.ssl.CertificateVerifier;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class BundleManager {
	private static final Logger logger = TPLogger.getLogger();
	private static DBManager dbManager = DBManager.getInstance();

	//Open or Close Rate limitation
	private static boolean rateLimit_enable_flag = true;
	/**
	 * While the flag is false, isRateLimitHit returns false without asking the database, so any
	 * caller that turns it off must call turnOnRateLimit afterwards.
	 */
	public static void turnOffRateLimit() {
		rateLimit_enable_flag = false;
	}
	
	public static void turnOnRateLimit() {
		rateLimit_enable_flag = true;
	}
	
	
	/**
	 * import certificates from auto download file
	 * 
	 * @param formatedContent
	 * @return
	 */
	protected static TPConstants.TrustPoolErrorCode importAutoDownloadPEMIntoBundle(
			String formatedContent) {

		TPConstants.TrustPoolErrorCode errorCode;
		// The downloaded content is written first; if that fails, neither the private nor the
		// non-product imports run, and the write's own error code is returned.
		errorCode = FileUtil.writeAutoDownLoadToFile(formatedContent);
		if (errorCode == TPConstants.TrustPoolErrorCode.TP_OK) {
			logger.info("success to import auto download pem to bundle");

			// The sanity result picks the branch: TP_OK imports private certs, TP_FILE_PATH_BLANK
			// skips them, and any other code is only logged. In every case the method goes on to
			// the non-product step.
			errorCode = FileUtil.checkFilePathSanity(dbManager
					.getPrivateCertPath());
			if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK

			&& TPConstants.TrustPoolErrorCode.TP_FILE_PATH_BLANK != errorCode) {
				logger.info(errorCode);
				logger.info(TPConstants.getErrorString(errorCode));

				logger.info("no private certificates need to be imported...");
			}else{
				
				// A blank path also lands in this else branch but fails this test, so nothing is
				// imported for it.
				if(TPConstants.TrustPoolErrorCode.TP_OK == errorCode){
					logger.info("try to import private certificates...");
					errorCode = importPrivatePEMIntoBundle();
					if(!TPConstants.TrustPoolErrorCode.TP_OK.equals(errorCode)){
						// Any private-import failure collapses into this single code; the specific
						// cause is only visible in the callee's log.
						return TPConstants.TrustPoolErrorCode.TP_AUTO_DOWNLOAD_IMPORT_PRIVATE_CERT_FAILED;
					}
				}				
			}
            
            // This step runs even when the private path was invalid and skipped above.
            if(DBManager.getInstance().getNonProdSSLCertImportFlg()){
				logger.info("try to import non-product SSL Cert list...");
				errorCode = importNonProdSSLCerts();					
				if(!TPConstants.TrustPoolErrorCode.TP_OK.equals(errorCode)){
					return TPConstants.TrustPoolErrorCode.TP_IMPORT_NON_PRODUCT_SSL_CERTS;
				}
            }
			
			// Example: download written OK, private path blank, non-product flag false gives
			// TP_OK.
			return TPConstants.TrustPoolErrorCode.TP_OK;
		}

		logger.info(errorCode);
		logger.info(TPConstants.getErrorString(errorCode));
		logger.info("failed to import auto download pem to bundle");
		
		return errorCode;

	}
	/**
	 * Import the private certificates to internal bundle 
	 * @return
	 */
	private static TPConstants.TrustPoolErrorCode importPrivatePEMIntoBundle() {
		logger.info("start to import private certificates");
		// The stored path is the one importPrivatePEMIntoBundle(String) points at the import file,
		// so private certificates are re-applied after each download.
		String privatePEMPath = dbManager.getPrivateCertPath();
		TPConstants.TrustPoolErrorCode errorCode = FileUtil
				.checkFilePathSanity(privatePEMPath);
		if (TPConstants.TrustPoolErrorCode.TP_OK != errorCode) {

			logger.info(errorCode);
			logger.info(TPConstants.getErrorString(errorCode));

			logger.info("no legal private path");
			return errorCode;

		}
		// verifyPEM returns a code and a value; the value is written only when the code is TP_OK.
		Result<String> pemVerify = CertificateVerifier
				.verifyPEM(privatePEMPath);

		errorCode = pemVerify.getErrorCode();
		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {
			logger.error("failed to import private PEM certificate...");
			return errorCode;
		}

		return FileUtil.writePrivatePEMToFile(pemVerify.getValue());
	}
	
	/**
	 * Import the non-product SSL certificates list into the CA file
	 * @return
	 */
	private static TPConstants.TrustPoolErrorCode importNonProdSSLCerts() {
		logger.info("start to import non-product SSL certificates List");
		TPConstants.TrustPoolErrorCode errorCode = FileUtil.checkFilePathSanity(TPConstants.NONPROD_SSL_CERT_LIST_FILE);
		if (TPConstants.TrustPoolErrorCode.TP_OK != errorCode) {
			logger.info(errorCode);
			logger.info(TPConstants.getErrorString(errorCode));
			logger.info("Invalid Non-Product SSL Cert List File path");
			return errorCode;
		}
		Result<String> pemVerify = CertificateVerifier.verifyPEM(TPConstants.NONPROD_SSL_CERT_LIST_FILE);
		errorCode = pemVerify.getErrorCode();
		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {
			logger.error("failed to import Non-Product SSL Cert List...");
			return errorCode;
		}
		// Unlike private certificates, the verified list goes through writePEMToFile with the
		// configured CA file path.
		String caFilePath = DBManager.getInstance().getCAFilePath();
		//Write the final cert into the call_home_ca file
		return FileUtil.writePEMToFile(pemVerify.getValue(), caFilePath);
	}	
	

	/**
	 * append the private certificates to the import private file,
	 * then import them into call_home_ca bundle
	 * 
	 * 
	 * @param privateCertificatePath
	 * @return
	 */
	protected static TPConstants.TrustPoolErrorCode importPrivatePEMIntoBundle(String privateCertificatePath) {

		// The steps run in order: verify, append to the import file, write into the bundle, then
		// repoint the DB path. An early failure returns before the DB path changes, though a
		// bundle-write failure leaves the import file already appended.
		Result<String> pemVerify = CertificateVerifier
				.verifyPEM(privateCertificatePath);
		TPConstants.TrustPoolErrorCode errorCode = pemVerify.getErrorCode();
		if (errorCode != TPConstants.TrustPoolErrorCode.TP_OK) {
			logger.error("failed to import private PEM certificate...cause"
					+ errorCode);

			return errorCode;
		}
		// append
		errorCode = FileUtil
				.writePrivatePEMToImportFile(pemVerify.getValue());
		if(!TPConstants.TrustPoolErrorCode.TP_OK.equals(errorCode)){
			logger.error("failed to write private PEM into import private file : " + errorCode);
			return errorCode;
		}
		errorCode = FileUtil
				.writePrivatePEMToFile(pemVerify.getValue());
		if (!TPConstants.TrustPoolErrorCode.TP_OK.equals(errorCode)) {
			logger.error("failed to wreite private PEM into call_home_ca file : " + errorCode);
			return errorCode;
		}
		// From now on, the auto-download path reads private certificates from the import file, not
		// from the caller's path.
		dbManager.setPrivateCertPath(DBConstants.IMPORT_PRIVATE_CERTS_FILE_PATH);
		return errorCode;
	}

	/**
	 * remove given private path from DB
	 * 
	 * @param filePath
	 * @return
	 */
	protected static TPConstants.TrustPoolErrorCode removePrivateFromDB(
			String filePath) {

		String privateCertPath = dbManager.getPrivateCertPath();

		// Only an exact string match with the stored path is accepted; a null filePath throws
		// NullPointerException here.
		if (!filePath.equals(privateCertPath)) {
			logger.error("failed to remove private PEM certificate...");
			return TPConstants.TrustPoolErrorCode.TP_FILE_PATH_WRONG;

		}
		// Only the stored path is cleared; the CA bundle itself is not rewritten by this method.
		dbManager.setPrivateCertPath(null);

		logger.info("success to remove private PEM certificate...");

		return TPConstants.TrustPoolErrorCode.TP_OK;

	}
	/**
	 * Check whether the auto download can be done
	 * 1. auto download is allowed
	 * 2. rate limit is not hitted
	 * 
	 * @return TP_OK if it is allowed, otherwise the error code
	 * 			telling why it is not allowed
	 */
	protected static TPConstants.TrustPoolErrorCode canAutoDownloadPerformed() {

		// The allow flag is checked before the rate limit, so a disabled download reports
		// NOT_ALLOWED even when the limit is also hit.
		if (!isAutoDownloadAllowed()) {
			logger.error("auto download is not allowed...");

			return TPConstants.TrustPoolErrorCode.TP_AUTO_DOWNLOAD_NOT_ALLOWED;
		}

		if (isRateLimitHit()) {
			logger.error("rate limit is hit...");
			return TPConstants.TrustPoolErrorCode.TP_AUTO_DOWNLOAD_RATE_LIMIT_HIT;
		}

		logger.info("auto download can be performed");
		return TPConstants.TrustPoolErrorCode.TP_OK;

	}

	private static boolean isRateLimitHit() {
		// Example: flag true and DB reports hit gives true; flag false gives false whatever the DB
		// says.
		return rateLimit_enable_flag ? dbManager.getIsRateLimitHit() : false;
	}

	private static boolean isAutoDownloadAllowed() {
		return dbManager.getAutoDownloadAllowed();
	}

	/**  
	 * Enable or disable the auto download
	 * @param enableFlg
	 */
	protected static void setAutoDownloadAllowed(boolean enableFlg) {

		dbManager.setAutoDownloadAllowed(enableFlg);
	}

	
	
	/**
	 * Return a collection of CA certificates in a bundle
	 * @return
	 */
	public static Collection<? extends Certificate> getCertsFromCAFile() {
		logger.info("start to get certs from CA file");

		String caFilePath = dbManager.getCAFilePath();
		Collection<? extends Certificate> certs = CertificateUtil
				.getCertsFromFile(caFilePath);

		// A null or empty result becomes an empty list, so callers can test isEmpty without a null
		// check, as getCertsFromTrustPool does before rebuilding.
		if (null == certs || certs.isEmpty()) {

			logger.error("no certificates got from file");

			certs = new ArrayList<Certificate>();
		}

		return certs;
	}
	
	/**
	 * Set the CA bundle file path in database
	 * @param CAFilepath - Input File path for CA Bundle location
	 */
	protected static void setCAFilePath(String CAFilepath) {
		logger.info("start to set CA file path");
		// Only the stored path changes here; copying existing certificates to the new location is
		// left to the caller.
		dbManager.setCAFilePath(CAFilepath);
	}
}
