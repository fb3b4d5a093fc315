/*
 * Downloads one URL into the app's file temp folder on a background thread and reports the result
 * on the main thread. start stores the listener, registers the task with DownFileManager under
 * msgId and runs it on the shared thread pool; stop disconnects and unregisters. doInBackground
 * streams the body in 4096-byte chunks and keeps a percent in progress. onPostExecute reads
 * progress and isStop to choose between a failure message and the listener's completion call with
 * the saved path.
 */
package com.bralerex.common;

import android.os.AsyncTask;
import android.util.Log;

import com.bralerex.go.chat.R;
import com.bralerex.listener.DownloadFileListener;
import com.bralerex.manager.DownFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadFileFromServer extends AsyncTask<Void, Integer, String> {

    private long msgId;
    private String url;
    /**
     * Written on the background thread and read by onPostExecute to decide success.
     */
    public int progress = 0;
    private InputStream input = null;
    private OutputStream output = null;
    private HttpURLConnection connection = null;
    private String path;
    private DownloadFileListener downloadFileListener;
    /**
     * Set by stop and checked before each chunk is written.
     */
    boolean isStop = false;
    private String fileName;

    public DownloadFileFromServer(long msgId, String url, String fileName) {
        this.msgId = msgId;
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Call once: an AsyncTask can be executed only a single time. Registering first lets the
     * manager stop the task as soon as it runs.
     */
    public void start(DownloadFileListener downloadFileListener) {
        this.downloadFileListener = downloadFileListener;

        DownFileManager.getInstance().addProcess(msgId, this);

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Disconnecting makes a blocking read in doInBackground fail; if no connection exists yet,
     * isStop stays false and only the registration is removed.
     */
    public void stop() {
        Log.i("UploadFileToServer", "UploadFileToServer: stop");

        if (connection != null) {
            try {
                isStop = true;

                connection.disconnect();
                connection = null;
            } catch (Exception e) {
            }
        }
        DownFileManager.getInstance().removeProcess(msgId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... args) {
        try {
            Log.i("DownloadFileFromServer", "url=" + url);
            URL urlConnect = new URL(url);
            connection = (HttpURLConnection) urlConnect.openConnection();
            connection.connect();

            // A non-200 reply leaves progress at 0, so onPostExecute reports failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // getContentLength returns -1 when the server sends no length.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            String baseDir = String.valueOf(Utils.getAppSubDirectory(Common.context, Constant.folder_file_tmp));
            path = baseDir + "/" + fileName;
            File file = new File(path);

            // Canonical paths resolve ".." segments, so a fileName like "../x" lands outside the
            // folder and is refused before anything is written.
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return "Invalid file name: " + fileName;
            }

            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {

                if (isStop) {
                    // Returns with no failure report, since onPostExecute skips both branches
                    // while isStop is true.
                    return null;
                }

                if (isCancelled()) {
                    input.close();
                    return null;
                }

                total += count;

                // Without a Content-Length, progress stays at 0 until the stream ends. Example:
                // 2048 of 8192 bytes gives 25. total is a long, so total * 100 does not overflow.
                if (fileLength > 0) {
                    progress = (int) (total * 100 / fileLength);
                    publishProgress(progress);
                }

                // Progress is published before the chunk is written, so 100 appears just ahead of
                // the last write.
                output.write(data, 0, count);
            }
            // Without a Content-Length, the whole file has come once the stream ends.
            if (fileLength <= 0) {
                progress = 100;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // On a timeout the task unregisters and returns null, and the finally block still
            // closes the streams. A timeout is a failed download, not a requested stop.
            stop();
            isStop = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            // connection is null here if stop already disconnected it.
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String resultUrl) {
        Log.i("DownloadFileFromServer", "resultUrl=" + resultUrl);

        try {
            // The outcome is judged by progress and isStop, not by the returned message, which is
            // only logged. A stopped download reports neither.
            if (progress < 100 && !isStop) {
                DownFileManager.getInstance().removeProcess(msgId);

                // Failure is shown through Utils.reportMessage with the download_fail string.
                Utils.reportMessage(Common.context, Common.context.getString(R.string.download_fail));
            }
            else if (!isStop) {
                if (downloadFileListener != null)
                    downloadFileListener.onDownloadFileComplete(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(resultUrl);
    }
}
