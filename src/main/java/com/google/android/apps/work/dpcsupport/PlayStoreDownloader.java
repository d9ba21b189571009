/*
 * Enqueues the Play Store download with DownloadManager and polls its row once a second on the
 * background handler by reposting the same runnable. The listener gets progress while the download
 * runs, an input stream over the file on success, or PLAY_STORE_DOWNLOAD_FAILED. Every listener
 * call comes from the background handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Downloads the current Play Store package with DownloadManager, without a notification.
 */
class PlayStoreDownloader {

  static final String PLAY_STORE_DOWNLOAD_URL =
      "https://play.google.com/managed/downloadManagingApp?identifier=com.android.vending";
  static final long POLL_INTERVAL_MS = 1000;

  /**
   * Listener of the download.
   */
  interface DownloadCompleteListener {
    void onComplete(InputStream inputStream);

    void onFailure(Error status);

    void onProgressChange(float progress);
  }

  private final Context context;
  private final Handler backgroundHandler;

  PlayStoreDownloader(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  void downloadPlayStore(final DownloadCompleteListener listener) {
    final DownloadManager downloadManager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(
        Uri.parse(PLAY_STORE_DOWNLOAD_URL));
    // Needs DOWNLOAD_WITHOUT_NOTIFICATION.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
    // The returned id is the only link to this download; each poll filters on it.
    final long id = downloadManager.enqueue(request);
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // Stays STATUS_FAILED when the cursor is null or has no row, for example after the
        // download was removed, so the poll ends in failure.
        int status = DownloadManager.STATUS_FAILED;
        long done = 0;
        long total = 0;
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            done = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
          }
          cursor.close();
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
          try {
            // The AutoCloseInputStream closes the file descriptor when the listener closes the
            // stream, so the listener owns that descriptor.
            listener.onComplete(new ParcelFileDescriptor.AutoCloseInputStream(
                downloadManager.openDownloadedFile(id)));
          } catch (FileNotFoundException e) {
            Log.e("dpcsupport", "Downloaded Play Store not found.", e);
            listener.onFailure(Error.PLAY_STORE_DOWNLOAD_FAILED);
          }
        } else if (status == DownloadManager.STATUS_FAILED) {
          // The failed entry is removed from DownloadManager before the failure is reported.
          downloadManager.remove(id);
          listener.onFailure(Error.PLAY_STORE_DOWNLOAD_FAILED);
        } else {
          // Pending, running or paused: the total is -1 while the size is unknown, so progress is
          // sent only when it is positive, for example 5,000,000 of 20,000,000 bytes gives 0.25.
          if (total > 0) {
            listener.onProgressChange((float) done / total);
          }
          backgroundHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
      }
    });
  }
}
