/*
 * Base for document-creating modes. The final getFragmentTag gives every subclass the same
 * fragment tag.
 */
package com.evmetor.ui.document_form.formMode;

public abstract class CreateDocumentFormMode implements FormMode {
    public final static String FRAGMENT_TAG = CreateDocumentFormMode.class.getSimpleName();

    @Override
    public final String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
