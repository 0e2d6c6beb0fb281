/*
 * Form mode for editing the document at a given Uri. It builds an edit presenter, supplies its own
 * title resource, and uses a fragment tag that differs from the create modes' tag. It is written
 * to a parcel as just the Uri string.
 */
package com.evmetor.ui.document_form.formMode;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;

import com.evmetor.ui.document_form.DocumentFormEditPresenter;
import com.evmetor.ui.document_form.DocumentFormPresenter;
import com.evmetor.ui.document_form.DocumentFormView;

import unnamed.EditFormModeCreator;

public class EditDocumentFormMode implements FormMode {
    /**
     * The simple class name makes this tag differ from CreateDocumentFormMode's tag, so fragments
     * for the two kinds of mode are not mixed up.
     */
    public static final String FRAGMENT_TAG = EditDocumentFormMode.class.getSimpleName();
    public static final Parcelable.Creator CREATOR = new EditFormModeCreator();

    private final Uri uri;

    public EditDocumentFormMode(Uri uri) {
        this.uri = uri;
    }

    @Override
    public int getActionbarTitleResId() {
        return 2131099755;
    }

    @Override
    public DocumentFormPresenter getPresenter(Context context, LoaderManager loaderManager, DocumentFormView view) {
        return new DocumentFormEditPresenter(context, loaderManager, view, uri);
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same one-string format as the PDF create mode. The CREATOR has to read exactly
        // this string.
        dest.writeString(uri.toString());
    }
}
