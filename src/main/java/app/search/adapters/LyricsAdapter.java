package app.search.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLine;
import uk.co.calnorel.nowmusicplusandroid.utils.LyricLinePressListener;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

public class LyricsAdapter extends RecyclerView.Adapter<LyricsAdapter.LyricViewHolder> {

    /**
     * Backing rows. This may be null until setLines is called, and getItemCount then reports zero.
     */
    private List<LyricsLine> lines;
    private LyricLinePressListener pressListener;
    /**
     * Index of the row to highlight. It is compared with each holder's adapter position when that
     * holder is bound.
     */
    private int currentPosition = 0;
    /**
     * Height given to spacer rows. The spacer at position 0 gets the full value and later spacers
     * get half, so 100 gives 100 and then 50.
     */
    private int spacerHeight = 100;

    /**
     * Parses the LRC stamp after its brackets are stripped, e.g. "01:23.450". The second format
     * drops the milliseconds for display, giving "01:23".
     */
    private SimpleDateFormat millisFormat = new SimpleDateFormat("mm:ss.SSS", Locale.UK);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.UK);

    public LyricsAdapter(Context context, LyricLinePressListener lyricsPressListener) {

        pressListener = lyricsPressListener;

        Paint paint = new Paint();

    }

    /**
     * Only stores the list. No change notification is sent here.
     */
    public void setLines (List<LyricsLine> lines) {
        this.lines = lines;
    }

    @Override
    public void onBindViewHolder(LyricViewHolder holder, int position) {
        LyricsLine line = lines.get(position);
        if (holder.getItemViewType() == 0) {

            // A row with no text or no LRC stamp is blanked and returned from early, so it gets no
            // styling and no click listener setup.
            if (line.realmGet$line() == null || line.realmGet$line().isEmpty()) {
                holder.lineView.setText("");
                holder.timestampView.setText("");
                return;
            }

            if (line.realmGet$lrc_timestamp() == null || line.realmGet$lrc_timestamp().isEmpty()) {
                holder.timestampView.setText("");
                holder.lineView.setText("");
                return;
            }
            try {
                // The formatted stamp is cached on the line object, so parsing only happens the
                // first time a line without a stored timestamp is bound.
                if (line.realmGet$timestamp() == null) {
                    // Parse lrc timestamp to Date
                    String raw = line.realmGet$lrc_timestamp()
                            .replace("[", "")
                            .replace("]", "");

                    Date date = millisFormat.parse(raw);

                    // Format Date
                    String formattedStr = timeFormat.format(date);

                    line.realmSet$timestamp(formattedStr);
                    holder.timestampView.setText(formattedStr);
                } else {
                    holder.timestampView.setText(line.realmGet$timestamp());
                }

                // Calculate highlight animation
                int adapterPosition = holder.getAdapterPosition();
                // Only the zero case is used: the row whose adapter position equals
                // currentPosition is the highlighted one.
                int diff = currentPosition - adapterPosition;
                float lineTextSize = holder.lineView.getTextSize();
                if (diff == 0) {
                    holder.timestampView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                    holder.lineView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                    animateHighlight(holder.lineView, holder.timestampView, 14, 18);
                } else {
                    // Ensure TextView goes back to starting size
                    holder.lineView.setScaleX(0.8f);
                    // Resetting to 0.8 matters because a recycled holder may still have the full
                    // scale left by an earlier highlight animation.
                    holder.lineView.setScaleY(0.8f);
                    holder.timestampView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.lyrics_white_40_opacity));
                    holder.lineView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.lyrics_white_40_opacity));

                }
            } catch (Exception e) {
                // A failed parse skips the highlight styling, but the line text and click listener
                // below are still applied.
                NOWLog.logDebug("LyricsAdapter - error formatting line timestamp");
            }

            holder.lineView.setText(line.realmGet$line());
            holder.itemView.setOnClickListener(view -> {
                // The position is read at click time rather than captured at bind. A negative
                // value (RecyclerView's NO_POSITION) means the row is no longer tied to data, so
                // the tap is ignored.
                if (pressListener != null && holder.getAdapterPosition() >= 0) {
                    pressListener.seekToLyricLine(holder.getAdapterPosition());
                }
            });
        } else if (holder.getItemViewType() == 1) {
            // Used to only set Item Height on children within Lyrics Recycler View
            if (holder.itemView != null) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                // The layout params are rewritten on every bind because a recycled spacer holder
                // can move between the top position and later ones.
                params.height = position == 0 ? spacerHeight : spacerHeight/2;
                holder.itemView.setLayoutParams(params);
            }
        } else if (holder.getItemViewType() == 2) {
            if (holder.copyrightView != null) {
                holder.copyrightView.setText(line.realmGet$line());
            }
        }
    }

    public void setSpacerHeight(int spacerHeight) {
        this.spacerHeight = spacerHeight;
    }

    /**
     * Only stores the index. Rows pick up the new highlight when they are next bound.
     */
    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    @Override
    public int getItemCount() {
        return lines != null ? lines.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (lines.get(position) != null && "SPACER_ITEM_LINE_HOLDER".equals(lines.get(position).realmGet$line())) {
            return 1;
        } else if (lines.get(position) != null && lines.get(position).realmGet$line() != null
                && !lines.get(position).realmGet$line().isEmpty()
                && (lines.get(position).realmGet$milliseconds() == null
                || lines.get(position).realmGet$milliseconds().isEmpty())) {
            return 2;
        }
        return 0;
    }

    /**
     * Scales the first view from 0.8 to full size with an ObjectAnimator wrapped in an
     * AnimatorSet, and switches it to bold as the animation starts.
     */
    private void animateHighlight(TextView textView1, TextView textView2, float startSize, float endSize){

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(textView1,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f));

        scaleDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                textView1.setTypeface(null, Typeface.BOLD);
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
            }

        });

        AnimatorSet scaleDown2 = new AnimatorSet();
        scaleDown2.play(scaleDown);
        scaleDown2.start();
    }

    @Override
    public LyricViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 1 spacer rows fall through to the final branch, as would any other type value.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lyrics_item, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lyrics_copyright_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lyrics_item_spacer, parent, false);
        }
        return new LyricViewHolder(view, viewType);
    }

    public class LyricViewHolder extends RecyclerView.ViewHolder {
        TextView lineView;
        TextView timestampView;
        TextView copyrightView;

        /**
         * Only the views for the given type are looked up, so the other fields stay null.
         * onBindViewHolder reads them under the same type checks.
         */
        LyricViewHolder(View v, int viewType) {
            super(v);
            if (viewType == 0) {
                lineView = (TextView)v.findViewById(R.id.tv_lyrics_line);
                timestampView = (TextView)v.findViewById(R.id.tv_line_timestamp);
            } else if (viewType == 2) {
                copyrightView = (TextView)v.findViewById(R.id.tv_copyrights);
            }
        }
    }
}
