/*
 * Tracks whether an ad is playing and notifies registered listeners when it starts and finishes.
 * startAd begins an ad, as does updateAd when the context changes to a new non-empty value; either
 * posts a finish callback on the main looper after the ad's duration. pause and resume cancel that
 * callback and repost it with the time still left. stopAd ends an active ad silently, while
 * updateAd with an empty context ends it with silent false.
 */
package com.obleno.sdk.data.adbreak;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

public class AdBreakManager {


    private List<AdBreakListener> listeners;
    private volatile boolean paused = false;

    public boolean active = false;

    private Handler handler;

    private Runnable finishRunnable;

    private String lastContext;

    /**
     * playedMs sums completed play segments, segmentStartMs marks the wall-clock start of the
     * current segment, and adDurationMs is the full countdown length.
     */
    private long playedMs;
    private long segmentStartMs;
    private long adDurationMs;

    public interface AdBreakListener {
        void onAdStarted(AdDataImpl adData);
        void onAdFinished(boolean silent);
    }

    public AdBreakManager(){
        listeners = new ArrayList<AdBreakListener>();
        handler = new Handler(Looper.getMainLooper());
        lastContext = "";

        finishRunnable =  new Runnable() {
            @Override
            public void run() {
                notifyFinished(false /* silent */);
            }
        };

    }

    private void beginAd(AdDataImpl adData){
        active = true;
        paused = false;

        if(listeners != null){
            for(AdBreakListener item : listeners ){
                item.onAdStarted(adData);
            }
        }

        //reset finish countdowns
        handler.removeCallbacks(finishRunnable);

        // Only a positive duration starts a countdown; otherwise the ad stays active until stopAd
        // or an empty context in updateAd ends it.
        if(adData.getDurationMilliseconds() > 0) {
            playedMs = 0;
            segmentStartMs =  System.currentTimeMillis();
            adDurationMs = adData.getDurationMilliseconds();
            handler.postDelayed(finishRunnable, adDurationMs);
        }

        Logger.log(LoggingBehavior.INFORMATIONAL, "AdBreakManager",  "AdBreakManager >>>>>> adStarted");

    }

    private void notifyFinished(boolean silent){
        active = false;
        if(listeners != null){
            for(AdBreakListener item : listeners ){
                item.onAdFinished(silent);
            }
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "AdBreakManager",  "AdBreakManager >>>>>> adFinished");

    }

    private void pauseTimer(){
        if(paused) return;
        paused = true;

        handler.removeCallbacks(finishRunnable);

        // Example: a 30000 ms ad paused after 10000 ms stores playedMs 10000, and resume reposts
        // the finish callback 20000 ms later.
        playedMs += (System.currentTimeMillis() - segmentStartMs);

        Logger.log(LoggingBehavior.INFORMATIONAL, "AdBreakManager",  "xxxxxxxxxxxxxxxx <<<<<>>>>> Ad TotalPlayedTime=" + playedMs);

    }

    private void resumeTimer(){
        if(!paused) return;
        paused = false;
        // Resuming after the ad has ended only clears the pause flag.
        if(!active) return;

        segmentStartMs =  System.currentTimeMillis();
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, adDurationMs - playedMs);
    }

    public void stopAd(){
        if(active){
            handler.removeCallbacks(finishRunnable);
            notifyFinished(true);
        }
    }


    public void addListener(AdBreakListener listener){
        listeners.add(listener);
    }

    public void startAd(AdDataImpl adData){
        // A duration of 0, or the -1 left by AdDataImpl.reset, starts nothing.
        if(adData == null || adData.getDurationMilliseconds() <= 0 )  {
            return;
        }

        beginAd(adData);
    }

    public void pause(){

        pauseTimer();
    }

    public void updateAd(AdDataImpl adData){

        if(adData == null) return;

        // Contexts are compared ignoring case, so repeating the current context leaves the running
        // countdown alone.
        if((adData.getOblenoContext()!=null)  && (adData.getOblenoContext().length() > 0) && !adData.getOblenoContext().equalsIgnoreCase(lastContext)  ){
            beginAd(adData);
        }
        else if( adData.getOblenoContext() == null || (adData.getOblenoContext().length() == 0))
        {
            handler.removeCallbacks(finishRunnable);
            // Listeners get onAdFinished(false) here whether or not an ad was active.
            notifyFinished(false);
        }

        // A null context is remembered as empty, so the next non-empty context always counts as
        // new.
        lastContext = (adData.getOblenoContext()!=null) ? adData.getOblenoContext() : "";
    }

    public void resume(){
        resumeTimer();
    }

}
