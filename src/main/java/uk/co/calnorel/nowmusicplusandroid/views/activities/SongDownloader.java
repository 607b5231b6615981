/*
 * Downloads and deletes a song's offline copy and reports back to BaseActivity on its UI thread.
 * download sends an authorized request through the app's shared HTTP client, streams the body into
 * the song's file and encrypts it. The path is recorded on the song only when both steps succeed,
 * and any failure removes the partial file. delete and download find the same file through file().
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.analytics.NowMusicApi;
import app.prefs.CredentialCipher;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.application.NOWApplication;

/**
 * Saves a song for offline play: the audio is downloaded to the app's files as "song" + id (where
 * MusicLibrary.findTrackPath looks) and encrypted in place with CredentialCipher, which the player
 * reverses when it plays the saved song.
 */
final class SongDownloader {

    private SongDownloader() {
    }

    static void download(BaseActivity activity, Song song) {
        // The server base comes from a system property, with a built-in default when it is unset.
        String base = System.getProperty("nowmusic.baseUrl", "http://localhost:8080");
        Request request = new Request.Builder()
                .url(base + "/api/v1/songs/" + song.getId() + "/download")
                .header("Authorization", "Bearer " + NowMusicApi.bearerToken)
                .build();
        File target = file(activity, song);
        NOWApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> activity.onSongDownloadFailed(song));
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean stored = false;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        // The body is copied 8192 bytes at a time, so the whole song is never held
                        // in memory at once.
                        try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                        // The download counts as stored only if encryption returns non-null; an
                        // HTTP error, a missing body or an IOException leaves stored false.
                        stored = CredentialCipher.encryptFile(target) != null;
                    }
                } catch (IOException e) {
                    stored = false;
                }
                if (stored) {
                    // The path is set before the UI callback, so onSongDownloaded already sees it.
                    song.setSongPath(target.getPath());
                    activity.runOnUiThread(() -> activity.onSongDownloaded(song));
                } else {
                    // A failed or partial file is removed, so a later lookup by id does not find
                    // it.
                    target.delete();
                    activity.runOnUiThread(() -> activity.onSongDownloadFailed(song));
                }
            }
        });
    }

    static void delete(BaseActivity activity, Song song) {
        file(activity, song).delete();
    }

    private static File file(BaseActivity activity, Song song) {
        return new File(activity.getFilesDir(), "song" + song.getId());
    }
}
