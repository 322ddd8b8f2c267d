package com.dalvalio.trustpool.db;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.TPLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DBReader {

	private static final Logger logger = TPLogger.getLogger();

	private DBReader() {

	}

	/**
	 * Read DB from the db file if it has not been read yet.
	 * 
	 * @return always TP_OK
	 */
	protected static TPConstants.TrustPoolErrorCode read() {
		// The file is parsed only while the DB is not marked as read. The result of readFromFile
		// is dropped, so its failures only show in the log.
		DB db = DB.getInstance();
		if (db.shouldReadFromFile()) {
			logger.info("read DB from file...");
			DBReader reader = new DBReader();
			reader.readFromFile();
		}

		return TPConstants.TrustPoolErrorCode.TP_OK;
	}

	/**
	 * Read db from db file. Init db if no db file. Returns TP_FILE_NOT_FOUND if
	 * db file not found, and TP_I_O_ERROR if I/O error
	 * 
	 */
	private TPConstants.TrustPoolErrorCode readFromFile() {

		File dbFile = new File(DBConstants.DB_FILE_PATH);
		TPConstants.TrustPoolErrorCode errorCode = TPConstants.TrustPoolErrorCode.TP_OK;
		if (dbFile.isFile() && dbFile.exists()) {

			logger.info("there is db file exist, start to read it");
			try (InputStreamReader read = new InputStreamReader(
					new FileInputStream(dbFile))) {
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				DB db = DB.getInstance();
				// Lines are applied in order, so a key repeated in the file ends with its last
				// valid value.
				while ((lineTxt = bufferedReader.readLine()) != null) {
					setValueInDB(lineTxt, db);
				}
				// Reached only after every line is read. On an I/O error the flag stays unset and
				// the values parsed so far remain.
				db.doneReadFromFile();
			} catch (FileNotFoundException e) {
				TPLogger.logStackTrace(e);
				e.printStackTrace();
				logger.error("read from file failed, file not found");
				errorCode = TPConstants.TrustPoolErrorCode.TP_FILE_NOT_FOUND;
			} catch (IOException e) {
				TPLogger.logStackTrace(e);
				e.printStackTrace();
				logger.error("read from file failed, I/O error");
				errorCode = TPConstants.TrustPoolErrorCode.TP_I_O_ERROR;
			}
		} else {
			// set default db if no db file exist
			logger.info("there no db file exist, set db value to default");
			setDefaulDB();
			// The defaults are written out at once, so the next start finds a db file.
			DBWriter.write();
		}

		return errorCode;
	}

	/**
	 * Set key value pair to DB, split it using =. If format not correct, ignore
	 * it
	 * 
	 * @param lineStr
	 * @param db
	 */
	private void setValueInDB(String lineStr, DB db) {

		// The split is on the first '=', so a value may itself contain '=': "url=a=b" gives key
		// "url" and value "a=b".
		int indexOfEqual = lineStr.indexOf("=");
		// if not contain =, or the first element is =, ignore it.
		if (indexOfEqual <= 0) {
			return;
		}

		String key = lineStr.substring(0, indexOfEqual).trim();
		String value = lineStr.substring(indexOfEqual + 1).trim();

		if ((null == key) || (key.trim().equals(""))) {
			return;
		}

		// An empty value is skipped, leaving the field at its current value.
		if ((null == value) || (value.trim().equals(""))) {
			return;
		}

		// Keys match ignoring case and unknown keys are skipped. Boolean.valueOf gives true only
		// for "true" in any case, and false for anything else.
		if (DBConstants.KEY_AUTO_DNLD_ALLOWED.equalsIgnoreCase(key)) {

			db.setAutoDownloadAllowed(Boolean.valueOf(value));
		} else if (DBConstants.KEY_LAST_DNLD_TIME.equalsIgnoreCase(key)) {
			SimpleDateFormat format = new SimpleDateFormat(
					DBConstants.DATE_FORMAT);
			try {
				Date date = format.parse(value);
				db.setLastDownloadTime(date);
			} catch (ParseException e) {
				// On a date that does not parse, the time keeps its previous value.
				logger.error(e);
			}
		} else if (DBConstants.KEY_PRIVATE_PATH.equalsIgnoreCase(key)) {

			db.setPrivateCertPath(value);
		} else if (DBConstants.KEY_LAST_STATE.equalsIgnoreCase(key)) {
			db.setLastDownloadState(Boolean.valueOf(value));
		} else if (DBConstants.KEY_DEBUG.equalsIgnoreCase(key)) {
			db.setIsDebug(Boolean.valueOf(value));
		} else if (DBConstants.KEY_CA_FILE_PATH.equalsIgnoreCase(key)) {
			db.setCaBundlePath(value);
		} else if (DBConstants.KEY_LAST_DNLD_URL.equalsIgnoreCase(key)) {
			db.setLastDownloadURL(value);
		} else if (DBConstants.KEY_P7B_MISS.equalsIgnoreCase(key)) {
			db.setIsP7bMiss(Boolean.valueOf(value));
		} else if (DBConstants.KEY_NONPROD_SSL_IMPORT.equalsIgnoreCase(key)) {
			db.setNonProdSSLCertImportFlg(Boolean.valueOf(value));
		}
	}

	/**
	 * Set the default db values: download allowed, default CA file path, flags
	 * false, and no private cert path or last download time
	 */
	private void setDefaulDB() {
		// lastDownloadURL and the non-prod import flag are not reset here and keep their field
		// initial values.
		DB db = DB.getInstance();
		db.setAutoDownloadAllowed(DBConstants.DEFAUL_AUTO_DNLD_ALLOWED);
		db.setCaBundlePath(DBConstants.DEFAUL_CA_FILE_PATH);
		db.setIsDebug(DBConstants.DEFAULT_IS_DEBUG);
		db.setLastDownloadState(DBConstants.DEFAUL_LAST_STATE);
		db.setPrivateCertPath(null);
		db.setLastDownloadTime(null);
		db.setIsP7bMiss(false);
		logger.info("set default DB");
	}

	public static void main(String[] args) {
	}

}
