/*
 * Receives rendering events for a PDFViewCtrl and applies them to that control. Tile creation and
 * removal work directly on the control under the lock returned by PDFViewCtrl.d. Error, text
 * search, part download and thumbnail events are packed into a Vector and posted as a Message to a
 * handler field of the control, so those are handled on that handler's thread. RenderBegin and
 * RenderEnd manage the RenderingTask held in j and signal the by handler with 0 or 1.
 */
package soldebex.PDF;

import android.os.Message;

import java.util.Vector;

import unnamed.RenderingTask;
import unnamed.TileLayer;

class PDFViewCtrl$RenderCallback {
    final PDFViewCtrl viewCtrl;

    PDFViewCtrl$RenderCallback(final PDFViewCtrl ctrl) {
        this.viewCtrl = ctrl;
    }

    private void CreateTileProc(final PDFViewCtrl ctrl, final int[] pixels, final int x, final int y, final int width, final int height, final int layer, final long tileId, final boolean resetBitmap, final boolean flag, final int pendingTiles, final boolean checkLayer, final int layerX, final int layerY, final int layerWidth, final int layerHeight, final int layerRotation, final int thumbnailId) {
        if (!this.viewCtrl.u) {
            PDFViewCtrl.d(this.viewCtrl).lock();
            try {
                // A thumbnailId of 0 sends the pixels to h as a tile; any other id sends them to
                // i.addThumbnail under that id.
                if (thumbnailId == 0) {
                    if (checkLayer) {
                        final TileLayer tileLayer = this.viewCtrl.h.getLayer(layer);
                        // setLayer is called only when the layer is missing or its position, size
                        // or rotation differs, so an unchanged layer is left as it is.
                        if (tileLayer == null || tileLayer.x != layerX || tileLayer.y != layerY || tileLayer.width != layerWidth || tileLayer.height != layerHeight || tileLayer.rotation != layerRotation) {
                            this.viewCtrl.h.setLayer(layer, layerX, layerY, layerWidth, layerHeight, layerRotation);
                        }
                    }
                    this.viewCtrl.h.addTile(layer, tileId, x, y, width, height, pixels);
                    // The control redraws only when pendingTiles is 0, so a batch of tiles
                    // triggers a single postInvalidate.
                    if (pendingTiles == 0) {
                        if (resetBitmap) {
                            // The bitmap from PDFViewCtrl.g is recycled and cleared under a second
                            // lock from PDFViewCtrl.f, which is taken while the first lock is
                            // still held.
                            PDFViewCtrl.f(this.viewCtrl).lock();
                            if (PDFViewCtrl.g(this.viewCtrl) != null) {
                                PDFViewCtrl.g(this.viewCtrl).recycle();
                                PDFViewCtrl.a(this.viewCtrl, null);
                            }
                            PDFViewCtrl.a(this.viewCtrl, 0);
                            PDFViewCtrl.f(this.viewCtrl).unlock();
                            PDFViewCtrl.h(this.viewCtrl).sendEmptyMessage(1);
                            this.viewCtrl.h.refresh();
                        }
                        this.viewCtrl.postInvalidate();
                    }
                } else {
                    this.viewCtrl.i.addThumbnail(thumbnailId, width, height, pixels);
                }
            }
            catch (Exception ex) {
                // a tile that fails to be stored is dropped
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // An OutOfMemoryError goes to bv.handleOutOfMemory instead of propagating, and the
                // finally block still releases the lock.
                this.viewCtrl.bv.handleOutOfMemory();
            }
            finally {
                PDFViewCtrl.d(this.viewCtrl).unlock();
            }
        }
    }

    private void ErrorReportProcCallback(final String s) {
        Thread.yield();
        final Message message = new Message();
        message.setTarget(this.viewCtrl.bF);
        final Vector obj = new Vector<String>();
        obj.add(s);
        message.obj = obj;
        message.sendToTarget();
    }

    private void FindTextProcCallback(final boolean found, final long selectionHandle) {
        Thread.yield();
        final Message message = new Message();
        message.setTarget(this.viewCtrl.bD);
        final PDFViewCtrl$Selection selection = new PDFViewCtrl$Selection(selectionHandle, this.viewCtrl);
        // Element 0 holds the boxed found flag and element 1 a Selection wrapping selectionHandle.
        final Vector obj = new Vector<Object>();
        obj.add(found);
        obj.add(selection);
        message.obj = obj;
        message.sendToTarget();
    }

    private void OnRequestRenderInWorkerThreadCallback() {
    }

    private void PartDownloadedProcCallback(final int type, final long handle, final int page, final int count, final String s, final PDFViewCtrl pdfViewCtrl) {
        Thread.yield();
        final Message message = new Message();
        message.setTarget(this.viewCtrl.bE);
        // Elements are added in the order type, handle, page, count, text, and any handler that
        // reads them by index depends on that order.
        final Vector obj = new Vector<Object>();
        obj.add(type);
        obj.add(handle);
        obj.add(page);
        obj.add(count);
        obj.add(s);
        message.obj = obj;
        message.sendToTarget();
    }

    private void RemoveTileProc(final int layer, final long tileId, final int thumbnailId) {
        PDFViewCtrl.d(this.viewCtrl).lock();
        // Each branch unlocks exactly once, including the early exit taken when h is empty.
        if (thumbnailId == 0) {
            if (this.viewCtrl.h.isEmpty()) {
                PDFViewCtrl.d(this.viewCtrl).unlock();
            }
            else {
                try {
                    // Negative ids act as wildcards. If both are negative, all tiles go; a
                    // positive layer with a negative tile removes that layer; if both are
                    // non-negative, one tile goes. For example, layer 0 with tileId -1 matches no
                    // branch and removes nothing.
                    if (layer < 0 && tileId < 0L) {
                        this.viewCtrl.h.removeAllTiles();
                    }
                    else if (layer > 0 && tileId < 0L) {
                        this.viewCtrl.h.removeLayer(layer);
                    }
                    else if (layer >= 0 && tileId >= 0L) {
                        this.viewCtrl.h.removeTile(layer, tileId);
                    }
                }
                finally {
                    PDFViewCtrl.d(this.viewCtrl).unlock();
                }
            }
        }
        else {
            try {
                this.viewCtrl.i.removeThumbnail(thumbnailId);
            }
            finally {
                PDFViewCtrl.d(this.viewCtrl).unlock();
            }
        }
    }

    private void RenderBegin(final PDFViewCtrl pdfViewCtrl, final boolean notifyListener) {
        // The running task is cancelled first, so j holds at most one RenderingTask at a time.
        if (this.viewCtrl.j != null) {
            this.viewCtrl.j.cancel();
            this.viewCtrl.j = null;
        }
        // A new task is built only when w is true and m is false, and it takes x and y from the
        // control.
        if (this.viewCtrl.w && !this.viewCtrl.m) {
            this.viewCtrl.j = new RenderingTask(this.viewCtrl, this.viewCtrl.x, this.viewCtrl.y);
        }
        if (notifyListener && PDFViewCtrl.p(this.viewCtrl) != null) {
            this.viewCtrl.by.sendEmptyMessage(0);
        }
    }

    private void RenderEnd(final boolean notifyListener) {
        if (this.viewCtrl.j != null) {
            this.viewCtrl.j.cancel();
            this.viewCtrl.j = null;
        }
        if (notifyListener && PDFViewCtrl.p(this.viewCtrl) != null) {
            this.viewCtrl.by.sendEmptyMessage(1);
        }
    }

    private void ThumbAsyncHandlerProc(final int pageNum, final boolean success, final int[] pixels, final int width, final int height) {
        Thread.yield();
        final Message message = new Message();
        message.setTarget(this.viewCtrl.bG);
        // Only a successful result is sent; on failure the message is built but never sent.
        if (success) {
            final Vector obj = new Vector<Object>();
            obj.add(pageNum);
            obj.add(pixels);
            obj.add(width);
            obj.add(height);
            message.obj = obj;
            message.sendToTarget();
        }
    }
}
