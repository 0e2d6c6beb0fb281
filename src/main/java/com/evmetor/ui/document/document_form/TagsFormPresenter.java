/*
 * Contract for a tags editor presenter and its view, which receives existing and current tags.
 */
package com.evmetor.ui.document.document_form;

import android.net.Uri;

import java.util.List;

public interface TagsFormPresenter {
    void run();
    void onTagsEdited(List<String> selectedTagsList, Uri documentUri);

    interface TagsFormView {
        void setExistingTags(List<String> tagsList);
        void setCurrentTags(List<String> tagsList);
    }
}
