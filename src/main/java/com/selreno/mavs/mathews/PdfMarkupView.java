/*
 * Displays one PDF page at a time and records ink over it. PdfRenderer draws the page into a
 * cached bitmap sized for the current zoom, and strokes, stored per page in page points, are drawn
 * on top with the same transform. A touch pans, erases or adds stroke points depending on the
 * mode, and every ink change first snapshots that page's stroke list so undo can restore it. Ink
 * is saved to and loaded from JSON, and saveFlattenedPdf bakes it into a new PDF, possibly off the
 * UI thread, which is why renderer access goes through rendererLock. openPdf must run before
 * loadMarkup because it creates the per-page stroke lists.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a PDF at a time and takes ink on it. The page fits the view width at zoom 1
 * and is moved by the pan offset (view pixels). Strokes are kept in page coordinates (PDF points,
 * origin at the page's top left), so zoom and pan never change them.
 */
final class PdfMarkupView extends View {
    /**
     * WRITE and HIGHLIGHT both create strokes, differing only in colour and width; the view starts
     * in PAN.
     */
    enum Mode { WRITE, HIGHLIGHT, ERASE, PAN }
    interface ToolStateListener { void onModeChanged(Mode mode); }

    private static final int PEN_COLOR = Color.rgb(13, 42, 138);
    private static final float PEN_WIDTH = 2f;
    private static final int HIGHLIGHT_COLOR = Color.argb(90, 255, 235, 59);
    private static final float HIGHLIGHT_WIDTH = 14f;
    /**
     * Measured in page points and added to half the stroke width when testing contact.
     */
    private static final float ERASE_RADIUS = 6f;
    private static final float MIN_ZOOM = 0.5f, MAX_ZOOM = 5f;
    /** Longest side of the cached page image, in pixels; deeper zoom enlarges that image. */
    private static final int MAX_CACHE_PIXELS = 3000;
    /** Pixels per point of the page images in the flattened PDF. */
    private static final float FLATTEN_SCALE = 2f;

    /**
     * The tool is kept only so that a saved file records it; drawing uses just the colour and
     * width.
     */
    private static final class Stroke {
        final Mode tool;
        final int color;
        final float width;
        final List<PointF> points = new ArrayList<>();

        Stroke(Mode tool, int color, float width) {
            this.tool = tool;
            this.color = color;
            this.width = width;
        }
    }

    /** One page's strokes as they were before a change. */
    private static final class Edit {
        final int page;
        /**
         * A separate list holding the same Stroke objects; a new stroke is added only after the
         * copy is taken, so it is never in it.
         */
        final List<Stroke> before;

        Edit(int page, List<Stroke> before) {
            this.page = page;
            this.before = before;
        }
    }

    /**
     * Keeps the renderer from being closed or replaced while renderPage uses it on another thread.
     */
    private final Object rendererLock = new Object();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PdfRenderer renderer;
    /**
     * Page sizes in points, with index 0 for page 1; their length is the page count.
     */
    private int[] pageWidths = new int[0], pageHeights = new int[0];
    /**
     * One list per page, created by openPdf and only emptied, never removed, by loadMarkup.
     */
    private final List<List<Stroke>> strokes = new ArrayList<>();
    /**
     * Edits from all pages in order; undo takes the newest one belonging to the page shown.
     */
    private final List<Edit> history = new ArrayList<>();
    private int page;
    /**
     * The pan is the view-pixel position of the page's top-left corner.
     */
    private float zoom = 1f, panX, panY;
    private Mode mode = Mode.PAN;
    private ToolStateListener toolStateListener;
    private boolean dirty;
    /**
     * Holds cachePage rendered at cacheScale pixels per point; onDraw rebuilds it when either
     * changes.
     */
    private Bitmap cache;
    private int cachePage = -1;
    private float cacheScale;
    private Stroke current;
    /**
     * Limits an erase gesture to a single undo step.
     */
    private boolean erasedThisTouch;
    private float lastX, lastY;

    PdfMarkupView(Context context) {
        super(context);
    }

    /** Closes any open document first; the new one starts on page 1 with no ink and clean. */
    void openPdf(File file) throws Exception {
        // Closing first means a failure below leaves an empty view rather than a half-open one.
        closePdf();
        PdfRenderer opened = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        int count = opened.getPageCount();
        int[] widths = new int[count], heights = new int[count];
        // Sizes are read once so that scale() and saving never need to open pages.
        for (int i = 0; i < count; i++) {
            try (PdfRenderer.Page p = opened.openPage(i)) {
                widths[i] = p.getWidth();
                heights[i] = p.getHeight();
            }
        }
        // Published under the lock, so a background renderPage sees either no renderer or the
        // complete new one.
        synchronized (rendererLock) {
            renderer = opened;
        }
        pageWidths = widths;
        pageHeights = heights;
        // strokes is empty after closePdf, so list i belongs to page i.
        for (int i = 0; i < count; i++) strokes.add(new ArrayList<>());
        invalidate();
    }

    void closePdf() {
        synchronized (rendererLock) {
            if (renderer != null) renderer.close();
            renderer = null;
        }
        pageWidths = new int[0];
        pageHeights = new int[0];
        strokes.clear();
        history.clear();
        page = 0;
        zoom = 1f;
        panX = panY = 0;
        dirty = false;
        dropCache();
        invalidate();
    }

    boolean hasPdf() {
        return renderer != null;
    }

    int pageCount() {
        return pageWidths.length;
    }

    int pageNumber() {
        return hasPdf() ? page + 1 : 0;
    }

    void nextPage() {
        if (page + 1 < pageCount()) showPage(page + 1);
    }

    void previousPage() {
        if (page > 0) showPage(page - 1);
    }

    /** Scales about the view's centre; steps beyond 0.5x..5x of fit-to-width are ignored. */
    void zoomBy(float factor) {
        float next = zoom * factor;
        if (!hasPdf() || next < MIN_ZOOM || next > MAX_ZOOM) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Keeps the page point under the view centre fixed: with centre 540, pan 0 and factor 2,
        // the pan becomes 540 - 540*2 = -540.
        panX = cx - (cx - panX) * factor;
        panY = cy - (cy - panY) * factor;
        zoom = next;
        invalidate();
    }

    Mode getMode() {
        return mode;
    }

    void setMode(Mode mode) {
        if (this.mode == mode) return;
        this.mode = mode;
        if (toolStateListener != null) toolStateListener.onModeChanged(mode);
    }

    void setToolStateListener(ToolStateListener listener) {
        toolStateListener = listener;
    }

    /** Takes back the last change (stroke drawn or erased) on the page shown. */
    void undo() {
        if (!isEnabled()) return;
        for (int i = history.size() - 1; i >= 0; i--) {
            // Edits from other pages are skipped and stay available for when their page is shown.
            if (history.get(i).page != page) continue;
            // The whole list is swapped for its snapshot, which undoes one stroke or one whole
            // erase gesture.
            strokes.set(page, history.remove(i).before);
            dirty = true;
            invalidate();
            return;
        }
    }

    /** True after any ink change since the PDF or its markup was loaded or markClean() was called. */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    void markClean() {
        dirty = false;
    }

    /**
     * Replaces all ink with the file's (none when the file does not exist); pages the document
     * does not have are ignored.
     */
    void loadMarkup(File file) throws Exception {
        // Lists are emptied in place so the page count is unchanged; history is cleared too, so
        // undo cannot reach back past the load.
        for (List<Stroke> list : strokes) list.clear();
        history.clear();
        if (file.isFile()) {
            JSONArray pages = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject json = pages.getJSONObject(i);
                // Pages are numbered from 1 in the file.
                int index = json.getInt("page") - 1;
                if (index < 0 || index >= strokes.size()) continue;
                JSONArray list = json.getJSONArray("strokes");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject s = list.getJSONObject(j);
                    // Mode.valueOf throws on an unknown tool name; colours are read as #AARRGGBB.
                    Stroke stroke = new Stroke(Mode.valueOf(s.getString("tool")), Color.parseColor(s.getString("color")), (float) s.getDouble("width"));
                    JSONArray xy = s.getJSONArray("points");
                    // A trailing odd coordinate is ignored.
                    for (int k = 0; k + 1 < xy.length(); k += 2) stroke.points.add(new PointF((float) xy.getDouble(k), (float) xy.getDouble(k + 1)));
                    strokes.get(index).add(stroke);
                }
            }
        }
        dirty = false;
        invalidate();
    }

    /**
     * Writes {"pages":[{"page":1,"width":612,"height":792,"strokes":[{"tool":"WRITE",
     * "color":"#FF0D2A8A","width":2,"points":[x0,y0,x1,y1,...]}]}]}, every page listed, points in
     * page coordinates.
     */
    void saveMarkup(File file) throws Exception {
        JSONArray pages = new JSONArray();
        for (int i = 0; i < strokes.size(); i++) {
            JSONArray list = new JSONArray();
            for (Stroke stroke : strokes.get(i)) {
                JSONArray xy = new JSONArray();
                // Coordinates are rounded to hundredths of a point, so 123.4567 becomes 123.46.
                for (PointF p : stroke.points) xy.put(Math.round(p.x * 100) / 100.0).put(Math.round(p.y * 100) / 100.0);
                // %08X prints the colour int as unsigned hex with alpha first, which
                // Color.parseColor reads back in loadMarkup.
                list.put(new JSONObject().put("tool", stroke.tool.name()).put("color", String.format("#%08X", stroke.color))
                        .put("width", stroke.width).put("points", xy));
            }
            pages.put(new JSONObject().put("page", i + 1).put("width", pageWidths[i]).put("height", pageHeights[i]).put("strokes", list));
        }
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        // Leaves the dirty flag unchanged; markClean() is a separate call.
        Files.write(file.toPath(), new JSONObject().put("pages", pages).toString(2).getBytes(StandardCharsets.UTF_8));
    }

    void saveFlattenedPdf(File file) throws Exception {
        saveFlattenedPdf(file, true);
    }

    /**
     * Writes every page at its page size with its image and ink drawn on. A caller on the UI thread
     * passes refreshView=true to have the view redrawn afterwards; a background caller passes false
     * and the view is left untouched (it must not change the ink meanwhile: MainActivity disables
     * the view, and a disabled view takes no ink and no undo).
     */
    void saveFlattenedPdf(File file, boolean refreshView) throws Exception {
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < pageCount(); i++) {
                int w = pageWidths[i], h = pageHeights[i];
                PdfDocument.Page out = document.startPage(new PdfDocument.PageInfo.Builder(w, h, i + 1).create());
                // Rendered at 2 pixels per point and drawn into a page-sized rectangle, so the
                // image keeps twice the page resolution.
                Bitmap image = renderPage(i, FLATTEN_SCALE);
                out.getCanvas().drawBitmap(image, null, new RectF(0, 0, w, h), bitmapPaint);
                // Recycled once drawn, so only one page image is alive at a time.
                image.recycle();
                // Ink is in page points, the output page's own units, so no transform is needed.
                drawInk(out.getCanvas(), i);
                document.finishPage(out);
            }
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream stream = new FileOutputStream(file)) {
                document.writeTo(stream);
            }
        } finally {
            document.close();
        }
        if (refreshView) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasPdf()) return;
        canvas.drawColor(Color.rgb(210, 210, 210));
        float scale = scale();
        // The scale is zero until layout gives the view a width.
        if (scale <= 0) return;
        // Caps the image size: a 612x792 page allows at most 3000/792, about 3.79 pixels per
        // point, and beyond that the cached image is stretched.
        float imageScale = Math.min(scale, MAX_CACHE_PIXELS / (float) Math.max(pageWidths[page], pageHeights[page]));
        if (cache == null || cachePage != page || cacheScale != imageScale) {
            dropCache();
            cache = renderPage(page, imageScale);
            cachePage = page;
            cacheScale = imageScale;
        }
        canvas.save();
        // Translating and then scaling gives view = pan + point*scale, the inverse of toPage.
        canvas.translate(panX, panY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(cache, null, new RectF(0, 0, pageWidths[page], pageHeights[page]), bitmapPaint);
        drawInk(canvas, page);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false passes the touch on when the view is disabled or empty.
        if (!isEnabled() || !hasPdf() || scale() <= 0) return false;
        int action = event.getActionMasked();
        // Keeps a scrolling parent from taking over the gesture.
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX(), y = event.getY();
        if (mode == Mode.PAN) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Uses the delta from the previous event; lastX and lastY are updated at the end
                // of every event, including DOWN.
                panX += x - lastX;
                panY += y - lastY;
                invalidate();
            }
        } else if (mode == Mode.ERASE) {
            if (action == MotionEvent.ACTION_DOWN) {
                erasedThisTouch = false;
                eraseAt(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Samples along the finger's path, so a fast swipe cannot jump over a stroke.
                float step = ERASE_RADIUS * scale(), dx = x - lastX, dy = y - lastY;
                // The step is ERASE_RADIUS converted to view pixels: at scale 2 the step is 12, so
                // a 50 px move is sampled 5 times.
                int n = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / step));
                for (int i = 1; i <= n; i++) eraseAt(lastX + dx * i / n, lastY + dy * i / n);
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            boolean pen = mode == Mode.WRITE;
            current = new Stroke(mode, pen ? PEN_COLOR : HIGHLIGHT_COLOR, pen ? PEN_WIDTH : HIGHLIGHT_WIDTH);
            current.points.add(toPage(x, y));
            // The snapshot is taken before the stroke is added, so undo removes the whole stroke.
            recordEdit();
            strokes.get(page).add(current);
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE && current != null) {
            // Batched historical samples are added too, so fast strokes keep their shape.
            for (int i = 0; i < event.getHistorySize(); i++) current.points.add(toPage(event.getHistoricalX(i), event.getHistoricalY(i)));
            current.points.add(toPage(x, y));
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Later moves add nothing until the next DOWN starts a new stroke.
            current = null;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void showPage(int index) {
        page = index;
        // The pan resets but the zoom carries over; an unfinished stroke gets no further points.
        panX = panY = 0;
        current = null;
        invalidate();
    }

    /** View pixels per page point: the page fits the view width at zoom 1. */
    private float scale() {
        // For example, a 1080 px wide view and a 612 point page at zoom 1 give about 1.76 pixels
        // per point.
        return hasPdf() ? getWidth() / (float) pageWidths[page] * zoom : 0;
    }

    private PointF toPage(float x, float y) {
        return new PointF((x - panX) / scale(), (y - panY) / scale());
    }

    /** Saves the shown page's strokes for undo before they change. */
    private void recordEdit() {
        history.add(new Edit(page, new ArrayList<>(strokes.get(page))));
        dirty = true;
    }

    /** Removes the shown page's strokes that pass within ERASE_RADIUS points of the touch; one edit per touch. */
    private void eraseAt(float x, float y) {
        PointF p = toPage(x, y);
        List<Stroke> list = strokes.get(page);
        // Iterates backwards so that removing a stroke does not skip the next one.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!touches(list.get(i), p)) continue;
            if (!erasedThisTouch) {
                recordEdit();
                erasedThisTouch = true;
            }
            list.remove(i);
            invalidate();
        }
    }

    private static boolean touches(Stroke stroke, PointF p) {
        // Reach is in page points: a 14-wide highlight is hit within 13 points, and a pen stroke
        // within 7.
        float reach = ERASE_RADIUS + stroke.width / 2;
        for (int i = 0; i < stroke.points.size(); i++) {
            // For i=0, a and b are the same point, so the first test is the distance to that
            // point.
            PointF a = stroke.points.get(Math.max(0, i - 1)), b = stroke.points.get(i);
            float dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
            // t is p's projection onto segment ab, clamped to 0..1, which gives the nearest point
            // on the segment; a zero-length segment uses a.
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
            if (Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy) <= reach) return true;
        }
        return false;
    }

    /** Draws a page's strokes on a canvas whose units are page points (from any thread: own paint). */
    private void drawInk(Canvas canvas, int index) {
        // A new Paint on every call keeps a background flatten from sharing paint state with
        // onDraw.
        Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inkPaint.setStyle(Paint.Style.STROKE);
        inkPaint.setStrokeCap(Paint.Cap.ROUND);
        inkPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Stroke stroke : strokes.get(index)) {
            inkPaint.setColor(stroke.color);
            inkPaint.setStrokeWidth(stroke.width);
            PointF first = stroke.points.get(0);
            // A one-point stroke is drawn as a dot, rounded by the cap.
            if (stroke.points.size() == 1) {
                canvas.drawPoint(first.x, first.y, inkPaint);
                continue;
            }
            Path path = new Path();
            path.moveTo(first.x, first.y);
            for (PointF p : stroke.points) path.lineTo(p.x, p.y);
            canvas.drawPath(path, inkPaint);
        }
    }

    /** Renders a page on white at the given pixels per point; the renderer allows one open page at a time. */
    private Bitmap renderPage(int index, float pixelsPerPoint) {
        // The lock also makes openPage exclusive, since only one page may be open at a time.
        synchronized (rendererLock) {
            if (renderer == null) throw new IllegalStateException("No PDF is open.");
            try (PdfRenderer.Page p = renderer.openPage(index)) {
                // The size is rounded and kept at least 1 px, and the matrix uses the exact
                // rounded ratio so the page fills the bitmap.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(p.getWidth() * pixelsPerPoint)),
                        Math.max(1, Math.round(p.getHeight() * pixelsPerPoint)), Bitmap.Config.ARGB_8888);
                // Areas the page leaves unpainted come out white.
                bitmap.eraseColor(Color.WHITE);
                Matrix matrix = new Matrix();
                matrix.setScale(bitmap.getWidth() / (float) p.getWidth(), bitmap.getHeight() / (float) p.getHeight());
                p.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        }
    }

    private void dropCache() {
        // Recycling frees the pixels immediately, and cachePage -1 forces the next onDraw to
        // render again.
        if (cache != null) cache.recycle();
        cache = null;
        cachePage = -1;
    }
}
