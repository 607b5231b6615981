/*
 * Checks that playing a song from a second release, and then from a chart, replaces the song
 * already playing and updates the bar. Each step taps a row in the list, waits through
 * playsInTheBar for the expected song id to play, and goes back before the next list is opened.
 * The chart's fragment is found by scanning the home fragment's children, because it is added only
 * after the tap.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;

/** A song tapped in a second release, then in a chart, plays after a song of a first release and shows in the bar. */
public class SecondListJobTest extends PlayerTestBase {

    @Test
    public void songsOfASecondReleaseAndOfAChartPlayAfterAFirstOne() throws Exception {
        BaseActivity main = logIn(true);
        // "NOW Summer" (13 songs): its last one
        tapRow(openRelease(main, 4).getView().findViewById(R.id.playingRecyclerView), 13);
        // 109 is the last song of "NOW Summer", the song the next release must replace.
        playsInTheBar(main, 109);
        main.onBackPressed();
        // "NOW That's What I Call Music! 3" (6 songs, 109 the fourth)
        tapRow(openRelease(main, 0).getView().findViewById(R.id.playingRecyclerView), 1);
        playsInTheBar(main, 106);
        main.onBackPressed();

        // Taps the first chart on the home page, which opens a ChartFragment inside the home
        // fragment.
        tapRow(main.findViewById(R.id.homeChartsRecycler), 1);
        // A one-element array lets the lambda below store the fragment it finds.
        ChartFragment[] chart = new ChartFragment[1];
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments()) {
                if (f instanceof ChartFragment && f.getView() != null) chart[0] = (ChartFragment) f;
            }
            // Waits until a chart fragment has a view and its adapter lists all six songs before a
            // row is tapped.
            return chart[0] != null && chart[0].getAdapter() != null && chart[0].getAdapter().getCurrentList().size() == 6;
        }, 10000));
        // "Trending Now": 116, 118, 112, 102, 117, 108
        tapRow(chart[0].getView().findViewById(R.id.playingRecyclerView), 2);
        playsInTheBar(main, 118);
    }

    private void playsInTheBar(BaseActivity main, long id) throws Exception {
        // The song must be playing before the bar's title is read.
        assertTrue(playUntil(() -> player().isPlaying() && player().getPlayingSong().getId() == id));
        app.settle(300);
        View bar = playerPage(main);
        assertEquals(player().getPlayingSong().getTitle(), ((TextView) bar.findViewById(R.id.itemSongTitle)).getText().toString());
    }
}
