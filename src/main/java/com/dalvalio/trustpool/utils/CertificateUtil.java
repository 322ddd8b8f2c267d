/*
 * Loads X.509 certificates from files, byte arrays or a classpath resource, turns collections back
 * into concatenated PEM text, and checks or compares single certificates. getCertsFromFile and
 * formatCertificateString form a round trip that removePrivateCertFromImportFile relies on: it
 * parses the private import file, drops the certificates that match a second file, and writes the
 * rest back as PEM through FileUtil. The static flag Unsafe_SigAlg_Check_Flg is shared state.
 * While it is false, isUnsafeSigAlgMatch matches nothing; once it is set, formatCertificateString
 * leaves out every matching certificate. Failures are logged and reported as null or false rather
 * than thrown.
 */
package com.dalvalio.trustpool.utils;

import static com.dalvalio.trustpool.constant.TPConstants.getErrorString;
import static com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode.*;
import static com.dalvalio.trustpool.utils.TPLogger.logStackTrace;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class CertificateUtil {
	/**
	 * The armor lines each end with a newline, so PEM blocks can be appended directly after one
	 * another.
	 */
	private static String prefix = "-----BEGIN CERTIFICATE-----\n";
	private static String suffix = "-----END CERTIFICATE-----\n";
	/**
	 * The Base64 body is wrapped at this width.
	 */
	private static int numberOfCharPerLine = 64;
	private static final Logger logger = TPLogger.getLogger();

	/**
	 * Here is the entrypoint of Unsafe Certificate Signature Algorithm
	 * Validation.
	 */
	public static boolean Unsafe_SigAlg_Check_Flg = false;
	/**
	 * Each entry is matched as a lowercase substring of the signature algorithm name, so "md2"
	 * catches a name such as MD2withRSA.
	 */
	private static String Unsafe_SigAlg_Names[] = { "md2" };

	/**
	 * Accepts only paths that checkFilePathSanity classifies as an absolute or relative file. A
	 * blank, overlong or trailing-slash directory path, a missing file, or content that cannot be
	 * parsed yields null.
	 */
	public static Collection<? extends Certificate> getCertsFromFile(String filePath) {
		logger.info("start to get certs from file:" + filePath);
		TrustPoolErrorCode errorCode = FileUtil.checkFilePathSanity(filePath);
		// TP_OK is the code checkFilePathSanity gives an absolute file path, so these two codes
		// let files through but not directories.
		if (!(TP_OK == errorCode || TP_FILE_PATH_RELATIVE_FILE == errorCode)) {
			logger.error("file path is illegal");
			logger.error("error code: " + getErrorString(errorCode));
			return null;
		}
		File caFile = new File(filePath);
		if (!caFile.exists()) {
			logger.error("Certificate file doesn't exist");
			return null;
		}
		try {
			FileInputStream inputStream = new FileInputStream(caFile);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certs = cf.generateCertificates(inputStream);
			logger.info("finish get certs from " + filePath);
			return certs;
		} catch (CertificateException e) {
			// ca file can not Parse
			logger.error(e);
			logStackTrace(e);
		} catch (FileNotFoundException e) {
			logger.error(e);
			logStackTrace(e);
		}
		return null;
	}

	/**
	 * Null or zero-length input returns null before any parsing, and a parse failure also returns
	 * null.
	 */
	public static Collection<? extends Certificate> getCertsFromBytes(byte[] content) {
		if (null == content || content.length == 0) {
			logger.error("content is empty");
			return null;
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			logger.info("start to get certificates from byte[]");
			Collection<? extends Certificate> certs = cf.generateCertificates(inputStream);
			return certs;
		} catch (CertificateException e) {
			// content can not be parsed
			e.printStackTrace();
			logStackTrace(e);
			return null;
		}
	}

	/**
	 * Returns true only when the flag is on and the lowercased signature algorithm name contains a
	 * listed name. A null certificate or a blank name never matches.
	 */
	public static boolean isUnsafeSigAlgMatch(X509Certificate cert) {
		if (!Unsafe_SigAlg_Check_Flg) {
			return false;
		}
		if (cert == null) {
			return false;
		}
		String sigAlgName = cert.getSigAlgName();
		if (sigAlgName == null || "".equals(sigAlgName.trim())) {
			return false;
		}
		sigAlgName = sigAlgName.toLowerCase();
		for (String unsafeSigAlgName : Unsafe_SigAlg_Names) {
			if (sigAlgName.indexOf(unsafeSigAlgName) >= 0) {
				logger.info(String.format("remove cert %s for it's signed with unsafe algorithm %s",
						cert.getSubjectX500Principal().getName(),
						unsafeSigAlgName));
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one PEM block per certificate in iteration order and skips those that
	 * isUnsafeSigAlgMatch flags. An empty collection yields an empty string. An encoding failure
	 * on any certificate throws away the text built so far and returns null. Every element must be
	 * an X509Certificate, or the cast throws ClassCastException.
	 */
	public static String formatCertificateString(Collection<? extends Certificate> certs) {
		StringBuilder builder = new StringBuilder();
		for (Iterator<? extends Certificate> iterator = certs.iterator(); iterator.hasNext();) {
			X509Certificate cert = (X509Certificate) iterator.next();
			if (isUnsafeSigAlgMatch(cert)) {
				continue;
			}
			String encodedData = null;
			try {
				encodedData = DatatypeConverter.printBase64Binary(cert.getEncoded());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
				logStackTrace(e);
				return null;
			}
			char[] cs = encodedData.toCharArray();
			int length = cs.length;
			builder.append(prefix);
			// Example: a 1400-character Base64 body gives 21 full lines of 64 characters (1344 in
			// total). At offset 1344 the value 1400-1344-64 is negative, so the last 56 characters
			// are copied as the final line.
			for (int offset = 0; offset < length; offset += numberOfCharPerLine) {
				int copyLength = (length - offset - numberOfCharPerLine > 0) ? numberOfCharPerLine
						: (length - offset);
				builder.append(cs, offset, copyLength);
				builder.append('\n');
			}
			builder.append(suffix);
		}
		return builder.toString();
	}

	/**
	 * Returns the first certificate in the classpath resource named by a TPConstants constant, or
	 * null if the resource holds none or cannot be parsed.
	 */
	public static X509Certificate getM1() {
		try {
			InputStream inputStream = TPConstants.class.getClassLoader()
					.getResourceAsStream(TPConstants.CISCO_M1_FILE_NAME);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certs = cf.generateCertificates(inputStream);
			if (certs.isEmpty()) {
				return null;
			} else {
				return (X509Certificate) certs.iterator().next();
			}
		} catch (CertificateException e) {
			// ca file can not Parse
			e.printStackTrace();
			logStackTrace(e);
			return null;
		}
	}

	/**
	 * Delegates to Certificate.equals, which compares the encoded forms;
	 * removePrivateCertFromImportFile uses this to match certificates.
	 */
	public static boolean compareCertificates(X509Certificate c1, X509Certificate c2) {
		boolean rlt = true;
		try {
			rlt = c1.equals(c2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rlt;
	}

	/**
	 * Two certificates count as equal only when their serial numbers match and both carry issuer
	 * unique IDs with identical bits. If either one lacks that optional field, the result is false
	 * even for the same certificate.
	 */
	public static boolean compareCertificates_old(X509Certificate c1, X509Certificate c2) {
		BigInteger sn1 = c1.getSerialNumber();
		boolean[] issuerID1 = c1.getIssuerUniqueID();
		BigInteger sn2 = c2.getSerialNumber();
		boolean[] issuerID2 = c2.getIssuerUniqueID();
		if (sn1.equals(sn2)) {
			if (null != issuerID1 && null != issuerID2) {
				if (issuerID1.length == issuerID2.length) {
					for (int i = 0; i < issuerID1.length; i++) {
						if (issuerID1[i] != issuerID2[i]) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Rejects a certificate that is outside its validity period at the current time. Otherwise it
	 * is accepted if its subject DN string is non-empty or, failing that, if it has at least one
	 * subject alternative name.
	 */
	public static boolean validateCertificate(X509Certificate cert) {
		String SubjectName = cert.getSubjectX500Principal().getName();
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e1) {
			logger.error("the certificate expired: " + SubjectName);
			return false;
		} catch (CertificateNotYetValidException e1) {
			logger.error("the certificate doesn't valid just yet: " + SubjectName);
			return false;
		}
		try {
			// a certificate needs either a subject name or subject alternative names
			if (!"".equals(SubjectName)) {
				return true;
			}
			if (cert.getSubjectAlternativeNames() != null && !cert.getSubjectAlternativeNames().isEmpty()) {
				return true;
			}
		} catch (CertificateParsingException e) {
			logger.error(e);
			logger.error("fail to decode the extension of certificate: " + SubjectName);
			return false;
		}
		return false;
	}

	/**
	 * Returns true only when the import file changed. Both files are parsed, and each import-file
	 * certificate that equals any certificate from privateCertPath is dropped. If nothing was
	 * dropped, the file is left alone. Otherwise the file is deleted and rewritten with the
	 * remaining certificates. The delete is needed because writePrivatePEMToImportFile appends.
	 * Example: the import file holds A, B and C and the removal file holds B, so A and C are
	 * rewritten and true is returned.
	 */
	public static boolean removePrivateCertFromImportFile(String privateCertPath) {
		// The unchecked cast holds because the X.509 factory produces X509Certificate instances.
		Collection<X509Certificate> removeCerts = (Collection<X509Certificate>) CertificateUtil
				.getCertsFromFile(privateCertPath);
		if (removeCerts == null || removeCerts.size() == 0) {
			return false;
		}
		Collection<X509Certificate> prePrivateCerts = (Collection<X509Certificate>) CertificateUtil
				.getCertsFromFile(DBConstants.IMPORT_PRIVATE_CERTS_FILE_PATH);
		if (prePrivateCerts != null && prePrivateCerts.size() != 0) {
			Collection<X509Certificate> newPrivateCerts = new ArrayList<X509Certificate>();
			for (X509Certificate preCert : prePrivateCerts) {
				boolean existFlg = false;
				for (X509Certificate removeCert : removeCerts) {
					if (CertificateUtil.compareCertificates(removeCert, preCert)) {
						existFlg = true;
						break;
					}
				}
				if (!existFlg) {
					newPrivateCerts.add(preCert);
				}
			}
			if (newPrivateCerts.size() == prePrivateCerts.size()) {
				return false;
			} else {
				File import_private_certs_file = new File(DBConstants.IMPORT_PRIVATE_CERTS_FILE_PATH);
				if (import_private_certs_file.exists()) {
					import_private_certs_file.delete();
				}
				// When every certificate was removed, the file stays deleted instead of being
				// written empty.
				if (newPrivateCerts.size() > 0) {
					// While the unsafe-algorithm flag is on, matching survivors are also left out
					// of the rewritten file.
					String newCertsString = formatCertificateString(newPrivateCerts);
					FileUtil.writePrivatePEMToImportFile(newCertsString);
				}
				return true;
			}
		}
		return false;
	}

	public static void main(String args[]) {
		getCertsFromFile("/tmp/gch/call_home_ca");
	}

}
