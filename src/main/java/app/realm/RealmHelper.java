/*
 * Turns locally stored users' offline playlists into online playlists and prepares them for
 * upload. migrateUsersToOnlinePlaylists runs one background write transaction that calls
 * createOnlinePlaylists for each user, links saved songs back to the user, and then sends the
 * current user's playlists through toBatchJson or tells the API to skip the batch. A static flag
 * stops overlapping migrations, and the caller hears the result through MigrationInterface.
 * ensureUserExists and migrateUsersToOnlinePlaylists both use the shared instance from
 * RealmManager.getRealm, so it must already be open.
 */
package app.realm;

import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.List;
import java.util.UUID;

import app.analytics.NowMusicApi;
import app.prefs.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.objects.UserPlaylist;
import uk.co.calnorel.nowmusicplusandroid.utils.MigrationInterface;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class RealmHelper {

    /**
     * Takes the playlist with the largest "index" value and returns its id, or -1 when there are
     * no playlists; callers pre-increment the result, so the first playlist in an empty table gets
     * id 0.
     */
    public static int getLastPlaylistId(Realm realm) {
        RealmQuery<OnlinePlaylist> idQuery = realm.where(OnlinePlaylist.class);
        idQuery.sort("index", Sort.DESCENDING);
        OnlinePlaylist currentIdNum = idQuery.findFirst();
        return currentIdNum != null ? currentIdNum.getId(): -1;
    }

    /**
     * Divides by 1000 and then by 40 in integer arithmetic, so 4,000,000 bytes gives 4000 and then
     * 100; any size below 40,000 gives 0, which updateSongDuration treats as no estimate.
     */
    private static int estimateDurationFromSize(Song song) {
        return (song.getFileSize() / 1000) / 40;
    }

    /**
     * Must run inside a write transaction because it creates managed objects. Playlists with a
     * null or empty title are skipped without using up an id, so new ids stay consecutive: with a
     * last id of 4 and three titled inputs, they get 5, 6 and 7, each with a new random UUID.
     */
    private static RealmList<OnlinePlaylist> createOnlinePlaylists(List<UserPlaylist> userPlaylists, Realm realm, int userId) {
        RealmList<OnlinePlaylist> onlinePlaylistsRealmList = new RealmList<>();
        int id = RealmHelper.getLastPlaylistId(realm);
        //Transfer UserPlaylists to OnlinePlaylists
        for (UserPlaylist up : userPlaylists) {
            if (up.getPlaylistTitle() != null && !up.getPlaylistTitle().isEmpty()) {
                String uuid = UUID.randomUUID().toString();
                OnlinePlaylist offlinePlaylist = realm.createObject(OnlinePlaylist.class, ++id);
                offlinePlaylist.setName(up.getPlaylistTitle());
                offlinePlaylist.setUUID(uuid);
                offlinePlaylist.setPlaylistOpen(up.isPlaylistOpen());
                offlinePlaylist.setTotalSeconds(up.getPlaylistSizeInSeconds());
                offlinePlaylist.setTracks(up.getPlaylistRealmSongs());
                offlinePlaylist.setUserId(userId);
                onlinePlaylistsRealmList.add(offlinePlaylist);
            }
        }
        return onlinePlaylistsRealmList;
    }

    public static String toBatchJson(List<OnlinePlaylist> playlistsList, Realm realm) {
        String batchJson;
        JSONObject batch = new JSONObject();
        // Starts as the empty object "{}", so any exception below returns that instead of partial
        // JSON.
        batchJson = batch.toString();
        try {
            JSONArray playlists = new JSONArray();
            JSONArray librarySongs;
            JSONObject playlistObject;
            for (OnlinePlaylist webPlaylist : playlistsList) {
                // Works on detached copies of the tracks; only their ids and titles are read, in
                // playlist order.
                List<Song> tracks = realm.copyFromRealm(webPlaylist.getTracks());
                long[] libraryResourceIds = new long[tracks.size()];
                int count = 0;
                for (int h = 0; h < tracks.size(); h++) {
                    libraryResourceIds[count] = tracks.get(h).getId();
                    NOWLog.logDebug("OnlinePlaylist - still has song: " + tracks.get(h).getTitle());
                    count++;
                }
                librarySongs = new JSONArray(libraryResourceIds);
                playlistObject = new JSONObject();
                // A back-end id of -1 is passed as null rather than as the number.
                playlistObject.put("id", webPlaylist.getPlaylistBackEndId() == -1 ? null : webPlaylist.getPlaylistBackEndId());
                playlistObject.put("title", webPlaylist.getName());
                playlistObject.put("client_uuid", webPlaylist.getUUID());
                playlistObject.put("library_resource_ids", librarySongs);
                playlists.put(playlistObject);
            }
            batch.put("playlists", playlists);
            batchJson = batch.toString();
            NOWLog.logDebug("RealmHelper - getBatchJsonForOnlinePlaylists: " + batchJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return batchJson;
    }

    /**
     * Runs synchronously on the shared instance and does nothing when there is no current user or
     * id. It creates a User row keyed by the current user's id only when none exists, so repeated
     * calls add nothing.
     */
    public static void ensureUserExists(){
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmMigration -> {
            if (NowMusicApi.getCurrentUser() != null && NowMusicApi.getCurrentUser().getId() != null) {
                int userId = NowMusicApi.getCurrentUser().getId();
                RealmQuery<User> userQuery = realmMigration.where(User.class);
                userQuery.equalTo("id", Integer.valueOf(userId));
                User user = userQuery.findFirst();
                if (user == null) {
                    User dbUser = realmMigration.createObject(User.class, userId);
                    realmMigration.copyToRealmOrUpdate(dbUser);
                }
            }
        });
    }
    /**
     * Set while a migration is in flight; a call made during that time returns at once and gets no
     * callback.
     */
    private static boolean migrationRunning = false;
    /**
     * Migrates every stored user, not only userId; userId only chooses whose playlists go into the
     * batch.
     */
    public static void migrateUsersToOnlinePlaylists(int userId, NowMusicApi mNowMusicApi, UserPreferences userPreferences, MigrationInterface migrationInterface) {
        if (!migrationRunning) {
            migrationRunning = true;

            Realm realm = RealmManager.getRealm();

            NOWLog.logDebug("RealmHelper - started migrateUserToOnlinePlaylists");
            try {
                // The body runs on Realm's background thread with its own instance, realm1, so
                // every read and write inside must use realm1 and not the outer realm.
                realm.executeTransactionAsync((realm1) -> {
                    NOWLog.logDebug("RealmHelper - started create online playlists from users playlists, and add them to users");
                    RealmQuery<User> usersQuery = realm1.where(User.class);
                    List<User> users = usersQuery.findAll();
                    if (users != null && users.size() > 0) {
                        for (User u : users) {
                            if (u == null || u.getId() == null) continue;
                            // Detached copies, so createOnlinePlaylists reads plain values from
                            // them.
                            List<UserPlaylist> userPlaylists = realm1.copyFromRealm(u.getOfflineUserPlaylists());
                            if (userPlaylists != null && userPlaylists.size() > 0) {
                                RealmList<OnlinePlaylist> newPlaylists = createOnlinePlaylists(userPlaylists, realm1, u.getId());
                                for (OnlinePlaylist w : newPlaylists) {
                                    realm1.copyToRealmOrUpdate(w);
                                    NOWLog.logDebug("RealmHelper - updated online playlist " + w.getName());
                                }
                                // u comes from a live query and is managed, so this writes the
                                // list directly; copyToRealmOrUpdate returns the managed instance
                                // used in the log line.
                                u.setOnlinePlaylists(newPlaylists);
                                u = realm1.copyToRealmOrUpdate(u);
                                NOWLog.logDebug("RealmHelper - updated online playlists for user " + u.getEmail() + " with size:" +newPlaylists.size());
                            } else {
                                NOWLog.logDebug("RealmHelper - user " + u.getEmail() + " has no playlists !!!");
                            }
                            //Update songs savedByUser
                            List<Song> savedSongs = realm1.copyFromRealm(u.getSavedSongs());
                            // The songs are detached copies: adding u and then calling
                            // copyToRealmOrUpdate writes the change back, and songs already
                            // listing u are skipped, so a rerun adds no duplicates.
                            for (Song song : savedSongs) {
                                if (!song.realmGet$savedByUsers().contains(u)) {
                                    song.realmGet$savedByUsers().add(u);
                                    // A stored duration of zero or less is estimated before the
                                    // song is written.
                                    if (song.getSongDuration() <= 0)
                                        updateSongDuration(song);
                                    realm1.copyToRealmOrUpdate(song);
                                    NOWLog.logDebug("RealmHelper - updated song " + song.getTitle() + " saved by user " + u.getEmail());
                                }
                            }
                        }
                        //Batch only if the current user is stored
                        RealmQuery<User> currentUserQuery = realm1.where(User.class);
                        currentUserQuery.equalTo("id", Integer.valueOf(userId));
                        User currentUser = currentUserQuery.findFirst();
                        // If the current user's row is missing, no batch is sent or skipped, but
                        // the merge is still marked complete below.
                        if (currentUser != null) {
                            RealmQuery<OnlinePlaylist> onlinePlaylistsQuery = realm1.where(OnlinePlaylist.class);
                            onlinePlaylistsQuery.equalTo("userId", Integer.valueOf(userId));
                            List<OnlinePlaylist> onlinePlaylists = onlinePlaylistsQuery.findAll();
                            if (mNowMusicApi != null) {
                                // With no online playlists for this user, the batch is marked as
                                // not needed and the API is told to skip it.
                                if (onlinePlaylists.isEmpty()) {
                                    userPreferences.setBatchNeededForUser(false);
                                    mNowMusicApi.skipPlaylistBatch();
                                } else
                                    mNowMusicApi.sendPlaylistBatch(RealmHelper.toBatchJson(onlinePlaylists, realm1));
                            }
                        }
                        // Marked complete whether or not a batch was sent.
                        userPreferences.setMergeToOnlinePlaylistsCompleted();
                    } else {
                        NOWLog.logDebug("RealmHelper - no users found, no migration/batch needed !!!");
                        userPreferences.setMergeToOnlinePlaylistsCompleted();
                        userPreferences.setBatchNeededForUser(false);
                        // As in the branch above, mNowMusicApi is only called when it is not null.
                        if (mNowMusicApi != null)
                            mNowMusicApi.skipPlaylistBatch();
                    }
                    // Called from inside the transaction body, so on the background thread and
                    // before the commit.
                    migrationInterface.onMigrationSuccess();
                    NOWLog.logDebug("RealmHelper - finished migrateUserToOnlinePlaylists");
                    // Reset here on success. If the transaction throws, the error callback below
                    // resets it instead.
                    migrationRunning = false;
                }, error -> {
                    // If the body throws, Realm cancels the transaction, so none of its changes
                    // are kept; the failure is reported and the flag is cleared so a later call
                    // can try again.
                    error.printStackTrace();
                    Crashlytics.logException(error);
                    migrationInterface.onMigrationFailure();
                    migrationRunning = false;
                });
            } catch (Exception e) {
                // Covers exceptions thrown while scheduling the transaction, before any background
                // work starts.
                e.printStackTrace();
                Crashlytics.logException(e);
                migrationInterface.onMigrationFailure();
                migrationRunning = false;
            }
        }
    }

    /**
     * Leaves a downloading song unchanged. Otherwise it tries the file-size estimate first and,
     * when that gives 0, uses Utils.getSongDuration divided by 1000. It writes only to the passed
     * object, so for a detached song the caller must copy it back to the database.
     */
    public static void updateSongDuration(Song song) {
        if(!song.getDownloading()){
            int duration = estimateDurationFromSize(song);
            if(duration != 0)
                NOWLog.logDebug("UP testing200 : add from song bytes " +duration);
            else{
                duration = Utils.getSongDuration(song) / 1000;
                NOWLog.logDebug("UP testing200 : add from Utils " +duration);
            }
            song.realmSet$songDuration(duration);
        }
    }
}
