/*
 * Picasso request handler that loads bitmaps from Android resources. It accepts a request with a
 * non-zero resourceId or an android.resource URI, resolves the Resources and id through
 * PicassoUtils, and decodes through New Relic's instrumented BitmapFactory. It reports the result
 * as loaded from DISK.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

@Instrumented
public class ResourceRequestHandler extends RequestHandler {
    public final Context context;

    public ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A non-zero resourceId is enough on its own; the URI scheme is checked only when
        // resourceId is 0.
        if (data.resourceId != 0) {
            return true;
        } else {
            return "android.resource".equals(data.uri.getScheme());
        }
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        Resources res = PicassoUtils.getResources(this.context, request);
        int drawableId = PicassoUtils.getResourceId(res, request);
        return new RequestHandler.Result(decodeResource(res, drawableId, request), Picasso.LoadedFrom.DISK);
    }
    
    public static Bitmap decodeResource(Resources resources, int id, Request data) {
        BitmapFactory.Options options = RequestHandler.createBitmapOptions(data);
        // Two-pass decode: the first call only reads the image bounds into options, and
        // calculateInSampleSize sets inSampleSize from the target size and re-enables pixel
        // decoding. Example: a 1000x800 image with target 250x200 gives ratios of 4 and 4, so
        // inSampleSize is 4.
        if (RequestHandler.requiresInSampleSize(options)) {
            BitmapFactoryInstrumentation.decodeResource(resources, id, options);
            RequestHandler.calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }

        return BitmapFactoryInstrumentation.decodeResource(resources, id, options);
    }
}
