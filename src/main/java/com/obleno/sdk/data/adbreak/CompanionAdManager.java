/*
 * Loads companion ad content into a set of weakly held companion views. showCompanion first
 * cancels any pending clear and the refresh timer. It then gives each live view, or one target,
 * the first companion ad's resource directly, a companion URL built from the server base URL,
 * listener id, zone and context, or a fallback-zone URL. scheduleRefresh and
 * scheduleOutOfContextCheck clear the views after a delay. With alwaysDisplayAds and a fallback
 * zone, scheduleRefresh instead starts a timer that keeps reloading the fallback URL. Delayed work
 * runs on a main-looper Handler, and onForeground reloads every live view.
 */
package com.obleno.sdk.data.adbreak;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.core.BaseSdk;
import com.obleno.sdk.core.ConsentManager;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CompanionAdManager implements ConsentManager.LifecycleListener {

    private final String logTag = CompanionAdManager.class.getSimpleName();
    /**
     * Weak references let views be collected while registered; removeDeadViews prunes cleared
     * entries before most passes over the list.
     */
    private ArrayList<WeakReference<OblenoCompanionView>> companionViews;
    private CompanionViewRequestParameters requestParameters;
    /**
     * Period in ms of the fallback refresh timer, 30000 unless setRefreshPeriod changes it.
     */
    private int refreshPeriodMs;
    /**
     * Static, so shared by every instance; read from SdkConfig when the class loads and
     * overwritten by setRefreshInterval.
     */
    public static int refreshInterval = SdkConfig.getInstance().getRefreshInterval();

    private Timer refreshTimer;
    private Handler handler;
    private Runnable startRefreshRunnable;

    private Runnable outOfContextRunnable;

    public CompanionAdManager(){
        companionViews = new ArrayList<WeakReference<OblenoCompanionView>>();
        requestParameters = new CompanionViewRequestParameters();
        refreshPeriodMs = 30000;
        handler = new Handler(Looper.getMainLooper());
        startRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                startRefreshTimer();
            }
        };

        // Calls loadUrl(null, null) on every live view; posted with a delay and removed by
        // showCompanion when an ad arrives first.
        outOfContextRunnable = new Runnable() {
            @Override
            public void run() {

                for(WeakReference<OblenoCompanionView> viewReference : companionViews){
                    OblenoCompanionView companionView = viewReference.get();

                    if(companionView != null){

                        companionView.loadUrl(null, null);
                        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCompanionView", "outOfContext view = " + companionView.toString() );
                    }
                }
            }
        };

        // This registration is what makes onForeground reload the views.
        ConsentManager.getInstance().addListener(this);
    }

    private void updateAllViews(AdDataImpl adData){
        removeDeadViews();

        for(WeakReference<OblenoCompanionView> viewReference : companionViews){
            OblenoCompanionView companionView = viewReference.get();
            if(companionView != null){
                updateView(adData, companionView);
            }
        }
    }

    /**
     * Returns null without a base URL, adData or non-empty context. The zone comes from adData,
     * else from the request parameters, giving base +
     * "aw_0_awz.listenerid=L&zoneId=Z&context=C&cb=N". Without any zone it only logs, and still
     * returns the base URL with any listener part.
     */
    private String buildCompanionUrl(AdDataImpl adData){


        String url=null;

        String baseUrl = getBaseUrl();
        if((baseUrl != null) && (adData!=null)){

            String context = adData.getOblenoContext();
            String zoneId = (adData.getCompanionZoneId()!=null) && (adData.getCompanionZoneId().length() > 0) ? adData.getCompanionZoneId() : getZoneId();

            if((context != null) && (context.length()>0)){

                url = getBaseUrl();

                if((OblenoSDK.getListenerID()!=null) && (OblenoSDK.getListenerID().length()>0)){

                    url +=  "aw_0_awz.listenerid=" + OblenoSDK.getListenerID() + "&";
                }

                if((zoneId!=null) && (zoneId.length() > 0)){

                    url += "zoneId="+zoneId+"&context=" + context;
                    // cb is the current time in seconds plus a random 0 to 999, so repeated
                    // requests usually get differing URLs.
                    long cb = System.currentTimeMillis()/1000 + new Random().nextInt(1000);
                    url +=  "&cb=" + Long.toString(cb);
                } else {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "CompanionAdManager", "!!!!! Not OK! Invalid configuration!");
                }
            }


        }


        return url;
    }

    /**
     * Direct loading needs a first companion ad with a non-empty resource URL whose type is
     * "HTMLResource" or which parses as a java.net.URL; such a view gets loadAd with the fallback
     * URL. Otherwise the companion URL is used when hasCompanionBanner holds.
     */
    private void updateView(AdDataImpl adData, OblenoCompanionView oblenoCompanionView){

        if(oblenoCompanionView == null) return;

        String url = null;
        String fallbackUrl = null;
        boolean directLoad = false;

        if(adData.getAdInfos() != null && adData.getAdInfos().size() > 0){
            directLoad = true;
        }

        if(directLoad){
            String resourceUrl = adData.getAdInfos().get(0).getResourceUrl();

            if(resourceUrl != null && resourceUrl.length() > 0 ) {
                directLoad = true;
            }else{
                directLoad = false;
            }

            if(directLoad && !adData.getAdInfos().get(0).getResourceType().equals("HTMLResource")) {
                directLoad = false;
                try{
                    URL urlObj = new URL(resourceUrl);
                    directLoad = true;
                } catch (Exception e){

                }

            }
        }

        if(directLoad) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag,"companion view resource directly loaded: " + adData.getAdInfos().get(0).getResourceUrl());
            fallbackUrl = buildFallbackUrl();
            oblenoCompanionView.loadAd(adData, fallbackUrl);
            return;
        }

        if(adData.hasCompanionBanner()) {
            url = buildCompanionUrl(adData);
        }
        fallbackUrl = buildFallbackUrl();

        // With no companion URL, the fallback becomes the primary URL and no second fallback is
        // passed; when both are null the view gets loadUrl(null, null).
        if(url == null && fallbackUrl != null ) {
            url = fallbackUrl;
            fallbackUrl = null;
        }

        oblenoCompanionView.loadUrl(url, fallbackUrl);
    }

    private String getBaseUrl(){
        String url = null;

        if(OblenoSDK.getOblenoServer()!=null && OblenoSDK.getOblenoServer().server!=null ){
            String host = OblenoSDK.getOblenoServer().server.trim();
            if(host.endsWith("/")) host = host.substring(0, host.length()-1);

            url = OblenoSDK.getOblenoServer().getProtocolString() + "://" + host + "/www/delivery/afr.php?";

            if (BaseSdk.isGDPRConsentAsked()) {
                String gdpr = BaseSdk.getGDPRQueryItem();
                url += gdpr + "&";
            }
        }

        return url;
    }

    private void removeDeadViews(){
        for (Iterator<WeakReference<OblenoCompanionView>> it = companionViews.iterator(); it.hasNext(); ) {
            WeakReference<OblenoCompanionView> weakRef = it.next();
            if (weakRef.get() == null) {
                it.remove();
            }
        }
    }

    /**
     * Applies fallbackDisabled = !alwaysDisplayAds to every live view; views registered later get
     * the same value in addView.
     */
    public void setRequestParameters(CompanionViewRequestParameters requestParams){
        this.requestParameters = requestParams;

        try {
            if (this.requestParameters != null) {

                for (int i = 0; i < companionViews.size(); i++) {
                    OblenoCompanionView view = companionViews.get(i).get();
                    if (view != null) {
                        view.fallbackDisabled = !this.requestParameters.alwaysDisplayAds;
                    }
                }
            }
        }catch (Exception ex){

        }
    }


    /**
     * Needs a base URL and at least one registered view. Pending clearing and the refresh timer
     * are stopped first so that neither overwrites the ad just loaded.
     */
    public void showCompanion(AdDataImpl adData, OblenoCompanionView onlyTarget){

        if(!canShowCompanion()){ return;}

        handler.removeCallbacks(outOfContextRunnable);

        stopRefreshTimer();

        if(onlyTarget!=null){
            updateView(adData, onlyTarget);

        } else {
            updateAllViews(adData);
        }
    }

    public void setRefreshInterval(int refreshInterval){

        CompanionAdManager.refreshInterval = refreshInterval;
    }

    public void setRefreshPeriod(int refreshPeriod){

        refreshPeriodMs = refreshPeriod;
    }

    /**
     * A view already registered, compared by identity, is rejected with false; dead entries are
     * pruned before the check.
     */
    public boolean addView(OblenoCompanionView view){
        removeDeadViews();

        for(int i = 0; i < companionViews.size(); i++){
            if(companionViews.get(i).get() == view) return false;

        }

        if(requestParameters != null){
            view.fallbackDisabled = !requestParameters.alwaysDisplayAds;
        }

        companionViews.add(new WeakReference<OblenoCompanionView>(view));
        return true;
    }



    @Override
    public void onBackground() {

    }

    @Override
    public void onForeground() {

        for(WeakReference<OblenoCompanionView> viewReference : companionViews){
            OblenoCompanionView companionView = viewReference.get();

            if(companionView != null){
                companionView.reload();
            }
        }
    }

    /**
     * True with a base URL and any registered entry, whether or not its view is still alive.
     */
    public boolean hasActiveViews(){
        return ((getBaseUrl()!=null) && (companionViews.size() > 0));
    }

    public String getZoneId(){

        return (requestParameters != null) ? requestParameters.zoneId : null;
    }

    /**
     * The count includes references not yet pruned, so a manager whose views were all collected
     * can still pass.
     */
    private boolean canShowCompanion(){
        return ( (getBaseUrl() !=null && getBaseUrl().length()>0) && companionViews.size() > 0);
    }

    /**
     * Starts the fallback refresh timer after 5000 ms, stopping any running timer first.
     */
    public void startDelayedRefresh(){

        if(!canShowCompanion()){ return; }

        stopRefreshTimer();

        handler.postDelayed(startRefreshRunnable, 5000);
    }

    /**
     * True only when companions can be shown and the request parameters name a non-empty fallback
     * zone.
     */
    private boolean hasFallbackZone(){
        if(canShowCompanion()){

            if(requestParameters != null){
                String fallbackZoneId = requestParameters.fallbackZoneId;
                if((fallbackZoneId != null) && (fallbackZoneId.length() > 0)){

                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Clears every live view after 2000 ms unless showCompanion removes the callback first.
     */
    public void scheduleOutOfContextCheck(){
        if(!canShowCompanion()){ return; }

        stopRefreshTimer();

        removeDeadViews();

        handler.postDelayed(outOfContextRunnable, 2000);
    }
    /**
     * requestParameters must be non-null, since it is read without a check. Without
     * alwaysDisplayAds, views are cleared after 2500 ms. With it and a fallback zone, the refresh
     * timer starts after 2000 ms, but startImmediately true schedules nothing.
     */
    public void scheduleRefresh(boolean startImmediately){

        if(!canShowCompanion()){ return; }

        if(!requestParameters.alwaysDisplayAds){

            removeDeadViews();

            handler.postDelayed(outOfContextRunnable, 2500);
        } else {

            if(hasFallbackZone()){
                if(startImmediately){return;}

                handler.postDelayed(startRefreshRunnable, 2000);

            }

        }
    }

    private void startRefreshTimer(){
        handler.removeCallbacks(outOfContextRunnable);

        // Only alwaysDisplayAds configurations refresh; any existing timer is cancelled first so
        // at most one runs.
        if(requestParameters !=null && requestParameters.alwaysDisplayAds) {
            if(refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            // The timer fires on a Timer thread and hands each refresh to the main thread; the
            // first run happens immediately and later runs follow every refreshPeriodMs.
            refreshTimer.scheduleAtFixedRate(new TimerTask(){ public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFallbackViews();
                    }
                });
            }}, 0, refreshPeriodMs);
        }
    }

    private void stopRefreshTimer(){

        // A running timer is cancelled even if alwaysDisplayAds has been cleared since it started.
        if(refreshTimer != null || (requestParameters !=null && requestParameters.alwaysDisplayAds)) {
            // This also drops a delayed timer start posted by startDelayedRefresh or
            // scheduleRefresh.
            handler.removeCallbacks(startRefreshRunnable);

            if(refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        }
    }


    /**
     * Each live view gets a freshly built fallback URL with its own cb; without a fallback zone
     * that URL is null.
     */
    private void refreshFallbackViews(){
        removeDeadViews();

        for(WeakReference<OblenoCompanionView> viewReference : companionViews){
            OblenoCompanionView companionView = viewReference.get();
            if(companionView != null){
                companionView.loadUrl(buildFallbackUrl(), null);
            }
        }
    }

    /**
     * Returns null unless a base URL and fallback zone exist, giving base +
     * "aw_0_awz.listenerid=L&zoneId=F&cb=N". Unlike buildCompanionUrl, the listener id is appended
     * without an emptiness check.
     */
    private String buildFallbackUrl(){
        String url=null;


        //url fallback
        if((getBaseUrl()!=null) && hasFallbackZone()){
            url = getBaseUrl();

            url +=  "aw_0_awz.listenerid=" + OblenoSDK.getListenerID() ;

            url += "&zoneId="+requestParameters.fallbackZoneId;
            long cb = System.currentTimeMillis()/1000 + new Random().nextInt(1000);
            url +=  "&cb=" + Long.toString(cb);


        }
        return url;
    }
}
