/*
 * A custom Gson adapter for LyricsLine. read consumes one JSON object, keeps the four known string
 * keys and skips the rest, then derives a short mm:ss timestamp from lrc_timestamp and assigns a
 * randomly salted lyricIdentifier. write emits those four fields plus lyricIdentifier, but read
 * skips that key, so a write-then-read round trip gives the line a new identifier.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.crashlytics.android.Crashlytics;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class LyricsLineTypeAdapter extends TypeAdapter<LyricsLine> {


    /**
     * Parse pattern for the LRC time once its brackets are stripped: minutes:seconds.millis.
     */
    private SimpleDateFormat millisFormat = new SimpleDateFormat("mm:ss.SSS", Locale.UK);
    /**
     * Output pattern that drops the milliseconds.
     */
    private SimpleDateFormat secondsFormat = new SimpleDateFormat("mm:ss", Locale.UK);

    @Override
    public void write(JsonWriter out, LyricsLine value) throws IOException {
        // serialize object

        // begin object
        out.beginObject();
        // add attributes to object
        out.name("lrc_timestamp").value(value.realmGet$lrc_timestamp());
        out.name("milliseconds").value(value.realmGet$milliseconds());
        out.name("duration").value(value.realmGet$duration());
        out.name("line").value(value.realmGet$line());
        out.name("lyricIdentifier").value(value.realmGet$lyricIdentifier());
        // end object
        out.endObject();
    }

    @Override
    public LyricsLine read(JsonReader in) throws IOException {
        LyricsLine lyricsLine = new LyricsLine();
        in.beginObject();
        // loop the entire object
        while (in.hasNext()) {

            String name = in.nextName();
            switch (name) {
                case "lrc_timestamp":
                    lyricsLine.realmSet$lrc_timestamp(in.nextString());
                    break;
                case "milliseconds":
                    lyricsLine.realmSet$milliseconds(in.nextString());
                    break;
                case "duration":
                    lyricsLine.realmSet$duration(in.nextString());
                    break;
                case "line":
                    lyricsLine.realmSet$line(in.nextString());
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        if(lyricsLine.realmGet$lrc_timestamp() != null){
            try {
                // Example: "[01:23.450]" is stripped to "01:23.450", parsed, and reformatted as
                // "01:23".
                String formattedString = lyricsLine.realmGet$lrc_timestamp().replace("[","").replace("]","");
                Date timeStamp = millisFormat.parse(formattedString);
                String formattedTimestamp = secondsFormat.format(timeStamp);
                lyricsLine.realmSet$timestamp(formattedTimestamp);
            }catch(ParseException e){
                Crashlytics.logException(e);

            }
        }

        String lyricsIdentifier;
        // When both timing fields are present, the key is lrc_timestamp + milliseconds + 10 random
        // characters drawn from the 36 digits and lowercase letters. Otherwise it is a
        // 25-character random string on its own. The random tail keeps keys distinct when two
        // lines share the same timing.
        if (lyricsLine.realmGet$lrc_timestamp() != null && lyricsLine.realmGet$milliseconds() != null) {
            String SALTCHARS = "0123456789qwertyuiopasdfghjklzxcvbnm";
            Random rnd = new Random();
            StringBuilder salt = new StringBuilder(10);
            for (int i = 0; i < 10; i++)
                salt.append(SALTCHARS.charAt(rnd.nextInt(SALTCHARS.length())));
            lyricsIdentifier = lyricsLine.realmGet$lrc_timestamp() + lyricsLine.realmGet$milliseconds()+salt.toString();
        }else{
            String SALTCHARS = "0123456789qwertyuiopasdfghjklzxcvbnm";
            Random rnd = new Random();
            StringBuilder salt = new StringBuilder(25);
            for (int i = 0; i < 25; i++)
                salt.append(SALTCHARS.charAt(rnd.nextInt(SALTCHARS.length())));
            lyricsIdentifier = salt.toString();
        }
        lyricsLine.realmSet$lyricIdentifier(lyricsIdentifier);
        return lyricsLine;
    }
}
