/*
 * An Android ViewGroup that shows a document whose layout, zoom, scroll position, selection,
 * search and rendering live in a native viewer reached through nativeHandle; the Java side mirrors
 * part of that state and draws the rendered tiles. Touch events go from the two gesture detectors
 * into the on* callbacks, which first offer each gesture to the tool manager and otherwise scroll,
 * zoom or slide pages. Scroll and zoom changes go to the native viewer first; the View scroll is
 * then copied back from it and updateTileGeometry resizes the tile cache. onDraw copies cached
 * tiles under renderLock and fills gaps with thumbnails or page-colored rectangles.
 */
package soldebex.PDF;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.VideoView;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import soldebex.Common.Matrix2D;
import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;
import soldebex.SDF.SecurityHandler;

import unnamed.DrawItem;
import unnamed.FindTextRunnable;
import unnamed.GestureListener;
import unnamed.ScaleGestureListener;
import unnamed.ProgressiveRenderHandler;
import unnamed.PasswordDialog;
import unnamed.LayoutHandler;
import unnamed.CacheHandler;
import unnamed.ThumbRequestHandler;
import unnamed.AnimationHandler;
import unnamed.LongPressHandler;
import unnamed.RenderingTask;
import unnamed.SlideHelper;
import unnamed.RetryHandler;
import unnamed.ScrollHandler;
import unnamed.ThumbnailHandler;
import unnamed.TapHandler;
import unnamed.ScaleHandler;
import unnamed.SearchHandler;
import unnamed.ZoomTimerHandler;
import unnamed.CustomEventHandler;
import unnamed.ThumbEntry;
import unnamed.ThumbCache;
import unnamed.TileBitmap;
import unnamed.TileCache;
import unnamed.TileLayer;
import unnamed.ThumbLayout;

public class PDFViewCtrl extends ViewGroup {
    protected static final int mContinuousModeCanvasId = 0;
    protected static final int mMaxTileNumPerCanvas = 100000;

    static final String className = PDFViewCtrl.class.getName();

    /**
     * Event codes passed as the first argument of the download listener; openUrlAsync reports
     * DOWNLOAD_FAILED with zero counts and the exception message when starting the open throws.
     */
    public final static int
                    DOWNLOAD_PAGE = 0,
                    DOWNLOAD_THUMB = 1,
                    DOWNLOAD_NAMED_DESTS = 2,
                    DOWNLOAD_OUTLINE = 3,
                    DOWNLOAD_FINISHED = 4,
                    DOWNLOAD_FAILED = 5;

    /**
     * Values meant for setTextSelectionMode, which hands them to the native viewer unchanged
     * without checking the range.
     */
    public final static int
                    TEXT_SELECTION_MODE_STRUCTURAL = 0,
                    TEXT_SELECTION_MODE_RECTANGULAR = 1;

    /**
     * Values for setOverprint; the constructor starts with OVERPRINT_OFF and every change triggers
     * a full update(true) re-render.
     */
    public final static int
                    OVERPRINT_OFF = 0, OVERPRINT_ON = 1, OVERPRINT_PDFX = 2;

    /**
     * Result codes handed to the text search listener; findText reports TEXT_SEARCH_INVALID_INPUT
     * immediately, without starting a thread, when no document is set.
     */
    public final static int
                    TEXT_SEARCH_CANCELED = -1,
                    TEXT_SEARCH_NOT_FOUND = 0,
                    TEXT_SEARCH_FOUND = 1,
                    TEXT_SEARCH_INVALID_INPUT = 2;

    /**
     * Modes read by clampZoom: ABSOLUTE bounds the zoom by minZoom and maxZoom directly, RELATIVE
     * multiplies both bounds by baseZoom, and NONE applies no bound at all.
     */
    public final static int
                    ZOOM_LIMIT_ABSOLUTE = 1, ZOOM_LIMIT_RELATIVE = 2, ZOOM_LIMIT_NONE = 3;

    /**
     * Page presentation modes; isContinuousPagePresentationMode accepts 2, 4 and 6,
     * isFacingPagePresentationMode accepts 3 to 6, and only the non-continuous modes start slide
     * tracking in onDown and onScroll.
     */
    public final static int
                    PAGE_PRESENTATION_SINGLE = 1,
                    PAGE_PRESENTATION_SINGLE_CONT = 2,
                    PAGE_PRESENTATION_FACING = 3,
                    PAGE_PRESENTATION_FACING_CONT = 4,
                    PAGE_PRESENTATION_FACING_COVER = 5,
                    PAGE_PRESENTATION_FACING_COVER_CONT = 6;

    /**
     * Page view modes; setPageViewModeInternal rejects any value outside 0 to 3, and
     * setPageRefViewMode accepts only the first three fit modes.
     */
    public final static int
                    PAGE_VIEW_FIT_PAGE = 0,
                    PAGE_VIEW_FIT_WIDTH = 1,
                    PAGE_VIEW_FIT_HEIGHT = 2,
                    PAGE_VIEW_ZOOM = 3;

    /**
     * Tell the tool manager's onUp which gesture preceded the finger lift; onTouchEvent picks one
     * from the pending touch flags, and onFling passes PRIOR_EVENT_FLING.
     */
    public final static int PRIOR_EVENT_OTHER = 0;
    public final static int PRIOR_EVENT_SCROLLING = 1;
    public final static int PRIOR_EVENT_PINCH = 2;
    public final static int PRIOR_EVENT_FLING = 3;
    public final static int PRIOR_EVENT_DBLTAP = 4;

    public final static int PAGE_CHANGE_BEGIN = -1;
    public final static int PAGE_CHANGE_ONGOING = 0;
    public final static int PAGE_CHANGE_END = 1;

    // Synchronization object for rendering.
    private final Lock renderLock = new ReentrantLock();
    // Synchronization object for the bitmap shown while pinch zooming.
    private final Lock pageBitmapLock = new ReentrantLock();
    // Synchronization object for the bitmap shown during animated zoom.
    private final Lock overlayLock = new ReentrantLock();

    /**
     * Size of the view in pixels as last applied by onLayout; a size change triggers a native
     * OnSize and, because the rendered tiles no longer fit, a full tile cache clear.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Size of the native tiling region, which is the scrollable content size; it is reported as
     * the scroll ranges, bounds flings, and is reset to zero when no document is set.
     */
    private int tilingWidth = 0;
    private int tilingHeight = 0;

    /**
     * Filled by updateAnchorRects for an animated zoom: the visible window in scroll coordinates,
     * and the rectangle the pre-zoom overlay snapshot must cover at the new zoom.
     */
    private RectF visibleRect = new RectF();
    private RectF visiblePageRect = new RectF();
    /**
     * Per-page rectangles keyed by page number: pageRectsSparse holds every page captured before
     * an animated zoom, canvasRectsSparse the pages visible after it; both go to
     * thumbLayout.start.
     */
    private SparseArray<RectF> pageRectsSparse = new SparseArray<RectF>();
    private SparseArray<RectF> canvasRectsSparse = new SparseArray<RectF>();

    /**
     * Serializes setDoc, closeDoc and destroy, so attaching a document cannot interleave with
     * closing or tearing down another.
     */
    private final Lock docLock = new ReentrantLock();

    // enable / disable zoom completely
    private boolean zoomEnabled = true;

    /**
     * directionalLock enables axis locking in onScroll; horizontalLock restricts a drag to
     * vertical scrolling and verticalLock to horizontal scrolling, and onTouchEvent clears both on
     * ACTION_UP.
     */
    private boolean directionalLock = false;
    private boolean horizontalLock = false;
    private boolean verticalLock = false;

    /**
     * Double tap, fling and scale events from these detectors reach the public on* methods of this
     * view through listener objects built with it.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener(this), null, true);
    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener(this));

    /**
     * Message handlers that act on this view; removeAllMessages clears every one of them whenever
     * the view is paused, a document is closed or the view is destroyed.
     */
    private final ThumbnailHandler thumbnailHandler = new ThumbnailHandler(this);
    final RetryHandler retryHandler = new RetryHandler(this);
    private final LayoutHandler layoutHandler = new LayoutHandler(this);
    private final ProgressiveRenderHandler progressiveRenderHandler = new ProgressiveRenderHandler(this);
    final ScrollHandler scrollHandler = new ScrollHandler(this);
    private final LongPressHandler longPressHandler = new LongPressHandler(this);
    private final ScaleHandler scaleHandler = new ScaleHandler(this);
    private final TapHandler tapHandler = new TapHandler(this);
    private final CustomEventHandler customEventHandler = new CustomEventHandler(this);
    final AnimationHandler animationHandler = new AnimationHandler(this);
    final CacheHandler cacheHandler = new CacheHandler(this);
    final ThumbRequestHandler thumbRequestHandler = new ThumbRequestHandler(this);
    final ZoomTimerHandler zoomTimerHandler = new ZoomTimerHandler(this);
    private final SearchHandler searchHandler = new SearchHandler(this);

    // If true, onControlReady() has already been sent to the tool manager.
    private boolean controlReadyFlag = false;

    /**
     * When true, a fling moves the native scroll position to its end at once and computeScroll
     * only animates the View scroll; when false, computeScroll moves the native position step by
     * step.
     */
    private boolean scrollerEnabled = true;

    // true while a pinch zoom gesture is in progress
    boolean inScaleGesture = false;

    // true while the view draws itself into an off-screen bitmap
    private boolean renderingToBitmap = false;

    // set when a document was loaded and layout related properties still need to be initialized
    private boolean pendingLayoutMode = false;

    // Used for progressive rendering.
    boolean progressiveRendering = true;
    /**
     * Region size used for progressive rendering; setProgressiveRendering replaces a value only
     * with a positive one, so passing 0 or less keeps 2000 by 750.
     */
    int progressiveWidth = 2000;
    int progressiveHeight = 750;

    // page under the focus point when the pinch zoom started
    private int anchorPageCount = 0;

    /**
     * Touch flags set through the static setters by the gesture helpers and consumed by
     * onTouchEvent on ACTION_UP to choose the prior event passed to onUp.
     */
    private boolean singleTapUpFlag = false;
    private boolean flingPending = false;
    private boolean touchMovedFlag = false;
    private boolean slideFlag = false;
    /**
     * layoutDirty forces the next onLayout to redo native sizing even when the view size did not
     * change; scaleSuspended marks a pinch taken over by the tool manager in onScaleBegin until
     * clearSuspendFlag resets it.
     */
    private boolean layoutDirty = false;
    private boolean scaleSuspended = false;
    boolean layoutSuspended = false;

    // Corresponding to showTextSearchResults
    private int renderedPage = 0;

    // Listeners
    private PDFViewCtrl$TextSearchListener textSearchListener = null;
    /**
     * Search state flags; findText and cancelFindText change them under this object's monitor, and
     * the search helpers read and clear them through the static accessors.
     */
    private boolean textSearchRunning = false;
    private boolean textSearchCancelled = false;
    private boolean textSearchError = false;
    private PDFViewCtrl$PageChangeListener pageChangeListener = null;

    /**
     * Page numbers tracked for page change notifications; onLayout resets prevPage and
     * currentPageCache to the current page when a newly set document is first laid out.
     */
    private int prevPage = 1;
    private int currentPageCache = 1;
    private int nextPage = 1;

    private PDFViewCtrl$DocumentDownloadListener downloadListener = null;
    private PDFViewCtrl$RenderingListener renderingListener = null;
    private PDFViewCtrl$DocumentLoadListener docLoadListener = null;
    /**
     * Set by setDocHelper once a document is attached and cleared through clearDocReady.
     */
    private boolean docReady = false;
    private PDFViewCtrl$ErrorReportListener errorReportListener = null;
    private PDFViewCtrl$ThumbAsyncListener thumbAsyncListener;

    /**
     * While true, the mode setters still change the native mode but skip the tile geometry and
     * scroll refresh; computeFitZoom sets it around its temporary mode change so that change
     * renders nothing.
     */
    private boolean tilesFrozen = false;

    // minZoom & maxZoom variables are dependent on whether zoom limit mode is absolute or relative.
    private double minZoom = 0;
    private double maxZoom = 500000;
    private int zoomLimitMode = ZOOM_LIMIT_NONE;
    /**
     * Zoom of the fit mode, used as the unit of relative zoom limits and to scale the directional
     * lock thresholds; with baseZoom 2 the lock thresholds become 20 and 500 pixels.
     */
    private double baseZoom = 1;

    private int pageViewMode = PAGE_VIEW_FIT_PAGE;
    private int pagePresentationMode = PAGE_PRESENTATION_SINGLE_CONT;

    private PDFViewCtrl$ToolManager toolManager;

    private PasswordDialog passwordDialog;

    /**
     * Holds up to two layers per frame: index 0 is the current canvas and index 1 a neighbouring
     * canvas revealed while sliding; drawQueue collects tile copies so placeholders can be drawn
     * beneath them first.
     */
    private TileLayer[] tileLayers;
    private LinkedList<DrawItem> drawQueue;

    /**
     * defaultPageColor is also the fill paint's color, so page placeholders drawn by drawPageRects
     * appear in it.
     */
    private int clientBgColor;
    private int defaultPageColor;

    private Paint paint;

    private PDFDoc doc;

    /**
     * Rendered tiles per canvas and page thumbnails; both are cleared whenever a document is set,
     * closed or destroyed.
     */
    TileCache tileCache;
    ThumbCache thumbCache;

    // Currently using one scroller for scrolling and flinging.
    private OverScroller scroller;

    /**
     * Scratch objects reused by onDraw and drawPageRects so each frame allocates no matrices or
     * rectangles; slideMatrix holds the slide translation handed to the tool manager.
     */
    private Matrix canvasMatrix;
    private Matrix slideMatrix;
    private android.graphics.Rect srcRect;
    private android.graphics.Rect dstRect;
    private RectF srcRectF;
    private RectF dstRectF;

    /**
     * tileRenderedFlag is set true before renderToBitmap draws and onDraw clears it when any tile
     * was missing, letting the caller discard an incomplete snapshot.
     */
    private boolean tileRenderedFlag;
    private boolean interactionEnabled;
    private boolean statusFlag;

    // Built-in page sliding, set to true by default
    private boolean builtInSliding;
    /**
     * Slide animation length and minimum release speed for the slide helper; onDown passes
     * slidingThreshSpeed to slideHelper.onDown, and helpers read both through static accessors.
     */
    private int slidingAnimDuration;
    private int slidingThreshSpeed;
    private SlideHelper slideHelper;

    /**
     * Zoom animation length, read from the platform short animation time in the constructor and
     * also given to thumbLayout there.
     */
    private int zoomAnimDuration;

    private ThumbLayout thumbLayout;

    /**
     * customEvent holds the last object posted by postCustomEvent until its handler runs;
     * pageCounter and pageCount follow a document opened from a URL and are reset when a new open
     * starts.
     */
    private Object customEvent;
    private int pageCounter;
    private int pageCount;
    /**
     * 1 for left to right page order and -1 for right to left; onDraw uses the sign to decide
     * whether the next or previous canvas appears on each side during a slide.
     */
    private int rtlDirection;

    /**
     * Handles returned by PDFViewCtrlCreate; every native call takes nativeHandle, and destroy
     * sets both to zero after releasing them so later calls are skipped.
     */
    private long nativeHandle;
    private long renderDataHandle;

    RenderingTask renderingTask;
    // Thread that is used for text search.
    private Thread renderingThread;
    /**
     * pageBitmap is the snapshot stretched during a pinch zoom, guarded by pageBitmapLock;
     * overlayBitmap is the snapshot used for animated zoom, guarded by overlayLock.
     */
    private Bitmap pageBitmap;
    private Bitmap overlayBitmap;

    /**
     * Remembers whether docLock was asked to cancel rendering, so docUnlock knows to request it
     * again.
     */
    private boolean docLockedFlag;

    // state captured when a pinch zoom starts
    private float zoomAtDown;
    /**
     * focusX/Y hold the current pinch focus, lastFocusX/Y the previous one for panning (-1 until
     * the first onScale), and the down fields the screen, canvas and page point under the focus
     * when the pinch began.
     */
    private float focusX;
    private float focusY;
    private float downScreenX, downScreenY;
    private float lastFocusX, lastFocusY;
    private float downCanvasX, downCanvasY;
    private float downPageX, downPageY;
    private int downPage;

    // state captured when an animated zoom starts
    private float anchorZoom;
    private float anchorScreenX;
    private float anchorScreenY;
    private float anchorCanvasX;
    private float anchorCanvasY;
    private float anchorPageX;
    private float anchorPageY;
    private int anchorPage;
    private int anchorCurrentPage;

    // page point under the finger, used for scrolling
    private int pageAtPoint;
    /**
     * anchorPending makes the next onScroll re-read the page point under the finger after a pinch,
     * so a drag resumes from the zoomed position instead of jumping.
     */
    private float pagePtX;
    private float pagePtY;
    private boolean anchorPending;

    /**
     * dblTapPending turns the next ACTION_UP into PRIOR_EVENT_DBLTAP; lastDownEvent is a copy kept
     * for the long press handler; moved, set through setMovedFlag, cancels the long press timer.
     */
    private boolean dblTapPending;
    private MotionEvent lastDownEvent;
    private boolean moved;

    /**
     * Builds the Java-side state, then creates the native viewer and applies default settings; an
     * exception during the native setup is swallowed, so the view is still constructed.
     */
    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Created up front so setDoc can show it at once for a document that needs a password.
        passwordDialog = new PasswordDialog(this, context);

        tileLayers = new TileLayer[2];
        drawQueue = new LinkedList<DrawItem>();

        // Opaque gray client background, also set as the View background; setClientBackgroundColor
        // later changes both together.
        clientBgColor = 0xffbebebe;
        setBackgroundColor(clientBgColor);
        defaultPageColor = Color.argb(255, 255, 255, 255);

        // Fill paint for page placeholders; bitmap filtering stays off for the pixel-aligned tiles
        // and is switched on only while thumbnails or snapshots are scaled.
        paint = new Paint();
        paint.setColor(defaultPageColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);

        doc = null;

        tileCache = new TileCache();

        thumbCache = new ThumbCache();

        scroller = new OverScroller(context);

        canvasMatrix = new Matrix();
        slideMatrix = new Matrix();

        srcRect = new android.graphics.Rect();
        dstRect = new android.graphics.Rect();
        srcRectF = new RectF();
        dstRectF = new RectF();

        // Long press is detected by longPressHandler instead, which onTouchEvent schedules on each
        // ACTION_DOWN.
        gestureDetector.setIsLongpressEnabled(false);
        interactionEnabled = true;
        statusFlag = false;

        setFocusable(true);
        setFocusableInTouchMode(true);

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);

        setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
        // A ViewGroup skips its own onDraw unless this is cleared, and onDraw is where all page
        // content is drawn.
        setWillNotDraw(false);

        // Built-in page sliding is enabled by default.
        builtInSliding = true;
        // Defaults of 250 ms for the slide animation and 600 for the release speed threshold, both
        // replaceable through the public setters.
        slidingAnimDuration = 250;
        slidingThreshSpeed = 600;
        slideHelper = new SlideHelper(this);

        zoomAnimDuration = context.getResources().getInteger(
                              android.R.integer.config_shortAnimTime);

        thumbLayout = new ThumbLayout(zoomAnimDuration);

        customEvent = null;
        pageCounter = 0;
        pageCount = 0;
        rtlDirection = 1;
        try {
            // The native side returns two handles: index 0 is the viewer used by every call, index
            // 1 the render data that destroy releases with DestroyRenderData.
            long set[] = PDFViewCtrlCreate(new PDFViewCtrl$RenderCallback(this));
            nativeHandle = set[0];
            renderDataHandle = set[1];

            setImageSmoothing(false);
            // turn off caching by default
            setCaching(false);

            // turn off overprint by default
            setOverprint(OVERPRINT_OFF);

            // Pushes the initial field values to the native viewer; the same modes are applied
            // again in onLayout once a document has a size.
            setPageViewMode(pageViewMode);
            setPagePresentationMode(pagePresentationMode);

            // maximum heap size in MB
            long memory = Runtime.getRuntime().maxMemory() >> 20;
            // Cache budget is 35 percent of the maximum heap up to 24 MB and 50 percent above it;
            // a 256 MB heap gives a 128 MB cache, and a 24 MB heap gives 8 MB because 8.4 is
            // truncated.
            if (memory <= 24) {
                setRenderedContentCacheSize((long)(0.35*memory));
            } else {
                setRenderedContentCacheSize((long)(0.5*memory));
            }
        }
        catch (Exception ex) {
        }
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Re-sizes the native viewer when the view size changed, no document is set, a newly set
     * document still needs its first layout, or layoutDirty was set; otherwise the call does
     * nothing at all.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int width = right - left;
        int height = bottom - top;

        if (viewWidth != width || viewHeight != height || doc == null || pendingLayoutMode || layoutDirty) {
            boolean needRenderingUpdate = true;
            // A relayout at the same size keeps the tile cache because the rendered content still
            // fits; a rotation changes the size and forces a clear.
            if (viewWidth == width && viewHeight == height) {
                needRenderingUpdate = false;
            }
            viewHeight = height;
            viewWidth = width;
            if (doc != null && viewWidth > 0 && viewHeight > 0) {
                // Rendering is cancelled before OnSize so no tile is produced for the old
                // geometry.
                cancelRendering();
                layoutDirty = false;

                OnSize(nativeHandle, viewWidth, viewHeight, viewWidth, false);

                // First layout after setDocHelper: the stored modes are applied now that the view
                // has a size, scrolling restarts at the origin, and the fit zoom becomes baseZoom
                // for relative limits.
                if (pendingLayoutMode) {
                    pendingLayoutMode = false;
                    needRenderingUpdate = true;

                    setPagePresentationMode(pagePresentationMode);
                    setPageViewMode(pageViewMode);
                    scrollTo(0, 0);
                    baseZoom = getZoom();
                    currentPageCache = getCurrentPage();
                    this.prevPage = currentPageCache;

                    if (toolManager != null) {
                        toolManager.onSetDoc();
                    }
                }

                // e.g. rotation event
                if (needRenderingUpdate) {
                    tileCache.clear();
                }

                // Tile cache dimensions are re-read because OnSize or the mode changes may alter
                // the tiling region.
                updateTileGeometry();

                // Re-syncs the View scroll with the native scroll position, which OnSize may have
                // moved.
                scrollTo(getScrollPosX(), getScrollPosY());
            } else if (doc == null) {
                tilingWidth = 0;
                tilingHeight = 0;
            }
            // With relative limits the fit zoom depends on the view size, so baseZoom is
            // recomputed and the zoom clamped into the new range; limits 0.5 to 4 with a new fit
            // of 0.8 allow 0.4 to 3.2, so a zoom of 3.5 becomes 3.2.
            if (changed && doc != null && zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                boolean wasRendering = !isFinishedRendering();
                double zoom = getZoom();
                cancelRendering();
                baseZoom = computeFitZoom();
                double newMinZoom = minZoom * baseZoom;
                double newMaxZoom = maxZoom * baseZoom;
                if (zoom < newMinZoom) {
                    setZoom(newMinZoom);
                }
                if (zoom > newMaxZoom) {
                    setZoom(newMaxZoom);
                }
                // Rendering cancelled above is requested again only if it was still running before
                // the change.
                if (wasRendering) {
                    requestRendering();
                }
            }

            // start render loop
            layoutHandler.removeMessages(0);
            // Together with the removal above, exactly one layout message stays queued however
            // often onLayout runs.
            layoutHandler.sendEmptyMessage(0);

            // if the viewer is not initialized before,
            // onControlReady() is to be called here
            if (toolManager != null && !controlReadyFlag) {
                // onControlReady is sent once, guarded by controlReadyFlag, which setDocHelper
                // also sets when it notifies the tool manager itself.
                controlReadyFlag = true;
                toolManager.onControlReady();
            }

            if (toolManager != null) {
                toolManager.onLayout(changed, left, top, right, bottom);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /**
     * Takes the full size offered by the parent whatever the measure mode, then measures every
     * child that is not GONE with the same specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // forces the view to occupy full screen.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != GONE) {
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Reads the tiling region and cell grid from the native viewer and reconfigures the tile cache
     * for the current canvas; called after zoom, mode, layout and rect changes so onDraw indexes
     * tiles with the right grid.
     */
    private void updateTileGeometry() {

        tilingWidth = GetTilingRegionWidth(nativeHandle);
        tilingHeight = GetTilingRegionHeight(nativeHandle);

        tileCache.setup(GetCurCanvasId(nativeHandle), tilingWidth, tilingHeight,
                    GetCellSideLength(nativeHandle), GetCellPerRow(nativeHandle),
                    GetCellPerCol(nativeHandle));
    }

    /**
     * Routes one touch event: flushes pending tap and custom event messages, feeds both gesture
     * detectors, runs the long press timer, and on ACTION_UP chooses the prior gesture for onUp.
     * Returns whether either detector consumed the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        // Ignore events when there is no document or interaction is disabled.
        if (doc == null || !interactionEnabled) {
            // Returning true still consumes the event, so a disabled viewer does not pass the
            // gesture to its parent.
            return true;
        }

        // A tap or custom event still waiting in its handler is dispatched synchronously now, so
        // it runs before this new touch changes the viewer state.
        if (tapHandler.hasMessages(0)) {
            tapHandler.removeMessages(0);
            tapHandler.dispatchMessage(tapHandler.obtainMessage(0));
        }
        if (customEventHandler.hasMessages(0)) {
            customEventHandler.removeMessages(0);
            customEventHandler.dispatchMessage(customEventHandler.obtainMessage(0));
        }

        boolean gestureHandled = gestureDetector.onTouchEvent(ev);

        // a move the gesture detector did not handle is passed on to the tool manager
        if(!gestureHandled) {
            int action = ev.getAction();
            if(action == MotionEvent.ACTION_MOVE
                    && this.toolManager != null) {
                this.toolManager.onMove(ev, ev, -1, -1);
            }
        }

        moved = false;

        // Quick scale is turned off from API 19 so a double tap followed by a drag is not treated
        // as a pinch.
        if(Build.VERSION.SDK_INT >= 19)
            scaleDetector.setQuickScaleEnabled(false);

        boolean scaleHandled = scaleDetector.onTouchEvent(ev);

        // On a down, a copy of the event is kept because the framework recycles the original, and
        // the long press fires 500 ms after the down time unless an up, a handled gesture or a
        // move cancels it first.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            longPressHandler.removeMessages(1);
            //store this event.
            lastDownEvent = MotionEvent.obtain(ev);
            longPressHandler.sendEmptyMessageAtTime(1, ev.getDownTime() + 500);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || gestureHandled || moved) {
            longPressHandler.removeMessages(1);
        }

        boolean handled = gestureHandled | scaleHandled;

        // Lifting the finger ends any axis lock so the next drag starts unlocked.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            horizontalLock = false;
            verticalLock = false;

            // Order matters: a pending single tap up wins over a finished slide, which wins over a
            // double tap; each flag is cleared once it has been used.
            if(singleTapUpFlag){
                MotionEvent e = MotionEvent.obtain(ev);
                if(e != null) {
                    e.setAction(-1);
                }

                onUp(ev, PRIOR_EVENT_SCROLLING);
                singleTapUpFlag = false;
                touchMovedFlag = false;
            } else if (touchMovedFlag && slideFlag) {
                onUp(ev, PRIOR_EVENT_PINCH);
                touchMovedFlag = false;
            } else if (dblTapPending) {
                dblTapPending = false;
                onUp(ev, PRIOR_EVENT_DBLTAP);
            } else {
                onUp(ev, PRIOR_EVENT_OTHER);
            }
        }

        return handled;
    }

    /**
     * Draws tiles of the current canvas and, during a page slide, of the neighbouring canvas; then
     * the animated zoom overlay or the pinch snapshot; finally the tool manager draws on top
     * outside renderLock. When renderingToBitmap is set, tiles go straight to the canvas and
     * missing tiles are only recorded.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (doc == null) {
            return;
        }

        // renderLock keeps tile bitmaps from being replaced while they are copied;
        // releaseRenderLock tracks whether the finally block still owes the unlock.
        renderLock.lock();
        boolean releaseRenderLock = true;
        boolean needsRestore = false;

        try {
            int xscroll = getScrollX();
            int yscroll = getScrollY();

            boolean missingTile = false;

            // Every frame keeps one progressive render step queued, except during a pinch or a
            // snapshot render where new tiles would be wasted.
            if(!inScaleGesture && !renderingToBitmap && !progressiveRenderHandler.hasMessages(0)) {
                progressiveRenderHandler.sendEmptyMessage(0);
            }

            int regionWidth = tilingWidth;
            int regionHeight = tilingHeight;
            int curId = GetCurCanvasId(nativeHandle);
            int nearLayers = 0;

            // The current canvas is the first layer and its width bounds the horizontal tile
            // origin; if it is not cached, no layer is drawn for it.
            TileLayer curLayer = tileCache.getLayer(curId);
            if (curLayer != null) {
                regionWidth = curLayer.width;
                tileLayers[nearLayers++] = curLayer;
            }

            // part of the screen left empty by the sliding current page
            int slideGapX = 0;
            RectF[] unusedRects = null;
            double[] nearPageRects = null;
            boolean sliding;
            int originLeftInTile;

            // Without a slide offset the tile origin is simply the horizontal scroll position and
            // no neighbour is needed.
            if (!SlideHelper.isSliding(slideHelper)
                        || SlideHelper.getOffset(slideHelper) == 0) {
                sliding = false;
                originLeftInTile = xscroll;
            } else {
                // The canvas is shifted by the slide offset and the same translation is kept in
                // slideMatrix for the tool manager; both are undone in the finally block.
                canvas.save();
                needsRestore = true;
                canvas.translate(SlideHelper.getOffset(slideHelper), 0.0F);
                slideMatrix.setTranslate(SlideHelper.getOffset(slideHelper), 0.0F);
                // Tile origin under the shifted canvas; scroll 0 with offset 120 gives -120, so
                // 120 pixels on the left belong to the neighbour (slideGapX) and the origin clamps
                // to 0.
                originLeftInTile = xscroll - SlideHelper.getOffset(slideHelper);
                if (originLeftInTile < 0) {
                    slideGapX = -originLeftInTile;
                    originLeftInTile = 0;
                }
                if (originLeftInTile > regionWidth) {
                    originLeftInTile = regionWidth;
                }
                // A negative offset moves the current page left and reveals the page on its right,
                // which is the next page in left to right order and the previous one when
                // rtlDirection is negative.
                if (SlideHelper.getOffset(slideHelper) < 0) {
                    // Sliding to left
                    nearPageRects = rtlDirection > 0 ? SlideHelper.getNextPageRects(slideHelper)
                                                     : SlideHelper.getPrevPageRects(slideHelper);
                    if (rtlDirection > 0) {
                        SlideHelper.nextPageOffset(slideHelper);
                    } else {
                        SlideHelper.prevPageOffset(slideHelper);
                    }
                    int nextLayerId;
                    if (rtlDirection > 0) {
                        nextLayerId = getNextCanvasId(curId);
                    } else {
                        nextLayerId = getPrevCanvasId(curId);
                    }
                    TileLayer nextLayer;
                    // Canvas ids of 0 or less mean there is no neighbour; a neighbour without
                    // cached tiles is also left out.
                    if (nextLayerId > 0 && (nextLayer = tileCache.getLayer(nextLayerId)) != null) {
                        tileLayers[nearLayers++] = nextLayer;
                    }
                } else if (SlideHelper.getOffset(slideHelper) > 0) {
                    // Sliding to right
                    nearPageRects = rtlDirection > 0 ? SlideHelper.getPrevPageRects(slideHelper)
                                                     : SlideHelper.getNextPageRects(slideHelper);
                    if (rtlDirection > 0) {
                        SlideHelper.prevPageOffset(slideHelper);
                    } else {
                        SlideHelper.nextPageOffset(slideHelper);
                    }
                    int prevLayerId;
                    if (rtlDirection > 0) {
                        prevLayerId = getPrevCanvasId(curId);
                    } else {
                        prevLayerId = getNextCanvasId(curId);
                    }
                    TileLayer prevLayer;
                    if (prevLayerId > 0 && (prevLayer = tileCache.getLayer(prevLayerId)) != null) {
                        tileLayers[nearLayers++] = prevLayer;
                    }
                }
                sliding = true;
            }

            int drawOffsetX = 0;
            int drawOffsetY = 0;
            // In snapshot mode the page rectangles are filled first so areas without tiles show
            // the page color instead of staying transparent.
            if (renderingToBitmap) {
                drawPageRects(canvas, xscroll, yscroll, originLeftInTile, yscroll, false);
            }
            // Make sure pages are drawn within the screen
            int drawWidth = viewWidth;
            int drawHeight = viewHeight;
            int originTopInTile = yscroll;

            // Layer 0 is the current canvas, layer 1 a neighbour revealed by sliding; drawWidth
            // carries over from the first pass to size the second.
            for (int i = 0; i < nearLayers; i++) {
                TileLayer layer = tileLayers[i];

                assert layer != null;

                drawQueue.clear();

                if (i == 0) { // Current page canvas
                    // The current layer is drawn no wider than the tiling region left after the
                    // origin, and narrower by the gap the slide opened on the left.
                    if (originLeftInTile + drawWidth > regionWidth) {
                        drawWidth = regionWidth - originLeftInTile;
                    } else if (originLeftInTile == 0) {
                        drawWidth -= slideGapX;
                    }
                } else { // Near page canvas
                    assert sliding;
                    if (SlideHelper.getOffset(slideHelper) < 0) {
                        // The neighbour fills the screen width the current layer did not use; on a
                        // left slide it starts at its own left edge and sits after the current
                        // region plus the page gap, rounded to a pixel.
                        drawWidth = viewWidth - drawWidth;
                        originLeftInTile = 0;
                        originTopInTile = 0;
                        drawOffsetX = regionWidth + (int) (SlideHelper.getPageGap(slideHelper) + 0.5);
                    } else if (SlideHelper.getOffset(slideHelper) > 0) {
                        // On a right slide the neighbour shows its rightmost columns; width 1000
                        // and a 120 pixel strip give origin 880 and drawOffsetX of -1000 minus the
                        // gap, so its right edge ends just left of the current canvas.
                        drawWidth = viewWidth - drawWidth;
                        originLeftInTile = layer.width - drawWidth;
                        originTopInTile = 0;
                        drawOffsetX = -originLeftInTile - drawWidth
                                      - (int) (SlideHelper.getPageGap(slideHelper) + 0.5);
                    }
                    if (nearPageRects != null) {
                        drawPageRects(canvas, nearPageRects, drawOffsetX, yscroll, true);
                    }
                    drawOffsetY = yscroll;
                }

                boolean layerMissing;
                // Tile lookup starts at the cell holding the origin; cell 256, origin (600, 300)
                // and 5 cells per row give column 2, row 1, index 7 and offsets 88 and 44, so the
                // first row is 212 pixels tall and the first column 168 wide.
                if (!tileCache.isEmpty()) {
                    int cellLength = layer.cellSize;
                    int cellPerRow = layer.cellsPerRow;

                    int tileCol = originLeftInTile / cellLength;
                    int tileRow = originTopInTile / cellLength;
                    int rowTileIndex = tileRow * cellPerRow + tileCol;
                    int startX = originLeftInTile - tileCol * cellLength;
                    int coorY = originTopInTile - tileRow * cellLength;

                    assert startX >= 0 && coorY >= 0 && startX < cellLength && coorY < cellLength;

                    layerMissing = false;
                    // Tiling from screen (0, 0) to fill the whole screen
                    int scaleY = 0;
                    // Rows advance by the part of the cell that still fits; after the first row
                    // each row starts at the cell top, which is why coorY is reset to 0 at the end
                    // of the loop.
                    for (int posYonScreen = 0; posYonScreen < drawHeight; posYonScreen += scaleY) {
                        scaleY = cellLength - coorY;
                        if (posYonScreen + scaleY > drawHeight) {
                            scaleY = drawHeight - posYonScreen;
                        }

                        int coorX = startX;
                        int tileIndex = rowTileIndex;
                        int scaleX = 0;
                        for (int posXonScreen = 0; posXonScreen < drawWidth; posXonScreen += scaleX) {
                            scaleX = cellLength - coorX;
                            if (posXonScreen + scaleX > drawWidth) {
                                scaleX = drawWidth - posXonScreen;
                            }

                            // When the exact tile is not cached, the cache's fallback for the same
                            // index is drawn; only if both are missing is the layer marked
                            // incomplete.
                            TileBitmap tile = tileCache.getTile(layer.id, tileIndex);
                            if (tile == null) {
                                tile = tileCache.getFallbackTile(layer.id, tileIndex);
                            }

                            if (tile != null) {
                                // Snapshot mode draws each tile at once relative to the tile
                                // origin; normal mode queues it in scroll coordinates plus the
                                // neighbour offset so placeholders can be drawn underneath first.
                                if (renderingToBitmap) {
                                    srcRect.set(coorX, coorY, coorX + scaleX, coorY + scaleY);
                                    int drawLeft = coorX + tile.x - originLeftInTile;
                                    int drawTop = tile.y + coorY - originTopInTile;
                                    dstRect.set(drawLeft, drawTop, drawLeft + scaleX, drawTop + scaleY);
                                    canvas.drawBitmap(tile.bitmap, srcRect, dstRect, paint);
                                } else {
                                    DrawItem item = new DrawItem();
                                    item.bitmap = tile.bitmap;
                                    item.srcLeft = coorX;
                                    item.srcTop = coorY;
                                    item.srcRight = coorX + scaleX;
                                    item.srcBottom = coorY + scaleY;
                                    item.dstLeft = tile.x + coorX + drawOffsetX;
                                    item.dstTop = tile.y + coorY + drawOffsetY;
                                    item.dstRight = coorX + tile.x + scaleX + drawOffsetX;
                                    item.dstBottom = tile.y + coorY + scaleY + drawOffsetY;
                                    drawQueue.addLast(item);
                                }
                            } else {
                                layerMissing = true;
                            }

                            tileIndex++;
                            coorX = 0;
                        }
                        rowTileIndex += cellPerRow;
                        coorY = 0;
                    }
                } else {
                    layerMissing = true;
                }

                // Placeholders are drawn before the queued tiles so every available tile covers
                // its placeholder; they use thumbnails where cached.
                if (!renderingToBitmap) {
                    if (layerMissing) {
                        if (i == 0) { // Only for the current page
                            // Draw the placeholder for tiles not ready
                            drawPageRects(canvas, xscroll, yscroll,
                                              originLeftInTile, yscroll, true);
                        } else if (sliding && nearPageRects != null) {
                            drawPageRects(canvas, nearPageRects,
                                              drawOffsetX, drawOffsetY, true);
                        }
                    }

                    ListIterator<DrawItem> it = drawQueue.listIterator(0);

                    while (it.hasNext()) {
                        DrawItem item = it.next();
                        srcRect.set(item.srcLeft, item.srcTop, item.srcRight, item.srcBottom);
                        dstRect.set(item.dstLeft, item.dstTop, item.dstRight, item.dstBottom);
                        canvas.drawBitmap(item.bitmap, srcRect, dstRect, paint);
                    }
                }

                if (layerMissing) {
                    missingTile = true;
                }
            }

            // Signals renderToBitmap's caller that the snapshot is incomplete and should not be
            // shown.
            if (renderingToBitmap && missingTile) {
                this.tileRenderedFlag = false;
            }
            if (!renderingToBitmap) {
                // During an animated zoom, thumbnails and the overlay snapshot replace the pinch
                // bitmap; the overlay is drawn while overlayLock is held so purgeMemory cannot
                // recycle it mid-draw.
                if(this.thumbLayout.isActive()) {
                    overlayLock.lock();
                    if (overlayBitmap != null) {
                        drawSelectionOverlay(canvas, regionWidth, regionHeight);
                    }
                    overlayLock.unlock();
                } else {
                    pageBitmapLock.lock();
                    // The pinch snapshot is used only while it belongs to the current page, so a
                    // page change during a pinch hides it.
                    if (pageBitmap != null && renderedPage == getCurrentPage()) {
                        srcRectF.set(0, 0, viewWidth, viewHeight);

                        // screen coordinate to canvas coordinate
                        float zoom = (float) getZoom();

                        // Maps the canvas point under the pinch start to the screen at the current
                        // zoom, then grows the screen-sized snapshot about it by zoom /
                        // zoomAtDown; start zoom 1, zoom 2 and focus x 100 span from 200 pixels
                        // left of that point to 2 * (viewWidth - 100) right of it.
                        float a2 = downCanvasX * zoom;
                        float b2 = downCanvasY * zoom;

                        float[] canvasOffset = getCanvasOffset();
                        float c2 = a2 + canvasOffset[0];
                        float d2 = b2 + canvasOffset[1];

                        float scaleRatio = zoom / zoomAtDown;
                        float x1 = c2 - downScreenX * scaleRatio;
                        float y1 = d2 - downScreenY * scaleRatio;

                        float x2 = c2 + (viewWidth - downScreenX) * scaleRatio;
                        float y2 = d2 + (viewHeight - downScreenY) * scaleRatio;

                        // for continuous modes, adjust by the distance to the 0,0 canvas coordinate.
                        float xoffs = 0, yoffs = 0;
                        // When anchorPageCount exceeds 1 in a continuous mode, the rectangle is
                        // shifted by the difference between the recorded canvas point and the
                        // recorded page point converted to canvas coordinates now, scaled by the
                        // zoom.
                        if (anchorPageCount > 1 && isContinuousPagePresentationMode(pagePresentationMode)) {
                            double[] doff = convPagePtToCanvasPt(downPageX, downPageY, downPage);
                            xoffs = (downCanvasX - (float)doff[0]) * zoom;
                            yoffs = (downCanvasY - (float)doff[1]) * zoom;
                        }

                        dstRectF.set(x1 - xoffs, y1 - yoffs, x2 - xoffs, y2 - yoffs);

                        canvasMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);

                        try {
                            // While sliding, the snapshot is clipped to the current tiling region
                            // so it does not cover the neighbour.
                            if(sliding) {
                                canvas.save();
                                canvas.clipRect(0, 0, regionWidth, regionHeight);
                            }

                            canvas.drawBitmap(this.pageBitmap, canvasMatrix, paint);
                        } finally {
                            if(sliding) {
                                canvas.restore();
                            }
                        }
                    }
                    pageBitmapLock.unlock();
                }
            }

            // The lock is released before the tool manager draws so its drawing cannot hold up
            // tile updates; clearing releaseRenderLock first prevents a second unlock in finally.
            releaseRenderLock = false;
            renderLock.unlock();

            if (toolManager != null && !inScaleGesture && !renderingToBitmap) {
                toolManager.onDraw(canvas, slideMatrix);
            }

        } catch (Exception e) {
            // A drawing error is logged and the frame is dropped instead of propagating out of the
            // draw pass.
            if (e.getMessage() != null) {
                Log.e("PDFNet", e.getMessage());
            }
        } finally {
            // Undoes the slide translation and resets slideMatrix, so
            // getPageSlidingCanvasTransform returns identity once a slide ends.
            if (needsRestore) {
                canvas.restore();
                slideMatrix.reset();
            }
            if (releaseRenderLock) {
                renderLock.unlock();
            }
        }
    }

    /**
     * Draws one animated zoom frame: cached thumbnails at the per-page rectangles thumbLayout
     * holds, then the overlay snapshot at its target rectangle, all clipped to the given size. It
     * invalidates the view so each frame schedules the next while the animation is active.
     */
    private void drawSelectionOverlay(Canvas canvas, int l, int t) {
        try {
            canvas.save();
            canvas.clipRect(0, 0, l, t);

            // Filtering smooths the scaled thumbnails; it is switched off again before the overlay
            // so tiles later draw unfiltered.
            this.paint.setFilterBitmap(true);
            for (int i = 0; i < this.thumbLayout.getPageRects().size(); i++) {
                Bitmap bm = getPageBitmap(this.thumbLayout.getPageRects().keyAt(i));

                if (bm != null) {
                    canvas.drawBitmap(bm, null, (RectF) this.thumbLayout.getPageRects().valueAt(i), this.paint);
                }
            }

            this.paint.setFilterBitmap(false);
            canvas.drawBitmap(this.overlayBitmap, null, this.thumbLayout.getTargetRect(), this.paint);
        } finally {
            canvas.restore();
        }

        invalidate();
    }

    /**
     * Fills canvasRectsSparse with the rectangles of the pages inside the current view, and moves
     * the screen-relative rectangles stored by captureVisibleRects by the current scroll so both
     * sets share one coordinate space.
     */
    private void updateVisibleRects() {
        canvasRectsSparse.clear();
        double[] canvasRects = getPageRects(getScrollX(),
                         getScrollY(),
                         getScrollX()+viewWidth,
                         getScrollY()+viewHeight);

        // each page takes five values: page number, left, top, right, bottom
        int count = canvasRects.length / 5;
        for (int i = 0; i < count; i++) {
            int base = i * 5;
            int pageNumber = (int) canvasRects[base];

            float a = (float) canvasRects[base + 1];
            float b = (float) canvasRects[base + 2];
            float c = (float) canvasRects[base + 3];
            float d = (float) canvasRects[base + 4];

            canvasRectsSparse.put(pageNumber, new RectF(a, b, c, d));
        }

        // The rectangles are changed in place, so calling this twice without a new capture shifts
        // them twice.
        for (int i = 0; i < pageRectsSparse.size(); i++) {
            RectF rect = pageRectsSparse.valueAt(i);

            float left = rect.left + getScrollX();
            float top = rect.top + getScrollY();
            rect.set(left, top, rect.width()+left, rect.height()+top);
        }
    }

    /**
     * Computes where the overlay snapshot from setAnchorPoint lands after the zoom, using the same
     * mapping as the pinch snapshot in onDraw but with the anchor fields, and stores it with the
     * visible window for thumbLayout.start.
     */
    private void updateAnchorRects() {

        // screen coordinate to canvas coordinate
        float zoom = (float) getZoom();

        float a2 = anchorCanvasX * zoom;
        float b2 = anchorCanvasY * zoom;

        float[] canvasOffset = getCanvasOffset();
        float c2 = a2 + canvasOffset[0];
        float d2 = b2 + canvasOffset[1];

        // An anchor zoom of 1 and a new zoom of 1.5 make the target rectangle 1.5 times the view
        // size, positioned so the anchor point keeps its place.
        float scaleRatio = zoom / anchorZoom;
        float x1 = c2 - anchorScreenX * scaleRatio;
        float y1 = d2 - anchorScreenY * scaleRatio;

        float x2 = c2 + (viewWidth - anchorScreenX) * scaleRatio;
        float y2 = d2 + (viewHeight - anchorScreenY) * scaleRatio;

        // for continuous modes, adjust by the distance to the 0,0 canvas coordinate.
        float xoffs = 0, yoffs = 0;
        if (anchorCurrentPage > 1 && isContinuousPagePresentationMode(pagePresentationMode)) {
            double[] doff = convPagePtToCanvasPt(anchorPageX, anchorPageY, anchorPage);
            xoffs = (anchorCanvasX - (float)doff[0]) * zoom;
            yoffs = (anchorCanvasY - (float)doff[1]) * zoom;
        }

        visibleRect.set(getScrollX(),
                        getScrollY(),
                        getScrollX()+viewWidth,
                        getScrollY()+viewHeight);
        visiblePageRect.set(x1 - xoffs, y1 - yoffs, x2 - xoffs, y2 - yoffs);
    }

    /**
     * Unless the tool manager consumes the double tap, toggles between fit and zoomed in: a zoom
     * more than 0.01 from the fit zoom returns to the page view mode, otherwise the zoom doubles
     * at the tap point within the limits. onDoubleTapEnd is sent in every case.
     */
    public boolean onDoubleTap(MotionEvent ev) {
        if((toolManager == null ?
                true : !toolManager.onDoubleTap(ev)) && doc != null) {
            cancelRendering();
            double zoom = getZoom();
            // Fit zoom 0.8 and current zoom 0.8 zoom in to 1.6; a later double tap at 1.6 returns
            // to 0.8 through the forced mode.
            if (Math.abs(zoom - computeFitZoom()) > 0.01f) {
                // force re-applies the unchanged mode, which would otherwise be skipped.
                setPageViewModeInternal(this.pageViewMode, true);
            }
            else {
                double zz = clampZoom(zoom*2);
                setZoomAt(ev.getX(), ev.getY(), zz);
            }
        }
        if (toolManager != null) {
            toolManager.onDoubleTapEnd(ev);
        }
        return true;
    }

    /**
     * Lets the tool manager see every event of a double tap sequence; without one the events are
     * not consumed.
     */
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return this.toolManager != null ?
                this.toolManager.onDoubleTapEvent(ev) : false;
    }

    /**
     * Stops a running fling, reconciles the native and View scroll positions, records the page
     * point under the finger for onScroll, and starts slide tracking in non-continuous modes.
     * Returning true lets the detector deliver the rest of the gesture.
     */
    public boolean onDown(MotionEvent ev) {
        if(!scroller.isFinished()) {
            scroller.forceFinished(true);
        }

        if(scrollerEnabled && doc != null) {
            // After a fling is stopped early, the native position is ahead at the fling target;
            // scrolling it by the difference brings it back to where the View scroll stopped.
            int dx = getScrollX()-getScrollPosX();
            int dy = getScrollY()-getScrollPosY();
            if(dx != 0 || dy != 0) {
                scrollBy(dx, dy);
            }
        }

        // Remember the page point under the finger
        anchorPending = false;
        setAnchorScreenPt(ev.getX(), ev.getY());

        if (toolManager != null) {
            toolManager.onDown(ev);
        }

        if(doc != null && !isContinuousPagePresentationMode(pagePresentationMode)) {
            slideHelper.onDown(ev, slidingThreshSpeed);
        }

        return true;
    }

    /**
     * While a page slides, the release goes to the slide helper; otherwise the tool manager may
     * consume the fling, and if not, the scroller flings within the tiling region. Always returns
     * true.
     */
    public boolean onFling(MotionEvent e1,
                           MotionEvent e2, float velocityX, float velocityY) {
        if(thumbLayout.isActive()) {
            return true;
        }

        if (SlideHelper.isSliding(slideHelper) && doc != null) {
            slideHelper.onRelease(e2, velocityX);
        } else {

            boolean uphandled = (toolManager != null) ? toolManager.onUp(e2, PRIOR_EVENT_FLING)
                                : false;
            if(uphandled) {
                return true;
            }

            if(doc == null)
                return true;

            // Fling bounds; the scroller takes negated velocities because the content moves
            // opposite to the scroll position.
            int maxx = tilingWidth-viewWidth;
            int maxy = tilingHeight-viewHeight;

            // The horizontal velocity is dropped unless it is at least 1.5 times the vertical one;
            // vx 1000 and vy 800 give 1000 under 1200, so the fling is vertical only.
            float fx = velocityX;
            float fy = velocityY;

            // fling vertically only unless the horizontal velocity clearly dominates
            if(Math.abs(fx)<Math.abs(fy)*1.5) {
                fx = 0;
            }

            // Velocity is damped to 75 percent, so 800 becomes 600.
            double slowdown = 0.75;
            fx=(float) (fx*slowdown);
            fy=(float) (fy*slowdown);

            scroller.fling(getScrollX(), getScrollY(), -(int)fx, -(int)fy, 0, maxx, 0, maxy);
            // The native viewer jumps to the final position with smooth motion requested;
            // computeScroll then animates only the View scroll towards it.
            if(scrollerEnabled) {
                int dx = scroller.getFinalX()-scroller.getStartX();
                int dy = scroller.getFinalY()-scroller.getStartY();
                OnScroll(nativeHandle, dx, dy, true);
            }
            invalidate();
        }
        return true;
    }

    /**
     * Called from computeScroll once a fling flagged through setTouchUpFlag has no more frames.
     */
    protected void onFlingStop() {
        if (toolManager != null) {
            toolManager.onFlingStop();
        }
    }

    /**
     * Long presses come from longPressHandler's timer, not from the gesture detector, which has
     * long press disabled.
     */
    public void onLongPress(MotionEvent ev) {

        if (toolManager != null) {
            toolManager.onLongPress(ev);
        }
    }

    /**
     * Starts a pinch unless zoom is disabled or a slide is still faster than its velocity limit;
     * the tool manager may take the gesture, which suspends built-in zooming until
     * clearSuspendFlag resets it.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        anchorPending = false;

        if (!zoomEnabled) {
            return true;
        }

        // do not start zoom gesture if slider is still in motion with high speed
        if(builtInSliding && !isContinuousPagePresentationMode(pagePresentationMode)) {
            // A slow slide is stopped and its helper switched to scaling so the page does not keep
            // moving under the pinch; a fast one makes the pinch be ignored.
            if(Math.abs(SlideHelper.getVelocity(slideHelper))
                    < SlideHelper.getVelocityLimit(slideHelper)) {
                if (SlideHelper.isSliding(slideHelper) && doc != null) {
                    SlideHelper.getHandler(slideHelper)
                    .removeMessages(0);
                    SlideHelper.setSliding(slideHelper, false);
                }
                SlideHelper.setTracking(slideHelper, false);
                SlideHelper.setScaling(slideHelper, true);
            } else {
                return true;
            }
        }

        if(toolManager != null && toolManager.onScaleBegin(
                  detector.getFocusX(), detector.getFocusY())) {
            scaleSuspended = true;
        } else if (doc != null){
            cancelRendering();
            // Captures the pinch start state and the snapshot onDraw stretches while zooming.
            setDownPoint(detector.getFocusX(), detector.getFocusY());
            inScaleGesture = true;
            lastFocusX = -1;
            lastFocusY = -1;

            // The one-second timeout on scaleHandler is restarted on every zoom step in onScale
            // and removed in onScaleEnd.
            scaleHandler.removeMessages(0);
            scaleHandler.sendEmptyMessageDelayed(0, 1000);
        }

        return true;
    }

    /**
     * Zooms about the focus to the detector's scale factor times the zoom at gesture start,
     * clamped to the limits, and pans by the focus movement so content follows the fingers.
     * Returns the tool manager's result, or false without one.
     */
    public boolean onScale(ScaleGestureDetector detector) {

        if (!zoomEnabled) {
            return true;
        }

        // do not start zoom gesture if slider is still in motion with high speed
        if(builtInSliding && !isContinuousPagePresentationMode(pagePresentationMode)) {
            if(Math.abs(SlideHelper.getVelocity(slideHelper))
                    < SlideHelper.getVelocityLimit(slideHelper)) {
                if (SlideHelper.isSliding(slideHelper) && doc != null) {
                    SlideHelper.getHandler(slideHelper)
                    .removeMessages(0);
                    SlideHelper.setSliding(slideHelper, false);
                }
                SlideHelper.setTracking(slideHelper, false);
                SlideHelper.setScaling(slideHelper, true);
            } else {
                return true;
            }
        }

        if (!scaleSuspended && doc != null) {

            // track anchor position
            anchorPending = true;

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            if (lastFocusX < 0) {
                lastFocusX = focusX;
            }
            if (lastFocusY < 0) {
                lastFocusY = focusY;
            }

            // Scale factor 1.5 and zoomAtDown 1 give 1.5; a change of less than 0.01 from the
            // current zoom is ignored so tiny steps cause no native re-layout.
            float newZ = (float) clampZoom(detector.getScaleFactor() * zoomAtDown);
            // if step is too small we do not do anything.
            if (Math.abs(newZ - getZoom()) >= 0.01) {

                setZoom((int)(focusX+0.5), (int)(focusY+0.5), newZ);
                scaleHandler.removeMessages(0);
                scaleHandler.sendEmptyMessageDelayed(0, 1000);
                invalidate();
            }

            // center panning
            float deltaX = -focusX+lastFocusX;
            // The focus moving from x 200 to 230 gives deltaX -30, scrolling left by 30 so the
            // content moves right with the fingers.
            float deltaY = -focusY+lastFocusY;

            lastFocusX = focusX;
            lastFocusY = focusY;

            scrollBy((int) deltaX, (int) deltaY);
        }

        return (toolManager != null ? toolManager.onScale(detector.getFocusX(), detector.getFocusY()) : false);
    }

    /**
     * Clears inScaleGesture first so drawing and scrolling return to normal even when zoom is
     * disabled, applies the final zoom at the focus, and resets the slide helper's scaling state.
     */
    public void onScaleEnd(ScaleGestureDetector detector) {

        inScaleGesture = false;

        if (!zoomEnabled) {
            return;
        }

        if (!scaleSuspended && doc != null) {

            // track anchor position at termination of scale gesture
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            float newZ = (float) clampZoom(detector.getScaleFactor() * zoomAtDown);

            scaleHandler.removeMessages(0);
            // The pending timeout is removed before the final zoom so it cannot fire after the
            // gesture has ended.
            setZoom((int)focusX, (int)focusY, newZ);
        }

        if (toolManager != null) {
            toolManager.onScaleEnd(detector.getFocusX(), detector.getFocusY());
        }

        SlideHelper.setScaling(slideHelper, false);
        SlideHelper.setScaled(slideHelper, false);

        invalidate();
    }

    /**
     * Notifies the tool manager and queues the tap handler 200 ms later; onTouchEvent runs it
     * early if another touch arrives first. Returns false so the tap is not reported as consumed.
     */
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (toolManager != null) {
            toolManager.onSingleTapConfirmed(ev);
        }
        tapHandler.sendEmptyMessageDelayed(0, 200);
        return false;
    }

    /**
     * Drags the content so the page point recorded under the finger stays under it, unless an
     * animated zoom runs, the slide is locked or the tool manager consumes the move; the optional
     * axis lock may drop one direction. Always returns true.
     */
    public boolean onScroll(MotionEvent e1,
                            MotionEvent e2, float distanceX, float distanceY) {
        if (thumbLayout.isActive() || SlideHelper.isLocked(this.slideHelper)) {
            return true;
        }

        if (toolManager != null && toolManager.onMove(e1, e2, distanceX, distanceY)) {
            return true;
        }

        if(doc == null)
            return true;

        if (builtInSliding && !isContinuousPagePresentationMode(pagePresentationMode)) {
            slideHelper.onMove(e2);
        }

        // After a pinch the recorded page point is stale, so it is taken again from the current
        // finger position.
        if (anchorPending) {
            setAnchorScreenPt(e2.getX(), e2.getY());
            anchorPending = false;
        }
        float endX = e2.getX();
        float endY = e2.getY();

        // scroll so that the page point under the finger follows it
        double[] screenPt = convPagePtToScreenPt(pagePtX, pagePtY, pageAtPoint);
        // The page point now at screen x 300 with the finger at 280 gives dx 20, so scrolling
        // right by 20 brings it back under the finger.
        float dx = (float)screenPt[0] - endX;
        float dy = (float)screenPt[1] - endY;

        // Thresholds scale with baseZoom; at baseZoom 1 a vertical lead over 10 pixels locks to
        // vertical scrolling, and a lead over 250 against the other lock releases both.
        if (directionalLock) {
            float unitLockThreshold = (float) (10 * baseZoom);
            float maxLockThreshold = (float) (250 * baseZoom);

            if (Math.abs(dy) - Math.abs(dx) > unitLockThreshold) {
                if (!verticalLock) {
                   horizontalLock = true;
                }

                if (verticalLock && Math.abs(dy) - Math.abs(dx) > maxLockThreshold) {
                    horizontalLock = false;
                    verticalLock = false;
                }
            } else if (Math.abs(dx) - Math.abs(dy) > unitLockThreshold) {
                if (!horizontalLock) {
                    verticalLock = true;
                }

                if (horizontalLock && Math.abs(dx) - Math.abs(dy) > maxLockThreshold) {
                    verticalLock = false;
                    horizontalLock = false;
                }
            }

            if(horizontalLock)
                scrollBy(0, (int) dy);
            else if(verticalLock)
                scrollBy((int) dx, 0);
            else
                scrollBy((int) dx, (int) dy);
        } else {
            scrollBy((int) dx, (int) dy);
        }

        return true;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {

        if (toolManager != null) {
            toolManager.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        }
    }

    /**
     * Forwards the press feedback event to the tool manager; the view itself shows no press state.
     */
    public void onShowPress(MotionEvent ev) {

        if (toolManager != null) {
            toolManager.onShowPress(ev);
        }
    }

    /**
     * Returns false so the detector goes on to confirm a single tap or detect a double tap.
     */
    public boolean onSingleTapUp(MotionEvent ev) {

        if (toolManager != null) {
            toolManager.onSingleTapUp(ev);
        }

        return false;
    }

    /**
     * Finishes an active slide with zero velocity; otherwise passes the release and the prior
     * gesture to the tool manager. Always returns true.
     */
    protected boolean onUp(MotionEvent ev, int priorEventMode) {

        if (SlideHelper.isSliding(slideHelper) && doc != null) {
            slideHelper.onRelease(ev, 0.0F);
        }
        else if (toolManager != null) {
            toolManager.onUp(ev, priorEventMode);
        }

        return true;
    }

    /**
     * Scroll bars span the native tiling region in both directions.
     */
    @Override
    protected int computeVerticalScrollRange() {
        return tilingHeight;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return tilingWidth;
    }

    /**
     * Advances the scroller each frame. With scrollerEnabled the native position already holds the
     * fling target, so only the View scroll follows; otherwise each step also scrolls the native
     * viewer. When a flagged fling has no more frames, onFlingStop runs once.
     */
    @Override
    public void computeScroll() {
        boolean animFinished = true;

        if (!scrollerEnabled) {
            if (this.scroller.computeScrollOffset()) {
                int dx = this.scroller.getCurrX() - getScrollX();
                int dy = this.scroller.getCurrY() - getScrollY();

                if (dx != 0 || dy != 0) {
                    scrollBy(dx, dy);
                }
                animFinished = false;
            }
        } else {
            if (this.scroller.computeScrollOffset()) {
                super.scrollTo(this.scroller.getCurrX(),
                        this.scroller.getCurrY());
                animFinished = false;
            }
        }
        if (this.flingPending && animFinished) {
            this.flingPending = false;
            onFlingStop();
        }
    }

    public double getZoom() {

        return GetZoom(nativeHandle);
    }

    /**
     * Zooms without an anchor point, clamped to the limits, then refreshes tile geometry and
     * re-syncs the View scroll with the native position.
     */
    public boolean setZoom(double zoom) {
        double zz = clampZoom(zoom);

        boolean ret = SetZoom(nativeHandle, zz, false);
        updateTileGeometry();
        scrollTo(getScrollPosX(), getScrollPosY());
        return ret;
    }

    /**
     * setAtCenter zooms about the view center through setZoomAt, which also refreshes the pinch
     * snapshot.
     */
    public boolean setZoom(double zoom, boolean setAtCenter) {
        if (!setAtCenter) {
            return setZoom(zoom);
        } else {
            return setZoomAt(viewWidth/2f, viewHeight/2f, zoom);
        }
    }

    /**
     * Zooms keeping the screen point (x, y) fixed in the native viewer, then refreshes geometry
     * and scroll.
     */
    public boolean setZoom(int x, int y, double zoom) {

        double zz = clampZoom(zoom);

        boolean ret = SetZoom(nativeHandle, x, y, zz, false);
        updateTileGeometry();
        scrollTo(getScrollPosX(), getScrollPosY());
        return ret;
    }

    /**
     * setAtPoint routes through setZoomAt, which captures a pinch snapshot before zooming at the
     * point.
     */
    public boolean setZoom(int x, int y, double zoom, boolean setAtPoint) {
        if (!setAtPoint) {
            return setZoom(x, y, zoom);
        } else {
            return setZoomAt(x, y, zoom);
        }
    }

    /**
     * With animate, captures the page rectangles and an overlay snapshot, applies the zoom,
     * computes the rectangles after it and starts thumbLayout, which onDraw then draws through
     * drawSelectionOverlay.
     */
    public boolean setZoom(int x, int y, double zoom, boolean setAtPoint, boolean animate) {
        boolean ret;

        if (!animate) {
            ret = setZoom(x, y, zoom, setAtPoint);
        } else {

            this.thumbLayout.setActive(true);

            captureVisibleRects();
            setAnchorPoint(x, y);

            ret = setZoom(x, y, zoom, setAtPoint);

            updateVisibleRects();
            updateAnchorRects();

            this.thumbLayout.start(visibleRect, visiblePageRect, pageRectsSparse, canvasRectsSparse);
        }
        return ret;
    }

    /**
     * Stores the limit mode when valid (an unknown mode keeps the previous one) and normalizes the
     * bounds; the current zoom is not changed, the bounds apply from the next clampZoom.
     */
    public void setZoomLimits(int limitMode, double minZoom, double maxZoom) {
        if (limitMode == ZOOM_LIMIT_ABSOLUTE ||
            limitMode == ZOOM_LIMIT_RELATIVE ||
            limitMode == ZOOM_LIMIT_NONE) {
            zoomLimitMode = limitMode;
        }
        if (minZoom < 0) {
            minZoom = 0;
        }
        // Min 2 and max 0.5 become 2 and 2, and with relative limits the minimum is then lowered
        // to 1, giving 1 to 2.
        if (minZoom > maxZoom) {
            maxZoom = minZoom;
        }

        // relative limits always allow 1x
        if(zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
            if(minZoom > 1)
                minZoom = 1;

            if(maxZoom < 1)
                maxZoom = 1;
        }
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /**
     * Asks the native viewer to zoom to the content at (x, y); on success refreshes geometry and
     * scroll, otherwise or on an error restarts the rendering cancelled at the start. Returns
     * whether the native zoom happened.
     */
    public boolean smartZoom(int x, int y) {

        cancelRendering();

        boolean realized = false;
        try {
            realized = SmartZoom(nativeHandle, x, y);

            if (realized) {
                updateTileGeometry();
                scrollTo(getScrollPosX(), getScrollPosY());
            } else {
                requestRendering();
            }
        } catch (Exception e) {
            requestRendering();
        }
        return realized;
    }

    /**
     * The animated variant starts the transition only when the zoom happened, after keeping the
     * anchor point at its vertical screen position.
     */
    public boolean smartZoom(int x, int y, boolean animate) {
        boolean realized;
        if (!animate) {
            realized = smartZoom(x, y);
        } else {
            thumbLayout.setActive(true);
            captureVisibleRects();
            setAnchorPoint(x, y);
            realized = smartZoom(x, y);
            if (realized) {
                scrollToAnchor();
                updateVisibleRects();
                updateAnchorRects();
                thumbLayout.start(visibleRect, visiblePageRect, pageRectsSparse, canvasRectsSparse);
            }
        }
        return realized;
    }

    /**
     * Moves the native viewer by the delta and copies its rounded position to the View, keeping
     * the native position the source of truth; smooth motion is requested only when no fling runs
     * and no pinch is active.
     */
    @Override
    public void scrollBy(int x, int y) {
        OnScroll(nativeHandle, x, y, scroller.isFinished() && !inScaleGesture);
        super.scrollTo(getScrollPosX(), getScrollPosY());
    }

    /**
     * Turns the absolute target into a delta from the native position; native at 300 and a target
     * of 450 scroll by 150.
     */
    @Override
    public void scrollTo(int x, int y) {
        OnScroll(nativeHandle, x - getScrollPosX(), y - getScrollPosY(), !inScaleGesture);
        super.scrollTo(getScrollPosX(), getScrollPosY());
    }

    public boolean getDirectionalLockEnabled() {
        return directionalLock;
    }

    public void setDirectionalLockEnabled(boolean enabled) {
        this.directionalLock = enabled;
    }

    /**
     * During a slide returns the slide helper's page; during a fling in continuous or facing modes
     * the page with the largest visible area; otherwise the native current page. Returns 0 without
     * a document.
     */
    public int getCurrentPage() {
        int page;
        if (doc != null) {
            if (builtInSliding && SlideHelper.isSliding(slideHelper)) {
                page = SlideHelper.getCurrentPage(slideHelper);
            } else if (!scroller.isFinished() && scrollerEnabled
                    && (isContinuousPagePresentationMode(pagePresentationMode)
                        || isFacingPagePresentationMode(pagePresentationMode))) {
                // while flinging, the page covering the largest visible area is current
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                double[] rects = getPageRects(scrollX, scrollY, viewWidth + scrollX, viewHeight + scrollY);
                if (rects == null) {
                    page = GetCurrentPage(nativeHandle);
                } else {
                    int count = rects.length / 5;
                    double maxArea = 0.0;
                    page = 0;
                    int i = 0;
                    while (i < count) {
                        int base = i * 5;
                        double left = rects[base + 1];
                        double top = rects[base + 2];
                        double right = rects[base + 3];
                        double bottom = rects[base + 4];
                        // Each page rectangle is clipped to the view; a page showing 300 of 800
                        // visible rows loses to one showing 500.
                        if (left < scrollX) {
                            left = scrollX;
                        }
                        if (top < scrollY) {
                            top = scrollY;
                        }
                        if (right > viewWidth + scrollX) {
                            right = viewWidth + scrollX;
                        }
                        if (bottom > viewHeight + scrollY) {
                            bottom = viewHeight + scrollY;
                        }
                        double area = (right - left) * (bottom - top);
                        if (area < 0.0) {
                            area = -area;
                        }
                        // maxArea keeps the largest area so far because a smaller area is replaced
                        // by maxArea before being stored back.
                        if (area > maxArea) {
                            page = (int) rects[base];
                        } else {
                            area = maxArea;
                        }
                        i++;
                        maxArea = area;
                    }
                }
            } else {
                page = GetCurrentPage(nativeHandle);
            }
        } else {
            page = 0;
        }
        return page;
    }

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
    }

    // Draws the view into the given bitmap, hiding children other than videos.
    private boolean renderToBitmap(Bitmap bitmap) {
        // Visibilities are saved so each hidden child gets its own state back; video views keep
        // theirs and stay in the snapshot.
        int[] visibilities = null;
        int childCount = getChildCount();
        if (childCount > 0) {
            visibilities = new int[childCount];
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                visibilities[i] = child.getVisibility();
                if (!(child instanceof VideoView)) {
                    child.setVisibility(INVISIBLE);
                }
            }
        }
        // The background is removed during the draw so the bitmap holds only pages and tiles; it
        // is restored in finally.
        Drawable background = getBackground();
        boolean success;
        try {
            if (background != null) {
                setBackgroundDrawable(null);
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            // renderingToBitmap switches onDraw into direct tile drawing, and tileRenderedFlag
            // starts true so onDraw can report a missing tile; a throw or out-of-memory makes the
            // method return false.
            renderingToBitmap = true;
            tileRenderedFlag = true;
            draw(canvas);
            renderingToBitmap = false;
            success = true;
        } catch (Exception e) {
            success = false;
        } catch (OutOfMemoryError e) {
            success = false;
        } finally {
            renderingToBitmap = false;
            if (background != null) {
                setBackgroundDrawable(background);
            }
            if (childCount > 0 && visibilities != null) {
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (!(child instanceof VideoView)) {
                        child.setVisibility(visibilities[i]);
                    }
                }
            }
        }
        return success;
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
        this.builtInSliding = enabled;
    }

    public void setBuiltInPageSlidingThreshSpeed(int speed) {
        this.slidingThreshSpeed = speed;
    }

    public void setBuiltInPageSlidingAnimationDuration(int duration) {
        this.slidingAnimDuration = duration;
    }

    public void setBuiltInZoomAnimationDuration(int duration) {
        this.zoomAnimDuration = duration;
    }

    /**
     * Page navigation goes through changePage with action -2, -1, 0, 1 or 2 for first, previous,
     * given, next and last.
     */
    public boolean gotoFirstPage() {
        return changePage(-2, 0);
    }

    public boolean gotoLastPage() {
        return changePage(2, 0);
    }

    public boolean gotoPreviousPage() {
        return changePage(-1, 0);
    }

    public boolean gotoNextPage() {
        return changePage(1, 0);
    }

    public boolean setCurrentPage(int pageNumber) {
        return changePage(0, pageNumber);
    }

    /**
     * Makes the page current first, then lets the native viewer show the rectangle and re-syncs
     * tile geometry and scroll.
     */
    public boolean showRect(int pageNumber, Rect rect) {
        setCurrentPage(pageNumber);
        boolean ret = ShowRect(nativeHandle, pageNumber, rect.a);
        updateTileGeometry();
        scrollTo(getScrollPosX(), getScrollPosY());
        return ret;
    }

    /**
     * Returns a copy so callers cannot change the matrix onDraw uses.
     */
    public Matrix getPageSlidingCanvasTransform() {
        Matrix matrix = new Matrix();
        matrix.set(slideMatrix);
        return matrix;
    }

    public boolean isContinuousPagePresentationMode(int mode) {
        return mode == PAGE_PRESENTATION_SINGLE_CONT
                || mode == PAGE_PRESENTATION_FACING_CONT
                || mode == PAGE_PRESENTATION_FACING_COVER_CONT;
    }

    public boolean isFacingPagePresentationMode(int mode) {
        return mode == PAGE_PRESENTATION_FACING
                || mode == PAGE_PRESENTATION_FACING_CONT
                || mode == PAGE_PRESENTATION_FACING_COVER
                || mode == PAGE_PRESENTATION_FACING_COVER_CONT;
    }

    public PDFDoc getDoc() {
        return doc;
    }

    /**
     * Closes any open document, then attaches the new one when its security allows opening without
     * a password; otherwise the password dialog is shown with it. A null document only closes the
     * current one. Errors are rethrown as PDFNetException.
     */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        closeDoc();
        docLock.lock();
        try {
            if (doc != null) {
                try {
                    boolean needsPassword = false;
                    SecurityHandler securityHandler = doc.getSecurityHandler();
                    if (securityHandler != null) {
                        // With an existing security handler, the permission queried with 2 decides
                        // whether the document opens directly.
                        if (securityHandler.getPermission(2)) {
                            setDocHelper(doc, false);
                        } else {
                            needsPassword = true;
                        }
                    } else {
                        // Without one, initSecurityHandler must succeed before the document is
                        // attached.
                        if (!doc.initSecurityHandler()) {
                            needsPassword = true;
                        }
                        if (!needsPassword) {
                            setDocHelper(doc, false);
                        }
                    }
                    if (needsPassword) {
                        passwordDialog.setDoc(doc);
                        passwordDialog.show();
                    }
                } catch (Exception e) {
                    throw new PDFNetException("", 0L, "PDFViewCtrl", "setDoc", e.getMessage());
                }
            }
        } finally {
            docLock.unlock();
        }
    }

    @Deprecated
    public void openURL(String url, String cacheFile, String password, PDFViewCtrl$HTTPRequestOptions options) {
        openUrlAsync(url, cacheFile, password, options);
    }

    /**
     * Resets the download counters and closes the current document, then starts an asynchronous
     * native open; a null cache path or password becomes an empty string and null options a zero
     * handle. A failure to start is reported as DOWNLOAD_FAILED.
     */
    public void openUrlAsync(String url, String cacheFile, String password, PDFViewCtrl$HTTPRequestOptions options) {
        pageCounter = 0;
        pageCount = 0;
        closeDoc();
        try {
            long optionsHandle = options == null ? 0L : options.a.__GetHandle();
            String cachePath = cacheFile == null ? "" : cacheFile;
            String pass = password == null ? "" : password;
            OpenURL(nativeHandle, url, cachePath, pass, true, optionsHandle);
        } catch (Exception e) {
            if (downloadListener != null) {
                downloadListener.onDownloadEvent(DOWNLOAD_FAILED, 0, 0, 0, e.getMessage());
            }
        }
    }

    /**
     * Stops rendering, search and queued messages, empties both caches and closes the native
     * document, then marks the layout dirty so onLayout collapses the scroll range. Does nothing
     * without a document.
     */
    public void closeDoc() {
        docLock.lock();
        try {
            if (doc != null) {
                pause();
                tileCache.clear();
                thumbCache.clear();
                CloseDoc(nativeHandle);
                doc = null;
                // pause runs on both sides of CloseDoc, so messages queued during the close are
                // removed as well.
                pause();
                layoutDirty = true;
                requestLayout();
                // On API levels below 11 a collection is requested to reclaim freed bitmap memory.
                if (Build.VERSION.SDK_INT < 11) {
                    System.gc();
                }
            }
        } finally {
            docLock.unlock();
        }
    }

    public void docLockRead() {
        DocLockRead(nativeHandle);
    }

    public boolean docTryLockRead(int milliseconds) {
        return DocTryLockRead(nativeHandle, milliseconds);
    }

    public void docUnlockRead() {
        DocUnlockRead(nativeHandle);
    }

    /**
     * Takes the native document write lock; when cancelRendering is true, docUnlock later requests
     * rendering again. Native errors are ignored.
     */
    public void docLock(boolean cancelRendering) {
        try {
            this.docLockedFlag = cancelRendering;
            DocLock(nativeHandle, cancelRendering);
        } catch (Exception e) {
        }
    }

    public boolean docTryLock(int milliseconds) {
        return DocTryLock(nativeHandle, milliseconds);
    }

    /**
     * Releases the native write lock and restarts rendering only if docLock had been told to
     * cancel it.
     */
    public void docUnlock() {
        DocUnlock(nativeHandle);
        if (docLockedFlag) {
            docLockedFlag = false;
            requestRendering();
        }
    }

    public void setToolManager(PDFViewCtrl$ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public PDFViewCtrl$ToolManager getToolManager() {
        return toolManager;
    }

    public void setDocumentDownloadListener(PDFViewCtrl$DocumentDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setPageChangeListener(PDFViewCtrl$PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setRenderingListener(PDFViewCtrl$RenderingListener listener) {
        this.renderingListener = listener;
    }

    public void setDocumentLoadListener(PDFViewCtrl$DocumentLoadListener listener) {
        this.docLoadListener = listener;
    }

    public void setErrorReportListener(PDFViewCtrl$ErrorReportListener listener) {
        this.errorReportListener = listener;
    }

    public void setThumbAsyncListener(PDFViewCtrl$ThumbAsyncListener listener) {
        this.thumbAsyncListener = listener;
    }

    public void setTextSearchListener(PDFViewCtrl$TextSearchListener listener) {
        this.textSearchListener = listener;
    }

    /**
     * Keeps only the latest event: a queued one is dropped and replaced; onTouchEvent delivers it
     * early if a touch arrives first.
     */
    public void postCustomEvent(Object event) {
        if (customEventHandler.hasMessages(0)) {
            customEventHandler.removeMessages(0);
        }
        this.customEvent = event;
        customEventHandler.sendEmptyMessage(0);
    }

    /**
     * Lets the active tool clean up; pause and setDocHelper call this as well.
     */
    public void closeTool() {
        if (toolManager != null) {
            toolManager.onClose();
        }
    }

    public double[] convScreenPtToCanvasPt(double x, double y) {
        return ConvScreenPtToCanvasPt(nativeHandle, x, y);
    }

    public double[] convScreenPtToPagePt(double x, double y) {
        return ConvScreenPtToPagePt(nativeHandle, x, y, -1);
    }

    public double[] convScreenPtToPagePt(double x, double y, int pageNumber) {
        return ConvScreenPtToPagePt(nativeHandle, x, y, pageNumber);
    }

    public double[] convCanvasPtToScreenPt(double x, double y) {
        return ConvCanvasPtToScreenPt(nativeHandle, x, y);
    }

    public double[] convCanvasPtToPagePt(double x, double y) {
        return ConvCanvasPtToPagePt(nativeHandle, x, y, -1);
    }

    public double[] convCanvasPtToPagePt(double x, double y, int pageNumber) {
        return ConvCanvasPtToPagePt(nativeHandle, x, y, pageNumber);
    }

    public double[] convPagePtToCanvasPt(double x, double y) {
        return ConvPagePtToCanvasPt(nativeHandle, x, y, -1);
    }

    public double[] convPagePtToCanvasPt(double x, double y, int pageNumber) {
        return ConvPagePtToCanvasPt(nativeHandle, x, y, pageNumber);
    }

    public double[] convPagePtToScreenPt(double x, double y, int pageNumber) {
        return ConvPagePtToScreenPt(nativeHandle, x, y, pageNumber);
    }

    public int getPageNumberFromScreenPt(double x, double y) {
        return GetPageNumberFromScreenPt(nativeHandle, x, y);
    }

    public void setTextSelectionMode(int mode) {
        SetTextSelectionMode(nativeHandle, mode);
    }

    public boolean select(double x1, double y1, double x2, double y2) {
        return Select(nativeHandle, x1, y1, x2, y2);
    }

    public boolean select(double x1, double y1, int page1, double x2, double y2, int page2) {
        return Select(nativeHandle, x1, y1, page1, x2, y2, page2);
    }

    public boolean selectWithHighlights(Highlights highlights) {
        return SelectByHighlights(nativeHandle, highlights.a);
    }

    public boolean selectWithSelection(PDFViewCtrl$Selection selection) {
        return SelectBySelection(nativeHandle, selection.a);
    }

    public void selectAll() {
        SelectAll(nativeHandle);
    }

    public boolean hasSelection() {
        return HasSelection(nativeHandle);
    }

    public void clearSelection() {
        ClearSelection(nativeHandle);
    }

    /**
     * Wraps the native selection of the given page in a new object each call.
     */
    public PDFViewCtrl$Selection getSelection(int pageNumber) {
        return new PDFViewCtrl$Selection(this, GetSelection(nativeHandle, pageNumber), this, (byte) 0);
    }

    public int getSelectionBeginPage() {
        return GetSelectionBeginPage(nativeHandle);
    }

    public int getSelectionEndPage() {
        return GetSelectionEndPage(nativeHandle);
    }

    public boolean hasSelectionOnPage(int pageNumber) {
        return HasSelectionOnPage(nativeHandle, pageNumber);
    }

    /**
     * Cancels any running search, then starts the worker thread before launching the native
     * asynchronous search; without a document the listener gets TEXT_SEARCH_INVALID_INPUT and
     * nothing starts.
     */
    public void findText(String pattern, boolean matchCase, boolean wholeWord, boolean searchUp, boolean regExp) {
        cancelFindText();
        if (doc == null) {
            if (textSearchListener != null) {
                textSearchListener.onTextSearchEnd(TEXT_SEARCH_INVALID_INPUT);
            }
        } else {
            synchronized (this) {
                textSearchRunning = true;
            }
            if (textSearchListener != null) {
                textSearchListener.onTextSearchStart();
            }
            renderingThread = new Thread(new FindTextRunnable(this));
            renderingThread.start();
            try {
                FindTextAsync(nativeHandle, pattern, matchCase, wholeWord, searchUp, regExp);
            } catch (Exception e) {
                synchronized (this) {
                    this.textSearchError = regExp;
                }
            }
        }
    }

    /**
     * Under the monitor, stops a running search: waits for the worker thread to end, drops pending
     * search messages, cancels the native search and marks it cancelled. Does nothing when no
     * search runs.
     */
    public void cancelFindText() {
        synchronized (this) {
            if (textSearchRunning) {
                textSearchRunning = false;
                if (renderingThread != null) {
                    while (renderingThread.isAlive()) {
                    }
                }
                searchHandler.removeMessages(0);
                CancelFindText(nativeHandle);
                textSearchCancelled = true;
            }
        }
    }

    /**
     * Cancels the Java rendering task and then the native rendering; callers that want content
     * again call requestRendering afterwards.
     */
    public void cancelRendering() {
        if (renderingTask != null) {
            renderingTask.cancel();
            renderingTask = null;
        }
        CancelRendering(nativeHandle);
    }

    public void requestRendering() {
        // Skipped after destroy, when the handle is zero.
        if (nativeHandle != 0L) {
            RequestRender(nativeHandle);
        }
    }

    public boolean isFinishedRendering() {
        return IsFinishedRendering(nativeHandle, false);
    }

    public boolean isFinishedRendering(boolean visibleRegionOnly) {
        return IsFinishedRendering(nativeHandle, visibleRegionOnly);
    }

    /**
     * Polls every 20 ms until the visible region is rendered or the timeout passes; 1500 ms allows
     * about 75 polls. Blocks the calling thread throughout.
     */
    public void waitForRendering(int timeoutMillis) {
        long start = SystemClock.uptimeMillis();
        while (!isFinishedRendering(true)) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
            if (SystemClock.uptimeMillis() - start >= timeoutMillis) {
                break;
            }
        }
    }

    public void waitForRendering() {
        waitForRendering(1500);
    }

    /**
     * Below API 11 there is no hardware acceleration, so false is returned without asking the
     * View.
     */
    @Override
    public boolean isHardwareAccelerated() {
        return Build.VERSION.SDK_INT >= 11 ? super.isHardwareAccelerated() : false;
    }

    /**
     * Recomputes the native layout and tiles, and marks the layout dirty so onLayout re-sizes even
     * at the same view size.
     */
    public void updatePageLayout() {
        UpdatePageLayout(nativeHandle);
        updateTileGeometry();
        layoutDirty = true;
        requestLayout();
    }

    public void update() {
        update(false);
    }

    public void update(boolean all) {
        Update(nativeHandle, all);
    }

    public void update(Rect rect) {
        Update(nativeHandle, rect.a);
    }

    public void update(Annot annot, int pageNumber) {
        Update(nativeHandle, annot.a, pageNumber);
    }

    public void update(Field field) {
        UpdateField(nativeHandle, field.a);
    }

    /**
     * Restarts rendering and re-enables touch only when the native viewer exists and a document is
     * set.
     */
    public void resume() {
        if (nativeHandle != 0L && doc != null) {
            requestRendering();
            interactionEnabled = true;
        }
    }

    /**
     * Stops thumbnail requests, rendering and search, closes the active tool and drops all queued
     * handler messages; the document itself stays open.
     */
    public void pause() {
        cancelAllThumbRequests();
        cancelRendering();
        cancelFindText();
        closeTool();
        removeAllMessages();
    }

    /**
     * Releases everything in order: dialog, background work, caches, snapshot bitmaps, the native
     * document, the native viewer, then the render data. Zeroing nativeHandle makes later calls,
     * including the one from finalize, skip the body.
     */
    public void destroy() {
        if (nativeHandle != 0L) {
            docLock.lock();
            try {
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
                pause();
                tileCache.clear();
                thumbCache.clear();
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                }
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                }
                renderedPage = 0;
                CloseDoc(nativeHandle);
                doc = null;
                pause();
                if (nativeHandle != 0L) {
                    Destroy(nativeHandle);
                    nativeHandle = 0L;
                }
                removeAllMessages();
                if (renderDataHandle != 0L) {
                    DestroyRenderData(renderDataHandle, 0L, 0L, 0L, 0L, 0L);
                    renderDataHandle = 0L;
                }
                System.gc();
            } finally {
                docLock.unlock();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (toolManager != null) {
            toolManager.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Frees native caches and both snapshot bitmaps, each under its own lock, while
     * layoutSuspended is set; renderedPage 0 stops onDraw from drawing a pinch snapshot.
     */
    public void purgeMemory() {
        layoutSuspended = true;
        try {
            cancelRendering();
            PurgeMemory(nativeHandle);
            pageBitmapLock.lock();
            if (pageBitmap != null) {
                pageBitmap.recycle();
                pageBitmap = null;
            }
            renderedPage = 0;
            pageBitmapLock.unlock();
            overlayLock.lock();
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            overlayLock.unlock();
        } finally {
            System.gc();
            layoutSuspended = false;
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public double getCanvasWidth() {
        return GetCanvasWidth(nativeHandle);
    }

    public double getCanvasHeight() {
        return GetCanvasHeight(nativeHandle);
    }

    /**
     * Pixel size of the tiling region kept on the Java side, unlike getCanvasWidth, which asks the
     * native viewer.
     */
    public int getViewCanvasWidth() {
        return tilingWidth;
    }

    public int getViewCanvasHeight() {
        return tilingHeight;
    }

    public int getPagePresentationMode() {
        return GetPagePresentationMode(nativeHandle);
    }

    /**
     * Applies a new presentation mode after stopping a fling and moving the native position to
     * where the View scroll stopped. With relative limits the fit zoom is recomputed and an
     * out-of-range zoom clamped; setZoom already refreshes geometry and scroll, so the method
     * returns early.
     */
    public void setPagePresentationMode(int mode) {
        if (mode != this.pagePresentationMode) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                if (scrollerEnabled && doc != null) {
                    int dx = getScrollX() - getScrollPosX();
                    int dy = getScrollY() - getScrollPosY();
                    if (dx != 0 || dy != 0) {
                        scrollBy(dx, dy);
                    }
                }
            }
            this.pagePresentationMode = mode;
            SetPagePresentationMode(nativeHandle, this.pagePresentationMode);
            requestLayout();
            if (!tilesFrozen) {
                if (doc != null && zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                    double zoom = getZoom();
                    baseZoom = computeFitZoom();
                    double newMinZoom = minZoom * baseZoom;
                    double newMaxZoom = maxZoom * baseZoom;
                    if (zoom < newMinZoom) {
                        setZoom(newMinZoom);
                        return;
                    }
                    if (zoom > newMaxZoom) {
                        setZoom(newMaxZoom);
                        return;
                    }
                }
                updateTileGeometry();
                scrollTo(getScrollPosX(), getScrollPosY());
            }
        }
    }

    public int getPageViewMode() {
        return GetPageViewMode(nativeHandle);
    }

    /**
     * Same sequence as setPagePresentationMode for view modes 0 to 3; force re-applies an
     * unchanged mode. While tiles are frozen only the native mode changes and pageViewMode keeps
     * its old value.
     */
    private void setPageViewModeInternal(int mode, boolean force) {
        if (mode >= PAGE_VIEW_FIT_PAGE && mode <= PAGE_VIEW_ZOOM && (getPageViewMode() != mode || force)) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                if (scrollerEnabled && doc != null) {
                    int dx = getScrollX() - getScrollPosX();
                    int dy = getScrollY() - getScrollPosY();
                    if (dx != 0 || dy != 0) {
                        scrollBy(dx, dy);
                    }
                }
            }
            SetPageViewMode(nativeHandle, mode);
            if (!tilesFrozen) {
                this.pageViewMode = mode;
                requestLayout();
                if (doc != null && zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                    double zoom = getZoom();
                    baseZoom = computeFitZoom();
                    double newMinZoom = minZoom * baseZoom;
                    double newMaxZoom = maxZoom * baseZoom;
                    if (zoom < newMinZoom) {
                        setZoom(newMinZoom);
                        return;
                    }
                    if (zoom > newMaxZoom) {
                        setZoom(newMaxZoom);
                        return;
                    }
                }
                updateTileGeometry();
                scrollTo(getScrollPosX(), getScrollPosY());
            }
        }
    }

    public void setPageViewMode(int mode) {
        setPageViewModeInternal(mode, false);
    }

    /**
     * The animated variant captures rectangles and an overlay snapshot, changes mode, keeps the
     * anchor at its vertical screen position and starts the thumbLayout transition.
     */
    public void setPageViewMode(int mode, int x, int y, boolean animate) {
        if (!animate) {
            setPageViewMode(mode);
        } else {
            thumbLayout.setActive(true);
            captureVisibleRects();
            setAnchorPoint(x, y);
            setPageViewMode(mode);
            scrollToAnchor();
            updateVisibleRects();
            updateAnchorRects();
            thumbLayout.start(visibleRect, visiblePageRect, pageRectsSparse, canvasRectsSparse);
        }
    }

    public int getPageRefViewMode() {
        return GetPageRefViewMode(nativeHandle);
    }

    /**
     * Accepts only the three fit modes; PAGE_VIEW_ZOOM and any other value are ignored.
     */
    public void setPageRefViewMode(int mode) {
        if (mode == PAGE_VIEW_FIT_PAGE || mode == PAGE_VIEW_FIT_WIDTH || mode == PAGE_VIEW_FIT_HEIGHT) {
            SetPageRefViewMode(nativeHandle, mode);
        }
    }

    public void setVerticalAlign(int align) {
        SetVerticalAlign(nativeHandle, align);
    }

    public void setHorizontalAlign(int align) {
        SetHorizontalAlign(nativeHandle, align);
    }

    // Zoom the current page view mode would give, computed without changing the view.
    private double computeFitZoom() {
        getZoom();
        try {
            // Tiles are frozen and the native viewing state pushed, so the temporary mode change
            // neither renders nor remains; the finally block undoes both even if reading the zoom
            // fails.
            freezeTiles(true);
            PushViewingStates(nativeHandle);
            SetPageViewMode(nativeHandle, pageViewMode);
            return getZoom();
        } finally {
            freezeTiles(false);
            popViewingStates(true);
        }
    }

    public void setPageSpacing(int horizontalSpace, int verticalSpace, int horizontalMargin, int verticalMargin) {
        SetPageSpacing(nativeHandle, horizontalSpace, verticalSpace, horizontalMargin, verticalMargin);
        requestRendering();
    }

    public void setProgressiveRendering(boolean enabled) {
        this.progressiveRendering = enabled;
    }

    public void setProgressiveRendering(boolean enabled, int width, int height) {
        this.progressiveRendering = enabled;
        if (this.progressiveRendering) {
            progressiveWidth = width <= 0 ? progressiveWidth : width;
            progressiveHeight = height <= 0 ? progressiveHeight : height;
        }
    }

    /**
     * Cancels rendering and clears the Java thumbnail cache before reconfiguring native
     * thumbnails, then queues the thumbnail handler.
     */
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache,
                                int thumbMaxSideLength, long maxAbsoluteCacheSizeLimit, double maxPercentageCacheSizeLimit) {
        cancelRendering();
        this.thumbCache.clear();
        SetupThumbnails(nativeHandle, useEmbedded, generateAtRuntime, usePersistentCache,
                        thumbMaxSideLength, maxAbsoluteCacheSizeLimit, maxPercentageCacheSizeLimit);
        thumbnailHandler.sendEmptyMessage(0);
    }

    public void clearThumbCache() {
        ClearThumbCache(nativeHandle);
    }

    /**
     * A null context is passed to the native viewer as a zero handle.
     */
    public void setOCGContext(soldebex.PDF.OCG.Context context) {
        if (context == null) {
            SetOCGContext(nativeHandle, 0L);
        } else {
            SetOCGContext(nativeHandle, context.__GetHandle());
        }
    }

    public void updateOCGContext() {
        UpdateOCGContext(nativeHandle);
    }

    public soldebex.PDF.OCG.Context getOCGContext() {
        return soldebex.PDF.OCG.Context.__Create(GetOCGContext(nativeHandle), this);
    }

    /**
     * Also called from pause, so thumbnail requests never outlive a paused view.
     */
    public void cancelAllThumbRequests() {
        CancelAllThumbRequests(nativeHandle);
    }

    public void getThumbAsync(int pageNumber) {
        GetThumbAsync(nativeHandle, pageNumber, renderDataHandle);
    }

    public boolean getProgressiveRendering() {
        return progressiveRendering;
    }

    public void setCaching(boolean enabled) {
        SetCaching(nativeHandle, enabled);
    }

    public void setUrlExtraction(boolean enabled) {
        SetUrlExtraction(nativeHandle, enabled);
    }

    public PDFViewCtrl$LinkInfo getLinkAt(int x, int y) {
        return GetLinkAt(nativeHandle, x, y);
    }

    // size is given in MB
    public void setRenderedContentCacheSize(long maxMemory) {
        // Two 10-bit shifts turn megabytes into bytes; 128 becomes 134217728.
        SetMemInfo(nativeHandle, 0.0, maxMemory << 10 << 10);
    }

    /**
     * update() re-renders so the new setting shows; the constructor calls this with false.
     */
    public void setImageSmoothing(boolean enabled) {
        SetImageSmoothing(nativeHandle, enabled);
        update();
    }

    public boolean getRightToLeftLanguage() {
        return rtlDirection <= 0;
    }

    /**
     * Stores the direction as -1 or 1 for onDraw and relays out the pages only when it changed.
     */
    public void setRightToLeftLanguage(boolean rtl) {
        int direction;
        if (rtl) {
            direction = -1;
        } else {
            direction = 1;
        }
        if (direction != rtlDirection) {
            rtlDirection = direction;
            SetRightToLeftLanguage(nativeHandle, rtl);
            updatePageLayout();
        }
    }

    public void setDefaultPageColor(int r, int g, int b) {
        setDefaultPageColor(Color.argb(255, r, g, b));
    }

    /**
     * Forces full opacity, pushes the color to the native viewer and the placeholder paint, and
     * redraws only when it differs from the current color.
     */
    public void setDefaultPageColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int argb = Color.argb(255, red, green, blue);
        if (defaultPageColor != argb) {
            SetDefaultPageColor(nativeHandle, (byte) red, (byte) green, (byte) blue);
            defaultPageColor = argb;
            paint.setColor(defaultPageColor);
            update();
        }
    }

    /**
     * transparent gives alpha 0, otherwise 255; the native background and the View background
     * change together and only when the color differs.
     */
    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        int argb = Color.argb(transparent ? 0 : 255, r, g, b);
        if (clientBgColor != argb) {
            int red = Color.red(argb);
            int green = Color.green(argb);
            int blue = Color.blue(argb);
            int alpha = Color.alpha(argb);
            SetBackgroundColor(nativeHandle, (byte) red, (byte) green, (byte) blue, (byte) alpha);
            clientBgColor = argb;
            setBackgroundColor(clientBgColor);
            invalidate();
        }
    }

    /**
     * These rendering options each re-render all content with update(true) so the change shows at
     * once.
     */
    public void setDrawAnnotations(boolean drawAnnots) {
        SetDrawAnnotations(nativeHandle, drawAnnots);
        update(true);
    }

    public void setAntiAliasing(boolean enabled) {
        SetAntiAliasing(nativeHandle, enabled);
        update(true);
    }

    public void setHighlightFields(boolean highlight) {
        SetHighlightFields(nativeHandle, highlight);
        update(true);
    }

    public void setPathHinting(boolean enabled) {
        SetPathHinting(nativeHandle, enabled);
        update(true);
    }

    public void setPageBorderVisibility(boolean visible) {
        SetPageBorderVisibility(nativeHandle, visible);
    }

    public void setPageTransparencyGrid(boolean enabled) {
        SetPageTransparencyGrid(nativeHandle, enabled);
    }

    public void setThinLineAdjustment(boolean pixelGrid, boolean strokeAdjust) {
        SetThinLineAdjustment(nativeHandle, pixelGrid, strokeAdjust);
        update(true);
    }

    public void setOverprint(int mode) {
        SetOverprint(nativeHandle, mode);
        update(true);
    }

    public void setGamma(double exp) {
        SetGamma(nativeHandle, exp);
        update(true);
    }

    public Annot getAnnotationAt(int x, int y) {
        return getAnnotationAt(x, y, 15.0, 7.0);
    }

    /**
     * Returns null without a document; otherwise wraps the native result in a new Annot each call.
     */
    public Annot getAnnotationAt(int x, int y, double distanceThreshold, double minimumLineWeight) {
        return doc == null ? null
                : new Annot(GetAnnotationAt(nativeHandle, x, y, distanceThreshold, minimumLineWeight), this);
    }

    /**
     * When the mode read back differs from the requested one, each channel of the default page
     * color is inverted, so white becomes black, and the placeholder paint follows.
     */
    public void setColorPostProcessMode(int mode) {
        SetColorPostProcessMode(nativeHandle, mode);
        if (mode != getColorPostProcessMode()) {
            int color = this.defaultPageColor;
            this.defaultPageColor = Color.argb(Color.alpha(color), 255 - Color.red(color),
                                               255 - Color.green(color), 255 - Color.blue(color));
            paint.setColor(this.defaultPageColor);
            update();
        }
    }

    public int getColorPostProcessMode() {
        return GetColorPostProcessMode(nativeHandle);
    }

    /**
     * Runs the native action and moves to the page it selected, then re-applies both modes to
     * refresh baseZoom and restores the zoom and scroll position captured after the action.
     */
    public void executeAction(Action action) {
        int currentPage = getCurrentPage();
        ExecuteAction(nativeHandle, action.__GetHandle());
        int newPage = getCurrentPage();
        if (newPage != currentPage) {
            setCurrentPage(newPage);
        }
        double zoom = getZoom();
        int scrollX = getScrollPosX();
        int scrollY = getScrollPosY();
        setPageViewMode(pageViewMode);
        setPagePresentationMode(pagePresentationMode);
        baseZoom = getZoom();
        setZoom(zoom);
        scrollTo(scrollX, scrollY);
    }

    public static void setViewerCache(SDFDoc doc, int maxCacheSize, boolean onDisk) {
        SetViewerCache(doc.__GetHandle(), maxCacheSize, onDisk);
    }

    /**
     * Rotation is left to the native viewer; getPageRotation reads it back for rotating
     * thumbnails.
     */
    public void rotateClockwise() {
        RotateClockwise(nativeHandle);
    }

    public void rotateCounterClockwise() {
        RotateCounterClockwise(nativeHandle);
    }

    public int getPageRotation() {
        return GetRotation(nativeHandle);
    }

    public int getHScrollPos() {
        return getScrollX();
    }

    @TargetApi(14)
    public void setHScrollPos(int pos) {
        setScrollX(pos);
    }

    public int getVScrollPos() {
        return getScrollY();
    }

    @TargetApi(14)
    public void setVScrollPos(int pos) {
        setScrollY(pos);
    }

    public Matrix2D getDeviceTransform() {
        return Matrix2D.__Create(GetDeviceTransform(nativeHandle, -1));
    }

    public Matrix2D getDeviceTransform(int pageNumber) {
        return Matrix2D.__Create(GetDeviceTransform(nativeHandle, pageNumber));
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public boolean getZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Releases native resources if destroy was not called; after destroy this does nothing.
     */
    @Override
    protected void finalize() {
        destroy();
    }

    /**
     * Covers every handler, including the slide helper's, so no queued callback runs on a paused
     * or destroyed view.
     */
    private void removeAllMessages() {
        thumbnailHandler.removeCallbacksAndMessages(null);
        progressiveRenderHandler.removeCallbacksAndMessages(null);
        scaleHandler.removeCallbacksAndMessages(null);
        longPressHandler.removeCallbacksAndMessages(null);
        SlideHelper.getHandler(slideHelper).removeCallbacksAndMessages(null);
        scrollHandler.removeCallbacksAndMessages(null);
        tapHandler.removeCallbacksAndMessages(null);
        customEventHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacksAndMessages(null);
        animationHandler.removeCallbacksAndMessages(null);
        cacheHandler.removeCallbacksAndMessages(null);
        layoutHandler.removeCallbacksAndMessages(null);
        thumbRequestHandler.removeCallbacksAndMessages(null);
        zoomTimerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Records which page point lies under a screen point; off the pages it falls back to the
     * current page, and the point is then expressed in that page's space.
     */
    private void setAnchorScreenPt(float x, float y) {
        pageAtPoint = getPageNumberFromScreenPt(x, y);
        if (pageAtPoint <= 0) {
            pageAtPoint = getCurrentPage();
        }
        double[] pagePt = convScreenPtToPagePt(x, y, pageAtPoint);
        pagePtX = (float) pagePt[0];
        pagePtY = (float) pagePt[1];
    }

    /**
     * Native errors are ignored and reported as true.
     */
    private boolean downloaderUpdatePage(long downloader, int page, int status) {
        boolean ret = true;
        try {
            ret = DownloaderUpdatePage(nativeHandle, downloader, page, status);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Native errors are ignored and reported as false.
     */
    private boolean downloaderIsCorrectDoc(long downloader) {
        boolean ret = false;
        try {
            ret = DownloaderIsCorrectDoc(nativeHandle, downloader);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Marks the layout dirty when the native cell grid no longer matches the tiling region, and
     * rebuilds the tile layer when any dimension changed; a 1000 by 1300 region with 256 pixel
     * cells needs 4 columns and 6 rows.
     */
    private void refreshCanvasTiles() {
        int canvasId = GetCurCanvasId(nativeHandle);
        TileLayer layer = tileCache.getLayer(canvasId);
        int cellSize = GetCellSideLength(nativeHandle);
        int cellsPerRow = GetCellPerRow(nativeHandle);
        int cellsPerCol = GetCellPerCol(nativeHandle);
        int cols = (int) Math.ceil((double) tilingWidth / cellSize);
        int rows = (int) Math.ceil((double) tilingHeight / cellSize);
        if (cols != cellsPerRow || rows != cellsPerCol) {
            layoutDirty = true;
            requestLayout();
        }
        if (layer == null || layer.width != tilingWidth || layer.height != tilingHeight
                || layer.cellSize != cellSize || layer.cellsPerRow != cellsPerRow
                || layer.cellsPerCol != cellsPerCol) {
            tileCache.setup(canvasId, tilingWidth, tilingHeight, cellSize, cellsPerRow, cellsPerCol);
        }
    }

    // action: -2 first, -1 previous, 0 the given page, 1 next, 2 last
    private boolean changePage(int action, int pageNumber) {
        // Returns whether the native viewer moved; an unknown action or a missing document gives
        // false.
        try {
            if (doc != null) {
                int currentPage = getCurrentPage();
                boolean nonContinuous = !isContinuousPagePresentationMode(pagePresentationMode);
                boolean ret;
                switch (action) {
                    case -2:
                        ret = GotoFirstPage(nativeHandle);
                        break;
                    case -1:
                        ret = GotoPreviousPage(nativeHandle);
                        break;
                    case 0:
                        ret = SetCurrentPage(nativeHandle, pageNumber);
                        break;
                    case 1:
                        ret = GotoNextPage(nativeHandle);
                        break;
                    case 2:
                        ret = GotoLastPage(nativeHandle);
                        break;
                    default:
                        ret = false;
                        break;
                }
                if (ret) {
                    if (!scroller.isFinished()) {
                        scroller.forceFinished(true);
                    }
                    // In non-continuous modes each page has its own canvas, so the tiling region,
                    // baseZoom and tile layer are refreshed under renderLock, progressive
                    // rendering restarts, and the tool manager is told of the turn.
                    if (nonContinuous) {
                        tilingWidth = GetTilingRegionWidth(nativeHandle);
                        tilingHeight = GetTilingRegionHeight(nativeHandle);
                        if (!renderingToBitmap) {
                            baseZoom = getZoom();
                            renderLock.lock();
                            refreshCanvasTiles();
                            renderLock.unlock();
                            nextPage = 1;
                            progressiveRenderHandler.removeMessages(0);
                            progressiveRenderHandler.sendEmptyMessage(0);
                            int newPage = getCurrentPage();
                            if (toolManager != null) {
                                toolManager.onPageTurning(currentPage, newPage);
                            }
                        }
                    }
                    // Snapshot rendering skips the scroll sync and redraw.
                    if (!renderingToBitmap) {
                        scrollTo(getScrollPosX(), getScrollPosY());
                        invalidate();
                        return ret;
                    }
                }
                return ret;
            }
        } catch (Exception e) {
            popViewingStates(false);
        }
        return false;
    }

    private void popViewingStates(boolean realize) {
        PopViewingStates(nativeHandle, realize);
    }

    // Captures the pinch zoom start state and a snapshot of the current view.
    private void setDownPoint(float x, float y) {
        zoomAtDown = (float) getZoom();
        this.downScreenX = x;
        this.downScreenY = y;
        focusX = x;
        focusY = y;
        anchorPageCount = getCurrentPage();
        double[] canvasPt = convScreenPtToCanvasPt(focusX, focusY);
        downCanvasX = (float) canvasPt[0];
        downCanvasY = (float) canvasPt[1];
        downPage = getPageNumberFromScreenPt(focusX, focusY);
        double[] pagePt = convScreenPtToPagePt(focusX, focusY, downPage);
        downPageX = (float) pagePt[0];
        downPageY = (float) pagePt[1];
        try {
            // The snapshot bitmap is reused while it matches the view size and replaced otherwise.
            if (pageBitmap == null || pageBitmap.getWidth() != viewWidth || pageBitmap.getHeight() != viewHeight) {
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                }
                pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }
            // renderedPage ties the snapshot to the current page; a snapshot with missing tiles is
            // discarded so onDraw never stretches a partial image.
            if (renderToBitmap(pageBitmap)) {
                renderedPage = anchorPageCount;
                if (!tileRenderedFlag) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                    renderedPage = 0;
                }
            } else {
                // A failed draw or out-of-memory asks the retry handler to try again.
                retryHandler.requestRetry();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            retryHandler.requestRetry();
        }
    }

    // Keeps the anchor page point at the same vertical screen position.
    private void scrollToAnchor() {
        // The anchor now at screen y 520 but recorded at 400 gives dy 120, scrolling down by 120.
        float dy = (float) convPagePtToScreenPt(anchorPageX, anchorPageY, anchorPage)[1] - anchorScreenY;
        scrollTo(getScrollX(), (int) (dy + getScrollY()));
    }

    /**
     * Records every page's rectangle over the whole tiling region relative to the current scroll,
     * in screen coordinates, before an animated change alters the layout.
     */
    private void captureVisibleRects() {
        pageRectsSparse.clear();
        double[] rects = getPageRects(0.0, 0.0, tilingWidth, tilingHeight);
        int count = rects.length / 5;
        for (int i = 0; i < count; i++) {
            int base = i * 5;
            int pageNumber = (int) rects[base];
            float left = (float) rects[base + 1];
            float top = (float) rects[base + 2];
            float right = (float) rects[base + 3];
            float bottom = (float) rects[base + 4];
            pageRectsSparse.put(pageNumber, new RectF(left - getScrollX(), top - getScrollY(),
                                                      right - getScrollX(), bottom - getScrollY()));
        }
    }

    // Captures the animated zoom start state and a snapshot of the current view.
    private void setAnchorPoint(float x, float y) {
        anchorZoom = (float) getZoom();
        this.anchorScreenX = x;
        this.anchorScreenY = y;
        anchorCurrentPage = getCurrentPage();
        double[] canvasPt = convScreenPtToCanvasPt(this.anchorScreenX, this.anchorScreenY);
        anchorCanvasX = (float) canvasPt[0];
        anchorCanvasY = (float) canvasPt[1];
        anchorPage = getPageNumberFromScreenPt(this.anchorScreenX, this.anchorScreenY);
        double[] pagePt = convScreenPtToPagePt(this.anchorScreenX, this.anchorScreenY, anchorPage);
        anchorPageX = (float) pagePt[0];
        anchorPageY = (float) pagePt[1];
        try {
            if (overlayBitmap == null || overlayBitmap.getWidth() != viewWidth
                    || overlayBitmap.getHeight() != viewHeight) {
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                    overlayBitmap = null;
                }
                overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }
            // An incomplete overlay snapshot is dropped; a failed draw or out-of-memory schedules
            // a retry.
            if (renderToBitmap(overlayBitmap)) {
                if (!tileRenderedFlag) {
                    overlayBitmap.recycle();
                    overlayBitmap = null;
                }
            } else {
                retryHandler.requestRetry();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            retryHandler.requestRetry();
        }
    }

    /**
     * Captures the pinch snapshot at the point, then zooms with the point kept fixed and re-syncs
     * geometry and scroll.
     */
    private boolean setZoomAt(float x, float y, double zoom) {
        setDownPoint(x, y);
        double zz = clampZoom(zoom);
        boolean ret = SetZoom(nativeHandle, (int) focusX, (int) focusY, zz, false);
        updateTileGeometry();
        scrollTo(getScrollPosX(), getScrollPosY());
        return ret;
    }

    /**
     * Raises the zoom to the lower bound, then lowers it to the upper bound, ignoring a negative
     * bound; relative mode scales both bounds by baseZoom. baseZoom 0.5 and limits 0.2 to 4 give
     * 0.1 to 2, so 3 becomes 2 and 0.05 becomes 0.1.
     */
    private double clampZoom(double zoom) {
        if (zoomLimitMode != ZOOM_LIMIT_NONE) {
            double lower;
            double upper;
            if (zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                lower = baseZoom * minZoom;
                upper = maxZoom * baseZoom;
            } else {
                lower = minZoom;
                upper = maxZoom;
            }
            if (!(lower >= 0.0) || !(zoom < lower)) {
                lower = zoom;
            }
            zoom = !(upper >= 0.0) || !(lower > upper) ? lower : upper;
        }
        return zoom;
    }

    /**
     * Keeps the Java flag and the native tile freeze in step.
     */
    private void freezeTiles(boolean freeze) {
        this.tilesFrozen = freeze;
        SetFreezeTile(nativeHandle, freeze);
    }

    public int getPageCount() {
        return GetPagesCount(nativeHandle);
    }

    public int[] getVisiblePages() {
        return GetVisiblePages(nativeHandle);
    }

    // Screen position of the canvas origin when it is visible, otherwise 0.
    private float[] getCanvasOffset() {
        float[] offset = {0.0F, 0.0F};
        float scrollX = getScrollX();
        float scrollY = getScrollY();
        // The canvas origin can be inside the view only when scrolled to the left or top edge; an
        // origin at screen x 40 gives an offset of 40.
        if (scrollX <= 0.0F || scrollY <= 0.0F) {
            double[] origin = convCanvasPtToScreenPt(0.0, 0.0);
            float originX = (float) origin[0];
            float originY = (float) origin[1];
            if (scrollX <= 0.0F && originX > 0.0F) {
                offset[0] = originX;
            }
            if (scrollY <= 0.0F && originY > 0.0F) {
                offset[1] = originY;
            }
        }
        return offset;
    }

    // Draws page placeholders (thumbnails when available) for the visible pages.
    private void drawPageRects(Canvas canvas, int xscroll, int yscroll, int left, int top, boolean useThumbs) {
        // Rectangles come from the native viewer for the view-sized region starting at (left,
        // top), five values per page.
        double[] rects = getPageRects(left, top, viewWidth + left, viewHeight + top);
        if (rects != null) {
            int count = rects.length / 5;
            for (int i = 0; i < count; i++) {
                int base = i * 5;
                int pageNumber = (int) rects[base];
                boolean drawn = false;
                if (useThumbs) {
                    Bitmap bitmap = getPageBitmap(pageNumber);
                    if (bitmap != null) {
                        float bmWidth = bitmap.getWidth();
                        float bmHeight = bitmap.getHeight();
                        float pageLeft = (float) rects[base + 1];
                        float pageTop = (float) rects[base + 2];
                        float pageRight = (float) rects[base + 3];
                        float pageBottom = (float) rects[base + 4];
                        float pageWidth = pageRight - pageLeft;
                        float pageHeight = pageBottom - pageTop;
                        // Only the visible part of a page is drawn, using the same fraction of the
                        // thumbnail; a page from 0 to 1000 visible from 250 with a 200 pixel wide
                        // thumbnail uses source columns 50 to 200.
                        float visLeft = Math.max(xscroll, pageLeft);
                        float visTop = Math.max(yscroll, pageTop);
                        float visRight = Math.min(viewWidth + xscroll, pageRight);
                        float visBottom = Math.min(viewHeight + yscroll, pageBottom);
                        srcRectF.set((visLeft - pageLeft) / pageWidth * bmWidth,
                                     (visTop - pageTop) / pageHeight * bmHeight,
                                     bmWidth * ((visRight - pageLeft) / pageWidth),
                                     bmHeight * ((visBottom - pageTop) / pageHeight));
                        dstRectF.set(visLeft, visTop, visRight, visBottom);
                        canvasMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
                        paint.setFilterBitmap(true);
                        canvas.drawBitmap(bitmap, canvasMatrix, paint);
                        paint.setFilterBitmap(false);
                        drawn = true;
                    }
                }
                // Without a thumbnail the page area is filled with the default page color.
                if (!drawn) {
                    canvas.drawRect((float) rects[base + 1], (float) rects[base + 2],
                                    (float) rects[base + 3], (float) rects[base + 4], paint);
                }
            }
        }
    }

    // Draws page placeholders of a neighbouring canvas, shifted by the given offset.
    private void drawPageRects(Canvas canvas, double[] rects, int offsetX, int offsetY, boolean useThumbs) {
        int count = rects.length / 5;
        for (int i = 0; i < count; i++) {
            int base = i * 5;
            int pageNumber = (int) rects[base];
            // Entries with a page number of 0 or less are skipped.
            if (pageNumber > 0) {
                boolean drawn = false;
                Bitmap bitmap = getPageBitmap(pageNumber);
                if (bitmap != null) {
                    float bmWidth = bitmap.getWidth();
                    float bmHeight = bitmap.getHeight();
                    float pageLeft = (float) rects[base + 1];
                    float pageTop = (float) rects[base + 2];
                    float pageRight = (float) rects[base + 3];
                    float pageBottom = (float) rects[base + 4];
                    float pageWidth = pageRight - pageLeft;
                    float pageHeight = pageBottom - pageTop;
                    // Visibility is clipped against the view at the origin, not the scroll
                    // position, and the offset is then added to place the neighbour.
                    float visLeft = Math.max(0.0F, pageLeft);
                    float visTop = Math.max(0.0F, pageTop);
                    float visRight = Math.min(viewWidth, pageRight);
                    float visBottom = Math.min(viewHeight, pageBottom);
                    srcRectF.set((visLeft - pageLeft) / pageWidth * bmWidth,
                                 (visTop - pageTop) / pageHeight * bmHeight,
                                 bmWidth * ((visRight - pageLeft) / pageWidth),
                                 bmHeight * ((visBottom - pageTop) / pageHeight));
                    dstRectF.set(offsetX + visLeft, offsetY + visTop, offsetX + visRight, offsetY + visBottom);
                    canvasMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(bitmap, canvasMatrix, paint);
                    paint.setFilterBitmap(false);
                    drawn = true;
                }
                if (!drawn) {
                    canvas.drawRect((float) offsetX + (float) rects[base + 1], (float) offsetY + (float) rects[base + 2],
                                    (float) offsetX + (float) rects[base + 3], (float) offsetY + (float) rects[base + 4], paint);
                }
            }
        }
    }

    /**
     * Clears caches, hands the document to the native viewer unless alreadyOpened says the native
     * side holds it, closes the tool, notifies the tool manager, and sets pendingLayoutMode so the
     * next onLayout applies modes and zoom. On a native error doc stays null and the error is
     * rethrown.
     */
    private void setDocHelper(PDFDoc doc, boolean alreadyOpened) throws PDFNetException {
        cancelRendering();
        tileCache.clear();
        thumbCache.clear();
        if (Build.VERSION.SDK_INT < 11) {
            System.gc();
        }
        if (!alreadyOpened) {
            try {
                SetDoc(nativeHandle, doc.__GetHandle());
                this.doc = doc;
            } catch (Exception e) {
                this.doc = null;
                invalidate();
                throw new PDFNetException("", 0L, "PDFViewCtrl.java", "setDocHelper", e.getMessage());
            }
        } else {
            this.doc = doc;
        }
        closeTool();
        if (toolManager != null) {
            controlReadyFlag = true;
            toolManager.onControlReady();
        }
        docReady = true;
        pendingLayoutMode = true;
        layoutDirty = true;
        requestLayout();
    }

    private double[] getPageRects(double left, double top, double right, double bottom) {
        return GetPageRects(nativeHandle, left, top, right, bottom);
    }

    private int getPrevCanvasId(int canvasId) {
        return GetPrevCanvasId(nativeHandle, canvasId);
    }

    private int getNextCanvasId(int canvasId) {
        return GetNextCanvasId(nativeHandle, canvasId);
    }

    /**
     * Adding 0.5 before truncation rounds non-negative positions to the nearest pixel; 12.6 gives
     * 13.
     */
    private int getScrollPosX() {
        return (int) (GetHScrollPos(nativeHandle) + 0.5);
    }

    private int getScrollPosY() {
        return (int) (GetVScrollPos(nativeHandle) + 0.5);
    }

    /**
     * Returns the cached thumbnail turned to the page rotation, or null when none is cached.
     */
    private Bitmap getPageBitmap(int pageNumber) {
        ThumbEntry entry = this.thumbCache.get(pageNumber);
        return entry != null ? rotateBitmap(entry.bitmap) : null;
    }

    // Rotates a thumbnail to the current page rotation.
    private Bitmap rotateBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            float degrees;
            // Rotation codes 1 to 3 map to 90, 180 and 270 degrees; any other value leaves the
            // bitmap as it is.
            switch (getPageRotation()) {
                case 1:
                    degrees = 90.0F;
                    break;
                case 2:
                    degrees = 180.0F;
                    break;
                case 3:
                    degrees = 270.0F;
                    break;
                default:
                    degrees = 0.0F;
                    break;
            }
            if (degrees > 0.0F) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    // A new bitmap is created on each call; on failure the unrotated one is
                    // returned.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (Exception | OutOfMemoryError e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * These static accessors give the message handlers and helper classes access to the view's
     * private state, locks and native handle.
     */
    public static boolean isDocReady(PDFViewCtrl x) {
        return x.docReady;
    }

    public static PDFViewCtrl$PageChangeListener getPageChangeListener(PDFViewCtrl x) {
        return x.pageChangeListener;
    }

    public static int getPrevPage(PDFViewCtrl x) {
        return x.prevPage;
    }

    public static int getCurrentPageCache(PDFViewCtrl x) {
        return x.currentPageCache;
    }

    public static int getNextPage(PDFViewCtrl x) {
        return x.nextPage;
    }

    public static MotionEvent getLastDownEvent(PDFViewCtrl x) {
        return x.lastDownEvent;
    }

    public static Object getCustomEvent(PDFViewCtrl x) {
        return x.customEvent;
    }

    public static Thread getRenderingThread(PDFViewCtrl x) {
        return x.renderingThread;
    }

    public static int getPagePresentationModeCache(PDFViewCtrl x) {
        return x.pagePresentationMode;
    }

    public static void updateTiles(PDFViewCtrl x) {
        x.refreshCanvasTiles();
    }

    public static int getScrollPosXInt(PDFViewCtrl x) {
        return x.getScrollPosX();
    }

    public static int getScrollPosYInt(PDFViewCtrl x) {
        return x.getScrollPosY();
    }

    public static PDFViewCtrl$TextSearchListener getTextSearchListenerOf(PDFViewCtrl x) {
        return x.textSearchListener;
    }

    public static boolean isSearchCancelled(PDFViewCtrl x) {
        return x.textSearchCancelled;
    }

    public static boolean hasFindError(PDFViewCtrl x) {
        return x.textSearchError;
    }

    /**
     * Returns the counter before incrementing it.
     */
    public static int nextCounter(PDFViewCtrl x) {
        return x.pageCounter++;
    }

    public static int getCounter(PDFViewCtrl x) {
        return x.pageCounter;
    }

    public static int getPageCountOf(PDFViewCtrl x) {
        return x.pageCount;
    }

    /**
     * Attaches the document opened from a URL: the native document when no Java one exists, else
     * the current one; throws when none results, and caches the page count.
     */
    public static void openDocInternal(PDFViewCtrl x) throws PDFNetException {
        if (x.doc == null) {
            long docHandle = GetDoc(x.nativeHandle);
            x.setDocHelper(docHandle == 0L ? null : PDFDoc.__Create(docHandle), true);
        } else {
            x.setDocHelper(x.doc, true);
        }
        if (x.doc == null) {
            throw new PDFNetException("Unknown", 0L, "soldebex.PDF.PDFViewCtrl", "openURL()",
                    "soldebex.PDF.PDFViewCtrl.openURL(): unknow error, missing password?");
        }
        x.pageCount = x.getPageCount();
    }

    public static PDFViewCtrl$DocumentDownloadListener getDownloadListener(PDFViewCtrl x) {
        return x.downloadListener;
    }

    public static PDFViewCtrl$ErrorReportListener getErrorReportListener(PDFViewCtrl x) {
        return x.errorReportListener;
    }

    public static PDFViewCtrl$ThumbAsyncListener getThumbAsyncListener(PDFViewCtrl x) {
        return x.thumbAsyncListener;
    }

    public static float getFindTextProgress(PDFViewCtrl x) {
        return (float) GetFindTextProgress(x.nativeHandle);
    }

    public static PasswordDialog getPasswordDialog(PDFViewCtrl x) {
        return x.passwordDialog;
    }

    public static int getSlidingAnimDuration(PDFViewCtrl x) {
        return x.slidingAnimDuration;
    }

    public static int getSlidingThreshSpeed(PDFViewCtrl x) {
        return x.slidingThreshSpeed;
    }

    public static float dpToPx(PDFViewCtrl x, float dp) {
        return x.getContext().getResources().getDisplayMetrics().density * dp;
    }

    public static int resetRenderedPage(PDFViewCtrl x, int page) {
        x.renderedPage = 0;
        return 0;
    }

    public static Bitmap clearPageBitmap(PDFViewCtrl x, Bitmap bitmap) {
        x.pageBitmap = null;
        return null;
    }

    public static void setDocSilently(PDFViewCtrl x, PDFDoc doc, boolean alreadyOpened) throws PDFNetException {
        x.setDocHelper(doc, false);
    }

    public static boolean isTextSearchRunning(PDFViewCtrl x) {
        return x.textSearchRunning;
    }

    public static boolean isCorrectDownloadDoc(PDFViewCtrl x, long downloader) {
        return x.downloaderIsCorrectDoc(downloader);
    }

    public static boolean updateDownloadPage(PDFViewCtrl x, long downloader, int page, int status) {
        return x.downloaderUpdatePage(downloader, page, status);
    }

    public static boolean setSingleTapUpFlag(PDFViewCtrl x, boolean flag) {
        x.singleTapUpFlag = flag;
        return flag;
    }

    public static double[] getPageRectsOf(PDFViewCtrl x, double left, double top, double right, double bottom) {
        return x.getPageRects(0.0, 0.0, right, bottom);
    }

    public static SlideHelper getSlideHelperOf(PDFViewCtrl x) {
        return x.slideHelper;
    }

    public static int getCurCanvasIdOf(PDFViewCtrl x) {
        return GetCurCanvasId(x.nativeHandle);
    }

    public static int getRtlDirectionOf(PDFViewCtrl x) {
        return x.rtlDirection;
    }

    public static ProgressiveRenderHandler getProgressiveHandlerOf(PDFViewCtrl x) {
        return x.progressiveRenderHandler;
    }

    public static PDFDoc getDocOf(PDFViewCtrl x) {
        return x.doc;
    }

    public static int getTilingWidthOf(PDFViewCtrl x) {
        return x.tilingWidth;
    }

    public static int getTilingHeightOf(PDFViewCtrl x) {
        return x.tilingHeight;
    }

    public static void pushViewingStatesOf(PDFViewCtrl x) {
        PushViewingStates(x.nativeHandle);
    }

    public static int getViewWidthOf(PDFViewCtrl x) {
        return x.viewWidth;
    }

    public static int getViewHeightOf(PDFViewCtrl x) {
        return x.viewHeight;
    }

    public static int setCurrentPageCache(PDFViewCtrl x, int page) {
        x.currentPageCache = page;
        return page;
    }

    public static SearchHandler getSearchHandlerOf(PDFViewCtrl x) {
        return x.searchHandler;
    }

    public static void updateDownloadOutline(PDFViewCtrl x, long downloader) {
        try {
            DownloaderUpdateOutline(x.nativeHandle, downloader);
        } catch (Exception e) {
        }
    }

    public static void updateDownloadThumb(PDFViewCtrl x, long downloader, int page, int status) {
        try {
            DownloaderUpdateThumb(x.nativeHandle, downloader, page, status);
        } catch (Exception e) {
        }
    }

    public static boolean setTouchUpFlag(PDFViewCtrl x, boolean flag) {
        x.flingPending = true;
        return true;
    }

    public static int setNextPage(PDFViewCtrl x, int page) {
        x.nextPage = page;
        return page;
    }

    public static void finishDownload(PDFViewCtrl x, long downloader) {
        try {
            DownloaderFinishedDownload(x.nativeHandle, downloader);
        } catch (Exception e) {
        }
    }

    public static boolean setDblTapFlag(PDFViewCtrl x, boolean flag) {
        x.dblTapPending = true;
        return true;
    }

    public static int setPrevPage(PDFViewCtrl x, int page) {
        x.prevPage = page;
        return page;
    }

    public static Lock getRenderLock(PDFViewCtrl x) {
        return x.renderLock;
    }

    public static void openDownloader(PDFViewCtrl x, long downloader) {
        try {
            DownloaderOpened(x.nativeHandle, downloader);
        } catch (Exception e) {
        }
    }

    public static boolean setStatusFlag(PDFViewCtrl x, boolean flag) {
        x.statusFlag = flag;
        return flag;
    }

    public static int setPageCounter(PDFViewCtrl x, int counter) {
        x.pageCounter = counter;
        return counter;
    }

    public static boolean setSlideFlag(PDFViewCtrl x, boolean flag) {
        x.slideFlag = flag;
        return flag;
    }

    public static Lock getPageBitmapLock(PDFViewCtrl x) {
        return x.pageBitmapLock;
    }

    public static boolean setTouchMovedFlag(PDFViewCtrl x, boolean flag) {
        x.touchMovedFlag = true;
        return true;
    }

    public static int setTilingWidth(PDFViewCtrl x, int width) {
        x.tilingWidth = width;
        return width;
    }

    public static Bitmap getPageBitmapOf(PDFViewCtrl x) {
        return x.pageBitmap;
    }

    public static boolean setMovedFlag(PDFViewCtrl x, boolean flag) {
        x.moved = true;
        return true;
    }

    public static int setTilingHeight(PDFViewCtrl x, int height) {
        x.tilingHeight = height;
        return height;
    }

    public static ThumbnailHandler getThumbnailHandler(PDFViewCtrl x) {
        return x.thumbnailHandler;
    }

    public static boolean clearSuspendFlag(PDFViewCtrl x, boolean flag) {
        x.scaleSuspended = false;
        return false;
    }

    public static boolean setLayoutSuspended(PDFViewCtrl x, boolean flag) {
        x.layoutSuspended = true;
        return true;
    }

    public static boolean clearDocReady(PDFViewCtrl x, boolean flag) {
        x.docReady = false;
        return false;
    }

    public static boolean clearSearchRunning(PDFViewCtrl x, boolean flag) {
        x.textSearchRunning = false;
        return false;
    }

    public static boolean clearSearchCancelled(PDFViewCtrl x, boolean flag) {
        x.textSearchCancelled = false;
        return false;
    }

    public static boolean clearSearchError(PDFViewCtrl x, boolean flag) {
        x.textSearchError = false;
        return false;
    }

    public static boolean setInteractionFlag(PDFViewCtrl x, boolean enabled) {
        x.interactionEnabled = enabled;
        return enabled;
    }

    public static boolean setRenderToBitmapFlag(PDFViewCtrl x, boolean flag) {
        x.renderingToBitmap = flag;
        return flag;
    }

    public static PDFViewCtrl$RenderingListener getRenderingListener(PDFViewCtrl x) {
        return x.renderingListener;
    }

    public static void freezeTilesOf(PDFViewCtrl x, boolean freeze) {
        x.freezeTiles(freeze);
    }

    public static void popViewingStatesOf(PDFViewCtrl x, boolean realize) {
        x.popViewingStates(true);
    }

    /**
     * Skips the native progressive step while the color post-process mode is 1.
     */
    public static void doProgressiveRender(PDFViewCtrl x) {
        if (x.getColorPostProcessMode() != 1) {
            DoProgressiveRender(x.nativeHandle);
        }
    }

    public static boolean getStatusFlag(PDFViewCtrl x) {
        return x.statusFlag;
    }

    public static PDFViewCtrl$ToolManager getToolManagerOf(PDFViewCtrl x) {
        return x.toolManager;
    }

    public static long getNativeHandle(PDFViewCtrl x) {
        return x.nativeHandle;
    }

    public static PDFViewCtrl$DocumentLoadListener getDocLoadListener(PDFViewCtrl x) {
        return x.docLoadListener;
    }

    /**
     * Native entry points; each call made from this class passes nativeHandle except
     * SetViewerCache, which takes a document handle.
     */
    private static native void CancelAllThumbRequests(long handle);
    private static native void CancelFindText(long handle);
    private static native void CancelRendering(long handle);
    private static native void ClearSelection(long handle);
    private static native void ClearThumbCache(long handle);
    private static native void CloseDoc(long handle);

    private static native double[] ConvCanvasPtToPagePt(long handle, double canvas_x, double canvas_y, int page_number);
    private static native double[] ConvCanvasPtToScreenPt(long handle, double canvas_x, double canvas_y);
    private static native double[] ConvPagePtToCanvasPt(long handle, double pt_x, double pt_y, int page_number);
    private static native double[] ConvPagePtToScreenPt(long handle, double pt_x, double pt_y, int page_number);
    private static native double[] ConvScreenPtToCanvasPt(long handle, double dp_x, double dp_y);
    private static native double[] ConvScreenPtToPagePt(long handle, double dp_x, double dp_y, int page_number);

    private static native void Destroy(long handle);
    private static native void DestroyRenderData(long handle, long a, long b, long c, long d, long e);
    private static native void DoProgressiveRender(long handle);

    private static native void DocLock(long handle, boolean cancel_threads);
    private static native void DocLockRead(long handle);
    private static native boolean DocTryLock(long handle, int millisecond_timeout);
    private static native boolean DocTryLockRead(long handle, int millisecond_timeout);
    private static native void DocUnlock(long handle);
    private static native void DocUnlockRead(long handle);

    private static native void DownloaderFinishedDownload(long handle, long downloader_handle);
    private static native boolean DownloaderIsCorrectDoc(long handle, long downloader_handle);
    private static native void DownloaderOpened(long handle, long downloader_handle);
    private static native void DownloaderUpdateOutline(long handle, long downloader_handle);
    private static native boolean DownloaderUpdatePage(long handle, long downloader_handle, int page, int status);
    private static native void DownloaderUpdateThumb(long handle, long downloader_handle, int page, int status);

    private static native void ExecuteAction(long handle, long action_handle);
    private static native void FindTextAsync(long handle, String pattern, boolean match_case, boolean whole_word, boolean search_up, boolean reg_exp);
    private static native long GetAnnotationAt(long handle, int x, int y, double distance_threshold, double minimum_line_weight);
    private static native double GetCanvasHeight(long handle);
    private static native double GetCanvasWidth(long handle);
    private static native int GetCellPerCol(long handle);
    private static native int GetCellPerRow(long handle);
    private static native int GetCellSideLength(long handle);
    private static native int GetColorPostProcessMode(long handle);
    private static native int GetCurCanvasId(long handle);
    private static native int GetCurrentPage(long handle);
    private static native long GetDeviceTransform(long handle, int page_number);
    private static native long GetDoc(long handle);
    private static native double GetFindTextProgress(long handle);
    private static native double GetHScrollPos(long handle);
    private static native PDFViewCtrl$LinkInfo GetLinkAt(long handle, int x, int y);
    private static native int GetNextCanvasId(long handle, int canvas_id);
    private static native long GetOCGContext(long handle);
    private static native int GetPageNumberFromScreenPt(long handle, double dp_x, double dp_y);
    private static native int GetPagePresentationMode(long handle);
    private static native double[] GetPageRects(long handle, double vrLeft, double vrTop, double vrRight, double vrBottom);
    private static native int GetPageRefViewMode(long handle);
    private static native int GetPageViewMode(long handle);
    private static native int GetPagesCount(long handle);
    private static native int GetPrevCanvasId(long handle, int canvas_id);
    private static native int GetRotation(long handle);
    private static native long GetSelection(long handle, int page_number);
    private static native int GetSelectionBeginPage(long handle);
    private static native int GetSelectionEndPage(long handle);
    private static native void GetThumbAsync(long handle, long page_number, long renderDataHandle);
    private static native int GetTilingRegionHeight(long handle);
    private static native int GetTilingRegionWidth(long handle);
    private static native double GetVScrollPos(long handle);
    private static native int[] GetVisiblePages(long handle);
    private static native double GetZoom(long handle);

    private static native boolean GotoFirstPage(long handle);
    private static native boolean GotoLastPage(long handle);
    private static native boolean GotoNextPage(long handle);
    private static native boolean GotoPreviousPage(long handle);

    private static native boolean HasSelection(long handle);
    private static native boolean HasSelectionOnPage(long handle, int page_number);
    private static native boolean IsFinishedRendering(long handle, boolean visible_region_only);

    /**
     * Deltas are relative; scrollTo converts absolute targets into deltas before calling it.
     */
    private static native void OnScroll(long handle, int change_x, int change_y, boolean smooth_motion);
    private static native void OnSize(long handle, int client_width, int client_height, int flags, boolean preserve_position);
    private static native void OpenURL(long handle, String url, String cache_file_path, String password, boolean document_auth, long options_handle);

    /**
     * The only instance native method; it receives the render callback bound to this view and
     * returns the two handles.
     */
    private native long[] PDFViewCtrlCreate(PDFViewCtrl$RenderCallback callback);

    private static native void PopViewingStates(long handle, boolean do_realize);
    private static native void PurgeMemory(long handle);
    private static native void PushViewingStates(long handle);
    private static native void RequestRender(long handle);
    private static native void RotateClockwise(long handle);
    private static native void RotateCounterClockwise(long handle);

    private static native boolean Select(long handle, double x1, double y1, double x2, double y2);
    private static native boolean Select(long handle, double x1, double y1, int page1, double x2, double y2, int page2);
    private static native void SelectAll(long handle);
    private static native boolean SelectByHighlights(long handle, long highlights_handle);
    private static native boolean SelectBySelection(long handle, long selection_handle);

    static native String SelectionGetAsHtml(long handle);
    static native String SelectionGetAsUnicode(long handle);
    static native int SelectionGetPageNum(long handle);
    static native double[] SelectionGetQuads(long handle);

    private static native void SetAntiAliasing(long handle, boolean enabled);
    private static native void SetBackgroundColor(long handle, byte r, byte g, byte b, byte a);
    private static native void SetCaching(long handle, boolean enabled);
    private static native void SetColorPostProcessMode(long handle, int mode);
    private static native boolean SetCurrentPage(long handle, int page_number);
    private static native void SetDefaultPageColor(long handle, byte r, byte g, byte b);
    private static native void SetDoc(long handle, long pdfdoc_handle);
    private static native void SetDrawAnnotations(long handle, boolean draw_annots);
    private static native void SetFreezeTile(long handle, boolean freeze);
    private static native void SetGamma(long handle, double exp);
    private static native void SetHighlightFields(long handle, boolean highlight_fields);
    private static native void SetHorizontalAlign(long handle, int align);
    private static native void SetImageSmoothing(long handle, boolean enabled);
    /**
     * setRenderedContentCacheSize passes 0 as the first argument and the limit in bytes.
     */
    private static native void SetMemInfo(long handle, double bytes_per_pixel, double memory_limit_in_bytes);
    private static native void SetOCGContext(long handle, long context_handle);
    private static native void SetOverprint(long handle, int op);
    private static native void SetPageBorderVisibility(long handle, boolean visible);
    private static native void SetPagePresentationMode(long handle, int mode);
    private static native void SetPageRefViewMode(long handle, int mode);
    private static native void SetPageSpacing(long handle, int horizontal_space, int vertical_space, int horizontal_margin, int vertical_margin);
    private static native void SetPageTransparencyGrid(long handle, boolean enabled);
    private static native void SetPageViewMode(long handle, int mode);
    private static native void SetPathHinting(long handle, boolean enabled);
    private static native void SetRightToLeftLanguage(long handle, boolean rtl);
    private static native void SetTextSelectionMode(long handle, int mode);
    private static native void SetThinLineAdjustment(long handle, boolean pixel_grid, boolean stroke_adjust);
    private static native void SetUrlExtraction(long handle, boolean enabled);
    private static native void SetVerticalAlign(long handle, int align);
    private static native void SetViewerCache(long doc_handle, int max_cache_size, boolean on_disk);
    private static native boolean SetZoom(long handle, double zoom, boolean do_realize);
    private static native boolean SetZoom(long handle, int x, int y, double zoom, boolean do_realize);
    private static native void SetupThumbnails(long handle, boolean use_embedded, boolean generate_at_runtime, boolean use_disk_cache, int thumb_max_side_length, long max_abs_cache_size, double max_perc_cache_size);

    private static native boolean ShowRect(long handle, int page_number, long rect_handle);
    private static native boolean SmartZoom(long handle, int x, int y);

    private static native void Update(long handle, long rect_handle);
    private static native void Update(long handle, long annot_handle, int page_number);
    private static native void Update(long handle, boolean all);
    private static native void UpdateField(long handle, long field_handle);
    private static native void UpdateOCGContext(long handle);
    private static native void UpdatePageLayout(long handle);
}
