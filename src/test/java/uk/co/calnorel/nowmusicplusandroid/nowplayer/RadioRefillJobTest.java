package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import app.analytics.MusicLibrary;
import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;

/** A station whose queue runs low (it was fetched while one of its songs played, and left that one out) is fetched again once its own song plays. */
public class RadioRefillJobTest extends PlayerTestBase {

    @Test
    public void aStationRunningLowIsFetchedAgain() throws Exception {
        BaseActivity main = logIn(true);
        // "NOW Summer"'s last song, 109, is one of station 2's six (106, 108, 109, 112, 115, 103)
        tapRow(openRelease(main, 4).getView().findViewById(R.id.playingRecyclerView), 13);
        assertTrue(playUntil(() -> player().isPlaying() && player().getPlayingSong().getId() == 109));
        main.onBackPressed();
        main.navigationViewPager.setCurrentItem(0);
        NowRadioFragment radio = (NowRadioFragment) main.pageAdapter.getItem(0);
        RecyclerView stations = radio.getView().findViewById(R.id.rv_radio_carousel);
        assertTrue(app.waitUntil(() -> stations.getAdapter() != null && stations.getAdapter().getItemCount() == 4, 10000));
        app.settle(500);
        stations.scrollToPosition(1); // the second station in the middle
        app.settle(300);
        radio.getView().findViewById(R.id.ib_play_station).performClick();

        assertTrue(playUntil(() -> PlayerController.isFromCategoryWithId(FromCategory.FROM_RADIO, 2) && player().isPlaying()
                && player().getPlayingSong().getId() != 109));
        Song playing = player().getPlayingSong();
        // fetched again while it plays: the fresh list leaves it out
        assertTrue(playUntil(() -> !MusicLibrary.getInstance().getSongList(2).contains(playing)));
    }
}
