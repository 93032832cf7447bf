/*
 * Performs one HTTP GET on an AsyncTask background thread and hands the outcome to a
 * ResultCallback. doInBackground calls fetch, which retries until it gets a 200 or 202 status or
 * three attempts have failed. It then reads the body as UTF-8 text. fetch invokes the callback on
 * the background thread, not the UI thread, passing the success flag, the last status code and the
 * body.
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpGetTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "d";
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_DELAY_MS = 400;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private ResultCallback callback;
    private String url;

    public interface ResultCallback {
        void onResult(boolean ok, int statusCode, String body);
    }

    public HttpGetTask(String url, ResultCallback callback) {
        this.callback = callback;
        this.url = url;
    }

    /**
     * Returns a connected GET connection, or null after printing the error when opening or
     * connecting fails.
     */
    private HttpURLConnection connectTo(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            return connection;

        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            e.printStackTrace();
            return null;
        }
    }

    private void fetch(String uri, ResultCallback callback) {
        HttpURLConnection connection = null;
        // If no response is ever obtained, code stays 0 and body stays empty, and the callback
        // receives them that way.
        int code = 0;
        boolean ok = false;
        String body = "";
        try {
            URL url = new URL(uri);
            int tryCount = 0;
            do {
                // The 400 ms pause also comes before the first attempt. tryCount grows only on
                // failure, so at most three attempts run: failures at counts 1, 2 and 3 end the
                // loop.
                Thread.sleep(RETRY_DELAY_MS);
                connection = connectTo(url);
                code = getStatusCode(connection);
                ok = isSuccess(code);
                if (!ok) {
                    if (connection != null){
                        // Each failed connection is released before the next attempt opens a new
                        // one.
                        connection.disconnect();
                    }
                    tryCount++;
                    Log.e(TAG, "!!! Failed response code=" + code + " retry " + tryCount + "/" + MAX_RETRIES);
                }
            } while (!ok && tryCount < MAX_RETRIES);
            if (ok) {
                body = readStream(connection.getInputStream());
                if (body == null) {
                    ok = false;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onResult(ok, code, body);
    }

    /**
     * A null connection from connectTo throws inside the try, so this returns 0 and that attempt
     * counts as a failure.
     */
    private int getStatusCode(HttpURLConnection connection) {
        int code = 0;
        try {
            code = connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    private boolean isSuccess(int statusCode) {
        // Only 200 OK and 202 Accepted count as success; any other code, such as 204, is retried.
        return statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED;
    }

    private String readStream(InputStream inputStream) throws IOException, UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(inputStream,"UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String json;
        // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
        while ((json = br.readLine()) != null) {
            sb.append(json);
        }
        try {
            inputStream.close();
            return sb.toString();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            br.close();
            isr.close();
        }
        // Null is returned only when closing the input stream fails, and fetch turns that into
        // ok=false.
        return null;
    }

    @Override
    protected Boolean doInBackground(Void... p) {
        Thread.currentThread().setName(HttpGetTask.class.getSimpleName() + " #" + threadCounter.getAndIncrement());
        fetch(url, callback);
        // Always true; the real outcome travels through the callback.
        return true;
    }
}
