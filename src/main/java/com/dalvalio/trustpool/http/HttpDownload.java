package com.dalvalio.trustpool.http;

import com.dalvalio.exception.GCHConnectException;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.db.DBManager;
import com.dalvalio.trustpool.utils.TPLogger;
import com.dalvalio.util.RemoteResourceGetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Only one download may run per process: getInstance reserves the slot through the static
 * isDownloading flag, and downLoad releases it when it finishes.
 */
public class HttpDownload {

    private static final Logger logger = TPLogger.getLogger();

    private String downloadPath;

    private String downloadUrl;

    private static boolean isDownloading = false;

    private HttpDownload(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * get an HttpDownloader object with default download URL
     *
     * @return http downloader object
     */
    public static HttpDownload getInstance(String downloadPath) {
        // A null URL makes the two-argument overload fall back to the default download URL.
        return getInstance(downloadPath, null);
    }

    /**
     * get an HttpDownloader object based on download url. This method must be synchronized, or there is a probability to return two same HttpDownload instance.
     *
     * @return the Downloader instance if there is no current download thread, otherwise return null
     */
    public synchronized static HttpDownload getInstance(String downloadPath, String downloadUrl) {

        // If a download is already running, this returns null and reserves nothing, so callers
        // must poll until they get an instance.
        if (getIsDownloading()) {
            return null;
        }

        // The slot is reserved here, inside the synchronized method, so no second caller can pass
        // the check above before the flag turns true. Only one flag is passed because the success
        // flag is read only when the state turns false.
        setupDownload(null, true);

        HttpDownload downloader = new HttpDownload(downloadPath);
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            downloader.downloadUrl = "http://pki.vendor.example/security/pki/trs/ios_core.p7b";
        } else {
            downloader.downloadUrl = downloadUrl;
        }
        logger.info("http download URL is " + downloader.downloadUrl);
        return downloader;
    }


    /**
     * download file from specified URL
     *
     * @param dbUpdateFlg
     *            whether to update download information into database
     *
     * @return TRUE if downloading file successfully, otherwise FALSE
     * @throws GCHConnectException
     *             if the remote resource cannot be fetched and dbUpdateFlg is FALSE
     */
    public boolean downLoad(boolean dbUpdateFlg) throws GCHConnectException {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean downloadSuccess = false;
        logger.info("Thread: " + Thread.currentThread().getName() + " is downloading");
        try {

            logger.info("Begin to get root cert from " + this.downloadUrl);
            inputStream = new RemoteResourceGetter().getRemoteResource(this.downloadUrl);

            // The target file is opened only after the remote stream is obtained, so a fetch that
            // fails does not truncate the existing file.
            fileOutputStream = new FileOutputStream(new File(downloadPath));

            int bytesum = 0;
            int byteread = 0;
            byte[] buffer = new byte[TPConstants.DOWNLOAD_BUFFER_SIZE];
            while ((byteread = inputStream.read(buffer)) != -1) {
                bytesum += byteread;
                fileOutputStream.write(buffer, 0, byteread);
            }

            fileOutputStream.flush();
            fileOutputStream.close();

            logger.info("Success download...file size: " + bytesum + " bytes");
            downloadSuccess = true;
        } catch (GCHConnectException gsce) {
            logger.error("Fail to get root cert from " + this.downloadUrl, gsce);
            if (dbUpdateFlg) {
                downloadSuccess = false;
            } else {
                // Without database recording, a fetch failure goes back to the caller. The finally
                // block still clears the downloading flag first.
                throw gsce;
            }
        } catch (ConnectException connecException) {
            TPLogger.logStackTrace(connecException);
            logger.warn("Cannot connect to the trustpool download server :" + this.downloadUrl);
            downloadSuccess = false;
        } catch (IOException e) {
            TPLogger.logStackTrace(e);
            logger.error(e);
            downloadSuccess = false;
        } catch (Exception e) {
            TPLogger.logStackTrace(e);
            logger.error(e);
            downloadSuccess = false;
        } finally {
            // A download is recorded in the database only if the caller asked for it or it
            // succeeded. A failed download with dbUpdateFlg false only frees the slot and writes
            // no record.
            if (dbUpdateFlg || downloadSuccess) {
                setupDownload(this.downloadUrl, false, downloadSuccess);
            } else {
                isDownloading = false;
            }
            // These shared flags describe only the latest attempt. A failure clears the URL that a
            // previous success had stored.
            if (downloadSuccess) {
                TPConstants.p7b_file_download_flag = true;
                TPConstants.p7b_file_download_url = this.downloadUrl;
            }
            else {
                TPConstants.p7b_file_download_flag = false;
                TPConstants.p7b_file_download_url = null;
	}
        }

        return downloadSuccess;
    }

    /**
     * check if there is existing thread that is downloading P7B file
     * @return TRUE if there is a thread is downloading P7B file, otherwise FALSE
     */
    public static boolean getIsDownloading() {
        return isDownloading;
    }

    /**
     * set the downloading state and download info<br>
     * after quiting the downloading, the download info will be updated
     *
     * @param downloadURL
     *            the URL the file was downloaded from
     * @param downloadInfo
     *            download information: the first element is the new downloading state,
     *            the second one tells whether the download succeeded (only read when the downloading state turns to false).
     */
    private static void setupDownload(String downloadURL, boolean... downloadInfo) {
        // If the state is already the requested one, nothing happens and no download record is
        // written.
        if (downloadInfo[0] == isDownloading)
            return;
        isDownloading = downloadInfo[0];// the first element indicates the
                                        // downloading state
        if (!downloadInfo[0])
            DBManager.getInstance().setLastDownload(downloadInfo[1], new Date(), downloadURL);
    }

    public static void main(String[] args) throws Exception {
        for(int i=0; i<5; i++) {

            new Thread(
                    new Runnable() {
                          @Override
                        public void run() {
                            HttpDownload d = HttpDownload.getInstance(TPConstants.DOWNLOAD_P7B_FILE);
                            // Each thread retries every 100 ms until the slot is free, so the five
                            // downloads run one after another.
                            while (d == null) {
                                try {
                                    Thread.sleep(100);
                                    d = HttpDownload.getInstance(TPConstants.DOWNLOAD_P7B_FILE);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                d.downLoad(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

        }
    }
}
