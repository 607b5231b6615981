/*
 * Shows a full-screen text field for naming a new playlist and acts when the keyboard's Done
 * action fires. If a Song arrived in the arguments, the host activity adds that song to a newly
 * named playlist and any "PlaylistsDialog" fragment is closed. Otherwise createPlaylist writes an
 * unsynced OnlinePlaylist for the signed-in user in an asynchronous Realm transaction, then asks
 * the playlist manager to refresh and sync it. Done and the close button both dismiss the dialog
 * and hide the keyboard.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import app.analytics.AnalyticsTracker;
import app.analytics.SessionManager;
import app.realm.RealmHelper;
import app.realm.RealmManager;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.UUID;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class NewPlaylistDialog extends DialogFragment  {

    /**
     * Song passed as the "song" argument; while it is null, Done creates a bare playlist instead
     * of adding a song to one.
     */
    private Song song;

    private View rootView;
    private EditText nameInput;

    /**
     * Host activity, set only when it is a BaseActivity; while it is null, Done skips all playlist
     * work and only closes the dialog.
     */
    private BaseActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar);

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_online_playlist, container);
        AnalyticsTracker.getInstance().trackScreenName("Create New Playlist");

        // The posted call runs after onCreateView returns, so nameInput is already assigned when
        // showKeyboard checks it.
        new Handler().postDelayed(this::showKeyboard, 200);

        if (getArguments() != null) {
            if (getArguments().getParcelable("song") != null && getArguments().getParcelable("song") instanceof Song) {
                song = getArguments().getParcelable("song");
            }
        }

        nameInput = rootView.findViewById(R.id.et_playlist_name);
        nameInput.requestFocus();
        nameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (activity != null) {
                    // Only an empty field falls back to the default: "" becomes "New Playlist",
                    // while " " is kept as a one-space name.
                    String name = nameInput.getText().toString().isEmpty() ? "New Playlist" : nameInput.getText().toString();
                    if (song != null) {
                        activity.addSongToNewPlaylist(song, name);

                        // Closes the playlist picker this dialog was opened over, if a
                        // PlaylistsDialog is still attached under that tag.
                        if ((activity.getSupportFragmentManager().findFragmentByTag("PlaylistsDialog") != null) &&
                                activity.getSupportFragmentManager().findFragmentByTag("PlaylistsDialog") instanceof PlaylistsDialog) {
                            ((PlaylistsDialog) activity.getSupportFragmentManager().findFragmentByTag("PlaylistsDialog")).dismiss();
                        }

                        activity.onSongAddedToPlaylist(false, true, name);

                    } else {
                        createPlaylist(name);
                    }
                }

                // Runs whether or not the activity was available, so the dialog closes on every
                // Done action.
                dismiss();
                hideKeyboard();
            }

            // Returning false leaves the editor action unreported as handled.
            return false;
        });

        RelativeLayout exitContainer = rootView.findViewById(R.id.menu_icon_container);
        exitContainer.setOnClickListener(v -> {
            dismiss();
            hideKeyboard();
        });

        return rootView;
    }

    /**
     * Called only while activity is non-null, which the UI-thread callback at the end relies on;
     * the transaction body runs on Realm's background thread.
     */
    private void createPlaylist(String name) {
        RealmManager.getRealm().executeTransactionAsync((Realm realm) -> {
            // With no signed-in user, or a user without an id, nothing is written and no refresh
            // or sync is triggered.
            if (SessionManager.getCurrentUser() == null || SessionManager.getCurrentUser().getId() == null) {
                return;
            }

            String uuid = UUID.randomUUID().toString();
            // The primary key is one past the highest existing playlist id, e.g. a last id of 41
            // gives 42.
            int nextId = RealmHelper.getLastPlaylistId(realm) + 1;
            int userId = SessionManager.getCurrentUser().getId();

            OnlinePlaylist onlinePlaylist = realm.createObject(OnlinePlaylist.class, nextId);
            onlinePlaylist.setName(name);
            onlinePlaylist.setUUID(uuid);
            onlinePlaylist.setSynced(false);
            onlinePlaylist.setUserId(userId);

            OnlinePlaylist finalOnlinePlaylist = realm.copyToRealmOrUpdate(onlinePlaylist, new io.realm.ImportFlag[0]);

            RealmQuery query = realm.where(User.class);
            query.equalTo("id", Integer.valueOf(userId));
            User user = (User) query.findFirst();

            // The playlist is added to the user's list only if a User row with that id is stored
            // locally.
            if (user != null) {
                user.addOnlinePlaylist(finalOnlinePlaylist);

                realm.copyToRealmOrUpdate(user);
            }

            // Refresh and sync are posted to the UI thread because this block runs off it; sync is
            // keyed by the new playlist's uuid.
            activity.runOnUiThread(() -> {
                activity.getDataManager().getPlaylistManager().refreshPlaylists();
                activity.getDataManager().getPlaylistManager().syncPlaylist(uuid);
            });
        });
    }

    private void hideKeyboard() {
        if (activity != null && nameInput != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        }
    }

    private void showKeyboard() {
        if (activity != null && nameInput != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
