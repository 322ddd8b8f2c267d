package com.dalvalio.trustpool.constant;

import java.io.File;

/** 
* @ClassName: DBConstants 
* @Description: The class define constants for read and write db.properties file
*  
*/
public class DBConstants {
    // the path of the db.properties file
    public static final String DB_FILE_PATH = TPConstants.TP_PERSISTENT_DIRECTORY_PATH + File.separator + "db.properties";

    // the string print as a key to calculate whether auto download is allowed every download
    public static final String KEY_AUTO_DNLD_ALLOWED = "dnld_allowed";
    
    // the string print as key to get the state of the last download
    public static final String KEY_LAST_STATE = "last_state";
    
    // the string print as key to calculate the last time when auto download is made
    // every download update this time with the time when this download starts
    public static final String KEY_LAST_DNLD_TIME = "last_time";
    
    // the string print as key to get the last download URL
    // the URL is set by users, usually using the default value
    public static final String KEY_LAST_DNLD_URL = "last_download_URL";
    
    // the string print as key to get the private path
    public static final String KEY_PRIVATE_PATH = "private_path";
    
    // define default value for KEY_AUTO_DNLD_ALLOWED
    public static final boolean DEFAUL_AUTO_DNLD_ALLOWED = true;
    
    // define the default value for KEY_LAST_STATE
    public static final boolean DEFAUL_LAST_STATE = false;
    
    // is debug enabled, default value should be false
    public static final String KEY_DEBUG = "is_debug";
    
    // is the p7b file missing, default value should be false
    public static final String KEY_P7B_MISS = "is_P7B_Miss";
    
    // the string print as key to get the ca certs file path
    // the path points to the file which contains all downloaded ca certificates
    public static final String KEY_CA_FILE_PATH = "ca_path";
    
    // the string print as key for the non product ssl import
    public static final String KEY_NONPROD_SSL_IMPORT = "nonprod_ssl_import";
    
    // define default value for KEY_DEBUG
    public static final boolean DEFAULT_IS_DEBUG = false;
    
    // define default file name for KEY_CA_FILE_PATH
    public static final String DEFAULT_CA_FILE_NAME = "call_home_ca";
    
    // default path points to save all ca certs from default trust pool
    public static String DEFAUL_CA_FILE_PATH = TPConstants.TP_PERSISTENT_DIRECTORY_PATH
            + File.separator + DEFAULT_CA_FILE_NAME; 
    
    // define default file path for imported private certs
    public static String IMPORT_PRIVATE_CERTS_FILE_PATH = TPConstants.TP_PERSISTENT_DIRECTORY_PATH
            + File.separator + "import_private_certs";
    
    // date Format
    public static final String DATE_FORMAT = "yy-MM-dd HH:mm:ss.SSS Z";
    
    // define the max number of lines of db.properties file
    public static final int MAX_LINE_NUMBER_OF_DB_FILE = 6;
}
