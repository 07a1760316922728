// Test-host stand-in for the tablet's PDF engine (android.graphics.pdf.PdfDocument), backed by
// Apache PDFBox; registered in src/test/resources/robolectric.properties. Not part of the app.
package com.selreno.mavs.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each page's canvas draws on a white bitmap (SCALE pixels per point, the canvas measuring the page
 * in points, origin and clip at the content rect); writeTo stores each page as one lossless image
 * of the page's size. The platform's own finishPage, getPages and close run unchanged.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;
    @RealObject private PdfDocument real;
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle with no native document behind it, where the platform returns one created
        // in native code.
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        int width = info.getPageWidth(), height = info.getPageHeight();
        Bitmap bitmap = Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmaps.add(bitmap);
        Canvas canvas = new Canvas(bitmap) {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
        };
        Rect content = info.getContentRect();
        canvas.scale(SCALE, SCALE);
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // The document and chunk arguments are ignored. Each page becomes a single bitmap image,
        // so text in the written file cannot be selected or extracted, whereas the platform writes
        // the canvas drawing as vector PDF content.
        List<PdfDocument.PageInfo> infos = real.getPages();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < infos.size(); i++) {
                Bitmap bitmap = bitmaps.get(i);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDImageXObject xobject = LosslessFactory.createFromImage(pdf, image);
                PDRectangle size = new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight());
                PDPage page = new PDPage(size);
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(xobject, 0, 0, size.getWidth(), size.getHeight());
                }
            }
            pdf.save(out);
        }
    }
}
