/*
 * Renders one document row with a title, an author line and a checkbox, and reports each check
 * change to the DocumentSelectable passed in. bind stores the document before it sets the
 * checkbox, and tapping the row toggles the checkbox, so every selection change, whether from
 * touch or from binding, goes through onCheckedChanged and reaches the listener with the current
 * document.
 */
package com.evmetor.ui.news_feed.post;

import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Person;
import com.evmetor.util.UIUtils;

import java.util.List;

public class SelectableDocumentViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface DocumentSelectable {
        void onDocumentSelected(DocumentX document, boolean selected);
    }

    /**
     * The only view this holder registers for clicks, which is why onClick rejects any other id.
     */
    private final View rowLayout; // the entire row

    private DocumentX document;

    private final TextView titleView;
    private final TextView authorView;
    private final CheckBox selectedCheckBox;

    /**
     * Shared across binds; bindAuthors empties it before each format so one row's authors never
     * carry into the next.
     */
    private final StringBuilder authorsBuilder = new StringBuilder();

    private DocumentSelectable selectable;

    public static SelectableDocumentViewHolder create(DocumentSelectable selectable,
                                              ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_document_multi_select, parent, false);
        return new SelectableDocumentViewHolder(view, selectable);
    }

    public SelectableDocumentViewHolder(View itemView, DocumentSelectable selectable) {
        super(itemView);
        this.selectable = selectable;
        rowLayout = itemView.findViewById(R.id.itemRowRelativeLayout);
        rowLayout.setOnClickListener(this);

        titleView  = itemView.findViewById(R.id.docTitle);
        authorView = itemView.findViewById(R.id.docAuthor);

        selectedCheckBox = itemView.findViewById(R.id.documentSelectedCheckBox);
        selectedCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itemRowRelativeLayout: {
                // Toggling fires onCheckedChanged, so a tap on the row and a tap on the checkbox
                // report through the same path.
                selectedCheckBox.toggle();
            } break;
            default: {
                throw new RuntimeException("invalid view");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also runs when bind changes the checked state of a recycled holder, reporting the new
        // state for the newly bound document.
        selectable.onDocumentSelected(document, isChecked);

    }

    public void bind(DocumentX document, boolean selected) {
        // Must be set before setChecked below, because the callback it can trigger reads this
        // field and would otherwise report the previous row's document.
        this.document = document;
        // Titles may hold HTML markup, which is rendered here as styled text.
        titleView.setText(Html.fromHtml(document.getTitle()));

        bindAuthors(document);
        selectedCheckBox.setChecked(selected);
    }

    private void bindAuthors(DocumentX document) {
        List<Person> authors = document.getAuthors();
        if (authors == null || authors.isEmpty()) {
            // The view is hidden rather than emptied, and it is made visible again below because
            // holders are reused for rows that do have authors.
            authorView.setVisibility(View.GONE);
            return;
        }

        authorView.setVisibility(View.VISIBLE);
        authorsBuilder.setLength(0);

        String authorsString = UIUtils.formatAuthorsString(authors, authorsBuilder);
        authorView.setText(authorsString);
    }
}
