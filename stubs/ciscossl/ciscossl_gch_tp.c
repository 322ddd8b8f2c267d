/*
 * Stand-in for the maker's native library ciscossl_gch_tp (CiscoSSL), which
 * can't be had. It implements the one native method of CiscoSSLDecodeP7BJNI on
 * OpenSSL's libcrypto: it verifies the signature of the CMS bundle at
 * p7bFilePath and that its signer chains to the root certificate (DER) at
 * m1FilePath, and returns the signed content. On failure it throws
 * java.lang.Exception with the reason.
 */
#include <stdio.h>
#include <jni.h>
#include <openssl/bio.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/x509.h>
#include <openssl/x509_vfy.h>

static void logout_msg(JNIEnv *env, jclass cls, const char *msg, jboolean error_flg)
{
	jmethodID log = (*env)->GetStaticMethodID(env, cls, "logoutMsg", "(Ljava/lang/String;Z)V");
	if (log != NULL) {
		(*env)->CallStaticVoidMethod(env, cls, log, (*env)->NewStringUTF(env, msg), error_flg);
	}
}

JNIEXPORT jbyteArray JNICALL
Java_com_dalvalio_trustpool_ssl_ciscoSSL_CiscoSSLDecodeP7BJNI_decodeP7BFileWithCiscoSSL(
		JNIEnv *env, jobject self, jstring p7bFilePath, jstring m1FilePath)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	const char *p7b_path = (*env)->GetStringUTFChars(env, p7bFilePath, NULL);
	const char *m1_path = (*env)->GetStringUTFChars(env, m1FilePath, NULL);
	BIO *p7b_in = BIO_new_file(p7b_path, "rb");
	BIO *m1_in = BIO_new_file(m1_path, "rb");
	BIO *content = BIO_new(BIO_s_mem());
	CMS_ContentInfo *cms = p7b_in ? d2i_CMS_bio(p7b_in, NULL) : NULL;
	X509 *m1 = m1_in ? d2i_X509_bio(m1_in, NULL) : NULL;
	X509_STORE *store = X509_STORE_new();
	const char *failure = NULL;
	jbyteArray result = NULL;

	if (cms == NULL) {
		failure = "cannot read the P7B bundle";
	} else if (m1 == NULL) {
		failure = "cannot read the root certificate";
	} else {
		X509_STORE_add_cert(store, m1);
		/* the signer's extended key usage is the bundle signing one, not S/MIME */
		X509_STORE_set_purpose(store, X509_PURPOSE_ANY);
		if (!CMS_verify(cms, NULL, store, NULL, content, CMS_BINARY)) {
			failure = "the P7B bundle failed verification";
		}
	}

	if (failure != NULL) {
		char msg[512];
		unsigned long err = ERR_get_error();
		snprintf(msg, sizeof msg, "%s %s: %s", failure, p7b_path,
				err ? ERR_reason_error_string(err) : "no detail");
		ERR_clear_error();
		logout_msg(env, cls, msg, JNI_TRUE);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
	} else {
		char *data;
		long length = BIO_get_mem_data(content, &data);
		result = (*env)->NewByteArray(env, (jsize) length);
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
		logout_msg(env, cls, "the P7B bundle is verified with the root certificate", JNI_FALSE);
	}

	X509_STORE_free(store);
	X509_free(m1);
	CMS_ContentInfo_free(cms);
	BIO_free(content);
	BIO_free(m1_in);
	BIO_free(p7b_in);
	(*env)->ReleaseStringUTFChars(env, m1FilePath, m1_path);
	(*env)->ReleaseStringUTFChars(env, p7bFilePath, p7b_path);
	return result;
}
