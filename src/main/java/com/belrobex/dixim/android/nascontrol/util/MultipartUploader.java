/*
 * Sends one local file to a server as a single multipart/form-data POST, streaming it in pieces of
 * up to 1 MiB and reporting progress to a listener. The session and an optional bof or eof marker
 * go in the query string. upload returns 0 for HTTP 200 and the server's status code for any other
 * response. When the upload cannot finish it returns one of the local codes 9995 to 9998.
 */
package com.belrobex.dixim.android.nascontrol.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MultipartUploader {

    private final static String TAG = "HTTPMultiPart";
    /**
     * Discards every message, so the log calls have no effect.
     */
    private static void log(String tag, String msg) {
    }

    public interface ProgressListener {
        void onProgress(long sent, long total);
    }

    public ProgressListener listener = null;
    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";

    public int upload(String urlServer, String uploadFile, String session, int messageType, ProgressListener l) {
        listener = l;

        int serverResponseCode = 0;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        FileInputStream inputStream = null;
        int bytesRead, bufferSize;
        long bytesAvailable;
        byte[] buffer;
        File f;
        int maxBufferSize = 1024 * 1024;
        String boundary;
        String tempString1, tempString2;
        // A new random UUID boundary is made for each call and is used in both the Content-Type
        // header and the body.
        boundary = UUID.randomUUID().toString();

        try {
            // Open a HTTP connection to the URL
            String fullUrl = urlServer + "?session=" + session;

            // messageType 1 adds upload=bof and 2 adds upload=eof; any other value adds neither.
            if (messageType == 1) {
                fullUrl = fullUrl + "&upload=bof";
            } else if (messageType == 2) {
                fullUrl = fullUrl + "&upload=eof";
            }

            URL url = new URL(fullUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setUseCaches(false); // Don't use a Cached Copy
            connection.setRequestProperty("User-Agent", "NasController/1.0.0 (Linux; Android;)");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            f = new File(uploadFile);
            // Write the Multiple Part form data (multipart/form-data).
            // We need to write the header information first
            tempString1 = twoHyphens + boundary + lineEnd;
            // The part header names the form field upfile and the file's own name, with no part
            // Content-Type; the blank line written after it ends the part headers.
            tempString2 = "Content-Disposition: form-data; name=\"upfile\";filename=\""
                    + f.getName() + "\"" + lineEnd;

            inputStream = new FileInputStream(f);
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n");
            sb.append("--" + boundary + "--" + "\r\n");

            // A chunk length of 0 selects the default chunk size, so the body streams out without
            // being buffered whole or needing a Content-Length.
            connection.setChunkedStreamingMode(0);
            dos = new DataOutputStream(connection.getOutputStream());
            byte[] bufferSoc = (tempString1 + tempString2 + "\r\n").getBytes("UTF-8");
            dos.write(bufferSoc);

            bytesAvailable = f.length();
            long fileSize = bytesAvailable;

            /// limit bufferSize if bytesAvailable is bigger than it
            bufferSize = (int) Math.min(bytesAvailable, maxBufferSize);

            // The buffer is sized once to min(file size, 1 MiB); for example, a 2.5 MiB file gets
            // a 1 MiB buffer and an empty file gets a zero-length one.
            buffer = new byte[bufferSize]; // create a buffer of maximum size

            // read file and write it into form...
            // but for big files, we still might need to loop, but respecting the buffer size
            bytesRead = inputStream.read(buffer, 0, bufferSize);

            // bytesAvailable is what remains unread; it subtracts the bytes each read actually
            // returned, which may be fewer than requested.
            bytesAvailable = fileSize - bytesRead;

            log(TAG, "first " + "fileSize=" + fileSize + " bytesAvailable=" + bytesAvailable + " bufferSize=" + bufferSize + " bytesRead=" + bytesRead);

            // For an empty file the first read asks for 0 bytes and returns 0, so the loop is
            // skipped and only the headers and trailer are sent.
            boolean cancelled = false;
            int errCode = 0;
            // loops until no more bytes can be read from file
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);

                // Thread.interrupted clears the flag as it tests it. An interrupt is checked after
                // each write and after each read, and it yields 9995 once the streams are
                // released.
                if (Thread.interrupted()) {
                    cancelled = true;
                    errCode = 9995; // InterruptedIOException
                    log(TAG, "interrupted");
                    break;
                }
                if (l != null) {
                    // sent is the total written so far: for a 2.5 MiB file the calls report 1, 2
                    // and 2.5 MiB, and once bytesAvailable reaches 0 the next read asks for 0
                    // bytes and ends the loop.
                    l.onProgress(fileSize - bytesAvailable, fileSize);
                }
                bufferSize = (int) Math.min(bytesAvailable, maxBufferSize);

                bytesRead = inputStream.read(buffer, 0, bufferSize);

                if (Thread.interrupted()) {
                    cancelled = true;
                    errCode = 9995; // InterruptedIOException
                    log(TAG, "interrupted");
                    break;
                }

                bytesAvailable = bytesAvailable - bytesRead;
                log(TAG, "next bytesAvailable=" + bytesAvailable + " bufferSize=" + bufferSize + " bytesRead=" + bytesRead);
            }

            if (cancelled) {
                release(inputStream, dos, connection);
                return errCode;
            }

            // Past this point the whole file has been written; writeBytes then sends the trailer
            // using only the low byte of each char, which is enough because the trailer is ASCII.
            log(TAG, "end bytesRead=" + bytesRead);

            // send multipart form data necesesary after file data...
            dos.writeBytes(sb.toString());

            if (l != null) {
                l.onProgress(fileSize, fileSize);
            }

            // Response code from the server
            serverResponseCode = connection.getResponseCode();
            // Reading the response code completes the request; 200 is mapped to 0, the success
            // value, and other statuses such as 500 are returned unchanged.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                serverResponseCode = 0;
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException and InterruptedIOException must be caught before IOException,
            // their superclass. They map to 9998 and 9995, other IOExceptions map to 9997, and
            // anything else maps to 9996.
            log(TAG, "FileNotFoundException");
            e.printStackTrace();
            release(inputStream, dos, connection);
            return 9998;
        } catch (InterruptedIOException e) {
            log(TAG, "InterruptedIOException");
            e.printStackTrace();
            release(inputStream, dos, connection);
            return 9995;
        } catch (IOException e) {
            log(TAG, "IOException");
            e.printStackTrace();
            release(inputStream, dos, connection);
            return 9997;
        } catch (Exception e) {
            log(TAG, "Exception");
            e.printStackTrace();
            release(inputStream, dos, connection);
            return 9996;
        }

        try {
            // Cleanup on the normal path; failures here are only printed and don't change the
            // returned status.
            inputStream.close();
            dos.flush();
            dos.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverResponseCode;

    }

    /**
     * Closes each resource in its own step so one failure doesn't skip the rest. Nulls are allowed
     * because an exception may occur before a stream is opened.
     */
    private static void release(FileInputStream in, DataOutputStream out, HttpURLConnection conn) {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (conn != null) conn.disconnect();
    }

}
