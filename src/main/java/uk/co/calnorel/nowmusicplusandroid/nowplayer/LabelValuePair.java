package uk.co.calnorel.nowmusicplusandroid.nowplayer;

/**
 * Immutable pair of label and value, both set only in the constructor.
 */
public class LabelValuePair {

    private String label;
    private String value;

    public LabelValuePair(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Posted sticky by search with the searched text as the label. */
    public String getSearchedText() {
        return label;
    }

    public String getLabel() {
        return label;
    }
}
