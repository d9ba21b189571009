/*
 * Downloads an AlternateAppInstall's URL on an AsyncTask background thread into the app cache
 * directory as "<packageName>.apk". While the file downloads, each progress string goes into the
 * queue entry's history with state DOWNLOADING. Any failure marks the entry DOWNLOAD_FAILED and
 * sets a flag. onPostExecute reads that flag on the main thread, and on success it marks
 * DOWNLOAD_COMPLETED and, on API 21 and above, hands the file to
 * AlternateAppInstaller.triggerAlternateAppInstall. The varargs argument is not read; the URL and
 * package come from the bean given to the constructor.
 */
package org.wso2.iot.agent.services.operation.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.wso2.iot.agent.beans.AlternateAppInstall;
import org.wso2.iot.agent.utils.OkHttpSingleton;
import org.wso2.iot.agent.utils.UnitConversionUtil;

public class FileDownloader extends AsyncTask<String, String, String> {

    private static final String TAG = FileDownloader.class.getSimpleName();

    /**
     * Milliseconds: mid-download progress is reported at most once every 20 seconds after the
     * first report.
     */
    private static final long UPDATE_THRESHOLD = 20000;

    /**
     * Held weakly so the running task does not keep the context reachable.
     */
    private WeakReference<Context> contextRef;
    private AlternateAppInstall appInstall;
    private DownloadTaskCallback downloadCallback;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work completes.
     */
    private boolean downloadFailed = false;

    public FileDownloader(Context context, AlternateAppInstall alternateAppInstall, DownloadTaskCallback downloadCallback) {
        this.contextRef = new WeakReference<>(context);
        this.appInstall = alternateAppInstall;
        this.downloadCallback = downloadCallback;
    }

    public AlternateAppInstall getAppInstall() {
        return appInstall;
    }

    /**
     * Returns the URL whatever the outcome; success or failure is carried by downloadFailed, not
     * by the return value.
     */
    @Override
    protected String doInBackground(String... f_url) {
        String url = appInstall.getUrl();
        File cacheDir = contextRef.get().getCacheDir();
        File fileToDownloadApk = new File(cacheDir, appInstall.getPackageName() + ".apk");

        try {
            // A package name such as "../x" resolves outside the cache directory, so it ends in
            // IOException and DOWNLOAD_FAILED before any network call.
            if (!isInsideDirectory(cacheDir, fileToDownloadApk)) {
                throw new IOException("Invalid package name: " + appInstall.getPackageName());
            }
            // Removes a non-empty copy left by an earlier attempt before writing the new one.
            if (fileToDownloadApk.exists() && fileToDownloadApk.length() > 0){
                fileToDownloadApk.delete();
            }
            download(url, fileToDownloadApk, status -> {
                Log.i(TAG, "Download Status: " + status);
                AlternateAppInstaller.updateProgress(contextRef.get(), appInstall.getId(), status, "DOWNLOADING");
            });
        } catch (IOException e) {
            downloadFailed = true;
            AlternateAppInstaller.updateProgress(contextRef.get(), appInstall.getId(), "Error: " + e.getMessage(), "DOWNLOAD_FAILED");
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            downloadFailed = true;
            Log.e(TAG, "Unexpected Error when downloading " + appInstall.getPackageName() + " due to " + e.getMessage());
            AlternateAppInstaller.updateProgress(contextRef.get(), appInstall.getId(), "Unexpected download Failure: " + e.getMessage(), "DOWNLOAD_FAILED");
        }
        return url;
    }

    /**
     * The trailing separator keeps a sibling directory from matching; for example, base
     * "/a/cache/" does not prefix "/a/cacheX/p.apk". The directory itself also fails the check.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    protected void onPostExecute(String url) {
        if (!downloadFailed) {
            AlternateAppInstaller.updateProgress(contextRef.get(), appInstall.getId(), "FULL_COMPLETE_PERCENTAGE", "DOWNLOAD_COMPLETED");
            // PackageInstaller sessions need API 21; below that the entry stays DOWNLOAD_COMPLETED
            // and no install starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                File downloadedApk = new File(contextRef.get().getCacheDir(), appInstall.getPackageName() + ".apk");
                AlternateAppInstaller.triggerAlternateAppInstall(appInstall.getId(), downloadedApk, appInstall.getPackageName(), contextRef.get());
            }
        }
        super.onPostExecute(url);
    }

    /**
     * Synchronous, and it always returns true when it returns. A non-2xx response throws
     * IOException after closing the response. Reports go to the callback in this order: a start
     * line, the first step of at least 1% with the average speed, later steps at most once per
     * UPDATE_THRESHOLD, a 100% line, and finally "100".
     */
    public static boolean download(String url, File file, DownloadCallback downloadCallback) throws IOException {
        // Allows every StrictMode operation on the calling thread, so this blocking network call
        // does not trip a StrictMode policy there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        OkHttpClient client = OkHttpSingleton.getInstance().getClient();

        final Request request = new Request.Builder().url(url).build();
        final Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Download failed with HTTP status " + response.code());
        }
        ResponseBody body = response.body();
        long size = body.contentLength();
        BufferedSource source = body.source();
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        // Reads go straight into the sink's own buffer, and emit() pushes them to the file without
        // an extra copy.
        Buffer sinkBuffer = sink.buffer();

        long totalBytesRead = 0;
        int bufferSize = 8192;
        long bytesRead;
        long previousTotal = 0;
        boolean started = false;

        downloadCallback.callback("Start Time : " + Calendar.getInstance().getTime() + ", File Size: " + UnitConversionUtil.formatSizeInMbOrGB(size) + ", Progress: 0%");

        final long startTime = System.currentTimeMillis();

        long lastUpdatedTime = 0;

        while ((bytesRead = source.read(sinkBuffer, bufferSize)) != -1) {
            sink.emit();
            totalBytesRead += bytesRead;
            // Integer percentage, truncated; for example, 250,000 of 1,000,000 bytes gives 25, so
            // the first report waits until at least 1% has arrived.
            int progress = (int) ((totalBytesRead * 100) / size);
            // Report the first progress step, then at most once per UPDATE_THRESHOLD and on completion
            if (progress > 0 && !started) {
                // Flips false to true once, so this branch runs for a single chunk only.
                started = !started;
                long totalTime = System.currentTimeMillis() - startTime;
                lastUpdatedTime = System.currentTimeMillis();

                // Average speed since the start; for example, 2,000,000 bytes in 4,000 ms gives
                // 500,000 bytes per second before unit conversion.
                downloadCallback.callback("Progress: " + progress + "%, Total time: " + UnitConversionUtil.msToSeconds(totalTime) + "s, Current speed: " + UnitConversionUtil.convertBytesToOther((double) totalBytesRead / ((double) totalTime / 1000d)) + "/s");
                previousTotal = totalBytesRead;
            } else if (started) {
                long totalTime = System.currentTimeMillis() - startTime;
                // Because of truncation this reaches 100 only when all size bytes have arrived.
                if (progress == 100) {
                    downloadCallback.callback("Progress: " + progress + "%, Total time: " + UnitConversionUtil.msToSeconds(totalTime) + "s");
                } else if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_THRESHOLD) {
                    long totalTimeFromLastUpdate = System.currentTimeMillis() - lastUpdatedTime;
                    lastUpdatedTime = System.currentTimeMillis();

                    // Speed over the interval since the last report, using only the bytes read
                    // since previousTotal.
                    downloadCallback.callback("Progress: " + progress + "%, Total time: " + UnitConversionUtil.msToSeconds(totalTime) + "s, Current speed: " + UnitConversionUtil.convertBytesToOther((double) (totalBytesRead - previousTotal) / ((double) totalTimeFromLastUpdate / 1000d)) + "/s");
                    previousTotal = totalBytesRead;
                }
            }
        }

        // Flushing before close makes sure the last buffered bytes reach the file.
        sink.flush();
        sink.close();
        source.close();

        // callback with status
        downloadCallback.callback("100");
        return true;
    }

}
