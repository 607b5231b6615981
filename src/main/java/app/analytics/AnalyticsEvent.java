/*
 * Maps each analytics event to the fixed event-name string that getValue returns; the enum is
 * package-private, so only code in app.analytics can use it.
 */
package app.analytics;

enum AnalyticsEvent {

    PLAYBACK_BACKEND_STREAM("stream.occurred"),
    PLAYBACK_FRONTEND_STREAM("track.played"),
    PLAYBACK_SKIP("track.skipped"),
    PLAYBACK_SHUFFLE_ON("shuffle_on"),
    PLAYBACK_SHUFFLE_OFF("shuffle_off"),
    PLAYBACK_REPEAT_CONTEXT_ON("repeat_all"),
    PLAYBACK_REPEAT_SINGLE_ON("repeat_one"),
    PLAYBACK_REPEAT_OFF("repeat_off"),


    FAVOURITES_TRACK_SAVED("track.saved"),
    FAVOURITES_TRACK_REMOVED("track.removed"),

    SESSION_START("session.start"),
    SESSION_FOREGROUND_TIME("session.foreground_time"),
    SESSION_BACKGROUND_TIME("session.background_time"),

    CREATE_PLAYLIST("create_user_playlist"),
    ADD_TO_PLAYLIST("add_to_user_playlist"),
    REMOVE_FROM_PLAYLIST("track.remove_from_playlist"),
    RENAME_PLAYLIST("rename_user_playlist"),
    DELETE_USER_PLAYLIST("delete_user_playlist"),
    REMOVE_ALL_TRACKS("remove_all_tracks"),

    UI_INTERACTION("ui.interaction"),
    SEARCH_PERFORMED("search_performed"),

    USER_PASSWORD_RESET("user.password_reset"),

    SCREEN_VIEW("screen.view"),
    SWAP_ARTIST("artist_swap"),

    UPDATE_DETAILS("update_details"),

    RATE_INTENTION("rate_intention"),
    FEEDBACK_SENT("feedback_sent"),
    DELETE_DEVICE("delete_device"),
    DEVICE_ALREADY_PLAYING("device_already_playing"),

    TOO_MANY_DEVICES("too_many_devices"),

    AB_TEST("abtest"),

    UNLOCKED_ARTIST("artist_unlocked"),

    USER_LOGIN("user.login"),
    USER_SIGN_UP("user.sign_up"),
    USER_LOGIN_FAILED("user.login_failed"),

    SESSION_TIME_TO_FIRST_PLAY("session.time_to_first_play"),
    USER_SIGN_UP_FAILED("user.sign_up_failed");

    /**
     * Set once by the constructor. The strings mix dotted and underscore forms, so a string cannot
     * be derived from its constant's name, and renaming a constant leaves its string unchanged.
     */
    private String value;

    AnalyticsEvent(String value) {
        this.value = value;
    }

    /**
     * Returns the exact string given in the constant's declaration; for example, PLAYBACK_SKIP
     * gives "track.skipped".
     */
    String getValue() {
        return value;
    }

}
