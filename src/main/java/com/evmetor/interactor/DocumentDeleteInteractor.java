/*
 * Deletes a document locally and then syncs that deletion through the SyncOperationInteractor
 * base. The local step removes the row at the given content Uri via the ContentResolver and
 * returns null. The remote step receives the same Uri and pushes the change with a
 * DocumentPushRequest built around a DatabaseUpdater.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.DocumentPushRequest;

public class DocumentDeleteInteractor extends SyncOperationInteractor<Uri /*params*/, Void /*result*/> {

	public DocumentDeleteInteractor(Context context, RequestsFactoryEx requestFactory) {
		super(context, requestFactory);
	}

	@Override
	public Void onLocalDbOperation(Uri uri) {

		ContentResolver contentResolver = getContext().getContentResolver();
		contentResolver.delete(uri, null, null);
		return null;
	}

	@Override
	public void onRemoteSyncOperation(Uri uri, Void result) throws Throwable {

		new DocumentPushRequest(getContext(), getRequestFactory(), new DatabaseUpdater(getContext()), uri).sync();
	}

	/**
	 * No-op callback, so callers override only onSuccess or onFailure as needed.
	 */
	public static class CallbackAdapter implements Interactor.Callback<Void> {

		@Override
		public void onSuccess(Void result) {

		}

		@Override
		public void onFailure(Exception exception) {

		}
	}
}
