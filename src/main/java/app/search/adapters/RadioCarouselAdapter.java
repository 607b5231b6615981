/*
 * Binds a horizontal carousel of radio stations, each showing an image loaded with Glide at a
 * fixed size, and handles station taps. onRadioClicked chooses one of three paths: reload the
 * station, pause it, or play it. Along the way it updates selectedRadio, which the getSelected
 * methods read. A loadingRadio flag blocks new loads for 1500 ms after a station change begins.
 * The first time item 0 is laid out with a nonzero width, its width is passed once to the
 * MeasureInterface.
 */
package app.search.adapters;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import app.analytics.AnalyticsTracker;
import app.analytics.PlayerController;
import app.analytics.transport.ImageUrls;
import app.billing.BillingManager;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Radio;
import uk.co.calnorel.nowmusicplusandroid.utils.MeasureInterface;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;

/**
 * Item taps are forwarded to OnRadioClickListener with the holder's position at click time.
 */
public class RadioCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Last station acted on by onRadioClicked. It is read by getSelectedPosition, getSelectedId
     * and getSelectedName.
     */
    private Radio selectedRadio;
    private int itemWidth, itemHeight;
    private BaseActivity activity;
    private NowRadioFragment fragment;

    private List<Radio> radios;

    private OnRadioClickListener clickListener;

    /**
     * Becomes true only after a nonzero width has been reported, so the measurement is sent at
     * most once.
     */
    private boolean measured = false;

    private MeasureInterface measureListener;

    private WeakHandler pauseRequests = new WeakHandler();

    /**
     * While true, the load paths of onRadioClicked return early. It is cleared 1500 ms after being
     * set.
     */
    private boolean loadingRadio = false;

    public RadioCarouselAdapter(BaseActivity activity, NowRadioFragment fragment, List<Radio> radios, MeasureInterface measureListener, int itemWidth, int itemHeight) {
        this.radios = radios;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.measureListener = measureListener;
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setOnRadioClickListener(OnRadioClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * Uses List.indexOf, so the result depends on Radio.equals. It is -1 when nothing is selected,
     * when there is no list, or when the selected radio is no longer in the list.
     */
    public int getSelectedPosition() {
        if(radios != null && selectedRadio != null) {
            return radios.indexOf(selectedRadio);
        }

        return -1;
    }


    /**
     * Scans the whole list and keeps the last matching index. When no station has the id, the
     * result is 0, the same as a match at the first position.
     */
    public int  findPositionById(int id) {
        int position = 0;
        for(int i = 0; i < radios.size(); i++) {
            if(radios.get(i).getId() == id) {
                position = i;
            }
        }

        return position;
    }


    public int getSelectedId() {
        if(selectedRadio != null) {
            return selectedRadio.getId();
        }

        return -1;
    }


    /**
     * Only an upper bound is checked, so callers must pass a non-negative position. Without active
     * access the player is reset and stopped first. Song analytics are tagged with this radio on
     * every path.
     */
    public void onRadioClicked(int position) {
        if(position < radios.size()) {
            final Radio radio = radios.get(position);
            if(!BillingManager.hasActiveAccess()) {
                fragment.activity.resetPlayer();
                fragment.activity.setPlayerState(false, false);
            }

            activity.getSongAnalytics().setSongValues(
                            new AnalyticsSongValues(ParentSubcategory.FROM_RADIO, radio.getName(), (long) radio.getId()));

            if(fragment.shouldRefreshStation(radio.getId())) {
                NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - shouldReloadRadio - Radio station clicked, should reload radio!");

                // Ignores taps while a station change is still in its 1500 ms window.
                if(loadingRadio) return;

                selectedRadio = radio;

                NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Load new Radio!");
                fragment.selectStation(radio.getId());
                activity.setRadioActive(true);
                // Returns before taking the lock when the fragment's current station already has
                // this id, so re-selecting the same station never blocks later taps.
                if(fragment.currentStationIndex == radio.getId()) {
                    return;
                }

                loadingRadio = true;
                // The Handler is created without a looper argument, so the unlock runs on the
                // calling thread's looper after 1500 ms.
                new Handler().postDelayed(() -> {
                    loadingRadio = false;
                    NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Load new Radio FINISHED!");
                }, 1500);

            } else if (PlayerController.isFromCategory(FromCategory.FROM_RADIO) && radio.isEnabled()  &&  activity.player.isPlaying()) {
                // Reached when the radio is playing from the radio category and this station is
                // enabled. The tap then acts as a pause.
                selectedRadio = radio;

                NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Radio station clicked, should pause radio!");
                activity.player.pause();
                // Drops any pending work on the pause handler so that it cannot act after this
                // pause.
                pauseRequests.removeCallbacksAndMessages(null);
            } else {
                NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Radio station clicked, resume or load another radio!");

                if(loadingRadio) return;

                selectedRadio = radio;

                NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Load new Radio!");
                // Resumes or starts the fragment's current station. The lock and the tracking call
                // below apply only when that station's id differs from the tapped one.
                fragment.playCurrentStation();

                if (fragment.currentStationIndex == radio.getId()) {
                    return;
                }

                AnalyticsTracker.getInstance().noOpTrackOne(radio.getName());

                loadingRadio = true;
                new Handler().postDelayed(() -> {
                    loadingRadio = false;
                    NOWLog.logDebug("NowRadioFragment - manageRadio - radioAdapter - Load new Radio FINISHED!");
                }, 1500);
            }
        }
    }


    public String getSelectedName() {
        if(selectedRadio != null) {
            return selectedRadio.getName();
        }

        return "";
    }


    /**
     * Only the enabled flag of each Radio is reset. Nothing here asks the adapter to redraw.
     */
    public void clearSelections() {
        if(radios != null) {
            for(int i = 0; i < radios.size(); i++) {
                radios.get(i).setEnabled(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return radios.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int i) {
        RadioViewHolder holder = (RadioViewHolder) holder1;

        final Radio radio = radios.get(i);

        // Overrides the 1.3x size set in onCreateViewHolder, so a bound item is exactly itemWidth
        // by itemHeight.
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);

        holder.itemView.setLayoutParams(layoutParams);

        RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.error_placeholder_packshot_radio)
                        .error(R.drawable.error_placeholder_packshot_radio)
                        .dontAnimate();

        // A radio without an image falls back to fixed id and extension defaults, and the
        // placeholder covers a failed load.
        RequestBuilder<Drawable> builder = Glide.with(holder.itemView.getContext())
                        .load(ImageUrls.getImageUrl(
                                        radio.getImage() != null ? radio.getImage().realmGet$id() : 0,
                                        radio.getImage() != null ? radio.getImage().realmGet$extension() : ""));

        // Glide first shows a copy at 30% of the full size while the full image loads.
        builder.thumbnail(0.3f);

        // Both callbacks return false, so Glide still delivers the image or the error drawable to
        // the target as usual.
        builder.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });

        builder.apply(requestOptions);
        builder.into(holder.image);

        // The name label is always hidden in the carousel, and the check avoids a redundant
        // visibility change.
        if(holder.name.getVisibility() != View.GONE) {
            holder.name.setVisibility(View.GONE);
        }

        // Uses the holder's current adapter position rather than i. The listener removes itself on
        // its first layout pass. If the width is still 0 then, measured stays false and the next
        // bind of item 0 registers a new listener.
        if(!measured && holder.getAdapterPosition() == 0) {
            final View view = holder.itemView;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(view.getWidth() != 0) {
                        measured = true;
                        measureListener.onItemSizeChanged(view.getWidth());
                    }
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.radio_carousel_item, viewGroup, false);

        // Example: itemWidth 200 gives a 260-pixel-wide view at creation. Binding then resets it
        // to 200.
        itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (itemWidth * 1.3f), (int) (itemHeight * 1.3f)));
        return new RadioViewHolder(itemView);
    }


    public class RadioViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        View overlay;

        public RadioViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.iv_radio_image);
            name = (TextView) itemView.findViewById(R.id.tv_radio_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null) {
                        clickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }



    public void showOverlay(RadioViewHolder holder) {
        if(holder != null) {
            if(holder.overlay != null) {
                holder.overlay.setVisibility(View.VISIBLE);
            }
        }
    }


    public interface OnRadioClickListener {
        void onItemClick(View view, int position);
}
}
