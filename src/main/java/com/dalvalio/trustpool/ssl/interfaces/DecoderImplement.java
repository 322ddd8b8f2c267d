/*
 * Runs the same read, verify and extract pipeline as the abstract decoder, but as one
 * self-contained class. Its Bouncy Castle steps are private static helpers, and the OU value, OID
 * and M1 are taken straight from constants. decodeP7BFile reads the file, calls verifyBundle,
 * parses the bytes again for the signed content and rejects an empty result. verifyBundle stops at
 * the first failing check.
 */
package com.dalvalio.trustpool.ssl.interfaces;

import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class DecoderImplement implements DecoderInterface {

	private static final Logger logger = TPLogger.getLogger();
	
	@Override
	public Result<byte[]> decodeP7BFile(String p7bFilePath) {
		logger.info("start to decode P7B file");
		Result<byte[]> res = FileUtil.readFile(p7bFilePath);
		
		//if the file read is not successful, return immediately
		if(TPConstants.TrustPoolErrorCode.TP_OK!=res.getErrorCode()) {
			// A failed read is returned unchanged and keeps FileUtil's error code.
			logger.error("read file not successfully");
			return res;
		}
				
		byte[] content = res.getValue();
		
		//verify the signature
		try {
			if(!verifyBundle(content)) {
				logger.error("signed data got from downloaded file verification failed");
				// The file bytes remain as the value next to the failure code.
				res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_SIGNATURE_VERIFICATION_FAILED);
				return res;
			}else {
				logger.info("signed data got from downloaded file verification success");
			}
			
			//get the raw content if verification passes
			CMSSignedData signedData = new CMSSignedData(content);
			// The bytes are parsed a second time after verification, and the cast expects the
			// content to be held as a byte array.
			CMSProcessableByteArray processableByteArray = (CMSProcessableByteArray)signedData.getSignedContent();
			logger.info("get content from signed data");
			byte[] rawcontent = (byte[]) processableByteArray.getContent();
			// This replaces the file bytes in the result with the signed content.
			res.setValue(rawcontent);
		} catch (CMSException e) {
			e.printStackTrace();
			TPLogger.logStackTrace(e);
		}
		
		//double check if the ret content is null
		if(null==res.getValue()||res.getValue().length==0) {
			logger.error("no content decoded from P7B file");
			res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_UNKNOWN_ERROR);
		}
		
		return res;
	}

	/*
	 * Verify the bundle: the signer must carry the bundle signing OU and
	 * extension and must be signed by M1.
	 */
	public boolean verifyBundle(byte[] signedDataByte) {

		CMSSignedData signedData = null;
		try {
			// Unparsable input returns false before the provider is registered.
			signedData = new CMSSignedData(signedDataByte);
		} catch (CMSException e) {
			logger.error(e);
			return false;
		}
		// This must precede getSigner, whose verifier and converter ask for the "BC" provider by
		// name. Adding a provider name that is already installed changes nothing.
		Security.addProvider(new BouncyCastleProvider());
		
		boolean success = false;

		X509CertificateHolder signer = getSigner(signedData);
		if (signer == null)
			return success;
		
		// check OU of signer
		if (!checkOUOfSigner(signer)) {
			logger.error("OU value of signer not right");
		//check extension
		}else if (!checkExtensionInSigner(signer)) {
			logger.error("non extension inside the signer is right");
		//verify cert by m1
		} else if (!verifySignerByUsingM1(signer)) {
			logger.error("signer is not signed with M1");
		}else {
			success = true;
		}

		return success;
	}
	
	/**
	 * Only the first signer with a certificate in the store decides the result. An expired
	 * certificate or a signature mismatch returns null at once, a match returns the certificate,
	 * and signers without a certificate are skipped.
	 */
	private static X509CertificateHolder getSigner(CMSSignedData signedData) {
		logger.info("extract signer from signed data");

		Store certs = signedData.getCertificates();
		SignerInformationStore signersInfo = signedData.getSignerInfos();

		Collection<?> signerCerts = signersInfo.getSigners();
		Iterator<?> it = signerCerts.iterator();
		while (it.hasNext()) {
			X509CertificateHolder cert = null;
			SignerInformation signer = (SignerInformation) it.next();

			Collection<?> certCollection = certs.getMatches(signer.getSID());

			if (!certCollection.isEmpty()) {
				Iterator<?> certIt= certCollection.iterator();
				// When several certificates match the signer identifier, only the first one is
				// used.
				cert = (X509CertificateHolder) certIt.next();

				// isValidOn compares the current time with the validity window, so a not-yet-valid
				// certificate also takes the expired branch.
				if (cert.isValidOn(new Date())) {
					try {
						SignerInformationVerifier siv = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
						if (signer.verify(siv)) {
							logger.info("the signature of the CMS bundle is verified using signer successfully");
							return cert;
						}
						
						logger.error("the signature of the CMS bundle doesn't match to the signer");
						return null;
						
					} catch (OperatorCreationException | CMSException
							| CertificateException e) {
						// The exception is only logged, and the loop moves on to the next signer.
						TPLogger.logStackTrace(e);
					}	
				} else {
					logger.error("signer cert is expired");
					return null;
				}
			}
		}
		logger.info("no signer found");
		return null;
	}

	private static boolean checkOUOfSigner(X509CertificateHolder signer) {
		logger.info("start to check OU of signer");
		String ouValueString = "OU=" + TPConstants.ROOT_SIGNER_OU_VALUE;
		// check subject of the signer
		X500Name subject = signer.getSubject();

		if (subject != null) {
			logger.info("find subject" + subject);

			// Substring match on the subject's string form: a subject CN=a,OU=b matches OU=b.
			return subject.toString().contains(ouValueString);
		}
		
		logger.info("couldn't find subject string from signer");
		return false;
	}

	private static boolean checkExtensionInSigner(X509CertificateHolder signer) {
		boolean success = false;
		logger.info("start to check extensions of signer");
		// check extension of the signer
		Extensions exts = signer.getExtensions();
		// All extensions are scanned without an early exit, and one parsed value whose text
		// contains the OID is enough for true.
		for (ASN1ObjectIdentifier ext : exts.getExtensionOIDs()) {
			String value = exts.getExtension(ext).getParsedValue().toString();
			if (value.contains(TPConstants.CISCO_PKI_OID)) {
				logger.info("found the right extension");
				success = true;
			}
		}

		return success;
	}

	private static boolean verifySignerByUsingM1(X509CertificateHolder signer) {
		logger.info("start to verify signer by using M1");
		try {
			// Converting to a JCA certificate makes the JDK verify method available for the check
			// against M1's public key.
			X509Certificate signerCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(signer);
			X509Certificate m1 = CertificateUtil.getM1();
			try {
				// This throws for an expired or a not-yet-valid M1; both cases are logged as
				// expired and give false.
				m1.checkValidity();
			} catch (Exception e) {
				logger.error("M1 is expired");
				TPLogger.logStackTrace(e);
				return false;
			}
			// This throws when M1's key does not validate the signature, and the outer catch turns
			// that into false. Reaching true means no exception was raised.
			signerCert.verify(m1.getPublicKey());

			return true;

		} catch (Exception e) {
			TPLogger.logStackTrace(e);
			return false;
		}
	}
}
