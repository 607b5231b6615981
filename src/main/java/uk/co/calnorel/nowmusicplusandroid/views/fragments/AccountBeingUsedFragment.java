package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import uk.co.calnorel.nowmusicplusandroid.R;
import app.common.ViewIds;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import app.analytics.AnalyticsTracker;
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.ErrorCode;
import app.analytics.transport.RequestType;
import uk.co.calnorel.nowmusicplusandroid.objects.UserDevices;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

@kotlin.Metadata(d1 = {"\u0000^\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0000\n\u0002\b\u0005\u0018\u0000 \"2\u00020\u00012\u00020\u00022\u00020\u00032\u00020\u0004:\u0001\"B\u0005\u00a2\u0006\u0002\u0010\u0005J\b\u0010\b\u001a\u00020\tH\u0016J\u0010\u0010\n\u001a\u00020\u000b2\u0006\u0010\f\u001a\u00020\rH\u0002J\b\u0010\u000e\u001a\u00020\tH\u0002J\u0010\u0010\u000f\u001a\u00020\t2\u0006\u0010\u0010\u001a\u00020\u0011H\u0017J&\u0010\u0012\u001a\u0004\u0018\u00010\u00112\u0006\u0010\u0013\u001a\u00020\u00142\b\u0010\u0015\u001a\u0004\u0018\u00010\u00162\b\u0010\u0017\u001a\u0004\u0018\u00010\u0018H\u0016J&\u0010\u0019\u001a\u00020\t2\b\u0010\u001a\u001a\u0004\u0018\u00010\u001b2\b\u0010\u001c\u001a\u0004\u0018\u00010\r2\b\u0010\u001d\u001a\u0004\u0018\u00010\u001eH\u0016J&\u0010\u001f\u001a\u00020\t2\b\u0010\u001a\u001a\u0004\u0018\u00010\u001b2\b\u0010\u001c\u001a\u0004\u0018\u00010\r2\b\u0010\u001d\u001a\u0004\u0018\u00010\u001eH\u0016J\u001a\u0010 \u001a\u00020\t2\u0006\u0010!\u001a\u00020\u00112\b\u0010\u0017\u001a\u0004\u0018\u00010\u0018H\u0016R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082.\u00a2\u0006\u0002\n\u0000\u00a8\u0006#"}, d2 = {"Luk/co/calnorel/nowmusicplusandroid/views/fragments/AccountBeingUsedFragment;", "Luk/co/calnorel/nowmusicplusandroid/views/fragments/models/BaseFragment;", "Landroid/view/View$OnClickListener;", "Luk/co/calnorel/nowmusicplusandroid/network/OnNetworkCallback;", "Luk/co/calnorel/nowmusicplusandroid/views/fragments/navigation/OnBackPressListener;", "()V", "networkManager", "Luk/co/calnorel/nowmusicplusandroid/managers/NetworkManager;", "doBack", "", "fromHtmlN", "Landroid/text/Spanned;", "data", "", "init", "onClick", "v", "Landroid/view/View;", "onCreateView", "inflater", "Landroid/view/LayoutInflater;", "container", "Landroid/view/ViewGroup;", "savedInstanceState", "Landroid/os/Bundle;", "onFailed", "type", "Luk/co/calnorel/nowmusicplusandroid/network/ResponseType;", "response", "object", "", "onSuccess", "onViewCreated", "view", "Companion", "app_googleRelease"}, mv = {1, 1, 16})
public final class AccountBeingUsedFragment extends uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment implements android.view.View.OnClickListener, uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback, uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation.OnBackPressListener {
    public static final uk.co.calnorel.nowmusicplusandroid.views.fragments.AccountBeingUsedFragment.Companion companion = new Companion(null);
    private uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager networkManager;
    private java.util.HashMap _$_findViewCache;
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public android.view.View onCreateView(@org.jetbrains.annotations.NotNull()
    android.view.LayoutInflater inflater, @org.jetbrains.annotations.Nullable()
    android.view.ViewGroup container, @org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_being_used, container, false);
    }
    
    @java.lang.Override()
    public void onViewCreated(@org.jetbrains.annotations.NotNull()
    android.view.View view, @org.jetbrains.annotations.Nullable()
    android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }
    
    @java.lang.Override()
    public void doBack() {
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
        this.activity.onOverlayClosed();
    }
    
    private final void init() {
        NetworkManager manager = new NetworkManager(this.activity);
        manager.setNetworkListener(this);
        networkManager = manager;
        ((RelativeLayout) _$_findCachedViewById(ViewIds.backBtn)).setOnClickListener(this);
        // setScreenName records the screen view
        AnalyticsTracker.getInstance().setScreenName("Account Being Used");
        ((RelativeLayout) _$_findCachedViewById(ViewIds.accountBeingUsedPlayHereBtn)).setOnClickListener(this);
        ((RelativeLayout) _$_findCachedViewById(ViewIds.accountBeingUsedContinuePlayingLayout)).setOnClickListener(this);
        TextView deviceText = (NowTextView) _$_findCachedViewById(ViewIds.accountBeingUsedContinuePlayingDeviceText);
        deviceText.setText(fromHtmlN("<p><u><b>this device</b></u></p>"));
        TextView continueText = (NowTextView) _$_findCachedViewById(ViewIds.accountBeingUsedContinuePlayingText);
        continueText.setText(fromHtmlN("<p><u><b>Continue playing on </b></u></p>"));
        if (NetworkManager.activeDevice != null) {
            TextView deviceName = (NowTextView) _$_findCachedViewById(ViewIds.accountBeingUsedDeviceName);
            deviceName.setText(NetworkManager.activeDevice.getFriendlyName());
        }
        if (NetworkManager.activeDevice != null) {
            TextView continueDeviceText = (NowTextView) _$_findCachedViewById(ViewIds.accountBeingUsedContinuePlayingDeviceText);
            continueDeviceText.setText(NetworkManager.activeDevice.getFriendlyName());
        }
        BaseActivity activity = this.activity;
        if (activity != null) {
            activity.getFirebaseAnalytics().setCurrentScreen(this.activity, AccountBeingUsedFragment.class.getSimpleName(), AccountBeingUsedFragment.class.getSimpleName());
            this.activity.setOnBackPressListener(this);
        }
    }
    
    private final android.text.Spanned fromHtmlN(java.lang.String data) {
        return Html.fromHtml(data);
    }

    @org.jetbrains.annotations.NotNull()
    public static final uk.co.calnorel.nowmusicplusandroid.views.fragments.AccountBeingUsedFragment newInstance() {
        return companion.create();
    }
    
    @java.lang.Override()
    public void onSuccess(@org.jetbrains.annotations.Nullable()
    RequestType type, @org.jetbrains.annotations.Nullable()
    java.lang.String response, @org.jetbrains.annotations.Nullable()
    java.lang.Object object) {
        Activity activity = this.activity;
        if (activity != null) {
            if (!activity.isFinishing()) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        NowProgressDialog dialog = AccountBeingUsedFragment.this.progressDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (type == RequestType.POST_SET_USER_ACTIVE_DEVICE) {
                            if (AccountBeingUsedFragment.this.activity.getNowManager().getCurrentTrack() != null) {
                                AccountBeingUsedFragment.this.activity.getNowManager().stop();
                                AccountBeingUsedFragment.this.activity.hidePlayerViews();
                            }
                            FragmentTransaction transaction = AccountBeingUsedFragment.this.activity.getSupportFragmentManager().beginTransaction();
                            transaction.remove(AccountBeingUsedFragment.this);
                            transaction.commit();
                            AccountBeingUsedFragment.this.activity.getNavigationViewPager().getCurrentItem();
                        }
                    }
                });
            }
        }
    }
    
    @java.lang.Override()
    public void onFailed(@org.jetbrains.annotations.Nullable()
    RequestType type, @org.jetbrains.annotations.Nullable()
    java.lang.String response, @org.jetbrains.annotations.Nullable()
    java.lang.Object object) {
        ApiResponse error = new ApiResponse(type, response);
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                NowProgressDialog dialog = AccountBeingUsedFragment.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if ("TIMEOUT_EXCEPTION".equals(response)) {
                    NetworkManager.showTimeoutMessage(AccountBeingUsedFragment.this.activity);
                    return;
                }
                ErrorCode code = error.getErrorCode();
                if (code != null) {
                    switch (code) {
                        case ERROR_TOO_MANY_DEVICES:
                            AccountBeingUsedFragment.this.activity.logout();
                            AccountBeingUsedFragment.this.activity.showLoginScreen();
                            AccountBeingUsedFragment.this.activity.clearFragments();
                            break;
                        case CANNOT_CONNECT_TO_HOST:
                            AccountBeingUsedFragment.this.showConnectionError();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
    
    @java.lang.Override()
    public void onClick(@org.jetbrains.annotations.NotNull()
    android.view.View v) {
        int id = v.getId();
        if (id != R.id.accountBeingUsedContinuePlayingLayout) {
            if (id == R.id.accountBeingUsedPlayHereBtn) {
                AnalyticsTracker.getInstance().trackEvent("cta_play_here", "Account Being Used", "Tap");
                if (NetworkManager.isOnline(this.activity)) {
                    NetworkManager.activeDevice = new UserDevices();
                    UserDevices device = NetworkManager.activeDevice;
                    device.setDeviceId(Settings.Secure.getString(this.activity.getContentResolver(), "android_id"));
                    networkManager.setUserActiveDevice();
                    NowProgressDialog dialog = this.progressDialog;
                    if (dialog != null) {
                        dialog.show();
                    }
                    return;
                }
                return;
            }
            if (id != R.id.backBtn) {
                return;
            }
            AnalyticsTracker.getInstance().trackEvent("cta_back", "Account Being Used", "Tap");
        } else {
            AnalyticsTracker.getInstance().trackEvent("cta_continue_playing_on_device", "Account Being Used", "Tap");
            this.activity.player.pausePlaybackIfPlaying();
        }
        FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
    
    public AccountBeingUsedFragment() {
        super();
    }
    
    @java.lang.Override()
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }
    
    public android.view.View _$_findCachedViewById(int id) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            _$_findViewCache.put(id, view);
        }
        return view;
    }
    
    public void _$_clearFindViewByIdCache() {
        HashMap cache = _$_findViewCache;
        if (cache != null) {
            cache.clear();
        }
    }
    
    /**
     * Creates new instances of {@link AccountBeingUsedFragment}.
     */
    public static final class Companion {
        
        @org.jetbrains.annotations.NotNull()
        public final uk.co.calnorel.nowmusicplusandroid.views.fragments.AccountBeingUsedFragment create() {
            return new AccountBeingUsedFragment();
        }
        
        private Companion() {
            super();
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
