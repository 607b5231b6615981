/*
 * Downloads an image with the system DownloadManager into the public Downloads directory and opens
 * it in an image viewer when the download finishes. execute enqueues the request and registers a
 * receiver for download-complete broadcasts. The receiver compares the broadcast with the stored
 * download id, reports downloaded or failed, then unregisters itself and signals completion. The
 * URL comes from fallbackImageURL when passFileURL is present, so a pass action can reuse this
 * class, and from imageURL otherwise.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class DownloadImageAction extends InteractiveAction {

    /**
     * Id returned by enqueue; broadcasts that carry any other id are not processed.
     */
    long downloadId;
    DownloadManager downloadManager;

    DownloadImageAction(ActionEvent action){
        super(action);
    }

    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long lastDownload = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadId == lastDownload){

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(lastDownload);
                    Cursor c = downloadManager.query(query);
                    // With these -1 defaults, a cursor read failure falls through the switch
                    // without reporting any status.
                    int status = -1, reason = -1;
                    String localUri = null;
                    c.moveToFirst();

                    try {
                        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    } catch (Throwable ex){
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Image download BroadcastReceiver cursor error: " + ex.getMessage());
                    }

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            reportStatus("downloaded");
                            // A null or empty local URI skips the viewer, although downloaded has
                            // still been reported.
                            if(localUri != null && !localUri.isEmpty()) {
                                Intent intentImg = new Intent();
                                intentImg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intentImg.setAction(android.content.Intent.ACTION_VIEW);
                                // The content URI from getUriForDownloadedFile, together with the
                                // read-permission flag, lets the viewer app open the file.
                                intentImg.setDataAndType(downloadManager.getUriForDownloadedFile(lastDownload), "image/*");
                                context.startActivity(intentImg);
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            reportStatus("failed");
                            // reason holds the COLUMN_REASON code, or -1 if the cursor read
                            // failed.
                            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Image download failed with reason: "+reason);
                            break;
                    }
                }
            } catch (Throwable t){
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Image download BroadcastReceiver error: " + t.getMessage());
            } finally {
                // Runs for every broadcast received, matching or not, so the receiver handles one
                // broadcast and finishes the listener once.
                context.unregisterReceiver(downloadCompleteReceiver);
                notifyListener(DownloadImageAction.this);
            }
        }

    };

    @Override
    public void execute(Context c) {
        Uri url;

        // Fails when passFileURL is present without fallbackImageURL, or when neither passFileURL
        // nor imageURL is present.
        if(((action.getParams().containsKey("passFileURL") && !action.getParams().containsKey("fallbackImageURL")) ||
                (!action.getParams().containsKey("passFileURL") && !action.getParams().containsKey("imageURL")))) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "imageURL missing");
            finishWithStatus("error");
            return;
        } else {
            url = Uri.parse(action.getParams().containsKey("passFileURL") ? action.getParams().get("fallbackImageURL") : action.getParams().get("imageURL"));
        }

        downloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);

        try {
            // The receiver is registered before enqueue, so a completion broadcast that arrives
            // quickly is not missed.
            c.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            DownloadManager.Request request = new DownloadManager.Request(url);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is the URL's last path segment; for example, a URL ending in
            // /img/ad.png is saved as Downloads/ad.png.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.getLastPathSegment());

            // When imageTitle is absent, the title is that same last path segment.
            request.setTitle(action.getParams().containsKey("imageTitle") ? action.getParams().get("imageTitle") : url.getLastPathSegment());
            if (action.getParams().containsKey("imageDescription")) {
                request.setDescription(action.getParams().get("imageDescription"));
            }

            downloadId = downloadManager.enqueue(request);
            reportStatus("started");

        } catch (Exception e) {
            // Every exception in this block is logged with this message and ends the action with
            // error.
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: android.permission.WRITE_EXTERNAL_STORAGE");
            finishWithStatus("error");
        }

    }

}
