/*
 * Routes the PDF view's gesture and drawing callbacks to whichever of three tools is active, and
 * passes the tools' selection, link and repositioning events on to one optional listener. The
 * constructor builds the text-selection, annotation-selection and repositioning tools, registers
 * itself as listener on each, and starts with annotation selection active. A long press is the
 * only gesture that can switch to another tool: the repositioning tool is asked first, then text
 * selection. Ending text selection, or starting or ending a reposition, switches back to
 * annotation selection, so that tool is the default between other interactions.
 */
package com.evmetor.ui.reader.tool;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.evmetor.api.model.Point;
import com.evmetor.model.AnnotationX;
import com.evmetor.ui.reader.AnnotationManager;

import soldebex.PDF.Destination;
import soldebex.PDF.PDFViewCtrl;

public class CustomToolManager implements
        AnnotationXSelectionTool.AnnotationXSelectListener,
        TextAnnotationXRepositioningTool.TextAnnotationXRepositioningSelectListener,
        TextSelectionTool.TextSelectListener,
        PDFViewCtrl.ToolManager
{
    static final String logTag = Tool.TAG + "." + CustomToolManager.class.getSimpleName();

    private final PDFViewCtrl pdfViewCtrl;

    private final TextSelectionTool textSelectionTool;
    private final AnnotationXSelectionTool annotationSelectionTool;
    private final TextAnnotationXRepositioningTool repositioningTool;
    /**
     * Receives every forwarded gesture and draw call. It is set only through activateTool, and
     * after the constructor it is never null, because each call passes one of the three final
     * tools.
     */
    private Tool activeTool;
    /**
     * Optional; the relays below check it for null before calling it.
     */
    private CustomToolManagerListener listener;

    public CustomToolManager(PDFViewCtrl pdfViewCtrl, AnnotationManager annotationManager)
    {
        this.pdfViewCtrl = pdfViewCtrl;

        textSelectionTool = new TextSelectionTool(pdfViewCtrl);
        textSelectionTool.setListener(this);

        annotationSelectionTool = new AnnotationXSelectionTool(pdfViewCtrl,annotationManager);
        annotationSelectionTool.setListener(this);

        repositioningTool = new TextAnnotationXRepositioningTool(pdfViewCtrl,annotationManager);
        repositioningTool.setListener(this);

        // Runs last, after all three tools are registered, so annotation selection handles
        // gestures from the first event.
        activateTool(annotationSelectionTool);
    }

    public void setListener(CustomToolManagerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads from the annotation-selection tool whichever tool is active, so the result can be
     * non-null even while text selection is in progress.
     */
    public AnnotationX getSelectedAnnotationX()
    {
        return annotationSelectionTool.getSelectedAnnotationX();
    }

 	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if(activeTool != null)
        {
            activeTool.onLayout(changed, left, top, right, bottom);
        }
    }
	
	@Override
	public boolean onDown(MotionEvent e)
    {
        return activeTool != null ? activeTool.onDown(e) : false;
    }

	@Override
	public boolean onShowPress(MotionEvent e)
    {
        return false;
    }

	/**
	 * Unlike the other gestures, a long press is offered to specific tools rather than to the
	 * active one. The repositioning tool is asked first; when it accepts, text selection is never
	 * asked. If neither accepts, the active tool stays as it was and false is returned.
	 */
	@Override
	public boolean onLongPress(MotionEvent e)
    {
        boolean result = false;

        if(repositioningTool.onLongPress(e))
        {
            activateTool(repositioningTool);
            result = true;
        }
        else if(textSelectionTool.onLongPress(e))
        {
            activateTool(textSelectionTool);
            result = true;
        }

        return result;
    }

	@Override
	public boolean onUp(MotionEvent e, int type)
    {
        return activeTool != null ? activeTool.onUp(e, type) : false;
    }

	@Override
	public boolean onMove(MotionEvent e1, MotionEvent e2, float x_distance, float y_distance)
    {
        return activeTool != null ? activeTool.onMove(e1, e2, x_distance, y_distance) : false;
    }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Because && binds tighter than ||, the active tool gets the tap first. The listener's
        // onSingleTap is asked only when the tool returns false; that result becomes the return
        // value.
        return activeTool != null && activeTool.onSingleTapConfirmed(e) || (listener != null && listener.onSingleTap());
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

	@Override
	public void onDraw(Canvas canvas, Matrix tfm)
    {
        if(activeTool != null)
        {
            activeTool.onDraw(canvas, tfm);
        }
    }

	@Override
	public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

	@Override
	public boolean onFlingStop()
    {
        return activeTool != null ? activeTool.onFlingStop() : false;
    }

	@Override
	public void onScrollChanged(int h, int v, int oh, int ov)
    {
        listener.onScrollChanged(h, v, oh, ov);
    }

	@Override
	public boolean onScaleBegin(float x, float y)
    {
        return false;
    }

	@Override
	public boolean onScale(float x, float y)
    {
        return false;
    }

	@Override
	public boolean onScaleEnd(float x, float y)
    {
        return activeTool != null ? activeTool.onScaleEnd(x, y) : false;
    }

	@Override
	public void onClose()
    {
        // do nothing
    }

	@Override
	public void onConfigurationChanged(Configuration conf)
    {
        // do nothing
    }

	@Override
	public void onCustomEvent(Object arg0) {
		// do nothing
	}

	@Override
	public void onDocumentDownloadEvent(int type, int progress, int loaded,
			int total, String filename) {
		// do nothing
	}

	@Override
	public void onDoubleTapEnd(MotionEvent arg0)
    {
        // do nothing
	}

    @Override
    public void onRenderingFinished()
    {
        // do nothing
    }

    @Override
	public void onSetDoc()
    {
        // do nothing
    }

    @Override
    public void onControlReady()
    {
        // do nothing
    }

    @Override
	public void onPageTurning(int oldPage, int newPage)
    {
        // do nothing
    }

    /**
     * Deactivates the previous tool before activating the new one, so each tool sees its
     * onDeactivated before the next tool's onActivated. Reactivating the current tool still runs
     * both calls on it.
     */
    private void activateTool(Tool tool)
    {
        if(activeTool != null)
        {
            activeTool.onDeactivated();
        }

        activeTool = tool;
        activeTool.onActivated();

        Log.i(logTag, "Active tool established: " + activeTool);
    }

    /**
     * Acts only while text selection is active and a listener is set. Otherwise nothing changes
     * and the text-selection tool stays active. A second call after switching does nothing, so the
     * listener hears onTextSelectingStopped once per selection.
     */
    public void stopSelectingText()
    {
        if(activeTool == textSelectionTool && listener != null)
        {
            activateTool(annotationSelectionTool);
            listener.onTextSelectingStopped();
        }
    }

    public void deselectAnnotation()
    {
        annotationSelectionTool.unselectAnnotationX();
    }

    /**
     * The selection coordinates are not passed on; the listener is told only that a selection
     * exists.
     */
    @Override
    public void onTextSelected(float positionXFrom, float positionYFrom, float positionXTo, float positionYTo)
    {
        if(listener != null)
        {
            listener.onTextSelectionAvailable();
        }
    }

    @Override
    public void onTextSelectionEnded()
    {
        // Ending a selection goes through the same path as an outside stop request, so the tool
        // switch and the listener notification happen in one place.
        stopSelectingText();
    }

    @Override
    public void onAnnotationXSelected(AnnotationX annotationX)
    {
        if(listener != null)
        {
            listener.onAnnotationXSelected(annotationX);
        }
    }

    @Override
    public void onAnnotationXUnselected(AnnotationX annotationX)
    {
        if(listener != null)
        {
            listener.onAnnotationXUnselected(annotationX);
        }
    }

    @Override
    public void onUriLinkClicked(String s)
    {
        if(listener != null)
        {
            listener.onUriLinkClicked(s);
        }
    }

    @Override
    public void onInternalLinkClicked(Destination d)
    {
        if(listener != null)
        {
            listener.onInternalLinkClicked(d);
        }
    }

    @Override
    public void onLinkError()
    {
        if(listener != null)
        {
            listener.onLinkError();
        }
    }

    @Override
    public void onStartRepositioningAnnotationX(AnnotationX annotationX)
    {
        // The manager returns to annotation selection before the listener is told that
        // repositioning has begun.
        activateTool(annotationSelectionTool);

        if(listener != null)
        {
            listener.onStartRepositioningAnnotationX(annotationX);
        }
    }

    @Override
    public void onEndRepositioningAnnotationX(AnnotationX annotationX, Point newPosition, boolean wasModified)
    {
        activateTool(annotationSelectionTool);

        if(listener != null)
        {
            listener.onEndRepositioningAnnotationX(annotationX, newPosition, wasModified);
        }
    }

    /**
     * The relays above discard the booleans returned by onAnnotationXSelected and
     * onAnnotationXUnselected; only the result of onSingleTap is used, in onSingleTapConfirmed.
     */
    public interface CustomToolManagerListener
    {
        void onTextSelectionAvailable();
        void onTextSelectingStopped();
        boolean onAnnotationXSelected(AnnotationX annot);
        boolean onAnnotationXUnselected(AnnotationX annot);
        void onUriLinkClicked(String uri);
        void onInternalLinkClicked(Destination destination);
        void onLinkError();
        boolean onSingleTap();
        void onScrollChanged(int location, int vScrollPos, int horizontalScrollWidthChange, int verticalScrollWidthChange);
        void onStartRepositioningAnnotationX(AnnotationX annotationX);
        void onEndRepositioningAnnotationX(AnnotationX annotationX, Point newPosition, boolean positionHasBeenModified);
    }
}
