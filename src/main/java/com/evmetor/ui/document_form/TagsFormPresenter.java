/*
 * Contract for the tags form presenter: run starts the work that feeds the view.
 */
package com.evmetor.ui.document_form;

public interface TagsFormPresenter {
    void run();
}
