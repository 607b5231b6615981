/*
 * Shows autocomplete suggestions in a RecyclerView and turns a row tap or the keyboard search
 * action into a search on the owning SearchFragment. Binding turns each {{ }} marker pair into
 * colored HTML. A tap sets the fragment's song id, an optional artist filter and the input text,
 * then searches with the title stripped of markers. The keyboard listener built in the constructor
 * is put back on the fragment's input on each bind and on each clear that removes rows.
 */
package app.search.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SearchFragment;

/**
 * Each suggestion is a list of [title, subtitle, songId]. Text inside {{ and }} is the matched
 * part, shown highlighted.
 */
public class AutoCompleteAdapter extends RecyclerView.Adapter {

    private ArrayList< ArrayList< String >> suggestions;
    private SearchFragment searchFragment;

    /**
     * Consumes the keyboard search action even when the text is too short to submit; any other
     * action returns false, so the input handles it itself.
     */
    TextView.OnEditorActionListener editorActionListener;

    public AutoCompleteAdapter( ArrayList< ArrayList< String >> suggestions, SearchFragment searchFragment ) {
        this.suggestions = suggestions;
        this.searchFragment = searchFragment;

        editorActionListener = ( textView, actionId, event ) -> {
            if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                // Together the three tests need at least two characters after trimming; " a " has
                // length 3 but trims to "a", so it is not submitted.
                if((!searchFragment.getSearchInput().getText().toString().trim().equals("")) && (searchFragment.getSearchInput().getText().toString().length())>= 2
                        && searchFragment.getSearchInput().getText().toString().trim().length() > 1){
                    submitSuggestion();
                }
                return true;
            }
            return false;
        };
    }

    /**
     * Reads suggestions through the fragment's current adapter rather than this instance. The
     * search itself always uses the raw input text; the first suggestion only becomes the pending
     * query.
     */
    private void submitSuggestion() {

        if( searchFragment.getAutoCompleteAdapter() != null && searchFragment.getAutoCompleteAdapter().suggestions != null &&
                searchFragment.getAutoCompleteAdapter().suggestions.size() > 0 && searchFragment.getAutoCompleteAdapter().suggestions.get( 0 ) != null &&
                searchFragment.getAutoCompleteAdapter().suggestions.get( 0 ).size() > 0 ) {
            // first suggestion without its highlight markers
            String searchQuery = searchFragment.getAutoCompleteAdapter().suggestions.get( 0 ).get( 0 );

            // For example "{{Bea}}tles" becomes "Beatles".
            searchQuery = searchQuery.replace( "{{", "" );
            searchQuery = searchQuery.replace( "}}", "" );
            searchFragment.setPendingQuery( searchQuery );
        }
        // Runs even when no pending query was set, so an empty suggestion list still searches the
        // typed text.
        String searchQuery = searchFragment.getSearchInput().getText().toString();
        searchFragment.startSearch( searchQuery );
        searchFragment.getSearchInput().clearFocus();
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the old count; an
        // empty list notifies nothing and leaves the listener as it is.
        final int size = suggestions.size();
        if( size > 0 ) {
            suggestions.clear();
            notifyItemRangeRemoved( 0, size );
            searchFragment.getSearchInput().setOnEditorActionListener( editorActionListener );
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // The inflated root is cast to ViewGroup, so item_autocomplete_row must have a ViewGroup
        // root or this throws ClassCastException.
        final View view = (ViewGroup) LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_autocomplete_row, parent, false );
        return new SuggestionViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        if( holder instanceof SuggestionViewHolder ) {
            SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
            final ArrayList<String > suggestion = suggestions.get( position );
            final String title = suggestion.get( 0 );
            String subtitle = suggestion.get( 1 );
            final String songId = suggestion.get( 2 );
            String formattedSubtitle = "";
            // The subtitle is shown only when songId parses to non-zero and the subtitle is
            // non-empty. A songId that is not an integer throws here.
            if((Integer.parseInt( songId ) != 0) && subtitle!= null && (!subtitle.equals(""))){
                if( subtitle.contains( "{{" ) )
                    subtitle = subtitle.replace( "{{", "<font color=\"#bb24ad\">" );
                if( subtitle.contains( "}}" ) )
                    subtitle = subtitle.replace( "}}", "</font>" );
                // For example "by {{Ad}}ele" becomes "<i>by <font ...>Ad</font>ele</i>", shown in
                // italics with the match colored.
                subtitle = "<i>" + subtitle + "</i>";
                formattedSubtitle = subtitle;
            }else{
                formattedSubtitle = "";
            }
            String baseTitle = title;
            if(baseTitle!= null && (!baseTitle.equals(""))){
                if( baseTitle.contains( "{{" ) )
                    baseTitle = baseTitle.replace( "{{", "<font color=\"#bb24ad\">" );
                if( baseTitle.contains( "}}" ) )
                    baseTitle = baseTitle.replace( "}}", "</font>" );
            }
            final String rowTitle = baseTitle + " " + formattedSubtitle;

            suggestionViewHolder.suggestionText.setText( Html.fromHtml( rowTitle ) );

            // Captured after formatting, so it is null or empty only when the original subtitle
            // was; the tap then applies the same test as the display and sets the artist filter
            // only on rows that show a subtitle.
            final String rawSubtitle = subtitle;
            suggestionViewHolder.suggestionText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    if(rawSubtitle!=null && !rawSubtitle.equals("") && !( Integer.parseInt( songId ) == 0 )) {
                        searchFragment.setArtistFilter( songId );
                    }
                    searchFragment.setSuggestionSongId( Integer.valueOf( songId ) );
                    searchFragment.getSearchInput().clearFocus();
                    // The suppress-reset flag is raised before the input text is replaced below,
                    // so it is already set when that text change happens.
                    searchFragment.setSuppressReset( true );

                    // The input receives the row's rendered plain text, title and subtitle with no
                    // markers or tags, while the search below uses only the title.
                    searchFragment.getSearchInput().setText( suggestionViewHolder.suggestionText.getText().toString() );
                    searchFragment.getSearchInput().clearFocus();

                    // The query is the title alone without markers; "{{Qu}}een" is searched as
                    // "Queen".
                    String searchQuery = title;
                    searchQuery = searchQuery.replace("{{", "");
                    searchQuery = searchQuery.replace("}}", "");
                    searchFragment.startSearch( searchQuery );
                }
            });

            searchFragment.getSearchInput().setOnEditorActionListener( editorActionListener );
        }
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        TextView suggestionText;

        public SuggestionViewHolder( View view ) {
            super( view );
            suggestionText = view.findViewById( R.id.suggestion_row );
        }
    }
}
