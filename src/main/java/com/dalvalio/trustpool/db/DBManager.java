package com.dalvalio.trustpool.db;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.FileUtil;
import com.dalvalio.trustpool.utils.TPConfigUtil;
import com.dalvalio.trustpool.utils.TPLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The inner DB manager of trust pool. Only use for reading and writing DB
 * value. It will update DB file automatically if write new DB.
 */
public class DBManager {

	private static final Logger logger = TPLogger.getLogger();

	private DB db;

	/**
	 * DBReader.read fills the shared DB instance before it is bound here, so every getter sees
	 * file values or defaults.
	 */
	private DBManager() {
		DBReader.read();
		if (null == db) {
			db = DB.getInstance();
		}
	}

	private static class DBManagerHolder {
		private static DBManager inst = new DBManager();
	}

	public static DBManager getInstance() {
		return DBManagerHolder.inst;
	}

	/**
	 * Get whether auto download allowed flag in db.
	 * 
	 * @return Return DB's download flag
	 */
	public Boolean getAutoDownloadAllowed() {
		return db.getAutoDownloadAllowed();
	}

	/**
	 * Set the auto download flag
	 * 
	 * @param autoDownloadAllowed
	 */
	public synchronized void setAutoDownloadAllowed(Boolean autoDownloadAllowed) {
		// Each setter holds the DBManager lock, so one field change and its full file rewrite
		// finish before another setter starts.
		db.setAutoDownloadAllowed(autoDownloadAllowed);
		DBWriter.write();
	}

	/**
	 * Get the time of last download, NULL if no value in DB
	 */
	public Date getLastDownloadTime() {
		return db.getLastDownloadTime();
	}

	/**
	 * Get the private cert path, NULL if no value in DB
	 */
	public String getPrivateCertPath() {
		return db.getPrivateCertPath();
	}

	public synchronized void setPrivateCertPath(String privateCertPath) {
		db.setPrivateCertPath(privateCertPath);
		DBWriter.write();
	}

	/**
	 * Get whether last download succ or not
	 */
	public boolean getLastDownloadState() {
		return db.getLastDownloadState();
	}

	public synchronized void markLastDownloadFail() {
		logger.info("mark last download status to fail, because verification fail!");
		// Only the state changes and the stored time stays, so the fail wait in getIsRateLimitHit
		// counts from the last recorded download.
		db.setLastDownloadState(false);
		DBWriter.write();
	}

	private static void logoutDownloadSuppressionEndTime(
			boolean lastDownloadState, Date endTime) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		logger.info(String
				.format("The last download state is %s, rate limit check caused download suppression end time is %s",
						lastDownloadState ? "successful" : "fail",
								dt.format(endTime)));
	}

	/**
	 * Get whether download is suppressed. The suppression period depends on
	 * whether the last download was successful, and is taken from the
	 * configured wait hours.
	 */
	public Boolean getIsRateLimitHit() {
		// Debug mode, a disabled rate limit check and a missing last download time each mean no
		// suppression.
		if (db.getIsDebug()) {
			return false;
		}

		if (!TPConfigUtil.getRateLimitCheckFlg()) {
			return false;
		}

		if (null == db.getLastDownloadTime()) {
			return false;
		}

		Date then = db.getLastDownloadTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(then);

		// getLastDownloadState unboxes here, so it must not be null. Example: a successful
		// download recorded at 10:00 with 24 wait hours is suppressed until 10:00 the next day; a
		// failed one uses the fail wait hours instead.
		if (db.getLastDownloadState()) {
			// last download was successful
			calendar.add(Calendar.HOUR_OF_DAY,
					TPConfigUtil.getRateLimitWaitHoursSuccess());
			logoutDownloadSuppressionEndTime(db.getLastDownloadState(),
					calendar.getTime());
			return calendar.getTime().after(new Date());
		}

		// last download attempt was not successful
		calendar.add(Calendar.HOUR_OF_DAY, TPConfigUtil.getRateLimitWaitHoursFail());
		logoutDownloadSuppressionEndTime(db.getLastDownloadState(),
				calendar.getTime());
		return calendar.getTime().after(new Date());
	}

	/**
	 * Write last download state, time and URL to DB
	 * 
	 * @param lastDownloadState
	 */
	public synchronized void setLastDownload(Boolean lastDownloadState,
			Date lastDownloadTime, String downloadURL) {
		logger.info("setLastDownload");
		// All three fields change before one write, so this method never leaves the file with a
		// new state beside an old time or URL.
		db.setLastDownloadState(lastDownloadState);
		db.setLastDownloadTime(lastDownloadTime);
		db.setLastDownloadURL(downloadURL);
		DBWriter.write();
	}

	/**
	 * Check whether the debug is true
	 * 
	 * @return the debug flag in db.
	 */
	public Boolean getIsDebug() {
		return db.getIsDebug();
	}

	/**
	 * If pkcs7 cert bundle is not present.
	 * 
	 */
	public synchronized void setP7BMissFlag() {
		logger.info("setP7BMiss flag");
		db.setIsP7bMiss(true);
		DBWriter.write();
	}

	/**
	 * Get the path of ca file path
	 * 
	 * @return db ca file path. If the path in db is not valid, would return
	 *         default ca file path.
	 */
	public String getCAFilePath() {
		String caFilePath = db.getCaBundlePath();
		TPConstants.TrustPoolErrorCode errorCode = FileUtil
				.checkFilePathSanity(caFilePath);
		// A stored path that fails the sanity check is replaced by the default CA path instead of
		// being returned.
		if (TPConstants.TrustPoolErrorCode.TP_OK != errorCode) {
			logger.info("return default CA file path");
			return DBConstants.DEFAUL_CA_FILE_PATH;
		}

		logger.info("return non-default CA file path: " + caFilePath);
		return caFilePath;
	}

	/**
	 * Set the ca file path to db
	 * 
	 * @param path
	 */
	public synchronized void setCAFilePath(String path) {
		db.setCaBundlePath(path);
		DBWriter.write();
	}
	
	public synchronized Boolean getNonProdSSLCertImportFlg() {
		return db.getNonProdSSLCertImportFlg();
	}

	public synchronized void setNonProdSSLCertImportFlg(Boolean enableFlg) {
		logger.info("setNonProdSSLCertImportFlg : " + enableFlg);
		db.setNonProdSSLCertImportFlg(enableFlg);
		DBWriter.write();
	}

	public static void main(String[] args) {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		for (int i = 0; i < 40; i++) {
			calendar.add(Calendar.HOUR, 1);
		}
	}

}
