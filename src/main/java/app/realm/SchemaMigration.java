package app.realm;

import com.crashlytics.android.Crashlytics;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Objects;

/**
 * Realm migration from any stored schema version up to the configured one. Every step checks
 * whether a class or field already exists before changing it, so the same step can run twice on
 * one file without failing.
 */
public class SchemaMigration implements RealmMigration {
    /**
     * Builds or upgrades LyricsLine, Song, Artist, Image, OnlinePlaylist and User. The order
     * matters: LyricsLine must exist before Song links to it, and Song and User must be resolved
     * before the cross-links at the end are added.
     */
    private void applyBaseSchema (DynamicRealm realm, RealmSchema schema) {
        /** LYRICS ITEM */
        RealmObjectSchema lyricsLineSchema = null;
        if (schema.b("LyricsLine") != null) {
            lyricsLineSchema = schema.b("LyricsLine");
            // A primary key cannot be added while rows without a key value exist, so every
            // existing lyrics line is deleted first.
            if (!Objects.requireNonNull(lyricsLineSchema).e("lyricIdentifier")) {
                // Remove existing lyrics lines before adding the primary key
                realm.c("LyricsLine").a().d();
                lyricsLineSchema.addField("lyricIdentifier", String.class, FieldAttribute.PRIMARY_KEY);
            }
        } else {
            // A new LyricsLine stores all of its values as strings, including the timing fields.
            lyricsLineSchema = schema.a("LyricsLine")
                    .addField("lyricIdentifier", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("lrc_timestamp", String.class)
                    .addField("milliseconds", String.class)
                    .addField("duration", String.class)
                    .addField("line", String.class)
                    .addField("timestamp", String.class);
        }

        /** SONG */
        RealmObjectSchema songSchema = null;
        if (schema.b("Song") != null) {
            songSchema = schema.b("Song");
            if (!Objects.requireNonNull(songSchema).e("artistName")) {
                songSchema.addField("artistName", String.class);
            }
            if (!songSchema.e("imageId")) {
                songSchema.addField("imageId", int.class, FieldAttribute.REQUIRED);
            }
            // Copies values out of the old image and artist links into flat fields. This must run
            // before those link fields are removed, or the values are lost.
            songSchema.transform((object) -> {
                // -1 means no image was linked.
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
                // A found image id always overwrites. Without one, -1 is written only while
                // imageId is still 0, the default for a newly added field. On a repeat run this
                // keeps a previously copied id; for example, a stored 42 stays 42.
                if (imageId != -1 || object.getInt("imageId") == 0) object.set("imageId", imageId);
                // An empty name is not written, so an earlier artist name is not erased by a song
                // that has lost its artist link.
                if (!artistName.isEmpty()) object.set("artistName", artistName);
            });
            if (songSchema.e("image")) {
                songSchema.f("image");
            }
            if (songSchema.e("artist")) {
                songSchema.f("artist");
            }
            if (!songSchema.e("fileSize")) {
                songSchema.addField("fileSize", int.class);
            }
            if (!songSchema.e("playlistName")) {
                songSchema.addField("playlistName", String.class);
            }
            if (!songSchema.e("downloadFailed")) {
                songSchema.addField("downloadFailed", boolean.class);
            }
            if (!songSchema.e("isrc")) {
                songSchema.addField("isrc", String.class);
            }
            if (!songSchema.e("lyricsList")) {
                // Links are added to an existing schema object, so lyricsLineSchema is never null
                // here; both branches above assign it.
                songSchema.a("lyricsList", lyricsLineSchema);
            }
            if (!songSchema.e("songLyricsStatus")) {
                songSchema.addField("songLyricsStatus", int.class);
            }
            if (!songSchema.e("copyright")) {
                songSchema.addField("copyright", String.class);
            }
            if (!songSchema.e("writer")) {
                songSchema.addField("writer", String.class);
            }

        }

        /** ARTIST */
        realm.c("Artist").a().d();
        RealmObjectSchema artistSchema = null;
        if (schema.b("Artist") != null) {
            artistSchema = schema.b("Artist");
            // Adds a primary key on id only when the class has none.
            if (!Objects.requireNonNull(artistSchema).e()) {
                artistSchema.a("id");
            }
        }

        /** IMAGE */
        realm.c("Image").a().d();
        RealmObjectSchema imageSchema = null;
        if (schema.b("Image") != null) {
            imageSchema = schema.b("Image");
            if (!Objects.requireNonNull(imageSchema).e()) {
                imageSchema.a("id");
            }
        }

        /** ONLINE PLAYLIST */
        RealmObjectSchema onlinePlaylistSchema;
        if (schema.b("OnlinePlaylist") != null) {
            onlinePlaylistSchema = schema.b("OnlinePlaylist");
            if (!Objects.requireNonNull(onlinePlaylistSchema).e("UUID")) {
                onlinePlaylistSchema.addField("UUID", String.class);
            }
            if (!onlinePlaylistSchema.e("userId")) {
                onlinePlaylistSchema.addField("userId", int.class);
            }
            if (!onlinePlaylistSchema.e("playlistBackEndId")) {
                onlinePlaylistSchema.addField("playlistBackEndId", int.class);
            }
            if (!onlinePlaylistSchema.e("synced")) {
                onlinePlaylistSchema.addField("synced", boolean.class);
            }
        } else {
            // A newly created OnlinePlaylist is keyed on index. getLastPlaylistId sorts on this
            // field to choose the next key.
            onlinePlaylistSchema = schema.a("OnlinePlaylist")
                    .addField("index", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("UUID", String.class)
                    .addField("userId", int.class)
                    .addField("playlistBackEndId", int.class)
                    .addField("synced", boolean.class);
        }
        // Song may be missing when no Song class existed, and in that case the tracks link is
        // skipped.
        if (songSchema != null && onlinePlaylistSchema != null) {
            if (!onlinePlaylistSchema.e("tracks")) {
                onlinePlaylistSchema.a("tracks", songSchema);
            }
        }

        /** USER - add onlinePlaylists */
        RealmObjectSchema userSchema = null;
        if (schema.b("User") != null) {
            userSchema = schema.b("User");
            if (!Objects.requireNonNull(userSchema).e("unlockLimit")) {
                // These fields are boxed Integer, so they allow null. The int and boolean fields
                // added elsewhere default to 0 and false.
                userSchema.addField("unlockLimit", Integer.class);
            }
            if (!userSchema.e("monthIndex")) {
                userSchema.addField("monthIndex", Integer.class);
            }
            if (!userSchema.e("isExistingUser")) {
                userSchema.addField("isExistingUser", boolean.class);
            }
            if (!userSchema.e("currentSubscriptionState")) {
                userSchema.addField("currentSubscriptionState", Integer.class);
            }
            if (userSchema.e("milestone")) {
                userSchema.f("milestone");
            }
            if (userSchema.e("totalListeningPoints")) {
                userSchema.f("totalListeningPoints");
            }
            if (userSchema.e("trialExtensionLength")) {
                userSchema.f("trialExtensionLength");
            }
            if (userSchema.e("trialLength")) {
                userSchema.f("trialLength");
            }
            if (userSchema.e("passwordChanged")) {
                userSchema.f("passwordChanged");
            }
            if (userSchema.e("optinPushExclusives")) {
                userSchema.f("optinPushExclusives");
            }
            if (userSchema.e("optinPushSneaks")) {
                userSchema.f("optinPushSneaks");
            }
            if (userSchema.e("isPromotional")){
                userSchema.f("isPromotional");
            }
            if (userSchema.e("totalSecondsListened")){
                userSchema.f("totalSecondsListened");
            }
            if (userSchema.e("hasActiveSubscription")){
                userSchema.f("hasActiveSubscription");
            }
            if (userSchema.e("trialExtended")){
                userSchema.f("trialExtended");
            }
            if (userSchema.e("onTrial")){
                userSchema.f("onTrial");
            }


            // The link is added only when the target schema is available, and is not added again
            // if it already exists.
            if (!userSchema.e("onlinePlaylists")) {
                if (onlinePlaylistSchema != null) {
                    userSchema.a("onlinePlaylists", onlinePlaylistSchema);
                }
            }
        }
        /** SONG RELATIONSHIPS WITH ONLINE PLAYLISTS AND USER */
        if (songSchema != null && !songSchema.e("savedInOnlinePlaylists")) {
            if (onlinePlaylistSchema != null)
                songSchema.a("savedInOnlinePlaylists", onlinePlaylistSchema);
        }
        // Back-links from Song need both target classes to exist.
        if (songSchema != null && userSchema != null && !songSchema.e("savedByUsers"))
            songSchema.a("savedByUsers", userSchema);
    }

    /**
     * Adds a long songsDuration field to OnlinePlaylist when the class exists and the field is
     * missing.
     */
    private void addSongsDurationToPlaylist (DynamicRealm realm, RealmSchema schema) {
        /** ONLINE PLAYLIST - add songsDuration */
        RealmObjectSchema onlinePlaylistSchema;
        if (schema.b("OnlinePlaylist") != null) {
            onlinePlaylistSchema = schema.b("OnlinePlaylist");
            if(onlinePlaylistSchema != null && !onlinePlaylistSchema.e("songsDuration"))
                onlinePlaylistSchema.addField("songsDuration", long.class);
        }
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        try {
            RealmSchema schema = realm.D();
            // Cases fall through on purpose, so one run applies every step from oldVersion onward.
            // Version 2 applies both steps again, which works because each check is repeatable.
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
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
