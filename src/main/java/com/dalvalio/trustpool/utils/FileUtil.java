/*
 * Reads, writes, creates, deletes and moves trust-pool files, and classifies paths in
 * checkFilePathSanity. Writes first go through createFileOrDirectoryToPath, which uses that
 * classification to create missing parent directories (or the directory itself). The byte or
 * stream writer then opens the target and overwrites it, whereas writePEMToFile appends. readFile
 * and the stream writeFile call GCHImpersonateUtil.impersonate before their work and revertToSelf
 * in a finally block, whenever impersonation is configured. Outcomes are returned as
 * TrustPoolErrorCode values instead of exceptions.
 */
package com.dalvalio.trustpool.utils;

import static com.dalvalio.trustpool.constant.TPConstants.getErrorString;
import static com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode.*;
import static com.dalvalio.trustpool.utils.TPLogger.logStackTrace;

import com.dalvalio.trustpool.constant.DBConstants;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.constant.TPConstants.TrustPoolErrorCode;
import com.dalvalio.trustpool.db.DBManager;
import com.dalvalio.util.GCHImpersonateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger logger = TPLogger.getLogger();

	/**
	 * Overwrites the CA file path from DBManager with the string's bytes in the platform default
	 * charset. The error code is logged and returned unchanged.
	 */
	public static TrustPoolErrorCode writeAutoDownLoadToFile(String formatedString) {
		TrustPoolErrorCode errorCode = writeFile(DBManager.getInstance().getCAFilePath(),
				formatedString.getBytes());

		logger.info(errorCode);
		logger.info(getErrorString(errorCode));

		if (!TP_OK.equals(errorCode)) {
			logger.info("failed to import auto download pem to bundle");
		}

		return errorCode;

	}

	/**
	 * Opens the file in append mode, so existing content is kept and the file is created if
	 * absent. Callers that need a fresh file must delete it first.
	 */
	public static TrustPoolErrorCode writePEMToFile(String content, String filePath) {
		try (FileWriter writer = new FileWriter(new File(filePath), true)) {

			writer.write(content);

		} catch (IOException e) {
			logStackTrace(e);
			e.printStackTrace();
			return TP_I_O_ERROR;
		}

		return TP_OK;
	}

	/**
	 * Unlike writeAutoDownLoadToFile, this appends to the same CA file instead of replacing it.
	 */
	public static TrustPoolErrorCode writePrivatePEMToFile(String content) {
		String caFilePath = DBManager.getInstance().getCAFilePath();
		return writePEMToFile(content, caFilePath);
	}

	public static TrustPoolErrorCode writePrivatePEMToImportFile(String content) {
		String caImportFilePath = DBConstants.IMPORT_PRIVATE_CERTS_FILE_PATH;
		return writePEMToFile(content, caImportFilePath);
	}

	/**
	 * Returns a Result whose value holds the file's bytes on success. On failure the value stays
	 * null and the error code is set. An impersonation failure, or any path code other than
	 * absolute or relative file, ends the call before reading.
	 */
	public static final Result<byte[]> readFile(String filePath) {

		Result<byte[]> res = Result.generateSuccessResult(null);
		/**
		 * 1. impersonate
		 */
		try {
			if (GCHImpersonateUtil.isImpersonateConfig()) {
				GCHImpersonateUtil.impersonate();
			}
		} catch (Exception e) {
			logger.error(getErrorString(TP_GCH_IMPERSONATE_EXCEPTION));
			res.setErrorCode(TP_GCH_IMPERSONATE_EXCEPTION);
			return res;
		}

		TrustPoolErrorCode errorCode = checkFilePathSanity(filePath);
		// The empty branch lets absolute-file and relative-file paths continue; every other code
		// is returned.
		if (TP_OK.equals(errorCode) || TP_FILE_PATH_RELATIVE_FILE.equals(errorCode)) {

		} else {
			res.setErrorCode(errorCode);
			logger.error("file path is not pointing at a file");
			return res;
		}

		logger.info("start to read file from: " + filePath);
		File file = new File(filePath);
		// The buffer is sized from File.length, which is 0 for a missing file. In that case
		// opening the stream throws and TP_FILE_NOT_FOUND is set.
		byte[] content = new byte[(int) file.length()];
		try (FileInputStream inputStream = new FileInputStream(file)) {
			inputStream.read(content);
			res.setValue(content);
		} catch (FileNotFoundException e) {
			res.setErrorCode(TP_FILE_NOT_FOUND);
			e.printStackTrace();
			logStackTrace(e);
		} catch (IOException e) {
			res.setErrorCode(TP_I_O_ERROR);
			e.printStackTrace();
			logStackTrace(e);
		} finally {
			/**
			 * 3. revertToSelf
			 */
			try {
				// A revert failure replaces any earlier code, because the return inside finally
				// takes the place of the normal return.
				if (GCHImpersonateUtil.isImpersonateConfig()) {
					GCHImpersonateUtil.revertToSelf();
				}
			} catch (Exception e) {
				logger.error(getErrorString(TP_GCH_IMPERSONATE_EXCEPTION));
				res.setErrorCode(TP_GCH_IMPERSONATE_EXCEPTION);
				return res;
			}
		}

		return res;
	}

	/**
	 * Returns TP_DELETE_FILE_ERROR whenever File.delete reports false, which includes a missing
	 * file and a non-empty directory.
	 */
	public static final TrustPoolErrorCode deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.delete()) {
			return TP_OK;
		} else {
			return TP_DELETE_FILE_ERROR;
		}
	}

	/**
	 * Chunk size for the stream copy in writeFile(String, InputStream).
	 */
	private static final int BUFSIZE = 1024;

	/**
	 * Replaces the whole file with content. The path must classify as a file: for a directory
	 * path, createFileOrDirectoryToPath succeeds, but opening the output stream then fails and
	 * TP_FILE_NOT_FOUND is returned.
	 */
	public static final TrustPoolErrorCode writeFile(String filePath, byte[] content) {

		TrustPoolErrorCode errorCode = createFileOrDirectoryToPath(filePath);

		if (TP_OK != errorCode) {
			logger.info(errorCode);
			logger.info(getErrorString(errorCode));
			logger.info("failed to write content to file");
			return errorCode;
		}
		File file = new File(filePath);

		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return TP_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			return TP_I_O_ERROR;
		}

		return TP_OK;

	}

	/**
	 * Prepares a path for writing based on checkFilePathSanity. Directory paths are created with
	 * mkdirs. File paths get their parent directories plus an empty file if none exists. A regular
	 * file sitting where a directory is needed is deleted and replaced.
	 */
	public static final TrustPoolErrorCode createFileOrDirectoryToPath(String filePath) {

		File dstFile = null;

		TrustPoolErrorCode errorCode = checkFilePathSanity(filePath);

		switch (errorCode) {
		case TP_FILE_PATH_BLANK:
		case TP_FILE_PATH_TOO_LONG:
			return errorCode;
		case TP_FILE_PATH_ABSOLUTE_DIRECTORY:
		case TP_FILE_PATH_RELATIVE_DIRECTORY:
			dstFile = new File(filePath);
			if (!dstFile.exists()) {
				if (dstFile.mkdirs()) {
					return TP_OK;
				} else {
					return TP_I_O_ERROR;
				}
			} else {
				if (!dstFile.isDirectory()) {
					// delete the file, make a directory
					dstFile.delete();
					dstFile.mkdirs();
					return TP_OK;
				} else {
					return TP_OK;
				}
			}
		case TP_FILE_PATH_RELATIVE_FILE:
		case TP_FILE_PATH_ABSOLUTE_FILE:
		case TP_OK:
			dstFile = new File(filePath);
			File parentFile = dstFile.getParentFile();
			if (parentFile != null) {
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				} else {
					if (!parentFile.isDirectory()) {
						// delete the file, make a directory
						parentFile.delete();
						parentFile.mkdirs();
					}
				}
			}

			try {
				// createNewFile returns false without error when the file already exists, so its
				// content stays until a writer overwrites it.
				dstFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return TP_I_O_ERROR;
			}

			return TP_OK;
		// checkFilePathSanity returns only codes handled above, so its results never reach this
		// branch.
		default:
			logger.error("erroCode is wrong");
			return TP_FILE_PATH_WRONG;
		}
	}

	/**
	 * Classifies by text alone, without touching the file system. Null or whitespace-only is
	 * blank, a length over PRIVATE_PATH_MAX_LENGTH is too long, no leading '/' means relative, and
	 * a trailing '/' means directory. An absolute file yields TP_OK, never
	 * TP_FILE_PATH_ABSOLUTE_FILE. Example: "certs/ca.pem" is a relative file and "/opt/tp/" is an
	 * absolute directory.
	 */
	public static final TrustPoolErrorCode checkFilePathSanity(String path) {
		logger.info("check sanity of " + path);
		if (null == path || path.trim().equals("")) {
			return TP_FILE_PATH_BLANK;
		} else if (path.length() > TPConstants.PRIVATE_PATH_MAX_LENGTH) {
			return TP_FILE_PATH_TOO_LONG;
		} else if (path.charAt(0) != '/') {
			if (path.charAt(path.length() - 1) == '/') {
				return TP_FILE_PATH_RELATIVE_DIRECTORY;
			} else {
				return TP_FILE_PATH_RELATIVE_FILE;
			}
		} else {
			if (path.charAt(path.length() - 1) == '/') {
				return TP_FILE_PATH_ABSOLUTE_DIRECTORY;
			} else {
				return TP_OK;
			}
		}
	}

	/**
	 * Copies io into the destination in BUFSIZE chunks until read returns -1, replacing any
	 * earlier content. The stream is not closed here; the caller owns it, as CopyFile shows by
	 * closing it.
	 */
	public static final TrustPoolErrorCode writeFile(String dstFilePath, InputStream io) {

		/**
		 * 1. impersonate
		 */
		try {
			if (GCHImpersonateUtil.isImpersonateConfig()) {
				GCHImpersonateUtil.impersonate();
			}
		} catch (Exception e) {
			logger.error(getErrorString(TP_GCH_IMPERSONATE_EXCEPTION));
			return TP_GCH_IMPERSONATE_EXCEPTION;
		}

		TrustPoolErrorCode errorCode = createFileOrDirectoryToPath(dstFilePath);

		if (TP_OK != errorCode) {
			logger.info(errorCode);
			logger.info(getErrorString(errorCode));
			logger.info("failed to write content to file");
			return errorCode;
		}
		File file = new File(dstFilePath);

		try (FileOutputStream fos = new FileOutputStream(file)) {
			byte[] tmpByteArray = new byte[BUFSIZE];
			int byteRead = 0;

			while ((byteRead = io.read(tmpByteArray)) != -1) {
				fos.write(tmpByteArray, 0, byteRead);
			}
			fos.flush();
		} catch (FileNotFoundException e) {
			logger.error(e);
			return TP_FILE_NOT_FOUND;
		} catch (IOException e) {
			logger.error(e);
			return TP_I_O_ERROR;
		} finally {
			/**
			 * 3. revertToSelf
			 */
			try {
				if (GCHImpersonateUtil.isImpersonateConfig()) {
					GCHImpersonateUtil.revertToSelf();
				}
			} catch (Exception e) {
				// As in readFile, a revert failure replaces the result, even after a successful
				// copy.
				logger.error(getErrorString(TP_GCH_IMPERSONATE_EXCEPTION));
				return TP_GCH_IMPERSONATE_EXCEPTION;
			}
		}

		return TP_OK;
	}
	
	/**
	 * Moves rather than copies. Any existing dest is deleted, the source is streamed into it, and
	 * the source is deleted when the result is TP_OK. A missing source, a dest that could not be
	 * deleted, or an IOException yields TP_I_O_ERROR; other codes from writeFile are passed
	 * through.
	 */
	public static final TrustPoolErrorCode CopyFile(String src, String dest){
		File newFile = new File(dest);
		File oldFile = new File(src);
		if (newFile.exists()) {
			newFile.delete();
		}
		// The second test stops the copy when the earlier delete left dest in place.
		if (oldFile.exists() && !newFile.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(oldFile);
				TrustPoolErrorCode code = FileUtil.writeFile(dest, 
						inputStream);
				inputStream.close();
				if (TP_OK == code) {
					oldFile.delete();
				}
				return code;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return TP_I_O_ERROR;
	}
	
}
