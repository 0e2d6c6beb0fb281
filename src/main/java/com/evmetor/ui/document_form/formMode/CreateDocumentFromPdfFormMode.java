/*
 * Form mode for creating a document from a PDF at a given Uri. It builds a create presenter bound
 * to that Uri, takes its fragment tag from the base class, and writes itself to a parcel as just
 * the Uri string.
 */
package com.evmetor.ui.document_form.formMode;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;

import com.evmetor.ui.document_form.DocumentFormCreatePresenter;
import com.evmetor.ui.document_form.DocumentFormPresenter;
import com.evmetor.ui.document_form.DocumentFormView;

import unnamed.PdfFormModeCreator;

public class CreateDocumentFromPdfFormMode extends CreateDocumentFormMode {
    /**
     * Parcelable needs a static CREATOR. It must read back the single string that writeToParcel
     * writes.
     */
    public static final Parcelable.Creator CREATOR = new PdfFormModeCreator();

    private final Uri uri;

    public CreateDocumentFromPdfFormMode(Uri uri) {
        this.uri = uri;
    }

    @Override
    public int getActionbarTitleResId() {
        return 2131099674;
    }

    @Override
    public DocumentFormPresenter getPresenter(Context context, LoaderManager loaderManager,
                                              DocumentFormView view) {
        return new DocumentFormCreatePresenter(context, loaderManager, view, uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Uri, as a string, is stored, so the CREATOR must rebuild the mode from that one
        // value.
        dest.writeString(uri.toString());
    }
}
