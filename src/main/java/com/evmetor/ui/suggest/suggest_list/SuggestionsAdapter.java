/*
 * Binds suggestion items to cards in the recycler, reading the item list through the presenter's
 * data source on every count and bind rather than keeping its own copy. Each card's clicks go to
 * the listener, which the fragment forwards to the presenter. The save button acts as save or
 * open, depending on whether the item has a library uri. The fragment calls the two update methods
 * to patch library links after other screens return, and then only the changed positions are
 * rebound.
 */
package com.evmetor.ui.suggest.suggest_list;

import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.UIUtils;

public class SuggestionsAdapter
        extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {
    private final SuggestPresenter.SuggestAdapterDataSource dataSource;

    private SuggestionsAdapterListener listener;

    public SuggestionsAdapter(SuggestPresenter.SuggestAdapterDataSource dataSource){
        super();

        this.dataSource = dataSource;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final SuggestionViewHolder viewHolder;

        // Only view type 0 exists, since getItemViewType always returns 0; any other type throws.
        switch(viewType) {
            case 0:
                viewHolder = SuggestionViewHolder.create(viewGroup, listener);
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of suggestTypeFace " + viewType);
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // Counted live from the data source, so the count changes as soon as the presenter's list
        // does.
        return dataSource.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        SuggestItem item = dataSource.getItems().get(position);
        holder.bind(item);
        // Each item reports being shown only once. The flag is stored on the item, so rebinding or
        // scrolling back does not report it again, and a restored item keeps it. Requires
        // setListener to have been called first.
        if (!item.isFeedbackSent()) {
            listener.onSuggestItemShown(item.getSuggestion().trace);
            item.setFeedbackSent(true);
        }
    }

    public void setListener(SuggestionsAdapterListener listener) {
        this.listener = listener;
    }

    public interface SuggestionsAdapterListener {
        void onGetFullTextClicked(SuggestItem suggestedItem);
        void onAddToLibraryClicked(SuggestItem suggestedItem);
        void onOpenInLibraryClicked(SuggestItem suggestedItem);
        void onSuggestItemShown(String suggestTrace);
        void onClickSuggestItem(SuggestItem si);
    }

    /**
     * Compares uris by string. Every item whose library uri equals docUri has it cleared, so its
     * card returns to the save state, and items with no uri are rebound as well. All matches are
     * handled, not just the first.
     */
    public void updateItemUriState(Uri docUri) {
        for (int i = 0; i < dataSource.getItems().size(); ++i) {
            if (dataSource.getItems().get(i).getUserLibraryUri() == null ||
                    docUri.toString().equals(dataSource.getItems().get(i).getUserLibraryUri().toString())) {
                dataSource.getItems().get(i).setUserLibraryUri(null);
                notifyItemChanged(i);
            }
        }
    }

    public void updateItemDocLocationState(SuggestItem si) { // copies the library uri onto the listed item with the same catalog document id
        // Only the first matching item is updated, and list items with a null catalog id are
        // skipped.
        for (int i = 0; i < dataSource.getItems().size(); ++i) {
            if (dataSource.getItems().get(i).getSuggestion().catalogDocument.id != null &&
                    si.getSuggestion().catalogDocument.id.equals(dataSource.getItems().get(i).getSuggestion().catalogDocument.id)) {
                dataSource.getItems().get(i).setUserLibraryUri(si.getUserLibraryUri());
                notifyItemChanged(i);
                break;
            }
        }
    }

    static class SuggestionViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        /**
         * Received from the adapter at creation, so a later setListener call does not reach
         * existing holders.
         */
        private final SuggestionsAdapterListener listener;
        private final View detailsLayout;
        private final TextView titleView;
        private final TextView authorView;
        private final TextView sourceAndYearView;
        private final TextView openInBrowserView;
        private final TextView saveToLibraryView;
        private final View progressBar;

        /**
         * The item last bound, which onClick uses to know which suggestion was tapped.
         */
        private SuggestItem item;

        public static SuggestionViewHolder create(ViewGroup parent, SuggestionsAdapterListener listener) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_document_suggestion, parent, false);
            return new SuggestionViewHolder(itemView, listener);
        }


        public SuggestionViewHolder(View itemView, SuggestionsAdapterListener listener) {
            super(itemView);

            this.listener = listener;

            detailsLayout = itemView.findViewById(R.id.itemDetailsPercentRelativeLayout);
            detailsLayout.setOnClickListener(this);

            titleView = itemView.findViewById(R.id.docTitle);
            authorView = itemView.findViewById(R.id.docAuthor);
            sourceAndYearView = itemView.findViewById(R.id.docSourceAndYear);
            openInBrowserView = itemView.findViewById(R.id.openInBrowserTextView);
            saveToLibraryView = itemView.findViewById(R.id.saveToLibraryTextView);
            saveToLibraryView.setOnClickListener(this);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

        /**
         * Every view is reset on each bind because holders are reused across positions.
         */
        public void bind(SuggestItem suggestedItem) {
            this.item = suggestedItem;
            titleView.setText(suggestedItem.getSuggestion().catalogDocument.title);
            authorView.setText(
                    UIUtils.formatAuthorsString(this.authorView.getContext().getResources(),
                            suggestedItem.getSuggestion().catalogDocument.authors, 8));
            sourceAndYearView.setText(suggestedItem.getSuggestion().catalogDocument.source
                    + " " + suggestedItem.getSuggestion().catalogDocument.year);

            // The browser link shows only when the identifiers map has a doi key.
            openInBrowserView.setVisibility(suggestedItem.getSuggestion().catalogDocument.identifiers.containsKey("doi")
                    ? View.VISIBLE : View.GONE
            );
            openInBrowserView.setText(getDoiUrl(suggestedItem));
            openInBrowserView.setOnClickListener(this);

            // While a copy runs, the save button is hidden but keeps its space and the progress
            // bar shows in its place; when the copy ends they swap back.
            saveToLibraryView.setVisibility(suggestedItem.isAddedToLibraryChanging()
                    ? View.INVISIBLE : View.VISIBLE);

            // A library uri switches the button to a tick icon and open text; without one it shows
            // an add icon and save text.
            int drawable = suggestedItem.getUserLibraryUri() != null
                    ? R.drawable.ic_feed_tick : R.drawable.ic_feed_add;
            saveToLibraryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);

            String text = suggestedItem.getUserLibraryUri() != null
                    ? saveToLibraryView.getResources().getString(R.string.open_document)
                    : saveToLibraryView.getResources().getString(R.string.feed_save_to_library);
            saveToLibraryView.setText(text);
            openInBrowserView.setVisibility(suggestedItem.getSuggestion().catalogDocument.identifiers.containsKey("doi") ? View.VISIBLE : View.GONE);

            progressBar.setVisibility(suggestedItem.isAddedToLibraryChanging()
                    ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Returns an empty string when the doi is missing or empty; otherwise returns the doi
         * appended as one encoded path segment to the resolver base.
         */
        private String getDoiUrl(SuggestItem suggestedItem) {
            String doi = suggestedItem.getSuggestion().catalogDocument.identifiers.get("doi");

            String uri = "";

            if (!TextUtils.isEmpty(doi)) {
                uri = Uri.parse("http://dx.doi.org")
                        .buildUpon()
                        .appendPath(doi)
                        .build()
                        .toString();
            }

            return uri;
        }

        @Override
        public void onClick(View view) {
            // Without a listener, clicks do nothing.
            if (listener != null) {
                switch (view.getId()) {
                    case R.id.itemDetailsPercentRelativeLayout:
                        listener.onClickSuggestItem(item);
                        break;
                    case R.id.openInBrowserTextView:
                        listener.onGetFullTextClicked(item);
                        break;
                    case R.id.saveToLibraryTextView:
                        // The same view saves or opens: no library uri means the item is not yet
                        // saved.
                        if (item.getUserLibraryUri() == null) {
                            listener.onAddToLibraryClicked(item);
                        } else {
                            listener.onOpenInLibraryClicked(item);
                        }
                        break;
                    default:
                        // Only the three views given this click listener can reach the switch, so
                        // any other id throws.
                        throw new IllegalArgumentException();
                }
            }
        }
    }
}
