/*
 * Keeps one shared Realm instance for the app in static fields, opened and closed through a
 * reference count. init must run first: it sets the default configuration, migrates the database
 * file with SchemaMigration, and writes the stored contents to the debug log. acquire opens the
 * shared instance for the first caller, and release closes and compacts it when the last caller
 * finishes.
 */
package app.realm;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.FileNotFoundException;
import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.objects.UserPlaylist;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

public class RealmManager {
    /**
     * Number of acquire calls not yet matched by release; the shared instance is open only while
     * this is positive.
     */
    private static int openCount = 0;
    private static RealmConfiguration realmConfig;
    private static Realm realm;

    private static void setConfiguration(RealmConfiguration configuration) {
        realmConfig = configuration;
        Realm.setDefaultConfiguration(configuration);
    }

    private static String describeRealm(Realm realm) {
        StringBuilder builder = new StringBuilder();
        List<User> usersResult = realm.where(User.class).findAll();
        for (User u: usersResult) {
            builder.append(u.toString());
            builder.append("\n");
        }
        List<Song> songResults = realm.where(Song.class).findAll();
        for (Song s: songResults) {
            builder.append(s.toString());
            builder.append("\n");
        }
        List<UserPlaylist> playlistResults = realm.where(UserPlaylist.class).findAll();
        for (UserPlaylist p: playlistResults) {
            builder.append(p.toString());
            builder.append("\n");
        }
        List<OnlinePlaylist> onlinePlaylistResults = realm.where(OnlinePlaylist.class).findAll();
        for (OnlinePlaylist u: onlinePlaylistResults) {
            builder.append(u.toString());
            builder.append("\n");
        }
        // Returns "<data was deleted>" when all four tables are empty.
        return builder.length() == 0 ? "<data was deleted>" : builder.toString();
    }
    private static void logDatabaseState(Realm realm) {
        String dbStatus = describeRealm(realm);
        logMessage(dbStatus);
    }
    private static void logMessage(String message) {
        NOWLog.logDebug(message);
    }

    /**
     * Opens nothing: this is null after the count drops to zero, and a closed instance after init
     * until acquire runs.
     */
    public static Realm getRealm() {
        return realm;
    }

    public static void init () {
        // Only the first call does any work; later calls return at once.
        if (realmConfig == null) {
            NOWLog.logDebug( "RealmManager Initializing Realm configuration.");

            RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
            builder.name("database.realm");
            builder.schemaVersion(3L);

            // The callback only logs the sizes and returns false, so the database is never
            // compacted on launch; compaction happens in release.
            builder.compactOnLaunch(((totalBytes, usedBytes) -> {
                NOWLog.logDebug( "Realm Compact total " + totalBytes + "used " + usedBytes);
                return false;
            }));
            RealmConfiguration config = builder.build();
            setConfiguration(config);
            try {
                // Migrates before the first open; a FileNotFoundException means there is no
                // database file yet, so there is nothing to migrate.
                Realm.migrateRealm(config, new SchemaMigration());
            } catch (FileNotFoundException ignored){
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // Opened only to log the contents and then closed; the field keeps the closed instance
            // until acquire replaces it.
            realm = Realm.getInstance(realmConfig);
            logMessage("database.realm");
            logDatabaseState(realm);
            realm.close();
        }
    }

    /**
     * Call this to acquire Realm instance before you begin using it.
     */
    public static void acquire() {
        // Only the first caller opens; any instance still open is closed first, so one shared
        // instance is held.
        if (openCount == 0) {
            if (realm != null && !realm.isClosed()) {
                Log.w("RealmManager","Unexpected open Realm found.");
                realm.close();
            }
            realm = Realm.getDefaultInstance();
        }
        openCount++;
        String message = "Increment: Count [" + openCount + "]";
    }

    /**
     * Call this when you are finished with the Realm instance.
     */
    public static void release() {
        openCount--;
        String message = "Decrement: Count [" + openCount + "]";

        // The count is clamped at zero so an extra release cannot push it negative. The instance
        // is closed before compactRealm because compaction needs every instance closed.
        if (openCount <= 0) {
            openCount = 0;
            realm.close();
            Realm.compactRealm(realmConfig);
            realm = null;
        }
    }
}
