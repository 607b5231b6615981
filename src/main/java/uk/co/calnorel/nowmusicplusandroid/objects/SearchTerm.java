/*
 * Search suggestion holding a term and how many times it occurs. Gson fills it from the keys term
 * and count, and it can be passed between Android components as a Parcelable.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchTerm implements Parcelable {

    @SerializedName("term")
    public String term;

    @SerializedName("count")
    public int count;

    public SearchTerm() {
        super();
    }

    /**
     * Reads term and then count, in the order writeToParcel writes them. The count arrives as text
     * and is parsed, so a non-numeric string would throw NumberFormatException.
     */
    public SearchTerm(Parcel in) {
        this.term = in.readString();
        this.count = Integer.parseInt(in.readString());
    }

    public String getTerm() {
        return term;
    }

    public static final Creator<SearchTerm> CREATOR = new Creator<SearchTerm>() {
        @Override
        public SearchTerm createFromParcel(Parcel in) {
            return new SearchTerm(in);
        }

        @Override
        public SearchTerm[] newArray(int size) {
            return new SearchTerm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Term: " + this.term + ", count: " + this.count + "\n";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // String.valueOf turns a null term into the text "null", and that text is what the reading
        // constructor gets back.
        parcel.writeString(String.valueOf(this.term));
        parcel.writeString(String.valueOf(this.count));
    }

}
