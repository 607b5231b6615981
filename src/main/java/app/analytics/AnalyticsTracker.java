/*
 * Collects app usage and playback events as JSON records and queues them for delivery to Kinesis
 * Firehose delivery streams. Callers get one shared tracker through getInstance, which also starts
 * a new session id after ten minutes without a saved record. initialize must run next so that the
 * context, package info and recorders exist. Each public track method fills a JSONObject;
 * recordEvent wraps it with type, timestamp and common device attributes; sendRecord picks a
 * stream, saves the record to the recorder's cache and tries to submit once more than 30 records
 * are waiting. AWS credentials arrive later through onResponse, which rebuilds the recorders, and
 * they are checked for near expiry before submits.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.analytics.transport.ApiResponse;
import app.analytics.transport.RefreshingCredentialsProvider;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calnorel.nowmusicplusandroid.objects.AWSCredentialsData;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.ParentCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.NetworkUtils;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;

/**
 * Implements RequestListener so that the credentials request started in initialize reports back
 * through onResponse or onFailure.
 */
public class AnalyticsTracker implements RequestListener{
	/**
	 * Static, so every instance shares it. 0 means no user is set, and then addCommonAttributes
	 * leaves out user.id. It is also added to the seconds value when a session id is built.
	 */
	private static int userId = 0;
	/**
	 * Set by the first initialize call that passes a non-null value, or replaced at any time by
	 * setPackageInfo. While it is null, addCommonAttributes adds nothing.
	 */
	private static PackageInfo packageInfo ;

	private static AnalyticsTracker instance = null;
	/**
	 * Empty until the first getInstance call. After that it holds epoch seconds plus userId as a
	 * string, and is replaced whenever the session expires.
	 */
	private static String sessionId = "";
	/**
	 * Epoch seconds of the last record saved by sendRecord. The initial 0 makes the first
	 * sessionExpired check true.
	 */
	private static long lastEventTime = 0L;
	/**
	 * Limit for eventCount. A submit is attempted when the count goes past it, which is on the
	 * 31st saved record.
	 */
	private static final int MAX_EVENTS = 30;
    /**
     * Filled from the credentials response. It supplies the expiration time and the delivery
     * stream names.
     */
    public AWSCredentialsData credentials;

	/**
	 * Client that requests the AWS credentials. A new one is created on each initialize call.
	 */
	private NowMusicApi sessionTracker;
	/**
	 * Counts records saved since the last submit attempt. sendRecord or credentialsFresh sets it
	 * back to 0 when they attempt a submit.
	 */
	private int eventCount = 0;
	private Context context;
	
	/**
	 * Parses the credentials' expiration string. credentialsFresh sets it to UTC before each
	 * parse, so the string is read as UTC time.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	TimeZone utcZone = TimeZone.getTimeZone("UTC");
	/**
	 * Credentials provider handed to the recorders; calling refreshCredentials on it renews
	 * access. It is null until createRecorders runs.
	 */
	private RefreshingCredentialsProvider eventRecorder;

	/**
	 * Holds records in the app cache directory until submitAllRecords sends them. It is null until
	 * createRecorders runs, and every save is skipped while it is null.
	 */
	protected KinesisFirehoseRecorder firehoseRecorder;

	
	public AnalyticsTracker () {
		
	}

	/**
	 * Adds the device and app fields to every event except the backend playback stream. Nothing is
	 * added while json or packageInfo is null. The same object is returned, so callers can use
	 * either the argument or the result.
	 */
	private JSONObject addCommonAttributes(JSONObject json) {
		try {
			if(json != null && packageInfo != null) {
				// 0 is the unset marker, so no user.id key appears until setUserId is given a
				// non-zero id.
				if (userId!=0) {
					json.put("user.id", userId);
				}
				json.put("app_version", packageInfo.versionName);
				json.put("debug", false);
				json.put("platform", "android");
				json.put("device_category", "mobile");
				json.put("device_brand", android.os.Build.MANUFACTURER);
				json.put("device_model", android.os.Build.MODEL);
		        json.put("os_version", android.os.Build.VERSION.RELEASE);
		        json.put("connection_type", NetworkUtils.getConnectionType(context));
		        // carrier_name is added only on a mobile data connection.
		        if (NetworkUtils.isMobileConnected(context)) {
		        	json.put("carrier_name", NetworkUtils.getOperatorName(context));
		        }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	//Build the JSON for the specified event type, using the specified JSON for event data
	private void recordEvent(String eventName, JSONObject json) {
		// The backend playback event keeps its attributes exactly as trackPlayback built them,
		// without the common fields, and the flag passed to sendRecord routes it to the backend
		// stream. timestamp is in epoch seconds; for example, 1700000123456 ms becomes 1700000123.
		JSONObject event = new JSONObject();
		JSONObject attributesJson = json;
				
		try {
			event.put("type",  eventName);
			event.put("timestamp", System.currentTimeMillis() / 1000L);
			
			if (!eventName.equals(AnalyticsEvent.PLAYBACK_BACKEND_STREAM.getValue())) {
				attributesJson = addCommonAttributes(attributesJson);
			}
			// An empty JSONObject prints as "{}", so events with no fields still carry an
			// attributes object.
			if (!attributesJson.toString().isEmpty()) {
				event.put("attributes", attributesJson);
			}
			sendRecord(event,eventName.equals(AnalyticsEvent.PLAYBACK_BACKEND_STREAM.getValue())) ;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the playback context from the song's stream values into json. Search and home use
	 * chart_id for charts and parent_id otherwise. Library adds parent_name only for offline.
	 * Radio writes radio_id and sets both category and subcategory to "Radio". Null stream values,
	 * or any other category, leave json unchanged.
	 */
	private void addStreamValues(Song song, JSONObject json) {
		try {
			if (song.getStreamAnalyticsSongValues() != null) {
				switch (song.getStreamAnalyticsSongValues().getCategory()) {
					case FROM_SEARCH:
					case FROM_HOME:
						if (song.getStreamAnalyticsSongValues().getSubcategory() == ParentSubcategory.FROM_CHART)
							json.put("resource.chart_id", song.getStreamAnalyticsSongValues().getId());
						else
							json.put("resource.parent_id", song.getStreamAnalyticsSongValues().getId());
						
						json.put("resource.parent_name",song.getStreamAnalyticsSongValues().getTitle());
						json.put("resource.parent_category", song.getStreamAnalyticsSongValues().getCategory().getValue());
						json.put("resource.parent_subcategory", song.getStreamAnalyticsSongValues().getSubcategory().getValue());
						
						break;
						
					case FROM_LIBRARY:
						json.put("resource.parent_category", song.getStreamAnalyticsSongValues().getCategory().getValue());
						json.put("resource.parent_subcategory", song.getStreamAnalyticsSongValues().getSubcategory().getValue());
						
						if (song.getStreamAnalyticsSongValues().getSubcategory() == ParentSubcategory.FROM_OFFLINE)
							json.put("resource.parent_name",song.getStreamAnalyticsSongValues().getTitle());

						break;
						
					case FROM_RADIO:
						json.put("resource.radio_id", song.getStreamAnalyticsSongValues().getId());
						json.put("resource.parent_name",song.getStreamAnalyticsSongValues().getTitle());
						json.put("resource.parent_category", "Radio");
						json.put("resource.parent_subcategory", "Radio");
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same mapping as addStreamValues but reads the song's events values. Its radio
	 * branch writes only radio_id and parent_name, with no category or subcategory keys.
	 */
	private void addEventsValues(Song song, JSONObject json) {
		try {
			if (song.getEventsAnalyticsSongValues() != null) {
				switch (song.getEventsAnalyticsSongValues().getCategory()) {
					case FROM_SEARCH:
					case FROM_HOME:
						if (song.getEventsAnalyticsSongValues().getSubcategory() == ParentSubcategory.FROM_CHART)
							json.put("resource.chart_id", song.getEventsAnalyticsSongValues().getId());
						else
							json.put("resource.parent_id", song.getEventsAnalyticsSongValues().getId());
						
						json.put("resource.parent_name",song.getEventsAnalyticsSongValues().getTitle());
						json.put("resource.parent_category", song.getEventsAnalyticsSongValues().getCategory().getValue());
						json.put("resource.parent_subcategory", song.getEventsAnalyticsSongValues().getSubcategory().getValue());
						
						break;
						
					case FROM_LIBRARY:
						json.put("resource.parent_category", song.getEventsAnalyticsSongValues().getCategory().getValue());
						json.put("resource.parent_subcategory", song.getEventsAnalyticsSongValues().getSubcategory().getValue());
						
						if (song.getEventsAnalyticsSongValues().getSubcategory() == ParentSubcategory.FROM_OFFLINE)
							json.put("resource.parent_name",song.getEventsAnalyticsSongValues().getTitle());
						
						break;
						
					case FROM_RADIO:
						json.put("resource.radio_id", song.getEventsAnalyticsSongValues().getId());
						json.put("resource.parent_name",song.getEventsAnalyticsSongValues().getTitle());
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Return a singleton instance of the tracker
	public static AnalyticsTracker getInstance() {
		// Creates the shared tracker on the first call. The session check runs on every call, so
		// asking for the tracker more than 600 seconds after the last saved record gives a new
		// session id. For example, at 1700000000 s with userId 42 the id becomes "1700000042".
		if (instance == null) instance = new AnalyticsTracker();
		
		//New session ID when there is none yet or the last session expired
		if (sessionId.isEmpty() || sessionExpired())
			sessionId = String.valueOf((System.currentTimeMillis() / 1000L) + userId);
		
		return instance;
	}
	
    // Send everything in the record buffer.
    private void submitAll() {
        // submitAllRecords does network work, so it runs on a background AsyncTask. On an
        // AmazonClientException the credentials are refreshed; no retry is made inside this task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (firehoseRecorder != null) {
                    	firehoseRecorder.submitAllRecords();
                    }

                } catch (AmazonClientException ace) {
                	NOWLog.logDebug("kinesis.submitAll failed");
                	eventRecorder.refreshCredentials();
                }
                return null;
            }
        }.execute();
    }

	/**
	 * Returns true when more than 600 seconds have passed since lastEventTime; exactly 600 still
	 * counts as active. For example, a last record at 1000 s and a current time of 1601 s give
	 * 601, so the session has expired.
	 */
	private static boolean sessionExpired() {
		long currTime = System.currentTimeMillis() / 1000L;
		if ((currTime - lastEventTime) > 600) { //10 minutes in seconds translated from millis
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the credentials are missing, cannot be parsed, or expire within 15
	 * minutes, and false otherwise.
	 */
	private boolean credentialsFresh() {
		dateFormat.setTimeZone(utcZone);
		Date expiredDate = null;

		try {
			if(credentials != null && credentials.getCredentials() != null && credentials.getCredentials().getExpiration() != null) {
                expiredDate = dateFormat.parse(credentials.getCredentials().getExpiration());
            }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A missing or unparsable expiration gives 0. The difference below is then negative, so a
		// refresh is always requested.
		long expiresMs = (expiredDate != null) ? expiredDate.getTime() : 0L;

		long currentMs = System.currentTimeMillis();
		// The UTC zone's offset is 0, so currentUTCMs equals the device clock in epoch
		// milliseconds.
		long currentUTCMs = currentMs + utcZone.getOffset(currentMs);
		
		//If credentials expire in the next 15 mins, return true to indicate that they need refreshing
		if ((expiresMs - currentUTCMs) <= (1000*60*15) ) {
			// Side effect: if more than MAX_EVENTS records are waiting and an Activity context
			// reports internet, a send is attempted. eventCount is zeroed before sendPendingEvents
			// calls this method again, so the nested call cannot enter this branch.
			if (eventCount > MAX_EVENTS && context instanceof Activity && NowMusicApi.hasInternet(((Activity)context) )) {
				eventCount = 0;
				sendPendingEvents();
			}

			return true;
		}
		
		return false;
	}
    
	/**
	 * Call this after getInstance and before any tracking: createRecorders reads context, and
	 * addCommonAttributes needs packageInfo. It returns this so the call can be chained.
	 */
	public AnalyticsTracker initialize(PackageInfo packageInfo2, Context context) {
		
		// Only the first non-null package info is kept; later calls leave it unchanged.
		if (packageInfo == null)
			packageInfo = packageInfo2;
		
		//API client that fetches the AWS credentials
		sessionTracker = new NowMusicApi();
		sessionTracker.setResponseListener(this);
		// Context must be set before createRecorders below, which takes the cache directory from
		// it.
		this.context = context;
		
		// Credentials are requested only when a bearer token exists; the reply comes later through
		// onResponse.
		if (!NowMusicApi.bearerToken.toString().isEmpty())
			sessionTracker.getAwsCredentials();
		// Recorders built here use whatever credentials exist now, which may be null. onResponse
		// rebuilds them when credentials arrive.
		if(firehoseRecorder == null) {
			createRecorders();
		}

		return this;
	}

	/**
	 * Builds a new credentials provider around the current credentials, plus recorders on the app
	 * cache directory in the eu-west-1 region. It runs again each time credentials arrive,
	 * replacing the previous provider and firehose recorder.
	 */
	protected void createRecorders() {
		Regions region = Regions.fromName("eu-west-1");
		File cacheDir = context.getCacheDir();
		eventRecorder = new RefreshingCredentialsProvider(credentials);
		new KinesisRecorder(cacheDir, region, eventRecorder);
		firehoseRecorder = new KinesisFirehoseRecorder(cacheDir, region, eventRecorder);
	}

	/**
	 * Reports background engagement time together with the session id current at the time of the
	 * call.
	 */
	public void trackBackgroundTime(int time) {
        JSONObject json = new JSONObject();
        try {
            json.put("bg_engagement_time", time);
            json.put("session_id", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.SESSION_BACKGROUND_TIME.getValue(), json);
	}

	/**
	 * Records the deleted playlist's id and name as the parent resource.
	 */
	public void trackPlaylistDeleted(int id, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("resource.parent_id", id);
            json.put("resource.parent_name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.DELETE_USER_PLAYLIST.getValue(), json);
	}

	public void noOpTrackFour(int id, String name, String context, String added) {
		
	}

	/**
	 * noOpTrackFour has an empty body, so this call records nothing.
	 */
	public void trackError(int id, String name, String context, String added) { noOpTrackFour(id, name, context, added); }

	/**
	 * This and the one-line methods after it pass straight to the matching track method, adding no
	 * fields.
	 */
	public void trackEvent(String elementName, String screenName, String interactionType) { trackUiInteraction(elementName, screenName, interactionType); }

	public void setScreenName(String name) { trackScreenName(name); }

	public void trackSongPlay(Song song, AnalyticsSongValues playlistValues) { trackPlayDirect(song, playlistValues); }

	public void trackRepeatAll(Song song) { trackRepeatContextOn(song); }

	public void trackRepeatOne(Song song) { trackRepeatSingleOn(song); }

	public void trackShuffleEnabled(Song song) { trackShuffleOn(song); }

	public void trackShuffleDisabled(Song song) { trackShuffleOff(song); }

	/**
	 * Pause and play taps are recorded as UI interactions on the "Header Controls" screen.
	 */
	public void trackPause() { trackUiInteraction("cta_pause", "Header Controls", "Tap"); }

	public void trackPlay() { trackUiInteraction("cta_play", "Header Controls", "Tap"); }

	public void trackRadioStation(String stationId) {
	}

	public void trackReleaseSelected(int releaseId) {
	}

	public void setSelectedSong(Song song) {
	}

	/**
	 * elapsedTime goes into time_elapsed unchanged; no unit conversion happens here.
	 */
	public void trackTimeToFirstPlay(long elapsedTime) {
		JSONObject json = new JSONObject();
        try {
            json.put("time_elapsed", elapsedTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.SESSION_TIME_TO_FIRST_PLAY.getValue(), json);
	}

	/**
	 * Records two events per playback: a backend stream event and a frontend stream event. song
	 * must not be null.
	 */
	public void trackPlayback(long timePlayed, Song song) {
		JSONObject json = new JSONObject();
        try {
            // The backend event skips the common attributes, so user.id is put here directly, even
            // when it is 0.
            json.put("user.id", userId);
            json.put("resource.id", song.getId());
            json.put("time_played", timePlayed);
            json.put("is_cached", song.isSaved());
            // playlist.id is set only for home playback that is not from a chart: a home playlist
            // qualifies, a home chart does not.
            if(song.getStreamAnalyticsSongValues() != null && song.getStreamAnalyticsSongValues().getCategory() == ParentCategory.FROM_HOME
                    && song.getStreamAnalyticsSongValues().getSubcategory() != ParentSubcategory.FROM_CHART) {
                json.put("playlist.id", song.getStreamAnalyticsSongValues().getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_BACKEND_STREAM.getValue(), json);

        // A fresh object keeps the backend fields out of the frontend event. recordEvent adds the
        // common attributes to this one.
        json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("time_played", timePlayed);
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
            recordEvent(AnalyticsEvent.PLAYBACK_FRONTEND_STREAM.getValue(), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	public void setPackageInfo(PackageInfo pInfo) {
		packageInfo = pInfo;
	}

	/**
	 * The context argument is stored as ui_interaction_source.
	 */
	public void trackPlaylistCreated(String context) {
		JSONObject json = new JSONObject();
        try {
            json.put("ui_interaction_source", context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.CREATE_PLAYLIST.getValue(), json);
	}

	/**
	 * parameter must not be null. A non-empty one is appended with no separator, so "Album" and
	 * "123" give the screen name "Album123".
	 */
	public void trackScreenView(String pageName, String parameter) {
        NOWLog.logDebug("pageName " + pageName);
        JSONObject json = new JSONObject();
        try {
            if(!parameter.isEmpty()) {
                pageName += parameter;
            }
            json.put("screen_name", pageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.SCREEN_VIEW.getValue(), json);
	}

	public void trackAbTest(String abTestName, String abTestOption, String inApp) {
        JSONObject json = new JSONObject();
        try {
            json.put("abtest.name", abTestName);
            json.put("abtest.option", abTestOption);
            // The inApp argument is stored as the test description.
            json.put("abtest.description", inApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.AB_TEST.getValue(), json);
	}

	/**
	 * Acts only on the credentials response: it stores the new credentials and rebuilds the
	 * recorders so later records use them. Other request types are ignored.
	 */
	@Override
	public void onResponse(RequestType type, String body, Object tag) {
		ApiResponse response = new ApiResponse(type, body);
		switch(type) {
			case GET_AWS_CREDENTIALS:
				NOWLog.logDebug("getting aws credentials");
				credentials = response.getAwsCredentials();
				createRecorders();
				break;
			default:
				break;
		}
	}

	/**
	 * Picks the delivery stream, refreshes the credentials if they are near expiry, saves the
	 * record locally and triggers a batched submit.
	 */
	public void sendRecord(JSONObject eventJson, boolean isPlaybackEvent) {
		String streamName = "app-analytics-musicservice.example-prod";
		if(isPlaybackEvent) streamName = "analytics-musicservice.example-prod";

		// The playback stream name is taken from the credentials only when getAppDeliveryStream is
		// non-null. The check is on getAppDeliveryStream, not on getBackendDeliveryStream.
		if(credentials != null && credentials.getAppDeliveryStream() != null) {
			streamName = credentials.getAppDeliveryStream();
			if(isPlaybackEvent)  streamName = credentials.getBackendDeliveryStream();
		}
		// A refresh is attempted only when a provider exists and a bearer token is present.
		// credentialsFresh may also attempt a send as a side effect.
		if(credentialsFresh() && eventRecorder != null && !NowMusicApi.bearerToken.toString().isEmpty() ) {
			eventRecorder.refreshCredentials();
		}

		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
		try {
			NOWLog.logDebug("Saving event " + eventJson.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every saved event, backend playback included, keeps the session alive for another 600
		// seconds.
		lastEventTime = System.currentTimeMillis() / 1000L;
		eventCount++;
        if(firehoseRecorder != null) {
			// The record is stored locally under the chosen stream; nothing is sent over the
			// network until submitAllRecords runs.
			firehoseRecorder.saveRecord(eventJson.toString(),streamName);
		}
		// With the count at 30, the next record raises it to 31; sendPendingEvents then runs and
		// the count goes back to 0.
		if (eventCount > MAX_EVENTS) {
			sendPendingEvents();
			eventCount = 0;
		}
	}

	/**
	 * Recorded under CREATE_PLAYLIST, the same event type trackPlaylistCreated uses, with context
	 * from the song's events values.
	 */
	public void trackPlaylistSongAdded(Song song) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addEventsValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.CREATE_PLAYLIST.getValue(), json);
	}

	/**
	 * The caller supplies the total, unlike trackFavouriteSaved, which reads it from MusicLibrary.
	 */
	public void trackFavouriteRemoved(Song song, int totalSavedSongs) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            json.put("total_saved_tracks", totalSavedSongs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.FAVOURITES_TRACK_REMOVED.getValue(), json);
	}

	public void trackSkip(Song song, String direction, String context) {
		JSONObject json = new JSONObject();
        // A null song still records a skip event that carries only the common attributes.
        if(song != null) {
            try {
                json.put("resource.id", song.getId());
                json.put("resource.name", song.getTitle());
                json.put("resource.artist_name", song.getArtistName());
                json.put("skip_direction", direction);
                json.put("ui_interaction_source", context);
                addStreamValues(song, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        recordEvent(AnalyticsEvent.PLAYBACK_SKIP.getValue(), json);
	}

	/**
	 * Records a direct play tap as a UI interaction. Search, home and library map to context keys
	 * as in addStreamValues; radio and any other category add none.
	 */
	public void trackPlayDirect(Song song, AnalyticsSongValues playlistValues) {
		JSONObject json = new JSONObject();
        try {
            json.put("ui_element_name", "cta_play_direct");
            json.put("ui_interaction_type", "Tap");

            if(song != null) {
                json.put("resource.id", song.getId());
                json.put("resource.name", song.getTitle());
                json.put("resource.artist_name", song.getArtistName());
            }
            if(playlistValues != null) {
                switch (playlistValues.getCategory()) {
                    case FROM_SEARCH:
                    case FROM_HOME:
                        if (playlistValues.getSubcategory() == ParentSubcategory.FROM_CHART)
                            json.put("resource.chart_id", playlistValues.getId());
                        else
                            json.put("resource.parent_id", playlistValues.getId());

                        json.put("resource.parent_name", playlistValues.getTitle());
                        json.put("resource.parent_category", playlistValues.getCategory().getValue());
                        json.put("resource.parent_subcategory", playlistValues.getSubcategory().getValue());

                        break;

                    case FROM_LIBRARY:
                        json.put("resource.parent_category", playlistValues.getCategory().getValue());
                        json.put("resource.parent_subcategory", playlistValues.getSubcategory().getValue());

                        if (playlistValues.getSubcategory() == ParentSubcategory.FROM_OFFLINE)
                            json.put("resource.parent_name", playlistValues.getTitle());

                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.UI_INTERACTION.getValue(), json);
	}

	public void trackRemoveAllTracks() {
		JSONObject json = new JSONObject();
        try {
            // parent_name is fixed text, not taken from an argument.
            json.put("resource.parent_name", "Offline Playlist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.REMOVE_ALL_TRACKS.getValue(), json);
	}

	/**
	 * Reports foreground engagement time together with the current session id.
	 */
	public void trackForegroundTime(int time) {
		JSONObject json = new JSONObject();
        try {
            json.put("engagement_time", time);
            json.put("session_id", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.SESSION_FOREGROUND_TIME.getValue(), json);
	}

	public void trackRenamePlaylist(int pId , String pName) {
		JSONObject json = new JSONObject();
       // The event carries only the common attributes; pId and pName are not added to it.
       recordEvent(AnalyticsEvent.RENAME_PLAYLIST.getValue(), json);
	}
	
	public void noOpTrackOne(String Id) {
		
	}

	public void trackSearch(String searchTerm, String success) {
		JSONObject json = new JSONObject();
        try {
            json.put("search_term", searchTerm);
            // success is sent as the string it was given, not as a boolean.
            json.put("search_successful", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.SEARCH_PERFORMED.getValue(), json);
	}

	/**
	 * trackEvent, trackPause and trackPlay all come through here, as well as direct callers.
	 */
	public void trackUiInteraction(String elementName, String screenName, String interactionType) {
        JSONObject json = new JSONObject();
        try {
            json.put("ui_element_name", elementName);
            json.put("screen_name", screenName);
            json.put("ui_interaction_type", interactionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.UI_INTERACTION.getValue(), json);
	}

	/**
	 * The failure is wrapped in an ApiResponse and nothing is stored, so the credentials and
	 * recorders stay as they were.
	 */
	@Override
	public void onFailure(RequestType type, String body, Object tag) {
		new ApiResponse(type, body);
	}

	public void trackRemoveFromPlaylist(Song song) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
		recordEvent(AnalyticsEvent.REMOVE_FROM_PLAYLIST.getValue(), json);
	}

	/**
	 * Submits queued records only when the credentials are not near expiry. Otherwise it refreshes
	 * them and leaves the records queued for a later call. It is called from sendRecord and from
	 * credentialsFresh.
	 */
	public void sendPendingEvents() {
		if (credentialsFresh()){
			NOWLog.logDebug("sending events, but credentials need refresh");
			if(eventRecorder != null) {
                eventRecorder.refreshCredentials();
            }
		} else {
		     NOWLog.logDebug("sending events"); 
			submitAll();
		}
	}

	public void noOpTrackTwo(int trackCount) {
		
	}
	
	public void trackScreenName(String name) {
		// An empty parameter means trackScreenView uses the name as given.
		trackScreenView(name, "");
	}

	public void trackLoginFailed(String authMethod, String failReason) {
		JSONObject json = new JSONObject();
        try {
            json.put("auth_method", authMethod);
            json.put("fail_reason", failReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.USER_LOGIN_FAILED.getValue(), json);
	}

	/**
	 * The repeat and shuffle events below carry the same song fields plus stream context and
	 * differ only in event type. song must not be null.
	 */
	public void trackRepeatContextOn(Song song) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_REPEAT_CONTEXT_ON.getValue(), json);
	}

	public void noOpTrackThree() {
		
	}

	public void setUserId(int uId) {
		// userId is static, so the new id reaches every instance and also goes into the next
		// session id.
		userId = uId;
	}

	public void trackLogin(String authMethod) {
        JSONObject json = new JSONObject();
        try {
            json.put("auth_method", authMethod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.USER_LOGIN.getValue(), json);
	}

	public void trackSignUpFailed(String authMethod, String failReason) {
		JSONObject json = new JSONObject();
        try {
            json.put("auth_method", authMethod);
            json.put("fail_reason", failReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.USER_SIGN_UP_FAILED.getValue(), json);
	}

	public void trackRepeatOff(Song song) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_REPEAT_OFF.getValue(), json);
	}

	public void noOpTrackFive() {
		
	}
	
	public void trackRateIntention(String source) {
		JSONObject json = new JSONObject();
        try {
            // source is stored as rate_source.
            json.put("rate_source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.RATE_INTENTION.getValue(), json);
	}

	public void trackRepeatSingleOn(Song song) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_REPEAT_SINGLE_ON.getValue(), json);
	}

	public void trackDeleteDevice() {
        JSONObject json = new JSONObject();
        recordEvent(AnalyticsEvent.DELETE_DEVICE.getValue(), json);
	}

	public void trackSignUp(String authMethod) {
        JSONObject json = new JSONObject();
        try {
            json.put("auth_method", authMethod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.USER_SIGN_UP.getValue(), json);
	}

	public void trackShuffleOff(Song song) {
        JSONObject json = new JSONObject();
        try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_SHUFFLE_OFF.getValue(), json);
	}

	public void trackDeviceAlreadyPlaying(){
		JSONObject json = new JSONObject();
        recordEvent(AnalyticsEvent.DEVICE_ALREADY_PLAYING.getValue(), json);
	}

	public void noOpTrackSix() {
		
	}
	
	public void trackShuffleOn(Song song){
		final JSONObject json = new JSONObject();
		try {
            json.put("resource.id", song.getId());
            json.put("resource.name", song.getTitle());
            json.put("resource.artist_name", song.getArtistName());
            addStreamValues(song, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.PLAYBACK_SHUFFLE_ON.getValue(), json);
	}

	public void trackFeedbackSent() {
        final JSONObject json = new JSONObject();
        recordEvent(AnalyticsEvent.FEEDBACK_SENT.getValue(), json);
	}

	public void trackAddToPlaylist(Song songToRemove) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", songToRemove.getId());
            json.put("resource.name", songToRemove.getTitle());
            json.put("resource.artist_name", songToRemove.getArtistName());
            addEventsValues(songToRemove, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.ADD_TO_PLAYLIST.getValue(), json);
	}

	public void noOpTrackSeven() {
		
	}

	/**
	 * total_saved_tracks is read from MusicLibrary when this call runs, after the events context
	 * has been added.
	 */
	public void trackFavouriteSaved(Song songToRemove) {
		JSONObject json = new JSONObject();
        try {
            json.put("resource.id", songToRemove.getId());
            json.put("resource.name", songToRemove.getTitle());
            json.put("resource.artist_name", songToRemove.getArtistName());
            addEventsValues(songToRemove, json);
            json.put("total_saved_tracks", MusicLibrary.getInstance().getSavedSongCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recordEvent(AnalyticsEvent.FAVOURITES_TRACK_SAVED.getValue(), json);
	}

	public void noOpTrackEight() {
	}

	public void trackSessionStart() {
		final JSONObject json = new JSONObject();
		// This event and the others like it add no fields of their own; their attributes hold only
		// the common device fields.
		recordEvent(AnalyticsEvent.SESSION_START.getValue(), json);
	}

	public void trackTooManyDevices() {
		final JSONObject json = new JSONObject();
		recordEvent(AnalyticsEvent.TOO_MANY_DEVICES.getValue(), json);		
	}

	public void trackUpdateDetails() {
		final JSONObject json = new JSONObject();
		recordEvent(AnalyticsEvent.UPDATE_DETAILS.getValue(), json);
	}

	public void trackPasswordReset() {
		final JSONObject json = new JSONObject();
		recordEvent(AnalyticsEvent.USER_PASSWORD_RESET.getValue(), json);
	}

}
