// Stand-in for the RealmProxyInterface that Realm's annotation processor generates for
// uk.co.calnorel.nowmusicplusandroid.objects.User (its field accessors, which the model implements).
package io.realm;

public interface uk_co_calnorel_nowmusicplusandroid_objects_UserRealmProxyInterface {
    boolean realmGet$isExistingUser();
    void realmSet$isExistingUser(boolean isExistingUser);
    RealmList realmGet$onlinePlaylists();
    void realmSet$onlinePlaylists(RealmList onlinePlaylists);
    RealmList realmGet$savedSongs();
    void realmSet$savedSongs(RealmList savedSongs);
    RealmList realmGet$offlineUserPlaylists();
    void realmSet$offlineUserPlaylists(RealmList offlineUserPlaylists);
    Integer realmGet$id();
    void realmSet$id(Integer id);
    Integer realmGet$monthIndex();
    void realmSet$monthIndex(Integer monthIndex);
    String realmGet$email();
    void realmSet$email(String email);
    String realmGet$mobileNumber();
    void realmSet$mobileNumber(String mobileNumber);
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$expiryDate();
    void realmSet$expiryDate(String expiryDate);
    String realmGet$eventType();
    void realmSet$eventType(String eventType);
    String realmGet$createdAt();
    void realmSet$createdAt(String createdAt);
    Boolean realmGet$optinPushReleases();
    void realmSet$optinPushReleases(Boolean optinPushReleases);
    Boolean realmGet$optinNewsletter();
    void realmSet$optinNewsletter(Boolean optinNewsletter);
    String realmGet$fisrtSubscribedAt();
    void realmSet$fisrtSubscribedAt(String fisrtSubscribedAt);
    String realmGet$gender();
    void realmSet$gender(String gender);
    String realmGet$birthDate();
    void realmSet$birthDate(String birthDate);
    Integer realmGet$unlockLimit();
    void realmSet$unlockLimit(Integer unlockLimit);
    String realmGet$subscriptionName();
    void realmSet$subscriptionName(String subscriptionName);
    Integer realmGet$currentSubscriptionState();
    void realmSet$currentSubscriptionState(Integer currentSubscriptionState);
}
