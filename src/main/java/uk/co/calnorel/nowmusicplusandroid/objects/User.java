/*
 * Holds one account's profile, stored by Realm with id as the primary key and built from server
 * JSON by the nested UserDeserializer. Each public getter or setter goes through a
 * realmGet$/realmSet$ pair that reads or writes a plain field, so a Realm proxy subclass can
 * override them to reach the database instead. The deserializer fills only the @Expose fields
 * through Gson, then parses the "abtests" key by hand into abTests. getABTestOptionForTestName
 * falls back to "A", and the numeric getters turn a null value into 0.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.uk_co_calnorel_nowmusicplusandroid_objects_UserRealmProxyInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class User extends RealmObject implements uk_co_calnorel_nowmusicplusandroid_objects_UserRealmProxyInterface {

    @Expose
    @io.realm.annotations.PrimaryKey
    private Integer id;
    @SerializedName("listening_points_total")
    private Integer totalListeningPoints;
    @SerializedName("milestone")
    private Integer milestone;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("mobile_number")
    private String mobileNumber;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("expiry_date")
    private String expiryDate;
    @Expose
    @SerializedName("event_type")
    private String eventType;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("optin_push_releases")
    private Boolean optinPushReleases;
    @Expose
    @SerializedName("optin_newsletter")
    private Boolean optinNewsletter;
    /**
     * Maps JSON "first_subscribed_at"; the field and its accessors keep the spelling fisrt.
     */
    @Expose
    @SerializedName("first_subscribed_at")
    private String fisrtSubscribedAt;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("birth_date")
    private String birthDate;
    @Expose
    @SerializedName("month_index")
    private Integer monthIndex;
    @Expose
    @SerializedName("unlock_limit")
    private Integer unlockLimit;
    @Expose
    @SerializedName("subscription_name")
    private String subscriptionName;
    @Expose
    @SerializedName("current_subscription_state")
    private Integer currentSubscriptionState;


    /**
     * Not annotated, so it never comes from JSON; it changes only through setExistingUser.
     */
    private boolean isExistingUser;
    /**
     * These lists are not read from JSON, and neither constructor creates them, so they stay null
     * on a new unmanaged User until a setter supplies one.
     */
    private RealmList<OnlinePlaylist> onlinePlaylists;
    private RealmList<Song> savedSongs;
    private RealmList<UserPlaylist> offlineUserPlaylists;


    private ArrayList<MonthlyListeningPoints> monthlyListeningPoints;
    private ArrayList<Milestone> milestonesArray;
    private ArrayList<UnlockArtist> unlockedArtists;

    @SerializedName("abtests")
    private ArrayList<ABTest> abTests;

    public User() {
        // The Realm proxy needs its context before any realmSet$ call below, so this check comes
        // first in both constructors.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // createdAt starts as an empty string rather than null, so getCreatedAt returns a non-null
        // value until a setter or deserialization replaces it.
        realmSet$createdAt("");
    }

    /**
     * Note that username is stored as subscriptionName and opti_news as the newsletter opt-in.
     */
    public User(
            Integer id,
            String email,
            String name,
            String expiryDate,
            String gender,
            String dob,
            Boolean opt_push,
            Boolean optin_email,
            Boolean opti_news,
            Boolean opti_sms,
            String phone,
            String customerId,
            long downloads,
            long streams,
            String username


    ) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$createdAt("");

        realmSet$id(id);
        realmSet$email(email);
        realmSet$name(name);
        realmSet$expiryDate(expiryDate);
        realmSet$gender(gender);
        realmSet$birthDate(dob);
        realmSet$optinPushReleases(opt_push);
        realmSet$optinNewsletter(opti_news);
        realmSet$mobileNumber(phone);
        realmSet$subscriptionName(username);

    }


    /**
     * Matches test names without regard to case and returns the option of the first match; for
     * example, the query "subscription-prompt" against a test named "Subscription-Prompt" with
     * option "B" returns "B". A null or empty list, a null testName or no match all give "A".
     */
    public String getABTestOptionForTestName(String testName) {
        if (abTests == null || abTests.isEmpty()) {
            return "A";
        }
        for (ABTest test : abTests) {

            // A test whose name is null is skipped rather than causing a NullPointerException.
            if (testName != null && test.getName() != null && testName.toLowerCase().equals(test.getName().toLowerCase())) {
                return test.getOption();
            }
        }
        return "A";

    }

    private static void generateDefaultABTestOption(User user) {
        ABTest test = new ABTest();
        test.setName("subscription-prompt");
        test.setOption("A");
        ArrayList array = new ArrayList<ABTest>();
        array.add(test);
    }

    /**
     * Private, but the nested UserDeserializer can still call it because nested classes share
     * access to private members.
     */
    private void setAbTests(ArrayList<ABTest> abTests) {
        this.abTests = abTests;
    }

    public String getCreatedAt() {
        return realmGet$createdAt();
    }

    public void setCreatedAt(String createdAt) {
        realmSet$createdAt(createdAt);
    }

    public String getBirthDate() {
        return realmGet$birthDate();
    }

    public void setBirthDate(String birthDate) {
        realmSet$birthDate(birthDate);
    }

    public ArrayList<UnlockArtist> getUnlockedArtists() {
        return unlockedArtists;
    }

    public void setUnlockedArtists(ArrayList<UnlockArtist> unlockedArtists) {
        this.unlockedArtists = unlockedArtists;
    }

    /**
     * Unboxing a null Integer would throw, so a missing state becomes 0 here.
     */
    public int getCurrentSubscriptionState() {
        if (realmGet$currentSubscriptionState() != null)
            return realmGet$currentSubscriptionState();

        return 0;
    }

    public String getSubscriptionName() {
        return realmGet$subscriptionName();
    }

    public void setSubscriptionName(String subscriptionName) {
        realmSet$subscriptionName(subscriptionName);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public Integer getId() {
        return realmGet$id();
    }

    public void setId(Integer id) {
        realmSet$id(id);
    }

    public String getExpiryDate() {
        return realmGet$expiryDate();
    }

    public void setExpiryDate(String expiryDate) {
        realmSet$expiryDate(expiryDate);
    }

    public String getEventType() {
        return realmGet$eventType();
    }

    public String getGender() {
        return realmGet$gender();
    }

    public void setGender(String gender) {
        realmSet$gender(gender);
    }

    public Boolean getOptinPushReleases() {
        return realmGet$optinPushReleases();
    }

    public void setOptinPushReleases(Boolean optinPushReleases) {
        realmSet$optinPushReleases(optinPushReleases);
    }

    public Boolean getOptinNewsletter() {
        return realmGet$optinNewsletter();
    }

    public void setOptinNewsletter(Boolean optinNewsletter) {
        realmSet$optinNewsletter(optinNewsletter);
    }

    public String getMobileNumber() {
        return realmGet$mobileNumber();
    }

    public void setMobileNumber(String mobileNumber) {
        realmSet$mobileNumber(mobileNumber);
    }

    public boolean isExistingUser() {
        return realmGet$isExistingUser();
    }

    public void setExistingUser(boolean isExistingUser) {
        realmSet$isExistingUser(isExistingUser);
    }

    public RealmList<OnlinePlaylist> getOnlinePlaylists() {
        return realmGet$onlinePlaylists();
    }

    /**
     * Clears and refills the list already held instead of replacing it, so the current
     * onlinePlaylists list must be non-null. A RealmList argument picks this overload, since it is
     * more specific than List.
     */
    public void setOnlinePlaylists(RealmList<OnlinePlaylist> onlinePlaylists) {
        this.realmGet$onlinePlaylists().clear();
        this.realmGet$onlinePlaylists().addAll(onlinePlaylists);
    }

    public void setOnlinePlaylists(List<OnlinePlaylist> userPlaylists) {
        this.realmGet$onlinePlaylists().clear();
        this.realmGet$onlinePlaylists().addAll(userPlaylists);
    }

    /**
     * Appends without checking for duplicates, so adding the same playlist twice leaves two
     * entries.
     */
    public void addOnlinePlaylist(OnlinePlaylist playlist) {
        this.realmGet$onlinePlaylists().add(playlist);
    }

    /**
     * List.remove(Object) drops only the first equal element and does nothing if none matches.
     */
    public void removeOnlinePlaylist(OnlinePlaylist playlist) {
        this.realmGet$onlinePlaylists().remove(playlist);
    }

    public RealmList<Song> getSavedSongs() {
        return realmGet$savedSongs();
    }

    /**
     * Unlike setOnlinePlaylists, this swaps the list reference itself, so later changes to the
     * caller's list are seen here.
     */
    public void setSavedSongs(RealmList<Song> savedSongs) {
        realmSet$savedSongs(savedSongs);
    }

    public RealmList<UserPlaylist> getOfflineUserPlaylists() {
        return realmGet$offlineUserPlaylists();
    }

    public void setOfflineUserPlaylists(RealmList<UserPlaylist> offlineUserPlaylists) {
        realmSet$offlineUserPlaylists(offlineUserPlaylists);
    }

    public String getFisrtSubscribedAt() {
        return realmGet$fisrtSubscribedAt();
    }
    /**
     * Returns Integer, yet never null: a missing value becomes 0, as in getUnlockLimit.
     */
    public Integer getMonthIndex() {
        if (realmGet$monthIndex() != null) {
            return realmGet$monthIndex();
        }
        return 0;
    }

    public void setMonthIndex(Integer value) {
        realmSet$monthIndex(value);
    }

    public Integer getUnlockLimit() {
        if (realmGet$unlockLimit() != null) {
            return realmGet$unlockLimit();
        }
        return 0;
    }

    public void setUnlockLimit(Integer unlockLimit) {
        realmSet$unlockLimit(unlockLimit);
    }

    public void setFisrtSubscribedAt(String fisrtSubscribedAt) {
        realmSet$fisrtSubscribedAt(fisrtSubscribedAt);
    }

    @Override
    public boolean realmGet$isExistingUser() {
        return isExistingUser;
    }

    @Override
    public void realmSet$isExistingUser(boolean isExistingUser) {
        this.isExistingUser = isExistingUser;
    }

    @Override
    public RealmList realmGet$onlinePlaylists() {
        return onlinePlaylists;
    }

    @Override
    public void realmSet$onlinePlaylists(RealmList onlinePlaylists) {
        this.onlinePlaylists = onlinePlaylists;
    }

    @Override
    public RealmList realmGet$savedSongs() {
        return savedSongs;
    }

    @Override
    public void realmSet$savedSongs(RealmList savedSongs) {
        this.savedSongs = savedSongs;
    }

    @Override
    public RealmList realmGet$offlineUserPlaylists() {
        return offlineUserPlaylists;
    }

    @Override
    public void realmSet$offlineUserPlaylists(RealmList offlineUserPlaylists) {
        this.offlineUserPlaylists = offlineUserPlaylists;
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public Integer realmGet$monthIndex() {
        return monthIndex;
    }

    @Override
    public void realmSet$monthIndex(Integer monthIndex) {
        this.monthIndex = monthIndex;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public String realmGet$mobileNumber() {
        return mobileNumber;
    }

    @Override
    public void realmSet$mobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$expiryDate() {
        return expiryDate;
    }

    @Override
    public void realmSet$expiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Override
    public String realmGet$eventType() {
        return eventType;
    }

    @Override
    public void realmSet$eventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public String realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public void realmSet$createdAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public Boolean realmGet$optinPushReleases() {
        return optinPushReleases;
    }

    @Override
    public void realmSet$optinPushReleases(Boolean optinPushReleases) {
        this.optinPushReleases = optinPushReleases;
    }

    @Override
    public Boolean realmGet$optinNewsletter() {
        return optinNewsletter;
    }

    @Override
    public void realmSet$optinNewsletter(Boolean optinNewsletter) {
        this.optinNewsletter = optinNewsletter;
    }

    @Override
    public String realmGet$fisrtSubscribedAt() {
        return fisrtSubscribedAt;
    }

    @Override
    public void realmSet$fisrtSubscribedAt(String fisrtSubscribedAt) {
        this.fisrtSubscribedAt = fisrtSubscribedAt;
    }

    @Override
    public String realmGet$gender() {
        return gender;
    }

    @Override
    public void realmSet$gender(String gender) {
        this.gender = gender;
    }

    @Override
    public String realmGet$birthDate() {
        return birthDate;
    }

    @Override
    public void realmSet$birthDate(String birthDate) {
        this.birthDate = birthDate;
    }


    @Override
    public Integer realmGet$unlockLimit() {
        return unlockLimit;
    }

    @Override
    public void realmSet$unlockLimit(Integer unlockLimit) {
        this.unlockLimit = unlockLimit;
    }

    @Override
    public String realmGet$subscriptionName() {
        return subscriptionName;
    }

    @Override
    public void realmSet$subscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    @Override
    public Integer realmGet$currentSubscriptionState() {
        return currentSubscriptionState;
    }

    @Override
    public void realmSet$currentSubscriptionState(Integer currentSubscriptionState) {
        this.currentSubscriptionState = currentSubscriptionState;
    }


    /**
     * Gson calls this for User when it is registered as the User type adapter; json must be a JSON
     * object, or getAsJsonObject throws IllegalStateException.
     */
    public static class UserDeserializer implements JsonDeserializer<User> {
        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A new Gson is built on each call; it has no adapter for User, so fromJson below uses
            // reflection and does not call back into this deserializer.
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Only @Expose fields are read, so totalListeningPoints, milestone, the lists and
            // abTests are left at their defaults by this pass.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            gsonBuilder.registerTypeAdapter(UnlockArtist.class, new UnlockArtist.UnlockDeserializer());
            Gson customGson = gsonBuilder.create();
            User user = customGson.fromJson(json, User.class);

            JsonObject jobject = json.getAsJsonObject();
            // With the key absent, the default helper runs and the user is returned with abTests
            // as the first pass left it.
            if (!jobject.has("abtests")) {
                generateDefaultABTestOption(user);
                return user;
            }

            JsonElement elem = jobject.get("abtests");
            // An explicit JSON null keeps abTests null, so every lookup later gives "A".
            if (elem == null || elem.isJsonNull()) {
                return user;
            }
            // A string, number or boolean in place of tests is handled like a missing key.
            if (elem.isJsonPrimitive()) {
                generateDefaultABTestOption(user);
                return user;
            }


            ArrayList<ABTest> abTests = new ArrayList<>();
            // A plain Gson parses the array, so ABTest fields are read whether or not they carry
            // @Expose.
            if (elem.isJsonArray()) {
                abTests = new Gson().fromJson(elem, new TypeToken<ArrayList<ABTest>>() {
                }.getType());

            } else if (elem.isJsonObject()) {
                ABTest agr = new Gson().fromJson(elem, ABTest.class);
                abTests.add(agr);

            }
            user.setAbTests(abTests);

            return user;
        }
    }
}
