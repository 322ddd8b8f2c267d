/*
 * Builds the tests' fixtures: a temporary persistent folder announced through a system property,
 * RSA certificates made with Bouncy Castle, CMS bundles that wrap a certs-only PKCS#7 under a
 * signer, local HTTP servers that hand a bundle out, and readers for PEM files, the CA file and
 * db.properties.
 */
package com.dalvalio.trustpool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Shared by the tests: a persistent folder of their own, certificates, signed
 * bundles, and a server on 127.0.0.1 that hands a bundle out.
 */
public class TestSupport {

	/**
	 * This provider is handed to each signing builder, so algorithms such as MD2withRSA are made
	 * by Bouncy Castle.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/** A fresh temporary persistent folder, named by tp_persistent_path before the library is touched. */
	public static File usePersistentFolder() throws Exception {
		File dir = Files.createTempDirectory("tp_persistent").toFile();
		// Later calls change the property but not a folder the library has already fixed.
		System.setProperty("tp_persistent_path", dir.getAbsolutePath());
		return dir;
	}

	/** A certificate valid now, self-signed unless an issuer is given, carrying the bundle signing extension if asked. */
	public static X509Certificate certificate(String subject, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey,
			String sigAlg, boolean bundleSigner) throws Exception {
		// For a self-signed certificate the issuer name is the subject; otherwise it is copied
		// from the issuer's encoded subject, so the names match byte for byte.
		X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds, and validity runs from one day back
		// (86400000 ms) to 365 days ahead, so a small clock difference doesn't leave the
		// certificate not yet valid.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), keys.getPublic());
		// Critical basic constraints mark the certificate as a CA unless it is a bundle signer.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(!bundleSigner));
		if (bundleSigner) {
			// The foreign signer in DownloadTest carries this extended key usage too, so its
			// rejection there doesn't come from the extension being absent.
			builder.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.3.6.1.3.1.9.21.2.3"))));
		}
		// Signs with the issuer's key when one is given, and otherwise with its own key.
		PrivateKey signingKey = issuerKey == null ? keys.getPrivate() : issuerKey;
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(signingKey)));
	}

	public static X509Certificate caCertificate(String subject, String sigAlg) throws Exception {
		return certificate(subject, newKeys(), null, null, sigAlg, false);
	}

	public static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** The CMS bundle that ios_core.p7b is: a certs-only PKCS#7 of the certificates, signed by the signer. */
	public static byte[] bundle(X509Certificate signer, PrivateKey signerKey, X509Certificate... certs) throws Exception {
		CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
		certsOnly.addCertificates(new JcaCertStore(List.of(certs)));
		// This is the inner layer: certificates only, with no signer and no content, encoded to
		// bytes.
		byte[] content = certsOnly.generate(new CMSAbsentContent()).getEncoded();

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
				.build("SHA256withRSA", signerKey, signer));
		generator.addCertificates(new JcaCertStore(List.of(signer)));
		// The outer layer signs those bytes with SHA256withRSA and encapsulates them (the true
		// argument), carrying only the signer's certificate.
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	/** A bundle signed with the placeholder PKI's bundle signer (test data). */
	public static byte[] bundle(X509Certificate... certs) throws Exception {
		// The signer is the first certificate in bundle-signer.pem, and its key comes from
		// bundle-signer.key.
		return bundle(readCertificates(resource("bundle-signer.pem")).get(0), bundleSignerKey(), certs);
	}

	/** The same bundle with one byte of its signed content changed. */
	public static byte[] tampered(byte[] bundle) {
		// Works on a copy so the good bundle can still be served; index 200 needs a bundle longer
		// than 200 bytes, which any encapsulated certificate already gives.
		byte[] copy = bundle.clone();
		copy[200] ^= 0x01; // inside the encapsulated certificates
		return copy;
	}

	private static PrivateKey bundleSignerKey() throws Exception {
		// The key file must parse to a PrivateKeyInfo, that is a PKCS#8 PRIVATE KEY block; any
		// other form makes getInstance fail.
		try (PEMParser parser = new PEMParser(new InputStreamReader(resource("bundle-signer.key")))) {
			return new JcaPEMKeyConverter().getPrivateKey(
					PrivateKeyInfo.getInstance(parser.readObject()));
		}
	}

	private static InputStream resource(String name) {
		return TestSupport.class.getClassLoader().getResourceAsStream(name);
	}

	/** Serves the content at http://127.0.0.1:PORT/ios_core.p7b and returns that URL. */
	public static String serve(byte[] content) throws Exception {
		return serve(exchange -> respond(exchange, content));
	}

	/** Serves http://127.0.0.1:PORT/ios_core.p7b through the handler and returns that URL. */
	public static String serve(HttpHandler handler) throws Exception {
		// Port 0 lets the OS pick a free port. The server is never stopped and has no executor
		// set, so its handlers run on its own dispatcher thread, and each call makes a new server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ios_core.p7b", handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ios_core.p7b";
	}

	public static void respond(HttpExchange exchange, byte[] content) throws IOException {
		exchange.sendResponseHeaders(200, content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

	public static String writePem(File file, X509Certificate cert) throws Exception {
		try (PemWriter writer = new PemWriter(new FileWriter(file))) {
			writer.writeObject(new JcaMiscPEMGenerator(cert));
		}
		return file.getAbsolutePath();
	}

	public static List<X509Certificate> readCertificates(InputStream in) throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// Reads every certificate in the stream in file order, which lets the tests compare
		// subject lists exactly.
		for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
			certs.add((X509Certificate) cert);
		}
		// This also closes the CA file stream opened by caFileSubjects.
		in.close();
		return certs;
	}

	/** The subjects of the certificates in the CA file. */
	public static List<String> caFileSubjects() throws Exception {
		// Asks the instance for the path on each call, so it follows a moved CA file.
		return subjects(readCertificates(new FileInputStream(TrustPool.getInstance().getCAFilePath())));
	}

	public static List<String> subjects(Collection<? extends Certificate> certs) {
		List<String> names = new ArrayList<String>();
		for (Certificate cert : certs) {
			// getName gives the RFC 2253 form with no spaces after commas, as in the two-part
			// subject names the tests compare.
			names.add(((X509Certificate) cert).getSubjectX500Principal().getName());
		}
		return names;
	}

	public static Properties db(File persistentFolder) throws Exception {
		Properties props = new Properties();
		// Read fresh from disk each time, so it shows what the library last wrote.
		try (FileReader reader = new FileReader(new File(persistentFolder, "db.properties"))) {
			props.load(reader);
		}
		return props;
	}
}
