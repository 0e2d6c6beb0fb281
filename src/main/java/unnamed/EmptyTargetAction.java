/*
 * Runs a Picasso request that has no target, so the loaded bitmap and any failure are dropped.
 */
package unnamed;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

/**
 * An action without a target; completion and errors are ignored.
 */
public class EmptyTargetAction extends PicassoAction<Void> {

    public EmptyTargetAction(Picasso picasso, Request data, int memoryPolicy, int networkPolicy, Object tag, String key) {
        super(picasso, null, data, memoryPolicy, networkPolicy, 0, null, key, tag, false);
    }

    /**
     * Both callbacks are empty, so the result and any exception are discarded.
     */
    @Override
    public void complete(Bitmap result, Picasso.LoadedFrom from) {

    }

    @Override
    public void error(Exception e) {

    }
}
