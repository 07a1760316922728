// Test-host stand-in for the tablet's PDF engine (android.graphics.pdf.PdfRenderer.Page), backed
// by Apache PDFBox; registered in src/test/resources/robolectric.properties. Not part of the app.
package com.selreno.mavs.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Sizes are the crop box in points, swapped for pages rotated 90 or 270 degrees. render() draws
 * over the bitmap's pixels inside destClip (the whole bitmap when null) through transform (page
 * points to bitmap pixels; when null the page is stretched over destClip), as the platform does.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index = -1, width, height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = owner.page(index);
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        height = (int) (turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (index < 0) throw new IllegalStateException("Page already closed");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
        if (transform != null && !transform.isAffine()) throw new IllegalArgumentException("Transform not affine");
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.isEmpty() || !new Rect(0, 0, destination.getWidth(), destination.getHeight()).contains(clip)) {
            throw new IllegalArgumentException("destClip not in bounds");
        }
        Matrix m = transform;
        if (m == null) {
            m = new Matrix();
            m.setScale(clip.width() / (float) width, clip.height() / (float) height);
            m.postTranslate(clip.left, clip.top);
        }
        float[] v = new float[9];
        m.getValues(v);
        int w = clip.width(), h = clip.height();
        // PDFBox clears the page area to the background colour and resets the clip, so it draws
        // into a transparent image the size of the clip that is then laid over the bitmap.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        g.translate(-clip.left, -clip.top);
        g.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
        try {
            owner.renderer.renderPageToGraphics(index, g, 1, 1,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        int[] src = image.getRGB(0, 0, w, h, null, 0, w), dst = new int[w * h];
        destination.getPixels(dst, 0, w, clip.left, clip.top, w, h);
        for (int i = 0; i < dst.length; i++) dst[i] = over(src[i], dst[i]);
        destination.setPixels(dst, 0, w, clip.left, clip.top, w, h);
    }

    @Implementation
    protected void close() {
        if (index < 0) throw new IllegalStateException("Page already closed");
        // This only marks the page closed, because the renderer here does not track an open page;
        // the platform's close also releases the renderer's current page.
        index = -1;
    }

    /** Source-over of two unpremultiplied ARGB colours. */
    private static int over(int s, int d) {
        int sa = s >>> 24;
        if (sa == 255 || sa == 0) return sa == 255 ? s : d;
        int da = (d >>> 24) * (255 - sa) / 255, a = sa + da, out = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= ((((s >> shift) & 255) * sa + ((d >> shift) & 255) * da) / a) << shift;
        }
        return out;
    }
}
