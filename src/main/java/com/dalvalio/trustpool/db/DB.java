/*
 * Holds the trust pool's stored settings and download bookkeeping in one shared in-memory
 * instance, which the nested holder class builds on the first getInstance call. DBReader fills it
 * from the db file, DBWriter turns it back into file text, and DBManager reads and changes it.
 * Most accessors are protected. Nothing here is synchronized.
 */
package com.dalvalio.trustpool.db;

import java.util.Date;

public class DB {

	// whether need to download from network automatically
	private Boolean autoDownloadAllowed = true;

	// the last download time
	private Date lastDownloadTime = null;
	// the last download state
	private Boolean lastDownloadState = false;
	// the private cert path
	private String privateCertPath = null;
	// debug flag
	private Boolean isDebug = false;

	// The CA file path
	private String caFilePath = null;

	// The last download URL
	private String lastDownloadURL = null;

	private Boolean isP7bMiss = false;
	
	/**
	 * Boolean wrapper fields can be set to null through their setters. DBWriter leaves any null
	 * field out of the file.
	 */
	private Boolean nonProdSSLCertImportFlg = false;

	public Boolean getNonProdSSLCertImportFlg() {
		return nonProdSSLCertImportFlg;
	}

	public void setNonProdSSLCertImportFlg(Boolean nonProdSSLCertImportFlg) {
		this.nonProdSSLCertImportFlg = nonProdSSLCertImportFlg;
	}

	public Boolean getIsP7bMiss() {
		return isP7bMiss;
	}

	public void setIsP7bMiss(Boolean isP7bMiss) {
		this.isP7bMiss = isP7bMiss;
	}

	protected String getLastDownloadURL() {
		return lastDownloadURL;
	}

	protected void setLastDownloadURL(String lastDownloadURL) {
		this.lastDownloadURL = lastDownloadURL;
	}

	// whether the DB has been read from db file
	private boolean state = false;

	/**
	 * Private, so getInstance is the only way to obtain an instance. A state of false means the
	 * file has not been loaded yet.
	 */
	private DB() {
		state = false;
	}

	/**
	 * The JVM initializes this class on first access to inst, so the DB is created once, even if
	 * several threads make the first call together.
	 */
	private static class DBHolder {
		private static DB inst = new DB();
	}

	protected static DB getInstance() {
		return DBHolder.inst;
	}

	protected Boolean getAutoDownloadAllowed() {
		return autoDownloadAllowed;
	}

	protected void setAutoDownloadAllowed(Boolean autoDownloadAllowed) {
		this.autoDownloadAllowed = autoDownloadAllowed;
	}

	protected Date getLastDownloadTime() {
		return lastDownloadTime;
	}

	protected void setLastDownloadTime(Date lastDownloadTime) {
		this.lastDownloadTime = lastDownloadTime;
	}

	protected String getPrivateCertPath() {
		return privateCertPath;
	}

	protected void setPrivateCertPath(String privateCertPath) {
		this.privateCertPath = privateCertPath;
	}

	protected Boolean getLastDownloadState() {
		return lastDownloadState;
	}

	protected void setLastDownloadState(Boolean lastDownloadState) {
		this.lastDownloadState = lastDownloadState;
	}

	/**
	 * Stays true until doneReadFromFile is called. Until then, each DBReader.read call reads the
	 * file again.
	 */
	protected boolean shouldReadFromFile() {
		return !state;
	}

	protected void doneReadFromFile() {
		this.state = true;
	}

	protected Boolean getIsDebug() {
		return isDebug;
	}

	protected void setIsDebug(Boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * The stored path may be unusable. DBManager.getCAFilePath checks it and falls back to the
	 * default path.
	 */
	protected String getCaBundlePath() {
		return caFilePath;
	}

	protected void setCaBundlePath(String caBundlePath) {
		this.caFilePath = caBundlePath;
	}
}
