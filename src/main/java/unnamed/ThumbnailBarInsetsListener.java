package unnamed;

import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.pspdfkit.ui.PdfThumbnailBar;
import com.pspdfkit.ui.thumbnail.PdfStaticThumbnailBar;

/**
 * Handles window insets for a thumbnail bar. The bar, its layout params, a margin and a static
 * thumbnail bar are captured at construction. On each insets dispatch they are handed, with the
 * view and insets, to a static helper on PdfThumbnailBar.
 */
public final class ThumbnailBarInsetsListener implements View.OnApplyWindowInsetsListener {
    public final PdfThumbnailBar thumbnailBar;
    public final int insetMargin;
    public final FrameLayout.LayoutParams layoutParams;
    public final PdfStaticThumbnailBar staticThumbnailBar;

    public ThumbnailBarInsetsListener(PdfThumbnailBar thumbnailBar, FrameLayout.LayoutParams layoutParams, int insetMargin, PdfStaticThumbnailBar staticThumbnailBar) {
        super();
        this.thumbnailBar = thumbnailBar;
        this.layoutParams = layoutParams;
        this.insetMargin = insetMargin;
        this.staticThumbnailBar = staticThumbnailBar;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // All four captured values are passed again on every dispatch, together with the current
        // view and insets.
        PdfThumbnailBar.n(this.thumbnailBar, this.layoutParams, this.insetMargin, this.staticThumbnailBar, view, insets);
        // The same insets object is returned, so this listener does not consume or replace them
        // itself.
        return insets;
    }
}
