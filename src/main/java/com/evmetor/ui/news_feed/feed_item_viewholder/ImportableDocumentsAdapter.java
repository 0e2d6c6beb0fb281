/*
 * Displays up to a fixed number of recommended documents in a RecyclerView. Each row shows the
 * title, authors, source and year, an optional link, a library button and an optional share
 * button. setItems replaces the list and triggers a full rebind. Each DocumentViewHolder then
 * reads the attachable's library status and share status to decide what its buttons show. Clicks
 * are routed to the Listener, but library and share actions fire only in the states whose button
 * label invites them, so rows in transitional states ignore taps. The listener may stay null,
 * because every call through it is guarded.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.util.UIUtils;

import java.util.List;

/**
 * An adapter for Android recycler view to display documents recommended from a feed item.
 */
public class ImportableDocumentsAdapter extends RecyclerView.Adapter<ImportableDocumentsAdapter.DocumentViewHolder> {

    /**
     * Null until setListener is called; until then rows bind and take clicks without reporting
     * anything.
     */
    private Listener listener;

    /**
     * Host callbacks; position is the adapter position captured when the row was last bound.
     */
    interface Listener {
        void onOpenInLibraryClicked(Attachable attachable);
        void onAddToLibraryClicked(Attachable attachable, int position);
        void onResolveDocumentUri(Attachable attachable);
        public void onOpenInBrowserClicked(Attachable attachable, int position);
        public void onShareDocumentClicked(Attachable attachable);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * When false, the share group is removed from the layout (GONE) instead of being switched by
     * status.
     */
    private final boolean shareEnabled;
    private final boolean showLibraryActions;
    private List<Attachable> items;
    /**
     * Upper bound on rows; items beyond it stay in the list but are never bound.
     */
    private final int maxItems;

    public ImportableDocumentsAdapter(boolean shareEnabled, boolean showLibraryActions, int maxItems) {
        this.shareEnabled = shareEnabled;
        this.showLibraryActions = showLibraryActions;
        this.maxItems = maxItems;
    }

    public final void setItems(List<Attachable> items) {
        // Only the reference is kept, so later changes to the caller's list show up only after
        // another setItems or notify call.
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // Worked example: five items with maxItems 2 give 2 rows. A null list gives 0, which also
        // keeps onBindViewHolder from ever touching it.
        return items == null ? 0 : Math.min(maxItems, items.size());
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_news_feed_sub_item_recommended_doc, parent, false);
        return new DocumentViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(DocumentViewHolder viewHolder, int position) {
        // position is always below getItemCount, so it stays within both maxItems and the list
        // size.
        viewHolder.bindItem(items.get(position), position);
    }

    /**
     * Holds one row's views, plus the attachable and position last bound, which the click handlers
     * read when a tap arrives.
     */
    class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView authorView;
        final TextView sourceYearView;
        final TextView openInBrowserView;
        final View addToLibraryGroup;
        final TextView saveToLibraryView;
        final View addToLibraryProgress;
        final ViewGroup shareGroup;
        final TextView shareView;
        final View shareProgress;

        private Attachable attachable;
        private int position;

        DocumentViewHolder(ViewGroup itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.docTitle);
            authorView = itemView.findViewById(R.id.docAuthor);
            sourceYearView = itemView.findViewById(R.id.docSourceAndYear);
            openInBrowserView = itemView.findViewById(R.id.openInBrowserTextView);
            addToLibraryGroup = itemView.findViewById(R.id.addOpenToLibraryViewGroup);
            // The save and share views are looked up inside their own groups, so those groups must
            // contain these ids.
            saveToLibraryView = addToLibraryGroup.findViewById(R.id.saveToLibraryTextView);
            addToLibraryProgress = addToLibraryGroup.findViewById(R.id.addToLibraryBtnProgressBar);
            shareGroup = itemView.findViewById(R.id.shareViewGroup);
            shareView = shareGroup.findViewById(R.id.shareTextView);
            shareProgress = shareGroup.findViewById(R.id.shareProgressBar);
        }

        /**
         * Stores the attachable and position before binding, so that every click handler,
         * including the browser link listener, reports the row's current data.
         */
        private void bindItem(Attachable attachable, int position) {
            this.attachable = attachable;
            this.position = position;
            bindDocumentDetails(attachable.getRecommendedDocument());
            bindLibraryStatus(attachable);
            bindShareStatus(attachable);
            bindOpenInBrowserVisibility(attachable.getRecommendedDocument());
        }

        private void bindDocumentDetails(RecommendedDocument recommendedDocument) {
            // A missing document clears the text left from a previous row but still wires the save
            // and share clicks, so library and share handling keep working.
            if (recommendedDocument == null) {
                Log.e("doc", "bindDocDetails " + recommendedDocument);
                titleView.setText(null);
                authorView.setText(null);
                sourceYearView.setText(null);
                saveToLibraryView.setOnClickListener(this);
                shareView.setOnClickListener(this);
                return;
            }
            titleView.setText(recommendedDocument.title);
            Resources resources = authorView.getContext().getResources();
            String authors = UIUtils.formatAuthorsString(resources, recommendedDocument.authors, 8);
            authorView.setText(authors);
            StringBuilder yearSourceString = new StringBuilder();
            // For example, source "Acta" with a positive year gives "Acta (year)", and a source
            // alone gives "Acta " with a trailing space. A null, zero or negative year is left
            // out.
            if (!TextUtils.isEmpty(recommendedDocument.source)) {
                yearSourceString.append(recommendedDocument.source).append(" ");
            }
            if (recommendedDocument.year != null && recommendedDocument.year > 0) {
                yearSourceString.append("(").append(recommendedDocument.year).append(")");
            }
            sourceYearView.setText(yearSourceString.toString());
            String openInBrowser = recommendedDocument.link;
            // The browser listener is set only when a link exists. bindOpenInBrowserVisibility
            // hides the view when there is no link, and an invisible view receives no taps, so a
            // stale listener from a previous row is not reachable.
            if (!TextUtils.isEmpty(openInBrowser)) {
                openInBrowserView.setText(openInBrowser);
                openInBrowserView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onOpenInBrowserClicked(attachable, position);
                        }
                    }
                });
            }
            saveToLibraryView.setOnClickListener(this);
            shareView.setOnClickListener(this);
        }

        private void bindLibraryStatus(final Attachable attachable) {
            switch (attachable.getDocumentInUserLibraryStatus()) {
                // An unresolved status hides the library button but keeps its space (INVISIBLE)
                // and asks the host to resolve it. The request repeats on every bind for as long
                // as the status stays UNKNOWN.
                case UNKNOWN:
                    addToLibraryGroup.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.onResolveDocumentUri(attachable);
                    }
                    break;
                case BEING_RESOLVED:
                    addToLibraryGroup.setVisibility(View.INVISIBLE);
                    break;
                case CHANGING:
                    // While the library status is changing, the progress bar takes the label's
                    // place in the same slot.
                    addToLibraryGroup.setVisibility(View.VISIBLE);
                    saveToLibraryView.setVisibility(View.INVISIBLE);
                    addToLibraryProgress.setVisibility(View.VISIBLE);
                    break;
                case ABSENT:
                    // The same label acts as save for ABSENT and as open for PRESENT; addToLibrary
                    // picks the action from this same status.
                    addToLibraryGroup.setVisibility(View.VISIBLE);
                    saveToLibraryView.setVisibility(View.VISIBLE);
                    addToLibraryProgress.setVisibility(View.INVISIBLE);
                    saveToLibraryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_feed_add, 0);
                    saveToLibraryView.setText(R.string.feed_save_to_library);
                    break;
                case PRESENT:
                    addToLibraryGroup.setVisibility(View.VISIBLE);
                    saveToLibraryView.setVisibility(View.VISIBLE);
                    addToLibraryProgress.setVisibility(View.INVISIBLE);
                    saveToLibraryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_feed_tick, 0);
                    saveToLibraryView.setText(R.string.open_document);
                    break;
            }
        }

        private void bindShareStatus(Attachable attachable) {
            if (shareEnabled) {
                shareGroup.setVisibility(View.VISIBLE);
                switch (attachable.getDocumentShareStatus()) {
                    // UNKNOWN hides both the label and the progress bar, while the group itself
                    // stays visible.
                    case UNKNOWN:
                        shareView.setVisibility(View.INVISIBLE);
                        shareProgress.setVisibility(View.INVISIBLE);
                        break;
                    case NOT_DONE:
                        // Re-enabling is needed because a recycled row may have been disabled
                        // while it showed DONE.
                        shareView.setEnabled(true);
                        shareView.setVisibility(View.VISIBLE);
                        shareView.setTextColor(shareView.getContext().getResources().getColor(R.color.feed_color_elsevier));
                        shareView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_feed_share, 0);
                        shareView.setText(R.string.news_feed_share);
                        shareProgress.setVisibility(View.INVISIBLE);
                        break;
                    case DONE:
                        // A shared document is disabled and greyed out. shareDocument also ignores
                        // every state other than NOT_DONE.
                        shareView.setEnabled(false);
                        shareView.setTextColor(shareView.getContext().getResources().getColor(R.color.feed_color_greyish));
                        shareView.setVisibility(View.VISIBLE);
                        shareView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_feed_tick_disabled, 0);
                        shareView.setText(R.string.news_feed_shared);
                        shareProgress.setVisibility(View.INVISIBLE);
                        break;
                    case CHANGING:
                        shareView.setVisibility(View.INVISIBLE);
                        shareProgress.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                shareGroup.setVisibility(View.GONE);
            }
        }

        private void bindOpenInBrowserVisibility(RecommendedDocument recommendedDocument) {
            if(recommendedDocument == null || TextUtils.isEmpty(recommendedDocument.link)) {
                // INVISIBLE rather than GONE keeps the row height the same whether or not a link
                // exists.
                openInBrowserView.setVisibility(View.INVISIBLE);
            } else {
                openInBrowserView.setVisibility(View.VISIBLE);
            }
        }

        /*
         * View.OnClickListener
         */
        @Override
        public void onClick(View v) {
            // Dispatches by view id. In practice the browser link uses its own listener set in
            // bindDocumentDetails.
            switch (v.getId()) {
                case R.id.saveToLibraryTextView:
                    addToLibrary(attachable);
                    break;
                case R.id.openInBrowserTextView:
                    if (listener != null) {
                        listener.onOpenInBrowserClicked(attachable, position);
                    }
                    break;
                case R.id.shareTextView:
                    shareDocument(attachable);
                    break;
            }
        }

        private void shareDocument(Attachable attachable) {
            // Only NOT_DONE triggers a share; taps in UNKNOWN, DONE and CHANGING do nothing.
            switch (attachable.getDocumentShareStatus()) {
                case NOT_DONE:
                    if (listener != null) {
                        listener.onShareDocumentClicked(attachable);
                    }
                    break;
            }
        }

        /**
         * Performs 'add to library' or 'open in library' action which depends on the stored user library document status (absent or present).
         */
        private void addToLibrary(Attachable attachable) {
            // UNKNOWN, BEING_RESOLVED and CHANGING match no case, so a tap while the status is
            // being resolved or an add is running does nothing.
            switch (attachable.getDocumentInUserLibraryStatus()) {
                case ABSENT:
                    if (listener != null) {
                        listener.onAddToLibraryClicked(attachable, position);
                    }
                    break;
                case PRESENT:
                    if (listener != null) {
                        listener.onOpenInLibraryClicked(attachable);
                    }
                    break;
            }
        }
    }
}
