package com.evmetor.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.ui.AsyncJob;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.InputStream;

/**
 * NetworkImageView doesn't support generic schemes (e.g. file://).
 * This class wraps it and take care of using the right mechanism to load images depending on the scheme.
 */
@Instrumented
public class GenericSchemeImageView extends NetworkImageView {
    public Uri genericSchemeImageUri;

    public GenericSchemeImageView(Context context) {
        super(context);
    }

    public GenericSchemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericSchemeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads through the ContentResolver, which serves the file, content and android.resource
     * schemes alike. The stream is closed even if decoding throws.
     */
    public final Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream is = null;
        try {
            ContentResolver cr = context.getContentResolver();
            is = cr.openInputStream(uri);
            return BitmapFactoryInstrumentation.decodeStream(is, null, options);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Decodes off the UI thread. Any failure is logged and yields a null bitmap, which is still
     * set on the view.
     */
    public final void loadImageFromUri(final Uri uri, final BitmapFactory.Options options) {
        final Context context = getContext();

        new AsyncJob<Bitmap>() {
            @Override
            public Bitmap doInBackground() {
                try {
                    return decodeBitmap(context, uri, options);
                } catch (Exception e) {
                    Log.e("View", "Could not decode bitmap", e);
                    return null;
                }
            }

            @Override
            public void consumeResult(Bitmap result) {
                GenericSchemeImageView.this.setImageBitmap(result);
            }
        }.execute();
    }

    public Uri getGenericSchemeImageUri() {
        return genericSchemeImageUri;
    }

    /**
     * Loads the image pointed by imageUri. The scheme of this uri must be one defined by the scheme section of a uri {@code http://, https://, file://, etc}.
     *
     * @param imageUri The {@code http://, https://, file://, etc} prefixed uri of the image.
     * @param imageLoader The imageloader to use if the scheme is http
     * @param options The decoding options used for non-http schemes
     */
    public void setGenericSchemeImageUrl(Uri imageUri, ImageLoader imageLoader, BitmapFactory.Options options) {
        // Stored before loading, even when the scheme is then rejected.
        this.genericSchemeImageUri = imageUri;

        // Matched by prefix, so https also takes the network path. The URI must have a scheme,
        // otherwise getScheme() returns null and this call throws.
        if (imageUri.getScheme().startsWith("http")) {
            super.setImageUrl(imageUri.toString(), imageLoader);
        } else if (imageUri.getScheme().startsWith("file")) {
            loadImageFromUri(imageUri, options);
        } else if (imageUri.getScheme().startsWith("content")) {
            loadImageFromUri(imageUri, options);
        } else if (imageUri.getScheme().startsWith("android.resource")) {
            loadImageFromUri(imageUri, options);
        } else {
            // Every other scheme is rejected here.
            throw new IllegalArgumentException("Invalid scheme " + imageUri);
        }
    }
}
