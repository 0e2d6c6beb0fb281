/*
 * Describes a document form's variant: its title resource, the presenter it builds and its
 * fragment tag. Extending Parcelable lets a mode be stored in a Bundle or Intent.
 */
package com.evmetor.ui.document_form.formMode;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;

import com.evmetor.ui.document_form.DocumentFormPresenter;
import com.evmetor.ui.document_form.DocumentFormView;

public interface FormMode extends Parcelable {
    int getActionbarTitleResId();

    DocumentFormPresenter getPresenter(Context context, LoaderManager loaderManager, DocumentFormView view);

    String getFragmentTag();
}
