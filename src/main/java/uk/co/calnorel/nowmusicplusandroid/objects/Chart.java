/*
 * Gson model for a chart, holding its id and its track list.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Chart {

    @SerializedName("chart_tracks")
    @Expose
    private ArrayList<Song> chartTracks;

    @SerializedName("id")
    @Expose
    private long id;

    /**
     * Each call stamps every track with this chart's id as its playlist id and with the name
     * "Chart", then returns the live list; if the list is missing, it returns null.
     */
    public ArrayList<Song> getChartTracks() {
        if (chartTracks != null) {
            for (Song song : chartTracks) {
                song.realmSet$playlistId(id);
                song.realmSet$playlistName("Chart");
            }
        }
        return chartTracks;
    }
}
