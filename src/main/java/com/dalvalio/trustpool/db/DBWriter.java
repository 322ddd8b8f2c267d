/*
 * Writes the shared DB instance to the db file as key=value lines and replaces the whole file on
 * each call. write creates a missing parent directory first, then prints the text built by
 * dbToFormatString. DBReader parses this format, matching keys case-insensitively and skipping
 * empty values.
 */
package com.dalvalio.trustpool.db;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.TPLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DBWriter {

	private static final Logger logger = TPLogger.getLogger();

	private DBWriter() {

	}

	/**
	 * DBManager calls this after each setter changes the DB. It returns TP_FILE_NOT_FOUND when the
	 * PrintWriter constructor cannot create or open the file, and TP_OK otherwise.
	 */
	protected static TPConstants.TrustPoolErrorCode write() {
		DB db = DB.getInstance();
		PrintWriter writer = null;
		File dbFile = new File(DBConstants.DB_FILE_PATH);
		// Directories are checked only when the file is missing, because PrintWriter creates the
		// file itself but not its parent directories.
		if (!dbFile.exists()) {

			File parentFile = dbFile.getParentFile();
			if (!parentFile.exists()) {

				if (!parentFile.isDirectory()) {
					parentFile.delete();
				}
				// create dirs if no parent dir.
				parentFile.mkdirs();
			}
			logger.info("db file doesn't exist, created its parent directory");
		}

		try {
			// Opening a PrintWriter on an existing file truncates it, so fields dropped from the
			// text also disappear from the file.
			writer = new PrintWriter(dbFile);
			writer.print(dbToFormatString(db));
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			logger.error("db file not found");
			return TPConstants.TrustPoolErrorCode.TP_FILE_NOT_FOUND;
		} 
		
		logger.info("db file write successfully");
		return TPConstants.TrustPoolErrorCode.TP_OK;

	}

	/**
	 * Each non-null field becomes one "KEY=value\n" line. Booleans print as "true" or "false",
	 * which Boolean.valueOf reads back. For example, a null lastDownloadTime produces no time
	 * line, so on the next load the reader leaves that field null.
	 */
	private static String dbToFormatString(DB db) {
		StringBuilder sb = new StringBuilder();
		if (null != db.getAutoDownloadAllowed()) {
			sb.append(DBConstants.KEY_AUTO_DNLD_ALLOWED + "=" + db.getAutoDownloadAllowed());
			sb.append("\n");
		}

		// Uses the same DATE_FORMAT pattern that DBReader parses with, so the stored time can be
		// read back.
		SimpleDateFormat sdf = new SimpleDateFormat(DBConstants.DATE_FORMAT);
		Date date = db.getLastDownloadTime();
		if (null != date) {
			String dateStr = sdf.format(date);
			sb.append(DBConstants.KEY_LAST_DNLD_TIME + "=" + dateStr);
			sb.append("\n");
		}

		if (null != db.getLastDownloadState()) {
			sb.append(DBConstants.KEY_LAST_STATE + "=" + db.getLastDownloadState());
			sb.append("\n");
		}
		
		if (null != db.getLastDownloadURL()) {
			sb.append(DBConstants.KEY_LAST_DNLD_URL + "=" + db.getLastDownloadURL());
			sb.append("\n");
		}

		if (null != db.getPrivateCertPath()) {
			sb.append(DBConstants.KEY_PRIVATE_PATH + "=" + db.getPrivateCertPath());
			sb.append("\n");
		}

		if (null != db.getIsDebug()) {
			sb.append(DBConstants.KEY_DEBUG + "=" + db.getIsDebug());
			sb.append("\n");
		}

		if (null != db.getCaBundlePath()) {
			sb.append(DBConstants.KEY_CA_FILE_PATH + "=" + db.getCaBundlePath());
			sb.append("\n");
		}

		if (null != db.getIsP7bMiss()) {
			sb.append(DBConstants.KEY_P7B_MISS + "=" + db.getIsP7bMiss());
			sb.append("\n");
		}
		
		if (null != db.getNonProdSSLCertImportFlg()) {
			sb.append(DBConstants.KEY_NONPROD_SSL_IMPORT + "=" + db.getNonProdSSLCertImportFlg());
			sb.append("\n");
		}

		return sb.toString();
	}
}
