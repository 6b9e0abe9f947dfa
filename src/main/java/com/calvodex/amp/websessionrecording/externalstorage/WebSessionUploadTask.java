/*
 * Runnable that uploads one recording file to external storage and saves the outcome against its
 * recording ID. It then runs two general passes over pending files: moving unmoved files and
 * retrying failed or never-uploaded uploads.
 */
package com.calvodex.amp.websessionrecording.externalstorage;

import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.UploadUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionDbUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSessionUploadTask implements Runnable {

    private long recordingId;
    private File destinationFile;

    /**
     * The setters return this so a task built with the no-argument constructor can be configured
     * in a chain; unset fields stay 0 and null.
     */
    public WebSessionUploadTask setRecordingId(long recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    public WebSessionUploadTask setDestinationFile(File destinationFile) {
        this.destinationFile = destinationFile;
        return this;
    }

    public WebSessionUploadTask(long recordingId, File destinationFile) {
        this.recordingId = recordingId;
        this.destinationFile = destinationFile;
    }

    public WebSessionUploadTask() {
    }

    private Logger logger = Logger.getLogger(WebSessionUploadTask.class.getName());

    @Override
    public void run() {
        logger.log(Level.SEVERE, "WebSessionUploadTask : Task called. ");
        // The outcome is stored whether true or false. Only the status write is inside the try, so
        // the two passes below run even if it throws.
        boolean status = StorageUtils.uploadToExternalStorage(recordingId, destinationFile, false);
        try {
            WebSessionDbUtils.updateUploadStatus(recordingId, status);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in upload thread", e);
        }
        WebSessionUtils.moveUnmovedFiles();
        UploadUtils.uploadFailedUploadOrUnUploadedFiles();
    }
}
