/*
 * Fixes a decode-and-verify pipeline over a CMS-signed P7B bundle and leaves the library-specific
 * steps to subclasses. decodeP7BFile reads the file, runs verifyBundle, then extracts the signed
 * content. verifyBundle parses the bytes, registers the subclass's provider, picks a signer and
 * applies three checks. Both pipeline methods are final, so a subclass supplies only the abstract
 * steps and gets its own parsed and signer objects back as plain Objects.
 */
package com.dalvalio.trustpool.ssl.interfaces;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public abstract class AbstractDecoder implements DecoderInterface {

	protected static final Logger logger = TPLogger.getLogger();

	@Override
	public final Result<byte[]> decodeP7BFile(String p7bFilePath) {
		logger.info("start to decode P7B file");
		Result<byte[]> res = FileUtil.readFile(p7bFilePath);

		// if the file read is not successful, return immediately
		if (TPConstants.TrustPoolErrorCode.TP_OK != res.getErrorCode()) {
			logger.error("read file not successfully");
			return res;
		}

		byte[] content = res.getValue();

		// verify the signature.
		if (!verifyBundle(content)) {
			logger.error("signed data got from downloaded file verification failed");
			// The result keeps the raw file bytes as its value next to the failure code.
			res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_SIGNATURE_VERIFICATION_FAILED);
			return res;
		} else
			logger.info("signed data got from downloaded file verification success");

		byte[] rawcontent = getRawContent(content);
		
		res.setValue(rawcontent);

		// A null or empty extraction becomes TP_UNKNOWN_ERROR, and the value has already been
		// overwritten by then.
		if (null == res.getValue() || res.getValue().length == 0) {
			logger.error("no content decoded from P7B file");
			res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_UNKNOWN_ERROR);
		}

		return res;
	}

	
	@Override
	public final boolean verifyBundle(byte[] signedDataByte) {
		logger.info("start to verify Bundle P7B");
		boolean success = false;

		Object signedData = getSignedData(signedDataByte);
		if (signedData == null)
			return success;
		
		// This is registered before getSigner because a subclass may look the provider up by name.
		// addProvider leaves the list unchanged when a provider of that name is already installed.
		Security.addProvider(getSecurityProvider());

		Object signer = getSigner(signedData);
		if (signer == null)
			return success;
		
		// The else-if chain stops at the first failing check, so each later check runs only on a
		// signer that passed the earlier ones. The prefix makes the subclass look for the
		// attribute form, for example OU=value.
		if (!checkOUOfSigner(signer, "OU=" + TPConstants.ROOT_SIGNER_OU_VALUE)) {
			logger.error("OU value of signer not right");
		} else if (!checkExtensionInSigner(signer, TPConstants.CISCO_PKI_OID)) {
			logger.error("non extension inside the signer is right");
		} else if (!verifySignerByUsingM1(signer, CertificateUtil.getM1())) {
			logger.error("signer is not signed with M1");
		} else {
			success = true;
		}

		return success;
	}
	
	public abstract Object getSignedData(byte[] signedDataByte);
	
	public abstract Provider getSecurityProvider();
	
	public abstract Object getSigner(Object signedData);
	
	public abstract boolean checkOUOfSigner(Object signer, String ouValueString);
	
	public abstract boolean checkExtensionInSigner(Object signer, String ciscoPkiOid);
	
	public abstract boolean verifySignerByUsingM1(Object signer, X509Certificate m1);
	
	public abstract byte[] getRawContent(byte[] signedDataByte);
}
