/*
 * Builds the absolute URLs of the REST endpoints by appending fixed paths to NowMusicApi.baseUrl,
 * and the lyrics URL from lyricsBaseUrl and lyricsPath. The base is read when an instance is
 * created: the field initializers run first, then the constructor fills the rest. The fields are
 * protected, for subclasses and same-package classes. refreshUrls rebuilds a subset after the base
 * URL changes.
 */
package app.analytics.transport;

import app.analytics.NowMusicApi;

public class ApiEndpoints {

    /**
     * Built at construction from the base URL current then; refreshUrls does not rebuild this
     * field or the other initialized fields.
     */
    protected String oauthTokenUrl = NowMusicApi.baseUrl +"/oauth/token";
    protected String registerUrl = NowMusicApi.baseUrl +"/api/v1/register";
    protected String subscriptionUrl, unlockableArtistsUrl, analyticsCredentialsUrl, pushTokensUrl;
    protected String playlistsUrl, playlistDetailUrl, playlistDeleteUrl, playlistUpdateUrl, batchPlaylistsUrl;
    protected String chartCategoriesUrl;
    protected String logoutUrl;
    protected String contentLensesUrl;
    protected String contentLensDetailUrl;

    protected String defaultUrl;

    protected String setActiveDeviceUrl;
    protected String feedbackUrl;
    protected String checkEmailUrl;
    protected String collectionUrl;
    protected String currentUserUrl;
    protected String radioUrl;
    protected String presubscriptionUrl;
    protected String passwordUrl;
    protected String updateEndpointUrl;
    protected String popularSearchUrl;

    protected String passwordRemindUrl =  NowMusicApi.baseUrl +"/api/v1/users/password/remind";

    protected String devicesUrl;
    protected String userUrl;
    protected String userChartUrl;
    protected String userFeaturesUrl;

    protected String chartUrl;
    protected String facebookLoginUrl = NowMusicApi.baseUrl + "/api/v1/fblogin";
    protected String activeDeviceUrl;
    protected String userDevicesUrl;
    protected String radioStationUrl;
    protected String songsUrl;
    protected String releasesUrl;
    protected String popupTrialUrl;



    public ApiEndpoints(){

        // Each assignment reads the static base URL at this moment, so an instance built earlier
        // keeps the old value until it is rebuilt or refreshed.
        pushTokensUrl = NowMusicApi.baseUrl +"/api/v1/users/me/push-tokens";
        // devicesUrl and userDevicesUrl hold the same URL.
        devicesUrl = NowMusicApi.baseUrl +"/api/v1/users/me/devices";
        userUrl = NowMusicApi.baseUrl +"/api/v1/users/me";
        passwordUrl = NowMusicApi.baseUrl +"/api/v1/users/me/password";
        setActiveDeviceUrl = NowMusicApi.baseUrl +"/api/v1/users/me/set-active-device";
        feedbackUrl = NowMusicApi.baseUrl +"/api/v1/feedback";
        String anaLYTICSURL = NowMusicApi.baseUrl +"/api/v1/analytics/events";
        subscriptionUrl = NowMusicApi.baseUrl +"/api/v1/subscription";
        presubscriptionUrl = NowMusicApi.baseUrl + "/api/v1/presubscription";
        checkEmailUrl = NowMusicApi.baseUrl +"/api/v1/register/check-email";

        String unlockedArtistsUrl = NowMusicApi.baseUrl +"/api/v1/users/me/unlock-artists";
        currentUserUrl = NowMusicApi.baseUrl +"/api/v1/users/me";
        String chartsUrl = NowMusicApi.baseUrl +"/api/v1/chart";
        // Already carries a query string, so any further parameters must be joined with & rather
        // than ?, as with collectionUrl.
        radioUrl = NowMusicApi.baseUrl +"/api/v1/radio?new_design=true";

        // Ends with a slash, so a path segment can be appended directly.
        radioStationUrl = NowMusicApi.baseUrl +"/api/v1/radio/";

        String generateRandomPlaylistUrl = NowMusicApi.baseUrl +"/api/v1/custom-playlist/generate?access_token="+NowMusicApi.bearerToken;
        collectionUrl = NowMusicApi.baseUrl +"/api/v1/collection?new_design";


        userDevicesUrl = NowMusicApi.baseUrl +"/api/v1/users/me/devices";
        // A different path from setActiveDeviceUrl, which lies under users/me.
        activeDeviceUrl = NowMusicApi.baseUrl +"/api/v1/users/active-device";

        String contentEndpointHashesUrlNew = NowMusicApi.baseUrl +"/api/v1/hashes?"+NowMusicApi.bearerToken;

        String unlockedArtistCollectionUrl = NowMusicApi.baseUrl +"/api/v1/users/me/unlock-artists";
        unlockableArtistsUrl = NowMusicApi.baseUrl +"/api/v1/artists/unlockable";
        String listeningPointsUrl = NowMusicApi.baseUrl +"/api/v1/users/me/listening-points";
        String addSubscriptionUrl = NowMusicApi.baseUrl +"/api/v1/users/me/add-subscription";
        String removeSubscriptionUrl = NowMusicApi.baseUrl +"/api/v1/users/me/remove-subscription";
        String removeListeningPointsUrl = NowMusicApi.baseUrl +"/api/v1/users/me/remove-listening-points";
        String removeUnlockedArtistsUrl = NowMusicApi.baseUrl +"/api/v1/users/me/remove-unlocked-artists";
        String resetMilestoneUrl = NowMusicApi.baseUrl +"/api/v1/users/me/reset-milestone";
        String resetMilestoneFirstMonth = NowMusicApi.baseUrl +"/api/v1/users/me/reset-milestone-first-month";

        String availableRadioStations = NowMusicApi.baseUrl +"/api/v1/radio/";
        analyticsCredentialsUrl = NowMusicApi.baseUrl +"/api/v1/analytics/credentials";
        // The only URL built from the lyrics base rather than baseUrl.
        defaultUrl = NowMusicApi.lyricsBaseUrl + NowMusicApi.lyricsPath;

        playlistsUrl = NowMusicApi.baseUrl + "/api/v1/users/me/playlists";
        // Detail, update and delete hold the same path ending in a slash, so one URL string serves
        // all three.
        playlistDetailUrl = NowMusicApi.baseUrl + "/api/v1/users/me/playlists/";
        playlistUpdateUrl = NowMusicApi.baseUrl + "/api/v1/users/me/playlists/";
        playlistDeleteUrl = NowMusicApi.baseUrl + "/api/v1/users/me/playlists/";
        batchPlaylistsUrl = NowMusicApi.baseUrl + "/api/v1/users/me/playlists/batch";

        chartCategoriesUrl = NowMusicApi.baseUrl + "/api/v1/chart/categories";

        userChartUrl = NowMusicApi.baseUrl +"/api/v1/users/me/chart";

        userFeaturesUrl = NowMusicApi.baseUrl + "/api/v1/users/me/features";
        chartUrl = NowMusicApi.baseUrl + "/api/v1/chart/";

        updateEndpointUrl = NowMusicApi.baseUrl +"/api/v1/users/me/update-endpoint";
        popularSearchUrl = NowMusicApi.baseUrl + "/api/v1/search/popular";
        contentLensesUrl = NowMusicApi.baseUrl + "/api/v1/content-lenses";
        contentLensDetailUrl = NowMusicApi.baseUrl + "/api/v1/content-lenses/";
        logoutUrl = NowMusicApi.baseUrl + "/api/v1/users/me/logout";
        songsUrl = NowMusicApi.baseUrl + "/api/v1/songs/";
        releasesUrl = NowMusicApi.baseUrl + "/api/v1/releases/";
        popupTrialUrl = NowMusicApi.baseUrl + "/api/v1/popups/trial";
    }

    /**
     * Recomputes currentUserUrl, collectionUrl, userDevicesUrl, activeDeviceUrl and
     * radioStationUrl from the current base URL; every other field keeps its value from
     * construction.
     */
    protected void refreshUrls(){
        currentUserUrl = NowMusicApi.baseUrl +"/api/v1/users/me";
        String chartsUrl = NowMusicApi.baseUrl +"/api/v1/chart";

        collectionUrl = NowMusicApi.baseUrl +"/api/v1/collection?new_design";


        userDevicesUrl = NowMusicApi.baseUrl +"/api/v1/users/me/devices";
        activeDeviceUrl = NowMusicApi.baseUrl +"/api/v1/users/active-device";

        radioStationUrl = NowMusicApi.baseUrl +"/api/v1/radio/";

    }
}
