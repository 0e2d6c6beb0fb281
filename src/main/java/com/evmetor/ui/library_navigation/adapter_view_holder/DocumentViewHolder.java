/*
 * Fills one document row of a RecyclerView list from a DocumentX. create inflates the row layout,
 * and the constructor looks up the child views once. bind sets the title and the star and unread
 * markers, then hands authors, download state and source/year to the three bind helpers, and
 * finally enables or disables the whole row. The helpers share one StringBuilder, so each clears
 * it before writing.
 */
package com.evmetor.ui.library_navigation.adapter_view_holder;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Person;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.FileDownloadView;

import java.util.List;

public class DocumentViewHolder extends RecyclerView.ViewHolder
{
    public final TextView titleView;
    public final TextView authorView;
    public final TextView sourceAndYearView;
    public final FileDownloadView fileDownloadView;

    public final View favoriteView;
    public final View unreadView;

    /**
     * Reused across rows and helpers instead of a new builder per bind. It is cleared with
     * setLength(0) at the start of each use, so text from an earlier row or helper never carries
     * over.
     */
    public final StringBuilder textBuilder = new StringBuilder();

    public DocumentViewHolder(View itemView)
    {
        super(itemView);

        titleView = itemView.findViewById(R.id.docTitle);
        authorView = itemView.findViewById(R.id.docAuthor);
        sourceAndYearView = itemView.findViewById(R.id.docSourceAndYear);
        favoriteView = itemView.findViewById(R.id.favoriteImage);
        unreadView = itemView.findViewById(R.id.unreadView);

        fileDownloadView = itemView.findViewById(R.id.downloadView);
    }

    public static DocumentViewHolder create(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);

        return new DocumentViewHolder(view);
    }

    public void bind(DocumentX doc, boolean enabled)
    {
        // The title is parsed as HTML, so markup in it renders as styling instead of showing as
        // raw tags.
        titleView.setText(Html.fromHtml(doc.getTitle()));

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between starred and unstarred documents.
        favoriteView.setVisibility(doc.isStarred() ? View.VISIBLE : View.INVISIBLE);
        // The unread marker shows only when the group local id is 0 and the document is unread. A
        // document with any other group id never shows it, read or not.
        unreadView.setVisibility(doc.getGroupLocalId() == 0 && !doc.isRead() ? View.VISIBLE : View.INVISIBLE);

        Resources res = itemView.getResources();
        bindAuthors(doc, res);
        bindFileDownload(doc);
        bindSourceAndYear(doc);

        // Runs last, so every child set above, including the download view, takes the same enabled
        // state.
        setEnabledRecursive(enabled, itemView);
    }

    public final void bindAuthors(DocumentX doc, Resources res)
    {
        List<Person> authors = doc.getAuthors();
        // A null or empty list hides the view with GONE, which collapses its space.
        if (authors == null || authors.isEmpty()) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setVisibility(View.VISIBLE);
            // Cleared here because bindSourceAndYear writes to the same builder.
            textBuilder.setLength(0);
            authorView.setText(UIUtils.formatAuthorsString(res, authors, 2, textBuilder));
        }
    }

    public final void bindFileDownload(DocumentX doc)
    {
        // File status
        final DocumentFile docFile = doc.getPrimaryFile();
        fileDownloadView.setDocFile(docFile);
        // Both download-view calls run for every row. They receive a null file and a null status
        // when the document has no primary file.
        final Integer status = docFile != null ? docFile.getDownloadState() : null;
        fileDownloadView.populateFileDownloadView(status);
    }

    public final void bindSourceAndYear(DocumentX doc)
    {
        textBuilder.setLength(0);

        String source = doc.getSource();
        if (!TextUtils.isEmpty(source)) {
            textBuilder.append(source);
        }

        Integer year = doc.getYear();
        // A year of 0 counts as missing. With source S and year Y the text is "S (Y)"; with no
        // source it is "(Y)"; with source S and year 0 it is just "S".
        if (year != null && year != 0) {
            if (textBuilder.length() > 0) {
                textBuilder.append(" ");
            }
            textBuilder.append("(").append(String.valueOf(year)).append(")");
        }

        String sourceAndYearText = textBuilder.toString();

        // The text is empty when both parts are absent, and the view is then hidden with GONE.
        if (TextUtils.isEmpty(sourceAndYearText)) {
            sourceAndYearView.setVisibility(View.GONE);
        } else {
            sourceAndYearView.setVisibility(View.VISIBLE);
            sourceAndYearView.setText(sourceAndYearText);
        }
    }

    /**
     * Walks depth-first, setting the flag on the view and then on every descendant of a ViewGroup,
     * because setEnabled on a parent does not change its children.
     */
    public final void setEnabledRecursive(boolean enabled, View view)
    {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(enabled, vg.getChildAt(i));
            }
        }
    }
}
