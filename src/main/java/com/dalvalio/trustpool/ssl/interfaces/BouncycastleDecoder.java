/*
 * Supplies the abstract pipeline's steps with Bouncy Castle CMS and certificate classes. The
 * bundle is parsed into CMSSignedData once for verification and again for content extraction.
 * getSigner returns an X509CertificateHolder that each check casts back, so the Objects passed
 * between steps must come from this class. Failures are logged and become null or false instead of
 * being thrown.
 */
package com.dalvalio.trustpool.ssl.interfaces;

import com.dalvalio.trustpool.utils.TPLogger;

import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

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

public class BouncycastleDecoder extends AbstractDecoder {
	
	public byte[] getRawContent(byte[] signedDataByte){
		try {
			// The bytes are parsed afresh instead of reusing the verification parse. Any failure,
			// including content that is not a CMSProcessableByteArray, is caught and yields null,
			// which the pipeline reports as TP_UNKNOWN_ERROR.
			CMSSignedData signedData = new CMSSignedData(signedDataByte);
			CMSProcessableByteArray processableByteArray = (CMSProcessableByteArray)signedData.getSignedContent();
			logger.info("get content from signed data");
			byte[] rawcontent = (byte[]) processableByteArray.getContent();
			return rawcontent;
		} catch (Exception e) {
			logger.error(e);
		}
		
		return null;
	}

	/**
	 * A new provider is built on each call, and verifyBundle registers it so the "BC" name used
	 * below resolves.
	 */
	public Provider getSecurityProvider(){
		return new BouncyCastleProvider();
	}
	
	public Object getSignedData(byte[] signedDataByte){
		logger.info("get signed data");
		 
		CMSSignedData signedData = null;
		try {
			 signedData = new CMSSignedData(signedDataByte);
		} catch (CMSException e) {
			logger.error(e);
			signedData = null;
		}	
		return signedData;
	}
	
	public Object getSigner(Object signedDataObj) {
		logger.info("extract signer from signed data");

		CMSSignedData signedData = (CMSSignedData)signedDataObj;
		
		Store certs = signedData.getCertificates();
		SignerInformationStore signersInfo = signedData.getSignerInfos();

		Collection<?> signerCerts = signersInfo.getSigners();
		Iterator<?> it = signerCerts.iterator();
		// Only the first signer that has a certificate in the store decides the outcome. An
		// expired certificate or a signature mismatch returns null at once, a match returns the
		// certificate, and signers without a certificate are skipped.
		while (it.hasNext()) {
			X509CertificateHolder cert = null;
			SignerInformation signer = (SignerInformation) it.next();

			Collection<?> certCollection = certs.getMatches(signer.getSID());

			if (!certCollection.isEmpty()) {
				Iterator<?> certIt= certCollection.iterator();
				cert = (X509CertificateHolder) certIt.next();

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
						// A builder or verification exception does not end the loop, so the next
						// signer is tried.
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

	public boolean checkOUOfSigner(Object signerObj, String ouValueString){
		 X509CertificateHolder signer = (X509CertificateHolder)signerObj;
		logger.info("start to check OU of signer");
		// check subject of the signer
		X500Name subject = signer.getSubject();

		if (subject != null) {
			logger.info("find subject" + subject);

			// This is a substring test on the subject's string form: a subject CN=a,OU=b with
			// argument OU=b gives true.
			return subject.toString().contains(ouValueString);
		}
		
		logger.info("couldn't find subject string from signer");
		return false;
	}

	public boolean checkExtensionInSigner(Object signerObj, String ciscoPkiOid) {
        X509CertificateHolder signer = (X509CertificateHolder)signerObj;
		
		boolean success = false;
		logger.info("start to check extensions of signer");
		// check extension of the signer
		Extensions exts = signer.getExtensions();
		// Every extension is scanned without an early exit. The result is true if the string form
		// of any parsed value contains the OID text.
		for (ASN1ObjectIdentifier ext : exts.getExtensionOIDs()) {
			String value = exts.getExtension(ext).getParsedValue().toString();
			if (value.contains(ciscoPkiOid)) {
				logger.info("found the right extension");
				success = true;
			}
		}

		return success;
	}

	public boolean verifySignerByUsingM1(Object signerObj, X509Certificate m1) {
		logger.info("start to verify signer by using M1");
        X509CertificateHolder signer = (X509CertificateHolder)signerObj;
		try {
			// The holder is converted to a JCA certificate so the JDK verify method can check its
			// signature against M1's public key.
			X509Certificate signerCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(signer);
			try {
				// checkValidity also throws for a not-yet-valid M1, which is still logged as
				// expired.
				m1.checkValidity();
			} catch (Exception e) {
				logger.error("M1 is expired");
				TPLogger.logStackTrace(e);
				return false;
			}
			// verify throws on a bad signature, so reaching the return means M1's key validated
			// the signer. The outer catch turns any failure into false.
			signerCert.verify(m1.getPublicKey());

			return true;

		} catch (Exception e) {
			TPLogger.logStackTrace(e);
			return false;
		}
	}
}
