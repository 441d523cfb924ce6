/*
 * Stand-in for the PDFView of the AndroidPdfViewer library (barteksc): a view that shows one page
 * of a PDF file at a time, fitted to the view, and turns pages by swipe. Pages are drawn with the
 * platform's android.graphics.pdf.PdfRenderer; a file it cannot open leaves the view empty.
 * There is no zoom, so double tap does nothing, and password protected files cannot be opened.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;

public class PDFView extends RelativeLayout {

    private static final String LOG_TAG = "PDFView";

    private ParcelFileDescriptor fd;
    private PdfRenderer renderer;
    private int currentPage;
    private Bitmap pageBitmap;
    private final Rect pageRect = new Rect();
    private boolean bestQuality;
    private boolean swipeEnabled;
    private boolean swipeHorizontal;
    private float downX, downY;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Best quality renders pages at the view's full resolution, otherwise at half of it.
     */
    public void useBestQuality(boolean bestQuality) {
        // In AndroidPdfViewer this flag chooses ARGB_8888 over RGB_565 bitmaps. This stub halves
        // the render size instead.
        this.bestQuality = bestQuality;
        dropBitmap();
        invalidate();
    }

    private void load(File file, int defaultPage) {
        recycle();
        try {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            showPage(defaultPage);
        } catch (IOException | RuntimeException | LinkageError e) {
            // On the JVM host ParcelFileDescriptor.open lacks Android's file descriptor: the view
            // stays empty there too.
            Log.e(LOG_TAG, "Cannot open pdf " + file + ": " + e);
            recycle();
        }
    }

    private void showPage(int page) {
        if (renderer == null || page < 0 || page >= renderer.getPageCount()) {
            return;
        }
        currentPage = page;
        dropBitmap();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dropBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (pageBitmap == null) {
            renderPage();
        }
        canvas.drawBitmap(pageBitmap, null, pageRect, null);
    }

    /**
     * Renders the current page on white, fitted and centred in the view.
     */
    private void renderPage() {
        PdfRenderer.Page page = renderer.openPage(currentPage);
        float scale = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
        int w = Math.max(1, Math.round(page.getWidth() * scale));
        int h = Math.max(1, Math.round(page.getHeight() * scale));
        pageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        float quality = bestQuality ? 1f : 0.5f;
        pageBitmap = Bitmap.createBitmap(Math.max(1, Math.round(w * quality)), Math.max(1, Math.round(h * quality)), Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(Color.WHITE);
        page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || renderer == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A swipe over a fifth of the view turns one page, towards the swipe's start.
                float d = swipeHorizontal ? event.getX() - downX : event.getY() - downY;
                float min = (swipeHorizontal ? getWidth() : getHeight()) / 5f;
                if (Math.abs(d) > min) {
                    showPage(currentPage + (d < 0 ? 1 : -1));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    private void dropBitmap() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    private void recycle() {
        dropBitmap();
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (fd != null) {
                fd.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot close pdf: " + e);
        }
        renderer = null;
        fd = null;
    }

    /**
     * Collects the load options for one file; load() opens it in the view.
     */
    public class Configurator {
        private final File file;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal = false;
        private int defaultPage = 0;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /** No zoom in this stand-in, so double tap has nothing to do. */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** PdfRenderer decides itself what of the annotations it draws. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /** PdfRenderer opens no protected files, so a password cannot be used. */
        public Configurator password(String password) {
            return this;
        }

        /** The callers give no handle. */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public void load() {
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.swipeHorizontal = swipeHorizontal;
            // The library opens and decodes the file on a background task. This stub opens it at
            // once on the calling thread.
            PDFView.this.load(file, defaultPage);
        }
    }
}
