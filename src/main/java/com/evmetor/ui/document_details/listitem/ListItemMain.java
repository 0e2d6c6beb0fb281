/*
 * Top row for a document: the title parsed from HTML, then authors, journal and one details line
 * made of year, volume, issue and pages. Each optional line is hidden with GONE when empty, so the
 * row shrinks instead of leaving a blank line. The divider is shown or made invisible according to
 * showDivider.
 */
package com.evmetor.ui.document_details.listitem;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.UIUtils;

import java.util.List;

/**
 * Single item list view displaying:
 *
 * Document's title
 * Document's authors
 * Document's journal
 * Details line: Year, Volume, Issue, Pages
 */
public class ListItemMain implements ListItem {
    private final String label;
    private final String title;
    private final List authors;
    private final String journal;
    private final Integer year;
    private final String volume;
    private final String pages;
    private final String issue;
    private final boolean showDivider;

    /**
     * The parameter order puts year before journal and pages before issue, which differs from the
     * field list.
     */
    public ListItemMain(String label, String title, List authors, Integer year, String journal, String volume, String pages, String issue, boolean showDivider) {
        this.label = label;
        this.title = title;
        this.authors = authors;
        this.year = year;
        this.journal = journal;
        this.volume = volume;
        this.pages = pages;
        this.issue = issue;
        this.showDivider = showDivider;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_single_long, null, false);
        }
        bindView(convertView);

        return convertView;
    }

    private void bindView(View convertView) {
        TextView titleTextView = (TextView) convertView.findViewById(R.id.document_item_title);
        TextView authorTextView = (TextView) convertView.findViewById(R.id.document_item_authors);
        TextView journalTextView = (TextView) convertView.findViewById(R.id.document_item_journal);
        TextView detailsTextView = (TextView) convertView.findViewById(R.id.document_item_details);
        View dividerView = convertView.findViewById(R.id.document_item_divider);

        // Parsed as HTML so that markup in the title renders as styling instead of raw tags.
        titleTextView.setText(Html.fromHtml(this.title));

        String authorString = UIUtils.formatAuthorsString(convertView.getResources(), this.authors, 8);
        // An empty formatted author string hides the line instead of showing it blank.
        if (!TextUtils.isEmpty(authorString)) {
            authorTextView.setVisibility(View.VISIBLE);
            authorTextView.setText(authorString.toString());
        } else {
            authorTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.journal)) {
            journalTextView.setVisibility(View.VISIBLE);
            journalTextView.setText(this.journal);
        } else {
            journalTextView.setVisibility(View.GONE);
        }

        // build the details line
        String volumeString = TextUtils.isEmpty(this.volume) ? "" : "vol. " + this.volume;
        // Each part is empty when its source is empty, and decorated otherwise.
        String issueString = TextUtils.isEmpty(this.issue) ? "" : "(" + this.issue +")";
        String pagesString = TextUtils.isEmpty(this.pages) ? "" : "pp. " + this.pages;
        String yearString = this.year != null ? String.valueOf(this.year) : "";

        // Each non-empty part except pages gets a trailing space and empty parts add nothing, so
        // no spaces are doubled: volume 12, issue 3, pages 45-67 and no year give "vol. 12 (3) pp.
        // 45-67"; an issue of 3 alone gives "(3) " with a trailing space.
        String detailsString =
                (yearString.isEmpty() ? yearString : yearString + " ") +
                (volumeString.isEmpty() ? volumeString : volumeString + " ") +
                (issueString.isEmpty() ? issueString : issueString + " ") +
                pagesString;

        // When all four parts are empty the string is empty and the line is hidden.
        if (!TextUtils.isEmpty(detailsString)) {
            detailsTextView.setVisibility(View.VISIBLE);
            detailsTextView.setText(detailsString);
        } else {
            detailsTextView.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the divider's space, so the row's height does not
        // depend on showDivider.
        dividerView.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.MAIN;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
