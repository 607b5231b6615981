/*
 * Shows an edit menu for one online playlist, found by the UUID passed to newInstance, with
 * rename, delete and back actions. onCreateView looks the playlist up through the host
 * BaseActivity, puts its name in the title and wires each button to a dialog method. Both dialogs
 * are built from custom layouts, stored in the shared dialog field, and pop the playlists
 * fragment's child back stack. Delete stops playback when the player is playing from this
 * playlist, removes it from Realm and asks the playlists fragment to delete it remotely. Rename
 * writes the new name to Realm and reloads the list.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import io.realm.RealmResults;

import app.analytics.AnalyticsTracker;
import app.core.base.modules.helpers.ApiClient;
import app.analytics.PlayerController;
import app.realm.RealmManager;
import lib.thread.util.handler.DelayHandler;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * Holds the playlist being edited and whichever dialog was opened last; both are set while the
 * screen is in use, not in newInstance.
 */
public class EditOnlinePlaylistFragment extends BaseFragment {

    /**
     * Set in onCreateView from the argument UUID; the button listeners read this field when
     * tapped, while the dialog methods receive it as a parameter.
     */
    private OnlinePlaylist playlist;
    /**
     * Shared by both dialogs: each show method overwrites it, and the dismiss calls in the click
     * listeners act on whichever dialog was created last.
     */
    private AlertDialog dialog;

    // SETUP
    //////////////////////////////////////////////////////////////////////
    public static EditOnlinePlaylistFragment newInstance(String playlistUUID) {
        // The UUID is stored under the key "playlistUUID", the same key onCreateView checks before
        // reading it; fragment arguments survive recreation, unlike constructor fields.
        NOWLog.logDebug("EditOnlinePlaylistFragment = new instance, playlist uuid: " + playlistUUID);
        EditOnlinePlaylistFragment fragment = new EditOnlinePlaylistFragment();
        Bundle arguments = new Bundle();
        arguments.putString("playlistUUID", playlistUUID);
        fragment.setArguments(arguments);
        return fragment;
    }

    // METHODS
    //////////////////////////////////////////////////////////////////////

    /**
     * Shows popup that requests confirmation for playlist deletion
     */
    private void showDeletePlaylistDialog(Context context, OnlinePlaylist playlist) {
        // The child back stack is popped before the context check, so the pop happens even when no
        // dialog ends up shown.
        FragmentManager childFm = activity.getMainFragment().getPlaylistsFragment().getChildFragmentManager();
        childFm.popBackStack();

        if (context == null)
            return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root because the view is handed to the dialog builder, which
        // attaches it.
        View dialogView = inflater.inflate(R.layout.layout_remove_or_delete_playlist, null);

        TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
        RelativeLayout yesOrDeleteButton = dialogView.findViewById(R.id.yes_or_delete_container);
        dialogBuilder.setView(dialogView);
        TextView deleteTextview = dialogView.findViewById(R.id.yes_or_delete_tv);
        // The shared layout's confirm label is switched to the delete text; a layout without that
        // view keeps its own text.
        if (deleteTextview != null) {
            deleteTextview.setText(getResources().getString(R.string.delete_label));
        }

        dialog = dialogBuilder.create();
        // Not cancelable, so back presses and outside taps leave it open; only the two buttons
        // close it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        yesOrDeleteButton.setOnClickListener(view -> {

            // Playback is paused and the now-playing state reset only when the player reports the
            // online-playlists category with this playlist's index; a null playlist skips this
            // step.
            if (playlist != null && PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, playlist.getIndex())) {
                activity.pausePlayback();
                activity.resetNowPlaying();
                activity.playerManager.stopAndReset();
            }


            FragmentManager childFm1 = activity.getMainFragment().getPlaylistsFragment().getChildFragmentManager();
            childFm1.popBackStack();

            // Read before the Realm delete below runs, so a count of 1 is the count taken before
            // this playlist is removed.
            List<OnlinePlaylist> onlineRealmPlaylists = activity.getOnlinePlaylists();
            if(onlineRealmPlaylists.size() == 1)
                activity.onLastPlaylistDeleted();

            // Captured before the transaction, since the delete inside it may remove the Realm
            // object behind playlist; a value of -1 skips the remote delete.
            int currPlaylistId = playlist.getPlaylistBackEndId();

            // executeTransaction runs the block on this thread and commits when it returns, so the
            // local delete is finished before the dialog is dismissed below.
            RealmManager.getRealm().executeTransaction(realm -> {
                // The local delete needs a logged-in user with an id that also exists in Realm;
                // without one nothing is removed locally and no reload is posted, but the remote
                // delete still runs.
                if (ApiClient.getCurrentUser() != null
                        && ApiClient.getCurrentUser().getId() != null) {
                    int userId = ApiClient.getCurrentUser().getId();
                    User realmUser = realm.where(User.class).equalTo("id", userId).findFirst();
                    if (realmUser != null) {
                        // Every stored playlist with this UUID is matched, so duplicates under one
                        // UUID are all deleted.
                        RealmResults<OnlinePlaylist> filteredPlaylists = realm
                                .where(OnlinePlaylist.class)
                                .equalTo("UUID", playlist.getUUID())
                                .findAll();
                        if (filteredPlaylists != null && !filteredPlaylists.isEmpty()) {
                            filteredPlaylists.deleteAllFromRealm();
                        }
                    }

                    // runOnUiThread runs the reload at once when already on the UI thread, inside
                    // the open transaction; from any other thread it is queued.
                    activity.runOnUiThread(() -> activity.getMainFragment().getPlaylistsFragment().reloadPlaylists());
                }

                if (currPlaylistId != -1) {
                    activity.getMainFragment().getPlaylistsFragment().deleteRemotePlaylist(currPlaylistId);
                }
            });

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });

        // Cancel dismisses through the field, so it closes the dialog most recently created by
        // either method.
        cancelButton.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Shows dialog for playlist renaming
     */
    private void showRenamePlaylistDialog(Context context, OnlinePlaylist playlist) {
        if (context == null)
            return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.layout_rename_playlist, null);

        EditText playlistNameEditText = dialogView.findViewById(R.id.choose_playlist_title_field);
        playlistNameEditText.setText(playlist.getName());
        // Done on the soft keyboard drops focus and hides the keyboard without saving; true
        // consumes that action, and any other action returns false for default handling.
        playlistNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                playlistNameEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(playlistNameEditText.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });

        TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
        RelativeLayout createPlaylistButton = dialogView.findViewById(R.id.create_playlist_btn);
        dialogBuilder.setView(dialogView);

        RelativeLayout emptyPlaylistNameInvalidationLayout = dialogView.findViewById(R.id.empty_playlist_name_invalidation);
        // The warning text is set in code, and the whole warning layout is hidden again on any
        // change to the field.
        TextView pleaseEnterNameText = emptyPlaylistNameInvalidationLayout.findViewById(R.id.invalidation_text);
        pleaseEnterNameText.setText(getResources().getString(R.string.please_enter_name_for_playlist));

        playlistNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including one that leaves the field empty.
                emptyPlaylistNameInvalidationLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        playlistNameEditText.setOnClickListener(v -> {

        });

        dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        createPlaylistButton.setOnClickListener(view -> {
            // The text is saved as typed; an empty field saves an empty name.
            String newPlaylistName = playlistNameEditText.getText().toString();

            // setName runs inside the transaction, which Realm requires when playlist is a managed
            // object; copyToRealmOrUpdate then writes it over the stored row with the same primary
            // key.
            RealmManager.getRealm().executeTransaction(realm -> {
                playlist.setName(newPlaylistName);
                realm.copyToRealmOrUpdate(playlist);
                activity.getMainFragment().getPlaylistsFragment().reloadPlaylists();
            });
            // The open playlist sends its new name to the server.
            activity.getMainFragment().getPlaylistsFragment().clearPlaylistFragment();

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

        });

        cancelButton.setOnClickListener(view -> {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });

        dialog.show();

        // Open soft keyboard
        DelayHandler keyboardHandler = new DelayHandler();
        // Runs 100 ms after show(), giving the dialog window time to attach; clearing and then
        // requesting focus makes the field take focus again before the keyboard is asked for.
        keyboardHandler.postDelayed(() -> {
            playlistNameEditText.clearFocus();
            playlistNameEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(playlistNameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
            // Drops anything still queued on this handler once the task has run.
            keyboardHandler.removeCallbacksAndMessages(null);
        }, 100);


        // The pop comes after the dialog and the keyboard task are set up.
        FragmentManager childFm1 = activity.getMainFragment().getPlaylistsFragment().getChildFragmentManager();
        childFm1.popBackStack();
    }

    /**
     * Closes the keyboard and goes back to the previous screen
     */
    private void hideKeyboardAndGoBack(View lastTappedView) {
        // Uses the tapped view's window token, so the keyboard of the window holding that view is
        // hidden before the activity's back handling runs.
        InputMethodManager imm = (InputMethodManager) lastTappedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(lastTappedView.getWindowToken(), 0);
        }
        activity.onBackPressed();
    }

    // OVERRIDE
    //////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_online_playlist, container, false);

        AnalyticsTracker.getInstance().trackScreenName("Edit Playlist Popup");

        // Without the argument, or with a host that is not a BaseActivity, the inflated view is
        // returned with no title and no listeners.
        if (getArguments() != null && getArguments().containsKey("playlistUUID")) {
            String currPlaylistUUID = getArguments().getString("playlistUUID");

            if (getActivity() instanceof BaseActivity) {
                // Looked up once here; the listeners below read the field at tap time.
                playlist = ((BaseActivity) getActivity()).findOnlinePlaylist(currPlaylistUUID);

                NowTextView titleText = rootView.findViewById(R.id.title_text);
                titleText.setText(playlist.getName());

                View renamePlaylistButton = rootView.findViewById(R.id.tv_rename_playlist);
                if (renamePlaylistButton != null)
                    renamePlaylistButton.setOnClickListener(v -> {
                        // The index and name are sent to analytics before the dialog opens.
                        AnalyticsTracker.getInstance().trackRenamePlaylist(playlist.getIndex(), playlist.getName());
                        showRenamePlaylistDialog(activity, playlist);
                    });

                View deletePlaylistButton = rootView.findViewById(R.id.tv_delete_playlist);
                if (deletePlaylistButton != null)
                    deletePlaylistButton.setOnClickListener(v -> {
                        AnalyticsTracker.getInstance().trackPlaylistDeleted(playlist.getIndex(), playlist.getName());
                        showDeletePlaylistDialog(activity, playlist);
                    });

                View backButton = rootView.findViewById(R.id.menu_icon_container);
                if (backButton != null) {
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_back",
                            "Edit Playlist Popup", "Tap");
                    backButton.setOnClickListener(v -> hideKeyboardAndGoBack(v));
                }

                // setOnClickListener marks the view clickable even with a null listener, which is
                // what makes it consume the tap.
                View dialogContainer = rootView.findViewById(R.id.fragment_container);
                if (dialogContainer != null) {
                    // Avoid passing on tap events to the background layout
                    dialogContainer.setOnClickListener(null);
                }
            }

        }

        return rootView;
    }
}
