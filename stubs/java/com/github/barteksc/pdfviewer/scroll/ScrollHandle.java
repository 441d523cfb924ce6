/*
 * Stand-in for the ScrollHandle interface of the AndroidPdfViewer library (barteksc): the type of
 * the page handle a PDFView can be given. The callers give none, so it has no members here.
 */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
