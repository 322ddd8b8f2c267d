/*
 * Reads certificates from a PEM file and keeps only those that are self-signed, currently valid
 * and absent from the built-in CA bundle. The kept certificates are re-encoded as one PEM string
 * in a successful Result. A blank path gives TP_FILE_NOT_FOUND. An unreadable or empty file, or a
 * file whose certificates all fail the checks, gives a successful Result whose value is an empty
 * string.
 */
package com.dalvalio.trustpool.ssl;

import com.dalvalio.trustpool.BundleManager;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.ssl.interfaces.DecoderFactory;
import com.dalvalio.trustpool.utils.CertificateUtil;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.Result;
import com.dalvalio.trustpool.utils.TPLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CertificateVerifier {

    private static final Logger logger = TPLogger.getLogger();

    public static Result<String> verifyPEM(String PEMPath) {

        Result<String> res = Result.generateSuccessResult(null);
        // Presetting the value to an empty string means every early return carries "" instead of
        // null.
        res.setValue("");
        // A null path, an empty path and a whitespace-only path are all rejected here before any
        // file access.
        if (null == PEMPath || PEMPath.trim().equals("")) {
            return res.setErrorCode(TPConstants.TrustPoolErrorCode.TP_FILE_NOT_FOUND);
        }
        Collection<X509Certificate> certs = (Collection<X509Certificate>) CertificateUtil.getCertsFromFile(PEMPath);

        // A null or empty collection skips filtering and falls through to the empty-string result
        // below.
        if (null != certs && !certs.isEmpty()) {
            certs = verifyPrivateCertificates(certs);
            // When filtering removes every certificate, the Result is still successful, but its
            // value stays "".
            if (certs.isEmpty()) {
                logger.error(String.format("Get empty certs from %s after verification", PEMPath));
                return res;
            }
        }

        if (!res.isSuccessful()) {
            return res;
        }

        String cert_pem_str = "";

        if (null != certs && !certs.isEmpty()) {
            cert_pem_str = CertificateUtil.formatCertificateString(certs);
        }
        return res.setValue(cert_pem_str);
    }

    /**
     * Verify user's certificates, keeping only those that
     * <li> are self-signed and currently valid
     * <li> are not already contained in the built-in CA bundle
     *
     * @param certCollection the certificates to check
     * @return the certificates that passed the checks
     */
    private static Collection<X509Certificate> verifyPrivateCertificates(Collection<X509Certificate> certCollection) {

        // The built-in bundle is loaded once per call and scanned for each candidate, so the work
        // grows with candidates times bundle size.
        Collection<X509Certificate> buildInCerts = (Collection<X509Certificate>) BundleManager.getCertsFromCAFile();

        Collection<X509Certificate> returnCerts = new ArrayList<X509Certificate>();
        for (X509Certificate c : certCollection) {
            try {

                // Checking the signature against the certificate's own public key passes only for
                // self-signed certificates. Any listed exception logs the error and drops that
                // certificate.
                c.verify(c.getPublicKey());
            } catch (InvalidKeyException e) {
                logger.error(e);
                continue;
            } catch (CertificateException e) {
                logger.error(e);
                continue;
            } catch (NoSuchAlgorithmException e) {
                logger.error(e);
                continue;
            } catch (NoSuchProviderException e) {
                logger.error(e);
                continue;
            } catch (SignatureException e) {
                logger.error(e);
                continue;
            }

            if (!CertificateUtil.validateCertificate(c))
                continue;
            boolean existFlg = false;
            // The linear scan stops at the first match. For example, with three inputs where one
            // is not self-signed and one matches a bundled certificate, one certificate is
            // returned.
            for (X509Certificate buildInCert : buildInCerts) {
                if (CertificateUtil.compareCertificates(c, buildInCert)) {
                    existFlg = true;
                    break;
                }
            }
            if (!existFlg) {
                returnCerts.add(c);
            }
        }
        return returnCerts;
    }

    public static void main(String[] args) throws Exception {
        // Reads the downloaded P7B file and passes its bytes to the bundle verifier, ignoring the
        // outcome.
        Result<byte[]> res = FileUtil.readFile(TPConstants.DOWNLOAD_P7B_FILE);

        DecoderFactory.getInstance().verifyBundle(res.getValue());
    }

}
