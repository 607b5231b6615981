/*
 * Chart descriptor read by Gson (id, image, latest chart, name and two colour strings) that also
 * turns its colours into a five-entry int array for drawing. getColors prefers the server colours
 * and falls back to fixed palettes chosen by chart name.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class ChartObject {

    @SerializedName("id")
    private long id;
    @SerializedName("image")
    private Image image;
    @SerializedName("latest_chart")
    private LatestChart latestChart;
    @SerializedName("name")
    private String name;
    @SerializedName("colour_1")
    private String colour1;
    @SerializedName("colour_2")
    private String colour2;

    /**
     * One array is rewritten in place by every getColors call and returned each time, so anyone
     * holding an earlier result sees later changes.
     */
    private int[] colors = new int[5];

    /**
     * Setters let callers build or adjust an instance outside Gson; changing colour1, colour2 or
     * name changes the next getColors result.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setColour1(String colour1) {
        this.colour1 = colour1;
    }

    public void setLatestChart(LatestChart latestChart) {
        this.latestChart = latestChart;
    }

    public int[] getColors() {
        // Both server colours must be present: entries 0 to 2 take colour1, entry 3 takes colour2
        // and entry 4 takes a fixed colour. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse, such as "blue2".
        if (colour1 != null && colour2 != null) {
            colors[0] = Color.parseColor(colour1);
            colors[1] = Color.parseColor(colour1);
            colors[2] = Color.parseColor(colour1);
            colors[3] = Color.parseColor(colour2);
            // Entry 4 is the same fixed colour in every branch.
            colors[4] = Color.parseColor("#37304d");
        } else {
            // Without both colours, the palette is chosen by exact, case-sensitive name, and any
            // name outside the five listed gets the same palette as "Dance". A null name throws
            // NullPointerException from the string switch.
            switch (name) {
                case "NOW Chart":
                    colors[0] = Color.parseColor("#2674da");
                    colors[1] = Color.parseColor("#2674da");
                    colors[2] = Color.parseColor("#2674da");
                    colors[3] = Color.parseColor("#4b46ba");
                    colors[4] = Color.parseColor("#37304d");
                    break;
                case "Throwback":
                    colors[0] = Color.parseColor("#c64300");
                    colors[1] = Color.parseColor("#c64300");
                    colors[2] = Color.parseColor("#c64300");
                    colors[3] = Color.parseColor("#83112f");
                    colors[4] = Color.parseColor("#37304d");
                    break;
                case "Trending":
                    colors[0] = Color.parseColor("#ba2e82");
                    colors[1] = Color.parseColor("#ba2e82");
                    colors[2] = Color.parseColor("#ba2e82");
                    colors[3] = Color.parseColor("#6c2078");
                    colors[4] = Color.parseColor("#37304d");
                    break;
                case "Chillout":
                    colors[0] = Color.parseColor("#366fa6");
                    colors[1] = Color.parseColor("#366fa6");
                    colors[2] = Color.parseColor("#366fa6");
                    colors[3] = Color.parseColor("#2f5fa6");
                    colors[4] = Color.parseColor("#37304d");
                    break;
                case "Dance":
                    colors[0] = Color.parseColor("#bb39bb");
                    colors[1] = Color.parseColor("#bb39bb");
                    colors[2] = Color.parseColor("#bb39bb");
                    colors[3] = Color.parseColor("#5c009b");
                    colors[4] = Color.parseColor("#37304d");
                    break;
                default:
                    colors[0] = Color.parseColor("#bb39bb");
                    colors[1] = Color.parseColor("#bb39bb");
                    colors[2] = Color.parseColor("#bb39bb");
                    colors[3] = Color.parseColor("#5c009b");
                    colors[4] = Color.parseColor("#37304d");
                    break;
            }
        }
        return colors;
    }

    public String getColour1() {
        return colour1;
    }

    public void setColour2(String colour2) {
        this.colour2 = colour2;
    }

    public String getColour2() {
        return colour2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public LatestChart getLatestChart() {
        return latestChart;
    }

    public String getName() {
        return name;
    }
}
