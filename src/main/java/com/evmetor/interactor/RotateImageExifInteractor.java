/*
 * Rotates an image according to its EXIF data off the main thread and reports the saved file
 * through a callback. execute starts an AsyncJob whose doInBackground calls
 * ExifUtils.rotatedAndSaveBitmap and stores any Exception in a field instead of throwing it.
 * consumeResult then calls onSuccess or logs and calls onFailure, depending on that field.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.evmetor.ui.AsyncJob;
import com.evmetor.util.ExifUtils;

import java.io.File;

public class RotateImageExifInteractor {

    public interface RotateImageExifInteractorCallback {
        void onSuccess(File tempImageFile);
        void onFailure(Exception e);
    }

    public static final String logTag = "RotateImageExifInteractor";

    public final Context context;

    public RotateImageExifInteractor(Context context) {
        this.context = context;
    }

    public final void execute(final Uri imageUri,
                        final ExifInterface exifInterface,
                        final RotateImageExifInteractorCallback callback) {
        new AsyncJob<File>() {
            // This field carries the failure from doInBackground to consumeResult. A null file
            // with no stored exception still goes to onSuccess.
            public Exception exception;

            @Override
            public File doInBackground() {
                try {
                    return ExifUtils.rotatedAndSaveBitmap(RotateImageExifInteractor.this.context, imageUri, exifInterface);
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            public void consumeResult(File file) {
                if (exception == null) {
                    callback.onSuccess(file);
                } else {
                    Log.e(logTag, "Error rotating and saving bitmap", exception);
                    callback.onFailure(exception);
                }
            }
        }.execute();
    }
}
