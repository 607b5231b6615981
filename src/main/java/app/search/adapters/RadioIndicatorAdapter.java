/*
 * Shows a strip of station names beside the carousel, truncating long names. A name is drawn at
 * full opacity when its station matches the selected or playing radio by id, and at reduced
 * opacity otherwise. Callers set the selected and playing radios and must rebind for the change to
 * appear. The first time item 0 lays out with a nonzero width, that width is reported once to the
 * MeasureInterface.
 */
package app.search.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Radio;
import uk.co.calnorel.nowmusicplusandroid.utils.MeasureInterface;

public class RadioIndicatorAdapter extends RecyclerView.Adapter<RadioIndicatorAdapter.IndicatorViewHolder> {

    private List<Radio> radios;

    private MeasureInterface measureListener;

    /**
     * Set once a nonzero width has been reported, after which no further layout listeners are
     * added.
     */
    private boolean loaded = false;

    /**
     * Both are compared by id in onBindViewHolder. Either may be null.
     */
    private Radio selectedRadio, playingRadio;


    public RadioIndicatorAdapter(List<Radio> radios, MeasureInterface measureListener) {
        this.radios = radios;
        this.measureListener = measureListener;
    }

    @Override
    public IndicatorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.radio_indicator_item, viewGroup, false);

        return new IndicatorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(IndicatorViewHolder indicatorViewHolder, int i) {
        Radio radio = radios.get(i);

        // Names over 12 characters keep their first 10 characters plus an ellipsis. A 15-character
        // name is shown as 13 characters, while a 12-character name is shown unchanged.
        if(radio.getName() != null && radio.getName().length() > 12) {
            StringBuilder builder = new StringBuilder();
            builder = builder.append(radio.getName(), 0, 10).append("...");
            indicatorViewHolder.nameView.setText(builder);
        } else {
            indicatorViewHolder.nameView.setText(radio.getName());
        }
        // The dim alpha is set on every bind because holders are recycled and may still carry full
        // opacity from another item.
        indicatorViewHolder.nameView.setAlpha(0.6f);

        // Highlighting does not tell selected from playing. Either match gives full opacity.
        if(selectedRadio != null && selectedRadio.getId() == radio.getId()) {
            indicatorViewHolder.nameView.setAlpha(1f);
        } else if (playingRadio != null && playingRadio.getId() == radio.getId()) {
            indicatorViewHolder.nameView.setAlpha(1f);
        }

        // The listener removes itself after one layout pass. If the width was 0 then, loaded stays
        // false and a later bind of item 0 tries again.
        if(!loaded && indicatorViewHolder.getAdapterPosition() == 0) {
            final View view = indicatorViewHolder.itemView;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(view.getWidth() != 0) {
                        loaded = true;
                        measureListener.onItemSizeChanged(view.getWidth());
                    }
                }
            });
        }
    }


    /**
     * Only stores the radio. The adapter must be rebound or notified for the highlight to change.
     */
    public void setPlayingRadio(Radio radio) {
        this.playingRadio = radio;
    }


    public void setSelectedRadio(Radio radio) {
        this.selectedRadio = radio;
    }


    @Override
    public int getItemCount() {
        return radios.size();
    }


    protected class IndicatorViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public IndicatorViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_radio_name);
        }
    }
}
