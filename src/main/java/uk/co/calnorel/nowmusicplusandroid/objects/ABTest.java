/*
 * Holds one A/B test assignment, a test name and its chosen option, which Gson maps from the JSON
 * fields "name" and "option".
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class ABTest {

    @SerializedName("name")
    private String name;
    @SerializedName("option")
    private String option;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
