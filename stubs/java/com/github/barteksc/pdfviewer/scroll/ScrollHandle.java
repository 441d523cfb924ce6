/*
 * Stand-in for the ScrollHandle interface of the AndroidPdfViewer library (barteksc): a handle a
 * PDFView can be given to show which page is on screen.
 */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {

    /**
     * Called with the 1-based number of the page now shown.
     */
    void setPageNum(int pageNum);
}
