/*
 * The top-level lyrics response; Gson fills it with the object under the "track" key.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LyricsResponse {

   @Expose
   @SerializedName("track")
   public LyricsResponseTrack track;

}
