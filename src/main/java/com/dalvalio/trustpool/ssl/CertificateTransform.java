/*
 * Decodes the downloaded P7B bundle and turns its certificates into one PEM string wrapped in a
 * Result. transformCert decodes the file through the decoder factory. If decoding fails, it can
 * mark the last database download as failed, then reinstalls the pre-included P7B and decodes once
 * more. Successful bytes go to convertToPEM, which parses them with CertificateUtil and formats
 * the PEM text.
 */
package com.dalvalio.trustpool.ssl;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.db.DBManager;
import com.dalvalio.trustpool.ssl.interfaces.DecoderFactory;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CertificateTransform {

    private static final Logger logger = TPLogger.getLogger();

    /**
     * convert P7B file bytes to PEM formatted certificate
     * @param content
     *            P7B binary file content
     * @return A Result object that contains the PEM string
     */
    public Result<String> convertToPEM(byte[] content) {
        // The result starts successful with a null value; each failure branch only overwrites the
        // error code, so failures keep a null value.
        Result<String> res = Result.generateSuccessResult(null);

        if (null == content || content.length == 0) {
            res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_UNKNOWN_ERROR);
            logger.error("empty content");
            return res;
        } else {
            Collection<? extends Certificate> certs = CertificateUtil.getCertsFromBytes(content);

            // Unparseable bytes give a null collection; the result then carries TP_UNKNOWN_ERROR
            // rather than an empty PEM string.
            if (null == certs) {
                res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_UNKNOWN_ERROR);
                return res;
            }
            res.setValue(CertificateUtil.formatCertificateString(certs));
            return res;
        }
    }

    public Result<String> transformCert() throws CallHomeException {

        Result<byte[]> res = DecoderFactory.getInstance().decodeP7BFile(TPConstants.DOWNLOAD_P7B_FILE);

	boolean reInstallFlg = false;
	// The database entry is marked failed only when decoding failed, the in-process flag records a
	// successful download, and the database also says success. Clearing the flag afterwards keeps
	// a later call from marking it again.
	if (TPConstants.TrustPoolErrorCode.TP_OK != res.getErrorCode() && TPConstants.p7b_file_download_flag && DBManager.getInstance().getLastDownloadState() ) {
		logger.error("Fail to decode ios_core.P7B file, so need to mark the last download state from success to Fail!!!");
		DBManager.getInstance().markLastDownloadFail();
		TPConstants.p7b_file_download_flag = false;
	}

        // The loop runs at most twice. The first failure reinstalls the bundled file and decodes
        // again; if that decode also fails, it returns the second error code.
        while (TPConstants.TrustPoolErrorCode.TP_OK != res.getErrorCode()) {
		if (reInstallFlg) {
			return Result.generateUnSuccessResult(res.getErrorCode());
		}
		else {
			logger.error("Fail to decode ios_core.P7B file, so need to Re-install the pre-included ios_core.P7B file!!!");
			TPConstants.reInstallPreP7BFile();
                	res = DecoderFactory.getInstance().decodeP7BFile(TPConstants.DOWNLOAD_P7B_FILE);
			reInstallFlg = true;
		}
        }

        logger.info("start to convert to PEM format");
        return convertToPEM(res.getValue());
    }
    public static void main(String[] args) throws Exception {

        // Decodes the downloaded file and discards the Result.
        DecoderFactory.getInstance().decodeP7BFile(TPConstants.DOWNLOAD_P7B_FILE);
    }
}
