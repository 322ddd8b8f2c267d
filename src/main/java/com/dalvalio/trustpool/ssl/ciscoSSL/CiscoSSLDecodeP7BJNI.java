/*
 * Wraps a native library, loaded once when the class initializes, whose method decodes a P7B file
 * against an M1 file; a static helper logs a message at error or info level.
 */
package com.dalvalio.trustpool.ssl.ciscoSSL;

import org.apache.log4j.Logger;

public class CiscoSSLDecodeP7BJNI {
    static {
        System.loadLibrary("ciscossl_gch_tp");
    }
    
    private static final Logger ssl_jni_logger = Logger.getLogger("trustpool_log");
    
    public native byte[] decodeP7BFileWithCiscoSSL(String p7bFilePath, String m1FilePath) throws Exception;
    
    public static void logoutMsg(String logMsg, boolean errorFlg) {
        if (errorFlg) {
            ssl_jni_logger.error(logMsg);
        } else {
            ssl_jni_logger.info(logMsg);
        }
    }
}
