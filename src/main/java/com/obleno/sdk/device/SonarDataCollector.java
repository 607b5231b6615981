/*
 * Drives timer loops around a sensor event buffer. startUploadLoop fires every upload period. Each
 * run starts the data sink and a sensor timer that uploads whenever at least 100 events are
 * buffered; after the configured send delay, a main-thread handler stops that timer and makes one
 * last upload. startCollecting starts the polling loop, and registerAdListener switches its period
 * while an ad plays. Polling and sensor ticks also check whether music is playing, and if it stays
 * silent for ten seconds they flush SonTracker.
 */
package com.obleno.sdk.device;

import android.content.Context;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.son.SonTracker;
import com.obleno.sdk.data.sensors.SensorCollector;
import com.obleno.sdk.data.sensors.SensorListener;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.data.adbreak.AdBreakManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensors.SensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Buffers sensor events delivered through SensorListener and uploads them in batches to the
 * "/dynamic" endpoint. A separate polling timer posts lightweight device info to "/polling".
 * Timers run on their own threads, and the shared sensorData map is copied and cleared under
 * containerLock.
 */
public class SonarDataCollector implements SensorListener {
    private final String tag = SonarDataCollector.class.getSimpleName();

    private Context context;

    //Sensor related data
    private final Semaphore containerLock = new Semaphore(1);
    private final Semaphore flushLock = new Semaphore(1);

    private ConcurrentHashMap<String, ArrayList<Object>> sensorInfos = null;
    /**
     * Maps each sensor label to its converted events; read and written while containerLock is
     * held.
     */
    private HashMap<String, ArrayList<Object>> sensorData;
    /**
     * Time the first event entered an empty buffer; sent with each batch.
     */
    private long firstEntryEpoch;

    private Timer sensorTimer;
    private Timer mainTimer;
    private Timer pollingTimer;

    private AtomicBoolean firstRequest = new AtomicBoolean(true);
    /**
     * Set by startCollecting. pauseCollecting leaves it set, so ad start and finish still restart
     * polling afterwards.
     */
    private AtomicBoolean collecting = new AtomicBoolean(false);
    private AtomicBoolean adPending = new AtomicBoolean(false);
    private SensorCollector dataSink;

    /**
     * Counts events accepted since the last upload; an upload needs at least 100, and
     * onSensorChanged stops accepting above 3000.
     */
    AtomicInteger sensorCount = new AtomicInteger();
    private Handler mainHandler;

    /**
     * Keeps at most one music check pending.
     */
    AtomicBoolean musicCheckScheduled = new AtomicBoolean(false);
    private AudioManager audioManager;
    /**
     * Read once at construction, so later config changes don't alter the sensor timer period.
     */
    final long sensorPeriod = SdkConfig.getInstance().getSensorPeriod();
    private int musicCheckDelay = 10000;

    public SonarDataCollector(Context context) {
        this.context = context;
        firstEntryEpoch = 0;
        sensorData = new HashMap<>();
        sensorInfos = new ConcurrentHashMap<>();
        sensorInfos.put("jackInfos", new ArrayList<>());
        sensorInfos.put("bluetoothInfos", new ArrayList<>());
        sensorInfos.put("powerInfos", new ArrayList<>());
        sensorInfos.put("lightInfos", new ArrayList<>());

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Any running polling timer is replaced; the first tick comes one period after the call.
     */
    private void startPollingTimer(final long periodMs) {
        stopPollingTimer();
        pollingTimer = new Timer();
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkMusicActivity();
                // Fixed-rate timers run late ticks back to back to catch up, and a tick more than
                // half a period behind schedule sends nothing. For example, with a 30000 ms period
                // a tick starting 20000 ms late is skipped, though the music check above still
                // runs.
                if(System.currentTimeMillis()-scheduledExecutionTime() < periodMs/2) {
                    sendPollingData(null);
                }
            }
        }, periodMs, periodMs);
    }

    private void sendPollingData(final HashMap<String,Object> adInfo) {
        adPending.set(true);
        // The device info is gathered and posted on the executor so the timer thread isn't
        // blocked; adInfo is null for routine ticks and carries the ad details when an ad starts.
        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = SonarDeviceInfo.collectLightweightInfo(context);
                    if(null != adInfo)
                        params.put("adInfos", adInfo);
                    JSONObject jsonObject = new JSONObject(params);

                    SonTracker.send(SdkConfig.getInstance().getBaseUrl()+"/polling", jsonObject);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, tag, "startCollectingPollingSonarData() exception=" + e.toString());
                }
            }
        });
    }



    private void uploadSensorData() {
        try {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // the lock is only released here if it is still held
                    boolean locked = false;
                    try {
                        // With fewer than 100 buffered events nothing is sent, and the events stay
                        // for the next tick.
                        if (sensorCount.get() >= 100){
                            containerLock.acquire();
                            locked = true;
                            // A shallow clone takes the existing lists, and clearing the map
                            // detaches them from the live buffer, so later events start fresh
                            // lists. Sending happens after the lock is released, so sensor
                            // callbacks aren't held up by the network call.
                            HashMap sensorDataCtnCopy = (HashMap) sensorData.clone();
                            sensorData.clear();
                            sensorCount.set(0);
                            containerLock.release();
                            locked = false;

                            sendDynamicData(sensorDataCtnCopy);
                        } else
                            Logger.log(LoggingBehavior.ERRORS, tag, "SensorDataContainer size under minimum limit. Container: " + sensorCount.get() +  " Limit: " + 100);

                    } catch (InterruptedException e) {
                        Logger.log(LoggingBehavior.ERRORS, tag,e.getClass().getSimpleName() + ": " + e.getMessage());
                    } finally {
                        if (locked) {
                            containerLock.release();
                        }
                    }
                }
            });

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, tag,"uploadData() exception=" + e.toString());
        }
    }

    private void startSensorTimer() {
        stopSensorTimer();
        sensorTimer = new Timer();
        sensorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkMusicActivity();
                // Same late-tick skip as the polling timer, using half the sensor period.
                if (System.currentTimeMillis()-scheduledExecutionTime() < sensorPeriod/2) {
                    uploadSensorData();
                }
            }
        }, sensorPeriod, sensorPeriod);
    }

    /**
     * Needs mainHandler, which only startUploadLoop creates. The sensor timer uploads during the
     * send-delay window; when the delay ends, the timer stops and one final upload sends the rest
     * if at least 100 events remain.
     */
    private void sendDataWithDelay() {
        final List infos = SdkConfig.getInstance().getSensorInfos();
        startSensorTimer();
        if (dataSink != null) {
            dataSink.start(infos, this);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dataSink != null) {
                    dataSink.setSensorInfos(infos);
                    dataSink.setListener(SonarDataCollector.this);
                }
                stopSensorTimer();
                uploadSensorData();
            }
        }, SdkConfig.getInstance().getSendDelay());
    }

    private void checkMusicActivity() {
        // If music is not active and no check is pending, a new timer checks again after
        // musicCheckDelay, flushes SonTracker only if music is still silent, and then clears the
        // flag so another check can start.
        if(!audioManager.isMusicActive() && !musicCheckScheduled.get()){
            musicCheckScheduled.set(true);
            Timer musicCheckTimer = new Timer();
            musicCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!audioManager.isMusicActive()) {
                        SonTracker.getInstance().flush();
                    }
                    musicCheckScheduled.set(false);
                }
            }, musicCheckDelay);
        }
    }

    private void stopSensorTimer() {
        if (sensorTimer != null) {
            sensorTimer.cancel();
            // A cancelled Timer cannot be reused, so the field is nulled and a later start creates
            // a new one.
            sensorTimer.purge();
            sensorTimer = null;
        }
    }

    private void stopPollingTimer() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }

    public void startCollecting() {
        collecting.set(true);
        startPollingTimer(SdkConfig.getInstance().getPollingPeriod());
    }

    @Override
    public void onAccuracyChanged(SensorType sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(final SensorType sensor, final SensorEvent event) {
        // Example: at a count of 3000 the event is accepted and the count becomes 3001; from then
        // on events are dropped until an upload resets the count.
        if (sensorCount.get() > 3000) {
            Logger.log(LoggingBehavior.ERRORS, tag, "SensorDataContainerCounter limit has been reached: " + 3000);
            return;
        } else {
            sensorCount.getAndIncrement();
        }

        final String label = sensor.getLabel();
        try{
            containerLock.acquire();
            // An empty map means this is the first event since the last upload cleared it.
            if (sensorData.isEmpty()){
                firstEntryEpoch = System.currentTimeMillis();
            }
            ArrayList<Object> gyroList = sensorData.get(label);
            if (null == gyroList) {
                // Each label's list is created on its first event, with room for 1000 entries.
                gyroList = new ArrayList<Object>(1000);
            }
            gyroList.add(SensorCollector.convertEvent(event));
            sensorData.put(label, gyroList);
        } catch (InterruptedException e) {
            Logger.log(LoggingBehavior.ERRORS, tag,e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            containerLock.release();
        }

    }

    public void setDataSink(SensorCollector dataSink) {
        this.dataSink = dataSink;
    }

    public void registerAdListener(AdBreakManager adBreakManager){
        if(adBreakManager != null){
            // On ad start, one polling request carries the ad duration, start time and id, and
            // polling switches to the ad period; on finish it returns to the normal period. Both
            // act only while collecting is set.
            adBreakManager.addListener(new AdBreakManager.AdBreakListener() {
                @Override
                public void onAdStarted(final AdDataImpl ad){
                    final HashMap<String,Object> adInfo = new HashMap<String, Object>(){
                        {
                            put("adDuration", ad.getDurationMilliseconds());
                            put("adEpoch", System.currentTimeMillis());
                            put("adID", ad.getAdID());
                        }
                    };
                    if(collecting.get()) {
                        sendPollingData(adInfo);
                        startPollingTimer(SdkConfig.getInstance().getAdPollingPeriod());
                    }
                }

                @Override
                public void onAdFinished(boolean shouldAdResume) {
                    if(collecting.get())
                        startPollingTimer(SdkConfig.getInstance().getPollingPeriod());
                }
            });
        }
    }

    /**
     * The parameter is the detached copy from uploadSensorData, not the live buffer; the listener
     * id, firstEntryEpoch, client version and SonTracker's parameters are added to it before
     * posting.
     */
    public void sendDynamicData(HashMap<String, Object> sensorData) {
        sensorData.put("idfa", OblenoSDK.getListenerID());
        sensorData.put("firstEntryEpoch", firstEntryEpoch);
        sensorData.put("clientVersion", OblenoSDK.getInternalVersion());
        SonTracker.getInstance().attachParams(sensorData);

        JSONObject jsonObject = firstRequest.get() ?
                                                     new JSONObject(sensorData) :
                                                     new JSONObject(sensorData);

        SonTracker.send(SdkConfig.getInstance().getBaseUrl()+"/dynamic", jsonObject);
    }

    public void pauseCollecting(){
        // Only polling stops; the upload loop and sensor timers keep running.
        stopPollingTimer();
    }

    public void startUploadLoop() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer.purge();
            mainTimer = null;
        }
        mainTimer = new Timer();
        // The first run is immediate and later runs follow every upload period; calling again
        // replaces the running loop.
        mainTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The upload period is read again on every tick for the late-run check, while the
                // schedule keeps the period read when the loop started.
                if(System.currentTimeMillis()-scheduledExecutionTime() < SdkConfig.getInstance().getUploadPeriod()/2) {
                    sendDataWithDelay();
                }
            }
        }, 0, SdkConfig.getInstance().getUploadPeriod());
    }

    public void stopUploadLoop() {
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer.purge();
            mainTimer = null;
        }
        // dataSink must already be set through setDataSink, or this throws NullPointerException.
        // The sink is given the current sensor infos, then the sensor timer stops and any buffer
        // of at least 100 events is uploaded.
        dataSink.setSensorInfos(SdkConfig.getInstance().getSensorInfos());
        dataSink.setListener(this);
        stopSensorTimer();
        uploadSensorData();
    }
}
