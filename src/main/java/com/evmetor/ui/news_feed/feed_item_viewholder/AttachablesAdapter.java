/*
 * Shows a feed item's attachables as RecyclerView rows, capped at maxItems, with each row
 * switching between a document card and plain text. setItems supplies the list and redraws it.
 * Every bind reads the attachable's library and share statuses, so a caller changes a status on
 * the Attachable and then calls updateNewsItem or setItems to redraw. Taps on a card's save, link
 * and share views go through AttachableViewHolder.onClick to the Listener. The Listener is also
 * asked to resolve a document whose library status is unknown, so set it before rows bind or those
 * requests are lost.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.CustomFontTextView;

import java.util.List;

/**
 * Used to display a {@link com.evmetor.ui.news_feed.feed_item.FeedItem}'s attachable list.
 */
public class AttachablesAdapter extends RecyclerView.Adapter<AttachablesAdapter.AttachableViewHolder> {
    /**
     * When false, every row hides its share group entirely.
     */
    private final boolean shareEnabled;
    private final boolean fullTextEnabled;
    /**
     * Upper bound on visible rows: with maxItems 3 and five items, getItemCount returns 3 and the
     * last two items are never bound.
     */
    private final int maxItems;
    /**
     * Held by reference; a null list shows zero rows.
     */
    private List<Attachable> items;
    private Listener listener;

    public AttachablesAdapter(boolean shareEnabled, boolean fullTextEnabled, int maxItems) {
        this.shareEnabled = shareEnabled;
        this.fullTextEnabled = fullTextEnabled;
        this.maxItems = maxItems;
    }

    final public void setItems(List<Attachable> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    final public int getItemCount() {
        return items == null ? 0 : Math.min(maxItems, items.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal keeps recycled holders within one attachable type, although
        // onCreateViewHolder inflates the same layout for every type and bind picks the child of
        // the view switcher.
        return items.get(position).getType().ordinal();
    }

    @Override
    public AttachableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup includeView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_news_feed_sub_item_attachable, parent, false);

        return new AttachableViewHolder(includeView);
    }

    @Override
    final public void onBindViewHolder(AttachableViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    /**
     * Scans the whole list, not just the capped rows. When no document exists it falls back to 0,
     * so the offsets computed in the click handlers then equal the raw adapter position.
     */
    private int findFirstDocumentIndex() {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getType() == Attachable.Type.DOCUMENT)
                return i;

        return 0;
    }

    /**
     * Redraws every row so that each holder re-reads its attachable's current library and share
     * statuses.
     */
    public void updateNewsItem(FeedItem feedItem) {
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for row actions; the positions passed to the add-to-library and full-text
     * callbacks are counted from the first document, not from the start of the adapter.
     */
    public interface Listener {
        void onOpenInLibraryClicked(Attachable attachable);
        void onAddToLibraryClicked(Attachable attachable, int position);
        void onResolveDocumentUri(Attachable attachable);
        void onGetFullTextClicked(Attachable attachable, int position);
        void onShareDocumentClicked(Attachable attachable);
    }

    class AttachableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView = itemView.findViewById(R.id.docTitle);
        final TextView authorView = itemView.findViewById(R.id.docAuthor);
        final TextView sourceAndYearView = itemView.findViewById(R.id.docSourceAndYear);

        final TextView openInBrowserView = itemView.findViewById(R.id.openInBrowserTextView);
        final View addToLibraryGroup = itemView.findViewById(R.id.addOpenToLibraryViewGroup);
        final TextView saveToLibraryView = addToLibraryGroup.findViewById(R.id.saveToLibraryTextView);
        final View addToLibraryProgress = addToLibraryGroup.findViewById(R.id.addToLibraryBtnProgressBar);

        final ViewGroup shareGroup = itemView.findViewById(R.id.shareViewGroup);
        final TextView shareView = shareGroup.findViewById(R.id.shareTextView);
        final View shareProgress = shareGroup.findViewById(R.id.shareProgressBar);

        final ViewSwitcher viewSwitcher = itemView.findViewById(R.id.viewSwitcher);
        final CustomFontTextView textView = itemView.findViewById(R.id.textView);

        /**
         * Captured at bind time so onClick knows which attachable and row a tap belongs to.
         */
        private Attachable attachable;
        private int position;

        AttachableViewHolder(ViewGroup itemView) {
            super(itemView);
            // Lets links inside the plain-text child respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        void bind(Attachable attachable, int position) {
            this.attachable = attachable;
            this.position = position;

            // Child 0 of the view switcher is the document card and child 1 the plain text; each
            // bind must pick one because holders are recycled across rows of different content.
            if (attachable.getType() == Attachable.Type.DOCUMENT) {
                viewSwitcher.setDisplayedChild(0);

                bindDocumentDetails(attachable.getRecommendedDocument());
                bindLibraryStatus(attachable);
                bindShareStatus(attachable);
                bindOpenInBrowser(attachable.getRecommendedDocument());
            } else {
                viewSwitcher.setDisplayedChild(1);
                textView.setText(attachable.getText());
            }
        }

        private void bindDocumentDetails(RecommendedDocument doc) {
            titleView.setText(doc.title);
            // Authors are formatted by UIUtils with a limit argument of 8.
            authorView.setText(UIUtils.formatAuthorsString(authorView.getContext().getResources(), doc.authors, 8));

            // Builds "source (year)": source "Cell" with year 12 gives "Cell (12)", a null or
            // non-positive year leaves "Cell " with its trailing space, and an empty source with
            // year 12 gives "(12)".
            StringBuilder sourceYearStr = new StringBuilder();

            if (!TextUtils.isEmpty(doc.source)) {
                sourceYearStr.append(doc.source).append(" ");
            }

            if (doc.year != null && doc.year > 0) {
                sourceYearStr.append("(").append(doc.year).append(")");
            }

            sourceAndYearView.setText(sourceYearStr.toString());

            final String link = doc.link;
            // The click listener is attached only when a link exists; a recycled holder may keep
            // one from an earlier row, but bindOpenInBrowser hides the view when the link is
            // empty.
            if (!TextUtils.isEmpty(link)) {
                openInBrowserView.setText(link);
                openInBrowserView.setOnClickListener(this);
            }

            saveToLibraryView.setOnClickListener(this);
        }

        private void bindLibraryStatus(Attachable attachable) {
            // UNKNOWN and BEING_RESOLVED hide the whole group; CHANGING shows a progress bar in
            // place of the button; ABSENT and PRESENT show the button with an add or tick icon and
            // matching text.
            switch (attachable.getDocumentInUserLibraryStatus()) {
                case UNKNOWN:
                    addToLibraryGroup.setVisibility(View.INVISIBLE);
                    // The resolve request repeats on every bind for as long as the status stays
                    // UNKNOWN.
                    if (listener != null) {
                        listener.onResolveDocumentUri(attachable);
                    }
                    break;
                case BEING_RESOLVED:
                    addToLibraryGroup.setVisibility(View.INVISIBLE);
                    break;
                case CHANGING:
                    addToLibraryGroup.setVisibility(View.VISIBLE);
                    saveToLibraryView.setVisibility(View.INVISIBLE);
                    addToLibraryProgress.setVisibility(View.VISIBLE);
                    break;
                case ABSENT:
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
            if (!shareEnabled) {
                shareGroup.setVisibility(View.GONE);
                return;
            }

            shareGroup.setVisibility(View.VISIBLE);

            // The listener is set for every status, but onShareClicked acts only on NOT_DONE, so
            // taps in other states do nothing.
            shareView.setOnClickListener(this);
            switch (attachable.getDocumentShareStatus()) {
                // UNKNOWN hides both the button and the progress bar, leaving an empty share area.
                case UNKNOWN:
                    shareView.setVisibility(View.INVISIBLE);
                    shareProgress.setVisibility(View.INVISIBLE);
                    break;
                case NOT_DONE:
                    shareView.setEnabled(true);
                    shareView.setVisibility(View.VISIBLE);
                    shareView.setTextColor(shareView.getContext().getResources().getColor(R.color.feed_color_elsevier));
                    shareView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_feed_share, 0);
                    shareView.setText(R.string.news_feed_share);
                    shareProgress.setVisibility(View.INVISIBLE);
                    break;
                // DONE disables and greys the button, so a second share cannot be started from
                // this row.
                case DONE:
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
        }

        private void bindOpenInBrowser(RecommendedDocument doc) {
            if (TextUtils.isEmpty(doc.link)) {
                openInBrowserView.setVisibility(View.INVISIBLE);
            } else {
                openInBrowserView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.saveToLibraryTextView:
                    onSaveToLibraryClicked(attachable);
                    break;

                case R.id.openInBrowserTextView:
                    if (listener != null) {
                        // Converts the adapter position to an index among documents: with items
                        // text, text, doc, doc, tapping row 3 passes 3 - 2 = 1.
                        listener.onGetFullTextClicked(attachable, position - findFirstDocumentIndex());
                    }
                    break;

                case R.id.shareTextView:
                    onShareClicked(attachable);
                    break;
            }
        }

        private void onShareClicked(Attachable attachable) {
            switch (attachable.getDocumentShareStatus()) {
                case NOT_DONE:
                    if (listener != null) {
                        listener.onShareDocumentClicked(attachable);
                    }
                    break;
                default:
                    // do nothing!
                    break;
            }
        }

        /**
         * ABSENT asks to add the document and PRESENT asks to open it. UNKNOWN, BEING_RESOLVED and
         * CHANGING ignore the tap; in those states the group is hidden or the button is replaced
         * by a progress bar.
         */
        private void onSaveToLibraryClicked(Attachable attachable) {
            switch (attachable.getDocumentInUserLibraryStatus()) {
                case ABSENT:
                    if (listener != null) {
                        listener.onAddToLibraryClicked(attachable, position - findFirstDocumentIndex());
                    }
                    break;
                case PRESENT:
                    if (listener != null) {
                        listener.onOpenInLibraryClicked(attachable);
                    }
                    break;
                default:
                    // do nothing!
                    break;
            }
        }
    }
}
