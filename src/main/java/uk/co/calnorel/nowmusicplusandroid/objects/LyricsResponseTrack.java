package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Lines stay null when the reply has no "lrc" key.
 */
public class LyricsResponseTrack {

   @Expose
   @SerializedName("writer")
   public String writer;

   @Expose
    @SerializedName("copyright")
   public String copyright;

   /**
    * Each element is read through LyricsLineTypeAdapter if that adapter is registered.
    */
   @Expose
   @SerializedName("lrc")
   public List<LyricsLine> lines = null;

}
