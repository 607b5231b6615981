/*
 * Upgrades the stored schema step by step through Realm's dynamic API. applyBaseSchema creates or
 * changes the lyrics, song, artist, image, online playlist and user schemas and their links, and
 * addSongsDurationToPlaylist adds a playlist duration field. Every step checks whether a field or
 * table exists before changing it, so migrate can run the steps again without harm. Song data from
 * the image and artist links is copied into plain fields before those links are removed and the
 * Artist and Image rows are deleted.
 */
package app.realm;

import com.crashlytics.android.Crashlytics;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Objects;

public class SchemaMigration implements RealmMigration {
    /**
     * Each change is guarded by hasField, hasPrimaryKey or a schema lookup, so running this
     * several times leaves the same schema; migrate calls it more than once on some paths.
     */
    private void applyBaseSchema (DynamicRealm realm, RealmSchema schema) {
        /** LYRICS ITEM */
        RealmObjectSchema lyricsLineSchema = null;
        if (schema.get("LyricsLine") != null) {
            lyricsLineSchema = schema.get("LyricsLine");
            if (!Objects.requireNonNull(lyricsLineSchema).hasField("lyricIdentifier")) {
                // Remove existing lyrics lines before adding the primary key
                realm.where("LyricsLine").findAll().deleteAllFromRealm();
                lyricsLineSchema.addField("lyricIdentifier", String.class, FieldAttribute.PRIMARY_KEY);
            }
        } else {
            // A new LyricsLine table gets lyricIdentifier as its primary key from the start, so no
            // rows need clearing.
            lyricsLineSchema = schema.create("LyricsLine")
                    .addField("lyricIdentifier", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("lrc_timestamp", String.class)
                    .addField("milliseconds", String.class)
                    .addField("duration", String.class)
                    .addField("line", String.class)
                    .addField("timestamp", String.class);
        }

        /** SONG */
        RealmObjectSchema songSchema = null;
        if (schema.get("Song") != null) {
            songSchema = schema.get("Song");
            if (!Objects.requireNonNull(songSchema).hasField("artistName")) {
                songSchema.addField("artistName", String.class);
            }
            if (!songSchema.hasField("imageId")) {
                // Added as a required int, so existing rows start at 0; the transform below
                // depends on that value.
                songSchema.addField("imageId", int.class, FieldAttribute.REQUIRED);
            }
            // Must run before the image and artist links are removed below, because it reads
            // through them to fill imageId and artistName.
            songSchema.transform((object) -> {
                int imageId = -1;
                if (object.hasField("image") && object.getObject("image") != null) {
                    DynamicRealmObject imageObject = object.getObject("image");
                    imageId = Objects.requireNonNull(imageObject).getInt("id");
                }
                String artistName = "";
                if (object.hasField("artist") && object.getObject("artist") != null) {
                    DynamicRealmObject artistObject = object.getObject("artist");
                    artistName = Objects.requireNonNull(artistObject).getString("name");
                }
                // Writes the linked image id when there is one; otherwise it writes -1 only while
                // imageId is still 0. So a song with no image and imageId 0 gets -1, and one with
                // no image and imageId 57 keeps 57.
                if (imageId != -1 || object.getInt("imageId") == 0) object.set("imageId", imageId);
                // artistName is overwritten only by a non-empty name, so an existing value
                // survives a missing artist link.
                if (artistName != null && !artistName.isEmpty()) object.set("artistName", artistName);
            });
            if (songSchema.hasField("image")) {
                songSchema.removeField("image");
            }
            if (songSchema.hasField("artist")) {
                songSchema.removeField("artist");
            }
            if (!songSchema.hasField("fileSize")) {
                songSchema.addField("fileSize", int.class);
            }
            if (!songSchema.hasField("playlistName")) {
                songSchema.addField("playlistName", String.class);
            }
            if (!songSchema.hasField("downloadFailed")) {
                songSchema.addField("downloadFailed", boolean.class);
            }
            if (!songSchema.hasField("isrc")) {
                songSchema.addField("isrc", String.class);
            }
            if (!songSchema.hasField("lyricsList")) {
                // lyricsLineSchema was set in both branches above, so the list has a target type.
                songSchema.addRealmListField("lyricsList", lyricsLineSchema);
            }
            if (!songSchema.hasField("songLyricsStatus")) {
                songSchema.addField("songLyricsStatus", int.class);
            }
            if (!songSchema.hasField("copyright")) {
                songSchema.addField("copyright", String.class);
            }
            if (!songSchema.hasField("writer")) {
                songSchema.addField("writer", String.class);
            }

        }

        /** ARTIST */
        RealmObjectSchema artistSchema = null;
        if (schema.get("Artist") != null) {
            // The Song links to these rows were copied and removed above, so clearing the table
            // loses nothing stored on songs; deleting first also lets the primary key on "id" be
            // added without duplicate values.
            realm.where("Artist").findAll().deleteAllFromRealm();
            artistSchema = schema.get("Artist");
            if (!Objects.requireNonNull(artistSchema).hasPrimaryKey()) {
                artistSchema.addPrimaryKey("id");
            }
        }

        /** IMAGE */
        RealmObjectSchema imageSchema = null;
        if (schema.get("Image") != null) {
            realm.where("Image").findAll().deleteAllFromRealm();
            imageSchema = schema.get("Image");
            if (!Objects.requireNonNull(imageSchema).hasPrimaryKey()) {
                imageSchema.addPrimaryKey("id");
            }
        }

        /** ONLINE PLAYLIST */
        RealmObjectSchema onlinePlaylistSchema;
        if (schema.get("OnlinePlaylist") != null) {
            onlinePlaylistSchema = schema.get("OnlinePlaylist");
            if (!Objects.requireNonNull(onlinePlaylistSchema).hasField("UUID")) {
                onlinePlaylistSchema.addField("UUID", String.class);
            }
            if (!onlinePlaylistSchema.hasField("userId")) {
                onlinePlaylistSchema.addField("userId", int.class);
            }
            if (!onlinePlaylistSchema.hasField("playlistBackEndId")) {
                onlinePlaylistSchema.addField("playlistBackEndId", int.class);
            }
            if (!onlinePlaylistSchema.hasField("synced")) {
                onlinePlaylistSchema.addField("synced", boolean.class);
            }
        } else {
            // A new table uses "index" as its primary key, the field getLastPlaylistId sorts on.
            onlinePlaylistSchema = schema.create("OnlinePlaylist")
                    .addField("index", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("UUID", String.class)
                    .addField("userId", int.class)
                    .addField("playlistBackEndId", int.class)
                    .addField("synced", boolean.class);
        }
        // tracks can only be added when the Song schema exists, because it is a list of Song.
        if (songSchema != null && onlinePlaylistSchema != null) {
            if (!onlinePlaylistSchema.hasField("tracks")) {
                onlinePlaylistSchema.addRealmListField("tracks", songSchema);
            }
        }

        /** USER - add onlinePlaylists */
        RealmObjectSchema userSchema = null;
        if (schema.get("User") != null) {
            userSchema = schema.get("User");
            if (!Objects.requireNonNull(userSchema).hasField("unlockLimit")) {
                userSchema.addField("unlockLimit", Integer.class);
            }
            if (!userSchema.hasField("monthIndex")) {
                userSchema.addField("monthIndex", Integer.class);
            }
            if (!userSchema.hasField("isExistingUser")) {
                userSchema.addField("isExistingUser", boolean.class);
            }
            if (!userSchema.hasField("currentSubscriptionState")) {
                userSchema.addField("currentSubscriptionState", Integer.class);
            }
            // Each removed field takes its stored values with it; this cannot be undone by a later
            // migration.
            if (userSchema.hasField("milestone")) {
                userSchema.removeField("milestone");
            }
            if (userSchema.hasField("totalListeningPoints")) {
                userSchema.removeField("totalListeningPoints");
            }
            if (userSchema.hasField("trialExtensionLength")) {
                userSchema.removeField("trialExtensionLength");
            }
            if (userSchema.hasField("trialLength")) {
                userSchema.removeField("trialLength");
            }
            if (userSchema.hasField("passwordChanged")) {
                userSchema.removeField("passwordChanged");
            }
            if (userSchema.hasField("optinPushExclusives")) {
                userSchema.removeField("optinPushExclusives");
            }
            if (userSchema.hasField("optinPushSneaks")) {
                userSchema.removeField("optinPushSneaks");
            }
            if (userSchema.hasField("isPromotional")){
                userSchema.removeField("isPromotional");
            }
            if (userSchema.hasField("totalSecondsListened")){
                userSchema.removeField("totalSecondsListened");
            }
            if (userSchema.hasField("hasActiveSubscription")){
                userSchema.removeField("hasActiveSubscription");
            }
            if (userSchema.hasField("trialExtended")){
                userSchema.removeField("trialExtended");
            }
            if (userSchema.hasField("onTrial")){
                userSchema.removeField("onTrial");
            }


            // The onlinePlaylists list is added only to an existing User table; a new one is not
            // created here.
            if (!userSchema.hasField("onlinePlaylists")) {
                if (onlinePlaylistSchema != null) {
                    userSchema.addRealmListField("onlinePlaylists", onlinePlaylistSchema);
                }
            }
        }
        /** SONG RELATIONSHIPS WITH ONLINE PLAYLISTS AND USER */
        if (songSchema != null && !songSchema.hasField("savedInOnlinePlaylists")) {
            // Links from songs back to online playlists and users need both target schemas to
            // exist.
            if (onlinePlaylistSchema != null)
                songSchema.addRealmListField("savedInOnlinePlaylists", onlinePlaylistSchema);
        }
        if (songSchema != null && userSchema != null && !songSchema.hasField("savedByUsers"))
            songSchema.addRealmListField("savedByUsers", userSchema);
    }

    /**
     * Adds a long songsDuration field to an existing OnlinePlaylist table and does nothing if the
     * field or the table is missing.
     */
    private void addSongsDurationToPlaylist (DynamicRealm realm, RealmSchema schema) {
        /** ONLINE PLAYLIST - add songsDuration */
        RealmObjectSchema onlinePlaylistSchema;
        if (schema.get("OnlinePlaylist") != null) {
            onlinePlaylistSchema = schema.get("OnlinePlaylist");
            if(onlinePlaylistSchema != null && !onlinePlaylistSchema.hasField("songsDuration"))
                onlinePlaylistSchema.addField("songsDuration", long.class);
        }
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        try {
            RealmSchema schema = realm.getSchema();
            // The cases have no break, so they fall through: from 0 it runs base, duration, base,
            // duration; from 1 it runs duration, base, duration; from 2 it runs base, duration.
            // Every path ends with applyBaseSchema followed by addSongsDurationToPlaylist, and the
            // existence checks make the repeated steps do nothing.
            switch ((int) oldVersion) {
                case 0:
                    applyBaseSchema(realm, schema);
                    oldVersion++;
            case 1:
                    addSongsDurationToPlaylist(realm, schema);
                    oldVersion++;
            case 2:
                    applyBaseSchema(realm, schema);
                    addSongsDurationToPlaylist(realm, schema);
            }
        }catch (Exception e){
            // The exception is logged and reported but not rethrown, so migrate returns normally
            // even when a step fails partway.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
