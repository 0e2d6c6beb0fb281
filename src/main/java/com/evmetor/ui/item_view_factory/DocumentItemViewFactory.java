/*
 * Builds and fills list rows for documents, reusing recycled rows through a holder kept in each
 * row view's tag. getView inflates a row only when there is nothing to reuse, then bindItem writes
 * the title, authors, year, source and star state into the holder's views. The usable row width is
 * measured once in the constructor from the display width minus padding and star sizes. Each bind
 * compares that width with the measured source and year text to decide whether to cap the source
 * view's width.
 */
package com.evmetor.ui.item_view_factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.model.DocumentX;
import com.evmetor.util.UIUtils;

import java.util.List;

import unnamed.DocumentItemViewHolder;

public class DocumentItemViewFactory {

    private final LayoutInflater inflater;
    /**
     * Pixel width left for row text; it is computed once in the constructor and stays fixed for
     * the life of the factory.
     */
    private final int availableWidth;

    public DocumentItemViewFactory(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        availableWidth = computeAvailableWidth(context);
    }

    /**
     * A convertView must be a row made by createView, because its tag is cast straight to the
     * holder; a null convertView makes a new row.
     */
    public View getView(View convertView, ViewGroup parent, DocumentX document) {
        View rowView;

        if (convertView == null) {
            rowView = createView(parent);
        } else {
            rowView = convertView;
        }

        bindItem((DocumentItemViewHolder) rowView.getTag(), parent.getResources(), document);

        return rowView;
    }

    private void bindItem(DocumentItemViewHolder holder, Resources resources, DocumentX document) {

        // The title is parsed as HTML, so markup in it is rendered as styled text rather than
        // shown literally.
        DocumentItemViewHolder.getTitle(holder).setText(Html.fromHtml(document.getTitle()));
        bindAuthors(holder, document, resources);

        Integer year = document.getYear();
        // A null or zero year gives an empty string, which hides the year view further down; 2015
        // gives "(2015)".
        String yearString = (year == null || year == 0 ? "" : "(" + year + ")");
        DocumentItemViewHolder.getYear(holder).setText(yearString);

        String source = document.getSource();
        if (source == null) {
            source = "";
        }
        DocumentItemViewHolder.getSource(holder).setText(source);

        // Limit the source width so that it doesn't overlap the year
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) DocumentItemViewHolder.getSource(holder)
                .getLayoutParams();
        // The width is measured with the text from buildSourceLine plus yearString, not with the
        // raw source text shown in the view.
        int titleWidth = computeTitleWidth(availableWidth, DocumentItemViewHolder.getSource(holder), DocumentItemViewHolder.getYear(holder)
                , buildSourceLine(document), yearString);
        // These are the source view's own params; a capped width or WRAP_CONTENT is set on each
        // bind, so a recycled row drops any cap left from a previous document.
        titleLayoutParams.width = titleWidth;
        DocumentItemViewHolder.getSource(holder).setLayoutParams(titleLayoutParams);

        if (yearString.isEmpty()) {
            DocumentItemViewHolder.getYear(holder).setVisibility(View.GONE);
        } else {
            DocumentItemViewHolder.getYear(holder).setVisibility(View.VISIBLE);
        }

        if (source.isEmpty()) {
            DocumentItemViewHolder.getSource(holder).setVisibility(View.GONE);
        } else {
            DocumentItemViewHolder.getSource(holder).setVisibility(View.VISIBLE);

            // Overwrites the year text set above with a leading space so it stands apart from the
            // source; with no source the year keeps no space.
            DocumentItemViewHolder.getYear(holder).setText(" "+yearString);

        }

        // INVISIBLE rather than GONE keeps the star's space in the layout, so rows line up whether
        // or not they are starred.
        DocumentItemViewHolder.getStarIcon(holder).setVisibility(document.isStarred() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hides the authors view when the list is null or formats to an empty string, so a recycled
     * row never shows the previous document's authors.
     */
    private void bindAuthors(DocumentItemViewHolder holder, DocumentX document, Resources resources) {

        String authorString = null;
        List authors = document.getAuthors();
        if (authors != null) {
            authorString = UIUtils.formatAuthorsString(resources, authors, 2);
        }

        boolean hasAuthors = !TextUtils.isEmpty(authorString);

        if (hasAuthors) {
            DocumentItemViewHolder.getAuthors(holder).setVisibility(View.VISIBLE);
            DocumentItemViewHolder.getAuthors(holder).setText(authorString);
        } else {
            DocumentItemViewHolder.getAuthors(holder).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates without attaching so the parent's layout params apply, and runs each findViewById
     * once per row; later binds go through the holder stored in the tag.
     */
    private View createView(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.document_item, parent, false);
        DocumentItemViewHolder holder = new DocumentItemViewHolder(null);
        DocumentItemViewHolder.setTitle(holder, (TextView) rowView.findViewById(R.id.document_item_title));
        DocumentItemViewHolder.setYear(holder, (TextView) rowView.findViewById(R.id.document_item_year));
        DocumentItemViewHolder.setAuthors(holder, (TextView) rowView.findViewById(R.id.document_item_authors));
        DocumentItemViewHolder.setSource(holder, (TextView) rowView.findViewById(R.id.document_item_source));
        DocumentItemViewHolder.setStarIcon(holder, (View) rowView.findViewById(R.id.document_item_star_icon));

        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Joins the source and "(year)" with a single space only when both are present; a null source
     * with year 2015 gives "(2015)", and both null give "".
     */
    private String buildSourceLine(DocumentX document) {

        StringBuilder builder = new StringBuilder();

        if (document.getSource() != null) {
            builder.append(document.getSource());
        }
        if (document.getYear() != null) {
            if (builder.length() != 0) {
                builder.append(" ");
            }

            builder.append("(").append(document.getYear().toString()).append(")");
        }

        return builder.toString();
    }

    /**
     * If the source and year don't fit side by side, compute the max width of the source text view, so that it doesn't
     * overlap the year.
     */
    private int computeTitleWidth(int availableWidth, TextView source, TextView year, String sourceString, String yearString) {

        String sourcePlusYear = sourceString + " " + yearString;
        int sourceYearWidth = (int) source.getPaint().measureText(sourcePlusYear, 0, sourcePlusYear.length());

        int titleMaxWidth;
        // Example: with 600 px available and 700 px of text, a year measured with two trailing
        // spaces at 80 px caps the source at 600 − 2×80 = 440 px.
        if (sourceYearWidth > availableWidth) {
            int yearWidth = (int) year.getPaint().measureText(yearString + "  ", 0, yearString.length() + 2);
            titleMaxWidth = availableWidth - yearWidth * 2;
        } else {
            // When everything fits, WRAP_CONTENT lets the source view size itself to its text.
            titleMaxWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        return titleMaxWidth;

    }

    /**
     * Compute the maximum available with for the item layout (considering the width of padding, icons, etc.)
     */
    private int computeAvailableWidth(Context context) {

        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        Resources resources = context.getResources();
        float listLeftRightPadding = resources.getDimension(R.dimen.document_item_side_padding);
        float starRightMargin = resources.getDimension(R.dimen.document_star_right_margin);
        float starWidth = resources.getDimension(R.dimen.document_star_width);

        // The float dimensions are summed before the cast, so only the total is truncated; e.g.
        // 1080 − (32 + 16 + 48) gives 984.
        return displaySize.x - (int) (listLeftRightPadding + starRightMargin + starWidth);
    }

}
