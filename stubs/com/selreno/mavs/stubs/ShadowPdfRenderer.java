// Test-host stand-in for the tablet's PDF engine (android.graphics.pdf.PdfRenderer), backed by
// Apache PDFBox; registered in src/test/resources/robolectric.properties. Not part of the app.
package com.selreno.mavs.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/** Owns the descriptor as the platform does: closing the renderer (or failing to open) closes it. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try {
            // Not closed: that would close the descriptor the renderer owns.
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            in.getChannel().position(0);
            // An encrypted file fails here with PDFBox's IOException, whereas the platform throws
            // SecurityException.
            document = Loader.loadPDF(in.readAllBytes());
        } catch (IOException e) {
            input.close();
            throw e;
        }
        this.input = input;
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document().getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // There is no check that another page is still open, whereas the platform throws
        // IllegalStateException in that case.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document().close();
            input.close();
        } catch (IOException e) {
            // The platform closes quietly too.
        }
        document = null;
    }

    PDPage page(int index) {
        return document().getPage(index);
    }

    private PDDocument document() {
        if (document == null) throw new IllegalStateException("Document already closed");
        return document;
    }
}
