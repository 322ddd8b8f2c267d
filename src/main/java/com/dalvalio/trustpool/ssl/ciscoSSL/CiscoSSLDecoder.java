/*
 * Implements the decoder interface by handing P7B decoding entirely to the native wrapper with the
 * fixed M1 file path, and turning any thrown exception into an error code on the result.
 */
package com.dalvalio.trustpool.ssl.ciscoSSL;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.ssl.interfaces.DecoderInterface;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import org.apache.log4j.Logger;

public class CiscoSSLDecoder implements DecoderInterface {

	protected static final Logger logger = TPLogger.getLogger();

	@Override
	public Result<byte[]> decodeP7BFile(String p7bFilePath) {
		logger.info("Begin to decode P7B file : "+p7bFilePath);
		Result<byte[]> res = Result.generateSuccessResult(null);

		CiscoSSLDecodeP7BJNI ciscosslJNIDecoder = new CiscoSSLDecodeP7BJNI();
		try {
			// A null from the native call is stored as is; only a thrown exception sets an error
			// code, and the value then stays null.
			res.setValue(ciscosslJNIDecoder.decodeP7BFileWithCiscoSSL(p7bFilePath, TPConstants.CISCO_M1_FILE));
			logger.info("Finish to decode P7B file : "+p7bFilePath);
		} catch (Exception e) {
			logger.error(e);
			res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_FAIL_TO_DECODE_P7B_WITH_CISCOSSL_JNI);
		}

		return res;
	}
	
	@Override
	public boolean verifyBundle(byte[] signedDataByte) {
		return true;
	}

}
