/*
 * Receives the existing tags and the selected tags from the presenter.
 */
package com.evmetor.ui.document_form;

import java.util.List;

public interface TagsFormView {
    void setExistingTags(List existingTags);

    void setCurrentTags(List currentTags);
}
