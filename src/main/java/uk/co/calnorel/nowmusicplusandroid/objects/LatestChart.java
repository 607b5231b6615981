package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Wraps the "chart" object of a response.
 */
public class LatestChart {
    @SerializedName("chart")
    private Chart chart;

    public Chart getChart(){
        return chart;
    }

    public void setChart(Chart chart){
        this.chart = chart;
    }
}
