/*
 * Works out the directory where trust pool files live, builds the full paths of the files inside
 * it, and copies bundled classpath resources there the first time the class is loaded. The static
 * initializer first reads the tp_persistent_path system property. If that names no existing
 * directory, it uses tp_persistent under the folder two levels above the located CiscoRootCAM1.cer
 * path. That directory must be known before the final file paths, installPreConfigFiles and
 * TPConfigUtil.loadJVMOptionProperties run, and DBConstants builds its own paths from it too. The
 * class also holds the TrustPoolErrorCode values and getErrorString, which turns each one into a
 * message.
 */
package com.dalvalio.trustpool.constant;

import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.TPConfigUtil;
import com.dalvalio.trustpool.utils.TPLogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * @ClassName: TPConstants
 * @Description: define all the constants of this jar package
 * 
 */
public class TPConstants {
    /**
     * Static fields initialise in the order they are written, so this logger is set before the
     * static block below uses it.
     */
    private static final Logger logger = TPLogger.getLogger();

    // default decoder implement java class
    public static final String default_decoder_implement_class = "com.dalvalio.trustpool.ssl.interfaces."
            + "BouncycastleDecoder";
    
    // CiscoSSL JNI
    public static final String ciscossl_decoder_implement_class = "com.dalvalio.trustpool."
            + "ssl.ciscoSSL.CiscoSSLDecoder";

    // this string is used to get/load decoder type
    public static final String tp_crypto_decoder_class_name_str = "tp_crypto_decoder_class";
    
    // default download url
    public static final String DEFAULT_DOWNLOAD_URL = "http://www.cisco.com/security/pki/trs/ios_core.p7b";

    
    // the path of directory to store trustpool files.
    public static String TP_PERSISTENT_DIRECTORY_PATH;

    // the name of the file we download from Cisco and store in trustpool
    // directory.
    public static final String DOWNLOAD_FILE_NAME = "ios_core.p7b";

    // Cisco M1 certificate file name
    public static final String CISCO_M1_FILE_NAME = "CiscoRootCAM1.cer";

    // the NON Product SSL list file
    public static final String NONPROD_SSL_CERT_LIST_FILE_NAME = "nonprod_ssl_cert_list";
    
    // the complete path of file to store our download.
    public static final String DOWNLOAD_P7B_FILE;

    // cisco M1 complete path
    public static final String CISCO_M1_FILE;
    
    // the NON Product SSL list complete path
    public static final String NONPROD_SSL_CERT_LIST_FILE;

    // constant for create trustpool persistent directory.
    public static final String tpPersistentFolderName = "tp_persistent";
    
    // constant for set trust pool persistent directory path from system property.
    public static final String system_tp_persistent_path = "tp_persistent_path";
    
    // flag indicates whether the p7b file has already downloaded.
    // if we have already do the download, no need to do it again in this
    // run.
    public static boolean p7b_file_download_flag = false;

    // the actual url we downloaded from. will be the same as
    // DEFAULT_DOWNLOAD_URL in normal condition.
    public static String p7b_file_download_url = null;

    // buffer size used in read from buffer stream->write to file stream.
    public static final int DOWNLOAD_BUFFER_SIZE = 1024;

    // the maximum length of private path.
    public static final int PRIVATE_PATH_MAX_LENGTH = 1000;
    
    // the interval of doing automatic download after every successful update,
    // measured in seconds.
    public static final int AUTO_DOWNLOAD_SUCCESS_INTERVAL = 3600;

    // the interval of doing automatic download after every failed update,
    // measured in seconds.
    public static final int AUTO_DOWNLOAD_FAIL_INTERVAL = 86400;

    // Start of preloaded root CA Signer Content.
    public static final String ROOT_SIGNER_OU_VALUE = "Bundle Signing";

    public static final String CISCO_PKI_OID = "1.3.6.1.3.1.9.21.2.3";

    /**
     * PEM certificate text that starts with a newline and ends with a newline after the END
     * marker; the shown code only keeps it as a constant.
     */
    public static final String PRE_INSTALLED_ROOT_SIGNER_CONTENT = "\n"
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIID+TCCAuGgAwIBAgIKYQPN4AAAAAAABzANBgkqhkiG9w0BAQUFADArMQ4wDAYD\n"
            + "VQQKEwVDaXNjbzEZMBcGA1UEAxMQQ2lzY28gUm9vdCBDQSBNMTAeFw0xMTA4MjQx\n"
            + "ODI5NTVaFw0zMzExMTgyMTU5NDZaME0xDjAMBgNVBAoTBUNpc2NvMRcwFQYDVQQL\n"
            + "Ew5CdW5kbGUgU2lnbmluZzEiMCAGA1UEAxMZVHJ1c3RlZCBSb290IFN0b3JlIFNp\n"
            + "Z25lcjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALOxM5MjJKMsmQxa\n"
            + "fNgoSHmSm48unXVJGBLCGrxM62ajwpLNt2NafvnLC7+qbfqygyAVQSTOXz+Fn/Ym\n"
            + "OIt5o97tYayp3A+JlR3M5PYc/94llBCUQN+28lWKJk2Me0agWdZfcQSbaqfAU5/P\n"
            + "7j9UmN9LjDk+8C5qYctiitP0XIYqsrRckochrGvzuhr1w/22L7WxeqlXEFxUH51D\n"
            + "RrVoa85aDTiDVypZEK7dJDXghY58QXGEC9ZMZdyaWZ7LRmKJ+PqXPVUbL2DJPE/n\n"
            + "xyM3gJoPanmGrUSP/kJJM4CyEabVbiaGPopR5nJON8osbPtSCD45aU29u5afH+Yk\n"
            + "RRJF4jkCAwEAAaOB/DCB+TAOBgNVHQ8BAf8EBAMCBsAwFAYDVR0lBA0wCwYJKwYB\n"
            + "AwEJFQIDMB0GA1UdDgQWBBSB9vo47SAerEBb9Akd/QLzejmZZjAfBgNVHSMEGDAW\n"
            + "gBSmAx1/yr2ykUDGy4I2H2uYj928KTBBBgNVHR8EOjA4MDagNKAyhjBodHRwOi8v\n"
            + "d3d3LmNpc2NvLmNvbS9zZWN1cml0eS9wa2kvY3JsL2NyY2FtMS5jcmwwTgYIKwYB\n"
            + "BQUHAQEEQjBAMD4GCCsGAQUFBzAChjJodHRwOi8vd3d3LmNpc2NvLmNvbS9zZWN1\n"
            + "cml0eS9wa2kvY2VydHMvY3JjYW0xLmNlcjANBgkqhkiG9w0BAQUFAAOCAQEAZWiU\n"
            + "Y+WHaWRuP83TbTMEn5oUB6S5hy7kRcLCXv7u5f9+Jah6Rh0NMZsV9NKBLiBNECdu\n"
            + "FAwPA7sCZofyFS7zqgIoZErl2/y98L0q+/j4fupBmVuhq8KStQlLX1ppV7JR2rvW\n"
            + "TAqz+kLSlS62pBT/PMtZyZSXNkyr/7eG/+qBq0p6/udsPFpK2QLAtT6o4ZwX2MmQ\n"
            + "swCS7Sfb/oBhE6cobuITbzQMLisBNLkbMQY+IZlNt3GvKZEguwDY2r8LJZgAIHiY\n"
            + "QcR5xSDzXKC4HLooAxdCfnN251R9PZqJ0AB8n9fIA69ygOvLMkxb+i/IEHK2uJ/T\n"
            + "59Xm9KS/z+JpI37UHg==\n" + "-----END CERTIFICATE-----\n";

    static {
        // A valid system property path wins. Both null (property unset) and "" (property invalid)
        // fall through to the classpath-based location.
        String tmpConfigDirPath = checkSystemConfigSavePath();
        // This is computed before the branch, so its class loader lookups and logging run even
        // when the property path is used.
        String tpM1FilePath = getTPM1FilePath();
        if (tmpConfigDirPath == null || "".equals(tmpConfigDirPath)) {
            // Two parent levels up from the located path. Example: /opt/app/conf/CiscoRootCAM1.cer
            // gives /opt/app, so the directory becomes /opt/app/tp_persistent. The path needs at
            // least two parent levels; otherwise getParentFile returns null and the static
            // initializer throws.
            String persistentFolderPath = new File(tpM1FilePath).getParentFile()
                    .getParentFile().getAbsolutePath();
            logger.info("trustpool persistent parent folder path is "
                    + persistentFolderPath);
            File checkFolder = new File(persistentFolderPath);
            // A missing parent folder is only logged. Initialization goes on with the derived path
            // anyway.
            if (!checkFolder.exists() || !checkFolder.isDirectory()) {
                String errorStr = "Can not find the required Trust Pool save folder :"
                        + persistentFolderPath;
                logger.error(errorStr);
            }
            TP_PERSISTENT_DIRECTORY_PATH = persistentFolderPath + File.separator
                    + tpPersistentFolderName;
        } else {
            TP_PERSISTENT_DIRECTORY_PATH = tmpConfigDirPath;
        }
        
        // These final fields can only be assigned here, once TP_PERSISTENT_DIRECTORY_PATH is
        // decided, so every file path shares the same directory.
        CISCO_M1_FILE = TP_PERSISTENT_DIRECTORY_PATH + File.separator
                + CISCO_M1_FILE_NAME;
        DOWNLOAD_P7B_FILE = TP_PERSISTENT_DIRECTORY_PATH + File.separator
                + DOWNLOAD_FILE_NAME;
        NONPROD_SSL_CERT_LIST_FILE = TP_PERSISTENT_DIRECTORY_PATH + File.separator
                + NONPROD_SSL_CERT_LIST_FILE_NAME;
        // Files are installed before the JVM option properties are loaded, so the persistent
        // directory and its bundled files are in place first.
        installPreConfigFiles();
        TPConfigUtil.loadJVMOptionProperties();
    }
    
    // Get trust pool configuration save path from system property.
    // if system property not set or invalid return "" (or null when unset)
    private static String checkSystemConfigSavePath() {
        // Returns null when the property is unset, "" when it does not name an existing directory,
        // and the path unchanged otherwise.
        String tmpSavePath = System.getProperty(system_tp_persistent_path);
        if (tmpSavePath == null || "".equals(tmpSavePath)) {
            logger.info(String.format("system  %s not set", system_tp_persistent_path));
        } else {
            // File.exists and isDirectory can throw a SecurityException; that case is treated the
            // same as an invalid directory.
            try {
                File tmpChkFolder = new File(tmpSavePath);
                if (!tmpChkFolder.exists() || !tmpChkFolder.isDirectory()) {
                    logger.error(String.format("system %s value : [%s] is not valid directory path", 
                            system_tp_persistent_path, tmpSavePath)); 
                    tmpSavePath = "";
                }
            } catch (Exception e) {
                logger.error(e);
                tmpSavePath = "";
            }
        }
        logger.info(String.format("Get system  %s : %s", system_tp_persistent_path, tmpSavePath));
        return tmpSavePath;
    }

    // Locate CiscoRootCAM1.cer via the context class loader, then this class's
    // loader, and fall back to the code source location if the file isn't found.
    private static String getTPM1FilePath() {
        logger.info("Begin to get CiscoRootCAM1.cer file path");
        String tpM1FilePath = null;
        try {
            // getResource returns null when the resource is absent, and the context class loader
            // itself can be null. Either way the NullPointerException is caught and this class's
            // own loader is tried. toURI().getPath() decodes escapes, so %20 becomes a space.
            tpM1FilePath = Thread.currentThread().getContextClassLoader().
                    getResource(CISCO_M1_FILE_NAME).toURI().getPath();
            logger.info("tpM1FilePath is " + tpM1FilePath);
        } catch (Exception e) {
            logger.error(e);
            try {
                tpM1FilePath = TPConstants.class.getClassLoader().
                        getResource(CISCO_M1_FILE_NAME).toURI().getPath();
                logger.info("tpM1FilePath is " + tpM1FilePath);
            } catch (Exception e2) {
                logger.error(e2);
            }
        }
        String protocolPrefix = "file:";
        boolean tpM1FilePathExistFlg = true;
        // A resource found inside a jar has an opaque jar: URI, whose getPath() returns null, so
        // that case also falls through to the code source location.
        if (tpM1FilePath == null || "".equals(tpM1FilePath.trim())) {
            tpM1FilePathExistFlg = false;
        } else {
            File checkFile = new File(tpM1FilePath);
            // The file also has to exist on disk; a path that was found but does not exist
            // triggers the fallback.
            if (!checkFile.exists()) {
                logger.error(String.format("The path %s doesn't exist!", tpM1FilePath)); 
                tpM1FilePathExistFlg = false;
            }
        }
        if (!tpM1FilePathExistFlg) {
            logger.info("Try to get CiscoRootCAM1.cer file path with TPConstants.class."
                    + "getProtectionDomain().getCodeSource().getLocation()");
            // The code source is the jar or class directory this class came from, not the
            // certificate file itself, so the caller's two getParentFile steps are taken from that
            // location instead.
            URL location = TPConstants.class.getProtectionDomain().getCodeSource().getLocation();
            logger.info("Get Location is " + location);
            tpM1FilePath = location.toString();
            // Only file: URLs are turned into plain paths. Example: file:/opt/app/lib/tp.jar
            // becomes /opt/app/lib/tp.jar. Any other scheme is returned as the raw URL string.
            if(tpM1FilePath.startsWith(protocolPrefix)) {
                tpM1FilePath = URI.create(tpM1FilePath).getPath();
            }
        }
        logger.info("CiscoRootCAM1.cer file path is:" + tpM1FilePath);
        return tpM1FilePath;
    }

    /**
     * mkdir creates only the last directory level, so the parent folder must already exist.
     */
    private static void checkPersistentFolder() {
        File saveFolder = new File(TP_PERSISTENT_DIRECTORY_PATH);
        if (!saveFolder.exists()) {
            logger.info("create new trust pool save folder : "
                    + TP_PERSISTENT_DIRECTORY_PATH);
            saveFolder.mkdir();
        }
    }

    /**
     * The folder check comes first so that the three resource copies that follow have a directory
     * to write into.
     */
    public static void installPreConfigFiles() {
        checkPersistentFolder();
        installPreP7BFile();
        installP7BVerfiyFile();
        installNonProdSSLCertListFile();
    }

    // The Initialize function which will install pre-included ios_core.P7B
    // file under the trust pool persistent directory if it doesn't exist yet
    public static void installPreP7BFile() {
        // An existing file at DOWNLOAD_P7B_FILE is left alone. That is the same path downloads are
        // stored at, so the bundled copy is written only when nothing is there yet.
        File existP7BFile = new File(DOWNLOAD_P7B_FILE);
        if (existP7BFile.exists() && existP7BFile.isFile()) {
            return;
        }

        // getResourceAsStream returns null if ios_core.p7b is not on the classpath; that null is
        // passed on to FileUtil.writeFile as it is.
        FileUtil.writeFile(DOWNLOAD_P7B_FILE,
                TPConstants.class.getClassLoader().getResourceAsStream(
                        DOWNLOAD_FILE_NAME));
    }

    // The Re-Initialize function which will install pre-included ios_core.P7B
    // file when we want to overwrite exist one
    public static void reInstallPreP7BFile() {
        // Unlike installPreP7BFile, any existing file is deleted first, so the bundled copy
        // replaces whatever was on disk.
        File existP7BFile = new File(DOWNLOAD_P7B_FILE);
        if (existP7BFile.exists() && existP7BFile.isFile()) {
            existP7BFile.delete();
        }

        logger.info("Re-install the pre-included ios_core.P7B file!!!");

        FileUtil.writeFile(DOWNLOAD_P7B_FILE,
                TPConstants.class.getClassLoader().getResourceAsStream(
                        DOWNLOAD_FILE_NAME));
    }

    /**
     * There is no existence check here, unlike installPreP7BFile, so writeFile is called with the
     * bundled resource every time this runs.
     */
    public static void installP7BVerfiyFile() {
        FileUtil
                .writeFile(CISCO_M1_FILE, TPConstants.class.getClassLoader()
                        .getResourceAsStream(CISCO_M1_FILE_NAME));
    }
    
    /**
     * Same pattern as installP7BVerfiyFile: called on each initialization with no check for an
     * existing file.
     */
    public static void installNonProdSSLCertListFile() {
        FileUtil
                .writeFile(NONPROD_SSL_CERT_LIST_FILE, TPConstants.class.getClassLoader()
                        .getResourceAsStream(NONPROD_SSL_CERT_LIST_FILE_NAME));
    }
    // ***************** Error codes and Strings *****************
    public enum TrustPoolErrorCode {
        /**
         * TP_OK is the only success value; every other constant reports a distinct failure and has
         * its own message in getErrorString.
         */
        TP_OK,
        TP_PRIVATE_CERTIFICATE_EXPIRIED,
        TP_PRIVATE_CERTIFICATE_NOT_YET_VALID,
        TP_FILE_PATH_WRONG,
        TP_FILE_PATH_TOO_LONG,
        TP_FILE_PATH_BLANK,
        TP_FILE_PATH_ABSOLUTE_DIRECTORY,
        TP_FILE_PATH_RELATIVE_FILE,
        TP_FILE_PATH_RELATIVE_DIRECTORY,
        TP_FILE_PATH_ABSOLUTE_FILE,
        TP_DELETE_FILE_ERROR,
        TP_AUTO_DOWNLOAD_NOT_ALLOWED,
        TP_AUTO_DOWNLOAD_RATE_LIMIT_HIT,
        TP_AUTO_DOWNLOAD_IN_PROGRESS,
        TP_AUTO_DOWNLOAD_FAILED,
        TP_AUTO_DOWNLOAD_IMPORT_PRIVATE_CERT_FAILED,
        TP_IMPORT_NON_PRODUCT_SSL_CERTS,
        TP_FILE_NOT_FOUND,
        TP_I_O_ERROR,
        TP_SIGNATURE_VERIFICATION_FAILED,
        TP_P7B_FILE_NOT_FOUND,
        TP_FAIL_TO_DECODE_P7B_WITH_CISCOSSL_JNI,
        TP_GCH_IMPERSONATE_EXCEPTION,
        /**
         * This is the one constant with no case of its own in getErrorString; it reaches the
         * default branch and gets "trustpool:unknown error".
         */
        TP_UNKNOWN_ERROR,
    };

    public static String getErrorString(TrustPoolErrorCode errorCode) {
        // Switching on a null enum would throw a NullPointerException, so null is turned into a
        // message of its own here.
        if (null == errorCode) {
            logger.error("error code is null");
            return "error code is null";
        }

        String errorString = null;
        // Every constant except TP_UNKNOWN_ERROR has an explicit case. The default also covers any
        // constant added later without a case.
        switch (errorCode) {
        case TP_OK:
            errorString = "OK";
            break;
        case TP_PRIVATE_CERTIFICATE_EXPIRIED:
            errorString = "trustpool:private key is expiried";
            break;
        case TP_PRIVATE_CERTIFICATE_NOT_YET_VALID:
            errorString = "trustpool:private key is not valid yet";
            break;
        case TP_FILE_PATH_WRONG:
            errorString = "trustpool:file path is wrong";
            break;
        case TP_FILE_PATH_TOO_LONG:
            errorString = "trustpool:file path is too long";
            break;
        case TP_FILE_PATH_BLANK:
            errorString = "trustpool:file path is blank";
            break;
        case TP_FILE_PATH_ABSOLUTE_DIRECTORY:
            errorString = "trustpool:file path is a directory";
            break;
        case TP_FILE_PATH_ABSOLUTE_FILE:
            errorString = "trustpool:file path is a file";
            break;
        case TP_FILE_PATH_RELATIVE_FILE:
            errorString = "trustpool:file path is relative path direct to a file";
            break;
        case TP_FILE_PATH_RELATIVE_DIRECTORY:
            errorString = "trustpool:file path is relative path director to a directory";
            break;
        case TP_DELETE_FILE_ERROR:
            errorString = "trustpool:error during deleting file";
            break;
        case TP_AUTO_DOWNLOAD_NOT_ALLOWED:
            errorString = "trustpool:auto download is not allowed";
            break;
        case TP_AUTO_DOWNLOAD_RATE_LIMIT_HIT:
            errorString = "trustpool:auto download rate limit is hit";
            break;
        case TP_AUTO_DOWNLOAD_IN_PROGRESS:
            errorString = "trustpool:auto download is in progress";
            break;
        case TP_AUTO_DOWNLOAD_FAILED:
            errorString = "trustpool:auto download failed";
            break;
        case TP_AUTO_DOWNLOAD_IMPORT_PRIVATE_CERT_FAILED:
            errorString = "trustpool:import private cert during auto download failed";
            break;
            
        case TP_IMPORT_NON_PRODUCT_SSL_CERTS:
            errorString = "trustpool:import non-product SSL Certs failed";
            break;
        case TP_FILE_NOT_FOUND:
            errorString = "trustpool:file not found";
            break;
        case TP_I_O_ERROR:
            errorString = "trustpool:I/O error";
            break;
        case TP_SIGNATURE_VERIFICATION_FAILED:
            errorString = "trustpool:signature verification failed";
            break;
        case TP_P7B_FILE_NOT_FOUND:
            errorString = "trustpool:downloaded p7b file doesn't exist";
            break;
        case TP_FAIL_TO_DECODE_P7B_WITH_CISCOSSL_JNI:
            errorString = "trustpool:fail to decode p7b file with CiscoSSL JNI";
            break;
        case TP_GCH_IMPERSONATE_EXCEPTION:
            // This is the only message that does not start with the "trustpool:" prefix.
            errorString = "Get exception when invoke use GCH Impersonate Function";
            break;
        default:
            errorString = "trustpool:unknown error";
            break;
        }
        return errorString;
    }

    /**
     * Running main triggers the static initializer first, which has already called
     * installP7BVerfiyFile. So createNewFile runs only if no file exists at CISCO_M1_FILE after
     * that.
     */
    public static void main(String[] args) {
        File ca = new File(CISCO_M1_FILE);
        if(!ca.exists()){
            try {
                // Creates an empty file; an IOException is only printed.
                ca.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
