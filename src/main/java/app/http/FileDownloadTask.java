/*
 * Downloads one URL into a named file under a subdirectory and returns the file's absolute path,
 * or the marker string "fileDownloadFailed". Redirect codes are followed by calling download again
 * with the first Location header. A file that already exists with the server's reported length is
 * reused without being read again. Progress is published on every twentieth 4096-byte chunk, and
 * only when the length is known. Each failure path stores an ErrorCode string in status;
 * notifyResult then deletes any file that was started and passes status to the listener's
 * onFailure.
 */
package app.http;

import android.content.Context;

import app.net.FileNames;
import app.net.HttpUtils;
import app.net.StringUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import constants.ErrorCode;
import logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class FileDownloadTask extends BaseTask {
    public final String fileName;
    public final DownloadListener listener;
    public final String subDirectory;
    public final String url;
    /**
     * Holds the ErrorCode string of the last failure; it is what the listener receives in
     * onFailure.
     */
    public String status = "";
    /**
     * Stays empty until the target path is built, so failures before that point leave notifyResult
     * nothing to delete.
     */
    public String filePath = "";
    /**
     * Counts down from 20 per chunk; progress is published only when it equals 20, that is, on
     * chunks 1, 21, 41 and so on.
     */
    public int progressCounter = 20;

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public void onProgress(Double... values) {
        // Only the first value is used; publishProgress always sends a single-element array.
        double value = values[0];
        if (listener != null) {
            listener.onProgress(value);
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The generic params are cast to Void[] and passed on to runTask, which ignores them and
        // downloads url.
        return runTask((Void[]) params);
    }

    public FileDownloadTask(Context context, String urlPath, String fileName, String subDirectory, DownloadListener listener) {
        super(context);
        this.url = urlPath;
        this.fileName = fileName;
        this.subDirectory = subDirectory;
        this.listener = listener;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public String runTask(Void... voids) {
        return download(url);
    }

    public final String download(String urlPath) {
        int fileLength = 0;
        InputStream input = null;
        HttpURLConnection connection = null;
        OutputStream output=null;
        try {

            URL url = new URL(urlPath);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            // HttpURLConnection does not follow every redirect itself, for example across
            // protocols, so a redirect code can still arrive here. A missing Location header makes
            // get(0) throw, which ends as ERROR_UNKNOWN.
            if (HttpUtils.isRedirectCode(connection.getResponseCode())) {
                List<String> locations = connection.getHeaderFields().get("Location");
                Logger.debug("Test Redirect header : "+locations);
                // The recursive result is returned as it is; this call's finally still disconnects
                // the first connection.
                return download(locations.get(0));
            }
            // response code 200 means that the request succeeded
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("failed to download file: " + this.url + ", response code is: " + connection.getResponseCode() + ", message: " + connection.getResponseMessage());
                status = ErrorCode.ERROR_SERVER.toString();
                return "fileDownloadFailed";
            }

            // getContentLength returns -1 when the length is unknown; an existing file never has
            // length -1, so it is then deleted and downloaded again.
            fileLength = connection.getContentLength();

            input = connection.getInputStream();
            filePath = FileNames.getDirectoryPath(context, subDirectory) + "/" + fileName;

            File fileToDownload = new File(filePath);
            if (fileToDownload.exists() && fileToDownload.length() == fileLength) {
                // file already downloaded
                Logger.info("already downloaded: " + fileToDownload.getAbsolutePath());
                return fileToDownload.getAbsolutePath();
            } else if (fileToDownload.exists()) {
                // file exist, but size failed to match
                if (!fileToDownload.delete()) {
                    Logger.info("failed to delete file!");
                }
            }

            // createNewFile returns false if the file is still there, for example when the delete
            // above failed, so the download stops with ERROR_CREATE_FILE.
            if (!fileToDownload.createNewFile()) {
                Logger.info("failed to create file to download!");
                status = ErrorCode.ERROR_CREATE_FILE.toString();
                return "fileDownloadFailed";
            }

            output = new FileOutputStream(filePath);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    Logger.info("download cancelled!");
                    status = ErrorCode.ERROR_DOWNLOAD_CANCELLED.toString();
                    return "fileDownloadFailed";
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                {
                    // For example, with a length of 1,000,000 and 4096 bytes read, the fraction is
                    // 0.004096; it is a fraction of 1, not a percent.
                    double percentage = (double) total / fileLength;
                    if (progressCounter == 20) {
                        publishProgress(new Double[]{percentage});
                    }
                    progressCounter--;
                    if (progressCounter == 0) {
                        progressCounter = 20;
                    }
                }
                output.write(data, 0, count);
            }

            Logger.info("downloaded: " + fileToDownload.getAbsolutePath());

            return fileToDownload.getAbsolutePath();

        } catch (MalformedURLException e) {
            Logger.exception("MalformedURLException : failed to download file: " + url, e);
            status = ErrorCode.ERROR_INVALID_URL.toString();
        } catch (FileNotFoundException e) {
            Logger.exception("FileNotFoundException : failed to download file: " + url, e);
            status = ErrorCode.ERROR_DOWNLOAD_INVALID_FILE.toString();
        } catch (IOException e) {
            status = ErrorCode.ERROR_CONNECTION.toString();
            Logger.exception("IOException: failed to download file: " + url, e);
        } catch (Exception e) {
            status = ErrorCode.ERROR_UNKNOWN.toString();
            Logger.exception("failed to download file: " + url, e);
        } finally {
            // Both streams are closed and the connection is released on every path, including
            // success and the reuse of an already downloaded file.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the catch blocks above has set status.
        return "fileDownloadFailed";
    }

    public void notifyResult(String urlString) {
        Logger.info("file: " + url + ("fileDownloadFailed".equals(urlString) ? " failed to download!" : " successfully downloaded!"));
        if (listener == null) {
            Logger.info("resultDelegate for DownloadFileTask not present, cannot notify result!");
            return;
        }

        if ("fileDownloadFailed".equals(urlString)) {
            // remove the file left by a failed download
            try {
                if (StringUtils.isNotEmpty(filePath)) {
                    File fileToDownload = new File(filePath);
                    // Deletion runs only for the failure marker, so a reused or completed file is
                    // never removed here.
                    if (fileToDownload.exists() && !fileToDownload.delete()) {
                        Logger.info("failed to delete file!");
                    }
                }
            } catch (Throwable e) {
                Logger.exception("failed to delete file !", e);
            }
            listener.onFailure(status);
        } else {
            listener.onSuccess(urlString);
        }
    }

    @Override
    public void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // Forwards published progress to onProgress, which passes the first value to the listener.
        onProgress((Double[]) values);
    }

    public interface DownloadListener extends ResultCallback {
        void onProgress(double value);
    }
}
