/*
 * Lets the user drag a PDF text annotation picked by a long press, and writes the new position
 * back to the annotation when the finger lifts. onLongPress finds the annotation and records its
 * page. It computes screen-space corner points and the page's screen bounds, then tells the
 * listener that the move began. onMove offsets the saved corners by the total drag, keeps them
 * inside the page and repaints the affected area. onUp converts the corners back to page
 * coordinates, resizes the annotation if it was dragged, reports to the listener and clears the
 * selection. onScaleEnd and onLayout recompute the corners from the annotation so the box follows
 * zoom and layout changes.
 */
package com.evmetor.ui.reader.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.evmetor.util.UIUtils;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;

class TextAnnotRepositioningTool implements Tool
{
	private static final String logTag = Tool.TAG + "." + TextAnnotRepositioningTool.class.getSimpleName();

    private final PDFViewCtrl pdfViewCtrl;

    private TextAnnotRepositioningListener listener;

    // Indices of the four corners of the selection box
    private final int
            cornerIndexA = 0,
            cornerIndexB = 1,
            cornerIndexC = 2,
            cornerIndexD = 3;

    private PointF[] controlPoints;	// Control points used to select and manipulate the annotation
    private PointF[] initialPoints;	// Used to save the init annot bounding box during annotation move/resize
    private Annot selectedAnnot;
    private RectF boundingRect;
    /**
     * Screen rectangle of the selected page's crop box, with the scroll offset added and captured
     * at long press; clampToBounds keeps the corners inside it.
     */
    private RectF pageBounds;

    // Used to check if there has been any changes done to the selected annotation
    private boolean modified;
    /**
     * Page of the selected annotation; every page-to-screen and screen-to-page conversion in this
     * class uses it.
     */
    private int pageIndex;
    private Paint paint;
    /**
     * Set when a pinch zoom ends while an annotation is selected, so later move events of the same
     * gesture are ignored until onUp clears it.
     */
    private boolean scaleEnded;

    // The size of the control points in pixels
    private final float padding;

    public TextAnnotRepositioningTool(PDFViewCtrl control)
    {
        pdfViewCtrl = control;

        // Init control variables
        controlPoints = new PointF[4];
        initialPoints = new PointF[4];
        for(int i=0; i<4; i++)
        {
            controlPoints[i] = new PointF();
            initialPoints[i] = new PointF();
        }

        selectedAnnot = null;
        boundingRect = new RectF();
        modified = false;
        scaleEnded = false;

        paint = new Paint();
        paint.setAntiAlias(true);

        // 7.5 dp in pixels. boundingRect extends this far beyond the corners, so an invalidated
        // area reaches past the dashed outline.
        padding = UIUtils.dpToPx(7.5f);
    }

    public void setListener(TextAnnotRepositioningListener listener)
    {
        this.listener = listener;
    }
	
	/**
	 * Converts eight points of the annotation's visible content box to screen coordinates: the
	 * four corners and the four edge midpoints. The scroll offset is added to each point; for
	 * example, screen point (50, 80) with scroll (0, 1000) becomes (50, 1080). The extremes give
	 * an axis-aligned box, stored as corner 0 bottom-left, 1 bottom-right, 2 top-right and 3
	 * top-left in screen terms. Callers must set pageIndex first. On an exception the points keep
	 * their previous values.
	 */
	private void updateControlPoints()
    {
        try
        {
            Rect cropRect = selectedAnnot.getVisibleContentBox();
            float pdfX1 = (float) cropRect.getX1();
            float pdfY1 = (float) cropRect.getY1();
            float pdfX2 = (float) cropRect.getX2();
            float pdfY2 = (float) cropRect.getY2();

            float scrollX, scrollY;
			scrollX = pdfViewCtrl.getScrollX();
			scrollY = pdfViewCtrl.getScrollY();

			// Depending on the rotation and mirroring, the corners of the
			// pdf-rectangle will generally not map directly to the
			// corresponding corners of the view-rectangle.  So, we
			// need to keep track of the left-most, right-most,
			// top-most, and bottom-most coordinates, and then, finally
			// set the control points appropriately.
			// Drawing the bounding box uses a left, top, right, and
			// bottom.  So, the destination coordinates can be 
			// sorted.  This doesn't affect the source coordinates.

            double[] t = pdfViewCtrl.convPagePtToScreenPt(pdfX1, pdfY2, pageIndex);
			float viewX1 = (float)t[0] + scrollX;
			float viewY1 = (float)t[1] + scrollY;
			float destLeft = viewX1;
			float destRight = viewX1;
			float destTop = viewY1;
			float destBottom = viewY1;

			t = pdfViewCtrl.convPagePtToScreenPt((pdfX1+pdfX2)/2.0f, pdfY2, pageIndex);
			float viewX2 = (float)t[0] + scrollX;
			float viewY2 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX2,destLeft);
			destRight = Math.max(viewX2,destRight);
			destTop = Math.min(viewY2,destTop);
			destBottom = Math.max(viewY2,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt(pdfX2, pdfY2, pageIndex);
			float viewX3 = (float)t[0] + scrollX;
			float viewY3 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX3,destLeft);
			destRight = Math.max(viewX3,destRight);
			destTop = Math.min(viewY3,destTop);
			destBottom = Math.max(viewY3,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt(pdfX2, (pdfY1+pdfY2)/2.0f, pageIndex);
			float viewX4 = (float)t[0] + scrollX;
			float viewY4 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX4,destLeft);
			destRight = Math.max(viewX4,destRight);
			destTop = Math.min(viewY4,destTop);
			destBottom = Math.max(viewY4,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt(pdfX2, pdfY1, pageIndex);
			float viewX5 = (float)t[0] + scrollX;
			float viewY5 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX5,destLeft);
			destRight = Math.max(viewX5,destRight);
			destTop = Math.min(viewY5,destTop);
			destBottom = Math.max(viewY5,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt((pdfX1+pdfX2)/2.0f, pdfY1, pageIndex);
			float viewX6 = (float)t[0] + scrollX;
			float viewY6 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX6,destLeft);
			destRight = Math.max(viewX6,destRight);
			destTop = Math.min(viewY6,destTop);
			destBottom = Math.max(viewY6,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt(pdfX1, pdfY1, pageIndex);
			float viewX7 = (float)t[0] + scrollX;
			float viewY7 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX7,destLeft);
			destRight = Math.max(viewX7,destRight);
			destTop = Math.min(viewY7,destTop);
			destBottom = Math.max(viewY7,destBottom);

			t = pdfViewCtrl.convPagePtToScreenPt(pdfX1, (pdfY1+pdfY2)/2.0f, pageIndex);
			float viewX8 = (float)t[0] + scrollX;
			float viewY8 = (float)t[1] + scrollY;
			destLeft = Math.min(viewX8,destLeft);
			destRight = Math.max(viewX8,destRight);
			destTop = Math.min(viewY8,destTop);
			destBottom = Math.max(viewY8,destBottom);

			controlPoints[0].x = destLeft;
			controlPoints[0].y = destBottom;
			controlPoints[1].x = destRight;
			controlPoints[1].y = destBottom;
			controlPoints[2].x = destRight;
			controlPoints[2].y = destTop;
			controlPoints[3].x = destLeft;
			controlPoints[3].y = destTop;

            // boundingRect spans corner 3 (top-left) to corner 1 (bottom-right), widened by
            // padding; it is the area passed to invalidate.
            boundingRect.left = controlPoints[3].x - padding;
            boundingRect.top = controlPoints[3].y - padding;
            boundingRect.right = controlPoints[1].x + padding;
            boundingRect.bottom = controlPoints[1].y + padding;

			// Save init coordinates
			for (int i=0; i<4 ;++i)
            {
                // Resetting initialPoints here makes the next drag start from the freshly computed
                // position, not from where an earlier drag left off.
                initialPoints[i].set(controlPoints[i]);
			}
        }
        catch (Exception e)
        {
            Log.e(logTag, "Problem setting control points", e);
        }
	}
	
	@Override
	public void onDraw(Canvas canvas, Matrix tfm)
    {
		// The outline runs from corner D (top-left) to corner B (bottom-right). Nothing is drawn
		// without a selection, or when the width or height is zero or negative.
		float left = controlPoints[cornerIndexD].x;
		float top = controlPoints[cornerIndexD].y;
		float right = controlPoints[cornerIndexB].x;
		float bottom = controlPoints[cornerIndexB].y;

		if (selectedAnnot == null || (right-left) <= 0 || (bottom-top) <= 0)
        {
            return;
        }

        PathEffect tmp = paint.getPathEffect();
        // Draw selection
        paint.setColor(Color.rgb(0, 100, 175));

        // Draw the boundary of the object.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // Dashes of 5 px on and 3 px off, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[] { 5, 3 }, 0));

        canvas.drawRect(left, top, right, bottom, paint);

        // Only the previous path effect is restored; style and stroke width are set to FILL and 1
        // rather than read back.
        paint.setPathEffect(tmp);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
    }

	@Override
	public boolean onDown(MotionEvent e)
    {
        // Touches are not consumed here; a selection begins only with onLongPress.
        return false;
    }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

	@Override
	public boolean onLongPress(MotionEvent e)
    {
        try
        {
            // The write lock is held for the whole selection. The finally block releases it on
            // every path, including the early return when no annotation is hit.
            pdfViewCtrl.docLock(true);

            // Find tapped annotation
            selectedAnnot = findAnnotationAt((int) e.getX(), (int) e.getY());

            if (selectedAnnot == null)
            {
                return false;
            }

            Log.i(logTag, "Annotation selected on long press");

            // Must be set before updateControlPoints and getPageScreenRect, which both convert
            // coordinates on this page.
            pageIndex = selectedAnnot.getPage().getIndex();

            // Init all the variables
            boundingRect.setEmpty();
            modified = false;
            updateControlPoints();

            // Save page bounds rect
            pageBounds = getPageScreenRect(pageIndex);

            // Select the annotation
            selectedAnnot.setFlag(1, true);
            selectedAnnot.refreshAppearance();

            // Update the display
            {
                pdfViewCtrl.update(selectedAnnot, pageIndex);
            }

            pdfViewCtrl.invalidate(
                (int) Math.floor(boundingRect.left),
                (int) Math.floor(boundingRect.top),
                (int) Math.ceil(boundingRect.right),
                (int) Math.ceil(boundingRect.bottom));
            pdfViewCtrl.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if(listener != null)
            {
                listener.onStartRepositioningAnnot(selectedAnnot);
            }
        }
        catch (PDFNetException ex)
        {
            Log.e(logTag, "Problem when trying to select annotation", ex);
            return false;
        }
        finally
        {
            pdfViewCtrl.docUnlock();
        }

        // Reached only when an annotation was found and no PDFNetException was thrown.
        return true;
    }

	@Override
	public boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance)
    {
		boolean result = false;
		
		if (scaleEnded == false && selectedAnnot != null)
        {
			// Translate
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			
			// If there hasn't been any change of coordinates, return
			if (dx == 0 && dy == 0)
            {
                // A zero offset still counts as handled, but modified is left unchanged.
                return true;
            }
			
			float oldLeft = boundingRect.left;
			float oldTop = boundingRect.top;
			float oldRight = boundingRect.right;
			float oldBottom = boundingRect.bottom;
			
			// Translate
			for (int i=0; i<4; ++i)
            {
                controlPoints[i].x = initialPoints[i].x + dx;
                controlPoints[i].y = initialPoints[i].y + dy;
			}

            // With the last argument true, the opposite corners follow a clamped edge, so the box
            // keeps its width and height when it stops at the page edge.
            clampToBounds(dx, dy, true);

			// Update the bounding box
            boundingRect.left = controlPoints[3].x - padding;
            boundingRect.top = controlPoints[3].y - padding;
            boundingRect.right = controlPoints[1].x + padding;
            boundingRect.bottom = controlPoints[1].y + padding;

			// Set modified to true
			modified = true;
			result = true;
			
			// Union of the old and new selection rectangles
			float left, top, right, bottom;
			left = Math.min(oldLeft, boundingRect.left);
			right = Math.max(oldRight, boundingRect.right);
			top = Math.min(oldTop, boundingRect.top);
			bottom = Math.max(oldBottom, boundingRect.bottom);
			// The union of the old and new boxes, grown one pixel on each side, is repainted so
			// the old outline is erased and the new one drawn in one pass.
			pdfViewCtrl.invalidate((int)left-1, (int)top-1, (int)Math.ceil(right)+1, (int)Math.ceil(bottom)+1);
		}
		
		return result;
	}

	@Override
	public boolean onUp(MotionEvent e, int type)
    {
		boolean result = false;

		// Set this to false
		scaleEnded = false;

		if (selectedAnnot == null) return false;

		try
        {
            pdfViewCtrl.docLock(true);

			selectedAnnot.setFlag(1, false);

			// Get page info
            float pageA_x = controlPoints[cornerIndexD].x - pdfViewCtrl.getScrollX();	// Screen point
            float pageA_y = controlPoints[cornerIndexD].y- pdfViewCtrl.getScrollY();		// Screen point
            float pageB_x = controlPoints[cornerIndexB].x - pdfViewCtrl.getScrollX();	// Screen point
            float pageB_y = controlPoints[cornerIndexB].y - pdfViewCtrl.getScrollY();		// Screen point

			// Convert screen pts to pdf pts (based on the current reference page).
			double[] pageA = pdfViewCtrl.convScreenPtToPagePt(pageA_x, pageA_y, pageIndex);
			double[] pageB = pdfViewCtrl.convScreenPtToPagePt(pageB_x, pageB_y, pageIndex);

			// The corners come from the screen's top-left and bottom-right, which in page space
			// need not be the lower-left and upper-right; the rectangle is normalized before use.
			Rect newBBox = new Rect(pageA[0], pageA[1], pageB[0], pageB[1]);
			newBBox.normalize();

            Log.i(logTag, "Repositioning annotation to " + newBBox.getX1() + "," + newBBox.getY1() + " x " + newBBox.getX2() + "," + newBBox.getY2());

            // Screen rectangle of the annotation's old position
			Rect screenRect = selectedAnnot.getVisibleContentBox();
			double x1 = screenRect.getX1();
			double y1 = screenRect.getY1();
			double x2 = screenRect.getX2();
			double y2 = screenRect.getY2();

			pageA = pdfViewCtrl.convPagePtToScreenPt(x1, y1, pageIndex);
			pageB = pdfViewCtrl.convPagePtToScreenPt(x2, y2, pageIndex);

			screenRect = new Rect(pageA[0], pageA[1], pageB[0], pageB[1]);
			screenRect.normalize();

			// Without a drag the annotation keeps its box. The listener is still called, with
			// modified false and a newBBox computed from the unchanged corners.
			if (modified)
            {
                selectedAnnot.resize(newBBox);
                selectedAnnot.refreshAppearance();
			}

            if(listener != null)
            {
                listener.onEndRepositioningAnnot(selectedAnnot, newBBox, modified);
            }

			// Update the screen
			result = true;
            // Update the old location for the annot
            pdfViewCtrl.update(screenRect);
            // Update the new location for the annot
            pdfViewCtrl.update(selectedAnnot, pageIndex);
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Could not reposition annotation", ex);
            result = false;
        }
        finally
        {
            // The lock is released and the selection is dropped even when a conversion or the
            // resize throws, so the next long press starts fresh.
            pdfViewCtrl.docUnlock();
            modified = false;
            selectedAnnot = null;
        }
		return result;
	}

	@Override
	public boolean onScaleEnd(float focusX, float focusY)
    {
        // After a pinch zoom the old screen corners no longer match the annotation, so they are
        // recomputed from its page box; this also resets initialPoints. Returning false leaves the
        // event unconsumed.
        if(selectedAnnot != null)
        {
            scaleEnded = true;
            updateControlPoints();
        }

        return false;
    }

	@Override
	public boolean onFlingStop()
    {
        if(selectedAnnot != null)
        {
            // The current box is only repainted; the corners are not recomputed here.
            pdfViewCtrl.invalidate(
                (int) Math.floor(boundingRect.left),
                (int) Math.floor(boundingRect.top),
                (int) Math.ceil(boundingRect.right),
                (int) Math.ceil(boundingRect.bottom));
        }

        return false;
    }

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // When the layout changes, get the new screen coordinates of the
        // control points.  The annotation need not change, as it is
        // specified in pdf coordinates resulting in an automatic
        // adaptation.
		if (selectedAnnot != null)
        {
			// Keep the selection in continuous mode or while its page is still the current one
			if(pdfViewCtrl.isContinuousPagePresentationMode(pdfViewCtrl.getPagePresentationMode()) || (pageIndex == pdfViewCtrl.getCurrentPage()))
            {
                updateControlPoints();
            }
            else
            {
                // In a non-continuous mode, once another page is current, the selection is
                // dropped: flag 1 is cleared, the appearance refreshed and the page redrawn under
                // the write lock.
                updateControlPoints();
                try
                {
                    pdfViewCtrl.docLock(true);
                    selectedAnnot.setFlag(1, false);
                    selectedAnnot.refreshAppearance();
                    pdfViewCtrl.update(selectedAnnot, pageIndex);
                }
                catch (Exception ex)
                {
                    Log.e(logTag, "Problem when trying to deselect annotation", ex);
                }
                finally
                {
                    pdfViewCtrl.docUnlock();
                }
                // Cleared outside the try, so the selection ends even if deselecting throws.
                selectedAnnot = null;
            }
		}
	}

    @Override
    public void onActivated()
    {
        // do nothing
    }

    @Override
    public void onDeactivated()
    {
        // do nothing
    }
	
	// It returns true if clamped and false if no clamp is done
	private boolean clampToBounds(float dx, float dy, boolean updateInitValues)
    {
        // Only an edge that has crossed the page in the direction of the drag is pulled back: the
        // left edge for leftward drags, the right edge for rightward ones, the bottom for downward
        // and the top for upward. w and h are measured before any change. Example: page left 0, w
        // 100, corner 0 at x -20 with dx -50; corners 0 and 3 move to x 0 and corners 1 and 2 to x
        // 100.
        boolean result = false;

        float w = controlPoints[cornerIndexB].x - controlPoints[cornerIndexA].x;
		float h = controlPoints[cornerIndexA].y - controlPoints[cornerIndexD].y;

		if (controlPoints[0].x < pageBounds.left&& dx < 0)
        {
            controlPoints[0].x = pageBounds.left;
            controlPoints[3].x = controlPoints[0].x;
            if (updateInitValues)
            {
				controlPoints[1].x = controlPoints[0].x + w;
				controlPoints[2].x = controlPoints[1].x;
			}
			result = true;
		}
		else if (controlPoints[1].x > pageBounds.right && dx > 0)
        {
            controlPoints[1].x = pageBounds.right;
            controlPoints[2].x = controlPoints[1].x;
            if (updateInitValues)
            {
				controlPoints[0].x = controlPoints[1].x - w;
				controlPoints[3].x = controlPoints[0].x;
			}
			result = true;
		}

		if (controlPoints[0].y > pageBounds.bottom && dy > 0)
        {
            controlPoints[0].y = pageBounds.bottom;
            controlPoints[1].y = controlPoints[0].y;
            if (updateInitValues)
            {
				controlPoints[3].y = controlPoints[0].y - h;
				controlPoints[2].y = controlPoints[3].y;
			}
			result = true;
		}
		else if (controlPoints[2].y < pageBounds.top && dy < 0)
        {
            controlPoints[2].y = pageBounds.top;
            controlPoints[3].y = controlPoints[2].y;
            if (updateInitValues)
            {
				controlPoints[0].y = controlPoints[2].y + h;
				controlPoints[1].y = controlPoints[0].y;
			}
			result = true;
		}
		
		return result;
	}

    private Annot findAnnotationAt(int x, int y) throws PDFNetException
    {
        // Cancels any running text search, then looks up the annotation under view point (x, y)
        // while holding the read lock. It returns null for no hit, an invalid annotation, or any
        // type other than e_Text.
        pdfViewCtrl.cancelFindText();
        Annot ret = null;

        try
        {
            pdfViewCtrl.docLockRead();
            ret = pdfViewCtrl.getAnnotationAt(x, y);

            if(ret == null || !ret.isValid())
            {
                ret = null;
            }
            else
            {
                switch(ret.getType())
                {
                    case Annot.e_Text:
                        break;

                    default:
                        ret = null;
                        break;
                }
            }
        }
        finally
        {
            pdfViewCtrl.docUnlockRead();
        }

        return ret;
    }

    private RectF getPageScreenRect(int pageIndex)
    {
        RectF ret = null;

        // Page indices here start at 1; a smaller index returns null without touching the
        // document.
        if(pageIndex >= 1)
        {
            try
            {
                pdfViewCtrl.docLockRead();
                Page page = pdfViewCtrl.getDoc().getPage(pageIndex);

                if(page != null)
                {
                    ret = new RectF();
                    Rect bbox = page.getCropBox();

                    double x1, y1, x2, y2;
                    x1 = bbox.getX1();
                    y1 = bbox.getY1();
                    x2 = bbox.getX2();
                    y2 = bbox.getY2();

                    // All four crop-box corners are converted and their minimum and maximum taken,
                    // so rotation or mirroring cannot flip the rectangle. The scroll offset is
                    // then added to match the coordinate space of controlPoints.
                    double[] a = pdfViewCtrl.convPagePtToScreenPt(x1, y1, pageIndex);
                    double[] b = pdfViewCtrl.convPagePtToScreenPt(x2, y1, pageIndex);
                    double[] c = pdfViewCtrl.convPagePtToScreenPt(x2, y2, pageIndex);
                    double[] d = pdfViewCtrl.convPagePtToScreenPt(x1, y2, pageIndex);

                    double minX = Math.min(Math.min(Math.min(a[0], b[0]), c[0]), d[0]);
                    double maxX = Math.max(Math.max(Math.max(a[0], b[0]), c[0]), d[0]);
                    double minY = Math.min(Math.min(Math.min(a[1], b[1]), c[1]), d[1]);
                    double maxY = Math.max(Math.max(Math.max(a[1], b[1]), c[1]), d[1]);

                    float scrollX = pdfViewCtrl.getScrollX();
                    float scrollY = pdfViewCtrl.getScrollY();

                    ret = new RectF();
                    ret.set((float) minX + scrollX, (float) minY + scrollY, (float) maxX + scrollX, (float) maxY + scrollY);
                }
            }
            catch (Exception ignored)
            {
            }
            finally
            {
                pdfViewCtrl.docUnlockRead();
            }
        }

        return ret;
    }

    /**
     * onEndRepositioningAnnot receives the box in page coordinates, even when
     * positionHasBeenModified is false.
     */
    public interface TextAnnotRepositioningListener
    {
        void onStartRepositioningAnnot(Annot annot);
        void onEndRepositioningAnnot(Annot annot, Rect newPosition, boolean positionHasBeenModified);
    }
}
