/*
 * Streams a stored web session recording to the browser as video/mp4 for the RECORDING_ID request
 * parameter. doGet builds the primary-location file path through
 * ConstructedWebSessionRecordingFileDetails and checks that the path lies within the recording
 * folder. It then picks full or ranged delivery from the Range header so players can seek. Both
 * delivery methods wrap failures in RuntimeException, which doGet catches and turns into a 400
 * only when nothing has been sent yet. A refused path is audited and answered with 404, as is a
 * missing file.
 */
package com.calvodex.amp.websessionrecording;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionRecordingServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(SessionRecordingServlet.class.getName());
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FileInputStream fileInputStream = null;
        try {
            // A missing or non-numeric parameter throws here and ends in the catch below with a
            // 400.
            Long recordingId = Long.parseLong(request.getParameter("RECORDING_ID"));
            ConstructedWebSessionRecordingFileDetails CWSRFDetails = new ConstructedWebSessionRecordingFileDetails(recordingId,false);
            File file = new File(CWSRFDetails.constructedFileName);

            String userName = AuthUtil.getUserCredential().getLoginName();
            String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());

            // The check runs before any file access, so a path outside the primary recording
            // folder is never probed for existence or opened.
            if (!PMPCodeViolationCheck.isFileAccessAllowed(PMPUtils.getRecordingFolder(false), CWSRFDetails.constructedFileName, true)) {
                PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized files while reading session recording in file");
                // Answers 404 rather than 403, so a refused path looks the same to the client as a
                // missing recording.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            if (file.exists()) {
                String range = request.getHeader("Range");
                if (range == null) {
                    serveFullFile(response, file);
                } else {
                    servePartialContent(response, file, range);
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in SessionRecordingServlet ", exception);
            // Once streaming has begun the status is already sent and sendError would throw, so in
            // that case only the log records the error.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } finally {
            try{
                if(fileInputStream!=null)
                    fileInputStream.close();
            }catch(IOException ex){
                logger.log(Level.SEVERE, "Exception in closing fileInputStream");
            }
        }
    }

    private void serveFullFile(HttpServletResponse response, File file) throws IOException {
        response.setContentType("video/mp4");
        // The length is set up front from file.length(), so the file must not change while it is
        // being sent.
        response.setContentLengthLong(file.length());
        try {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 OutputStream outputStream = response.getOutputStream()) {
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void servePartialContent(HttpServletResponse response, File file, String rangeHeader) throws IOException {
        long fileLength = file.length();
        // Parses a single range of the form bytes=start-end or bytes=start-; for bytes=100- on a
        // 1000-byte file the range becomes 100 to 999.
        String rangeValue = rangeHeader.replace("bytes=", "");
        String[] ranges = rangeValue.split("-");
        // An empty start, as in bytes=-500, makes parseLong throw, which doGet turns into a 400.
        long rangeStart = Long.parseLong(ranges[0]);
        long rangeEnd = ranges.length > 1 && !ranges[1].isEmpty() ? Long.parseLong(ranges[1]) : fileLength - 1;

        // An end past the file is clamped to the last byte, so bytes=0-5000 on a 1000-byte file
        // serves 0 to 999.
        if (rangeEnd > fileLength - 1) {
            rangeEnd = fileLength - 1;
        }
        // A start beyond the clamped end, such as 1200 on a 1000-byte file, gets 416 with the
        // total size and no body.
        if (rangeStart > rangeEnd) {
            response.setHeader("Content-Range", "bytes */" + fileLength);
            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return;
        }

        long contentLength = rangeEnd - rangeStart + 1;

        response.setContentType("video/mp4");
        response.setHeader("Accept-Ranges", "bytes");
        response.setHeader("Content-Range", "bytes " + rangeStart + "-" + rangeEnd + "/" + fileLength);
        response.setHeader("Content-Length", String.valueOf(contentLength));
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

        try {
            try (RandomAccessFile input = new RandomAccessFile(file, "r");
                 OutputStream outputStream = response.getOutputStream()) {
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                long bytesToRead = contentLength;
                int bytesRead;
                input.seek(rangeStart);
                // Each pass writes at most the bytes still owed, so for a 100-byte range the first
                // 4096-byte read writes only 100 and the loop ends once bytesToRead reaches zero
                // or below.
                while ((bytesRead = input.read(buffer)) != -1 && bytesToRead > 0) {
                    outputStream.write(buffer, 0, (int) Math.min(bytesRead, bytesToRead));
                    bytesToRead -= bytesRead;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
