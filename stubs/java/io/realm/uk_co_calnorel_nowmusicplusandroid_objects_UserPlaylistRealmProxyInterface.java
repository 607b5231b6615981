// Stand-in for the RealmProxyInterface that Realm's annotation processor generates for
// uk.co.calnorel.nowmusicplusandroid.objects.UserPlaylist (its field accessors, which the model implements).
package io.realm;

public interface uk_co_calnorel_nowmusicplusandroid_objects_UserPlaylistRealmProxyInterface {
    int realmGet$realmId();
    void realmSet$realmId(int realmId);
    int realmGet$index();
    void realmSet$index(int index);
    String realmGet$playlistTitle();
    void realmSet$playlistTitle(String playlistTitle);
    RealmList realmGet$playlistSongs();
    void realmSet$playlistSongs(RealmList playlistSongs);
}
