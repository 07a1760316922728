/*
 * Draws an offline parcel map. setParcels projects parcel geometry once into Web-Mercator world
 * units, and each frame maps those units to pixels around the centre and zoom to draw cached
 * tiles, parcel outlines and the GPS dot. Tiles that are not yet cached are requested
 * asynchronously, and their arrival triggers a redraw. A touch either pans the centre or, as a
 * tap, hit-tests the outlines and reports the parcel. The first parcel load or layout fits the
 * view to all parcels, but anything that centres the map marks it positioned and stops later
 * fitting.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline parcel map: MBTiles aerials, parcel outlines coloured by status and the GPS position.
 * Positions are kept in Web-Mercator world units (0..1 across the whole world); one world unit is
 * 256 * 2^zoom screen pixels.
 */
final class MapCanvasView extends View {
    /**
     * Called only when a tap lands inside a parcel's outline.
     */
    interface ParcelTapListener { void onParcelTap(Models.ParcelRecord parcel); }

    /**
     * Snapshot of the view as latitude and longitude in degrees plus zoom, produced by viewState()
     * and consumed by applyViewState().
     */
    static final class ViewState {
        final double centerLat;
        final double centerLng;
        final double zoom;

        ViewState(double centerLat, double centerLng, double zoom) {
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.zoom = zoom;
        }
    }

    private static final int TILE_SIZE = 256;
    private static final int BACKGROUND = Color.rgb(38, 50, 56);
    private static final int SELECTED = Color.CYAN;
    private static final int COMPLETED = Color.rgb(0, 200, 83);
    private static final int PERMIT = Color.rgb(255, 145, 0);
    private static final int VACANT = Color.YELLOW;
    private static final int OTHER = Color.WHITE;
    private static final int GPS_BLUE = Color.rgb(30, 136, 229);

    /** One parcel's rings as x,y pairs in world units, with their bounds. */
    private static final class Shape {
        final Models.ParcelRecord parcel;
        /**
         * Each ring is a flat array x0,y0,x1,y1,..., so its length is twice the vertex count.
         */
        final List<double[]> rings = new ArrayList<>();
        /**
         * Bounds start inverted so the first vertex sets them; they drive off-screen culling, the
         * hit test's quick reject and fitting.
         */
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        Shape(Models.ParcelRecord parcel) {
            this.parcel = parcel;
        }
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private MbtilesTileStore store;
    private final List<Shape> shapes = new ArrayList<>();
    private Models.ParcelRecord selected;
    private Location userLocation;
    private ParcelTapListener tapListener;
    /**
     * Centre in world units; 0.5,0.5 is where the equator meets the prime meridian. The zoom can
     * be fractional when restored through applyViewState.
     */
    private double centerX = 0.5, centerY = 0.5, zoom = 16;
    /**
     * Set by center(); once true, fitIfNeeded leaves the view alone.
     */
    private boolean positioned;
    /**
     * down is where the touch began, for the slop test; last is the previous move position, for
     * pan deltas.
     */
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapCanvasView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Creates a fresh store on each call; when this returns false, tileError() reports the reason.
     */
    boolean openTiles() {
        store = new MbtilesTileStore();
        return store.open(AppConfig.mbtilesFile());
    }

    String tileError() {
        return store == null ? "" : store.lastError();
    }

    void close() {
        if (store != null) store.close();
    }

    /** Keeps the current view once it has been positioned; only the first view fits the parcels. */
    void setParcels(List<Models.ParcelRecord> parcels) {
        shapes.clear();
        for (Models.ParcelRecord parcel : parcels) {
            Shape shape = new Shape(parcel);
            // Geometry is read as polygons of rings of [longitude, latitude] points, and the null
            // checks skip any missing level.
            JSONArray polygons = parcel.geometry;
            for (int i = 0; polygons != null && i < polygons.length(); i++) {
                JSONArray polygon = polygons.optJSONArray(i);
                for (int j = 0; polygon != null && j < polygon.length(); j++) {
                    JSONArray ring = polygon.optJSONArray(j);
                    if (ring == null) continue;
                    double[] xy = new double[ring.length() * 2];
                    for (int k = 0; k < ring.length(); k++) {
                        JSONArray point = ring.optJSONArray(k);
                        if (point == null) continue;
                        xy[2 * k] = worldX(point.optDouble(0));
                        xy[2 * k + 1] = worldY(point.optDouble(1));
                        shape.minX = Math.min(shape.minX, xy[2 * k]);
                        shape.maxX = Math.max(shape.maxX, xy[2 * k]);
                        shape.minY = Math.min(shape.minY, xy[2 * k + 1]);
                        shape.maxY = Math.max(shape.maxY, xy[2 * k + 1]);
                    }
                    shape.rings.add(xy);
                }
            }
            // Parcels without a ring are dropped, so they are never drawn, tapped or included in
            // the fit.
            if (!shape.rings.isEmpty()) shapes.add(shape);
        }
        // The fit applies only while nothing has positioned the view, so reloading parcels keeps
        // the user's pan and zoom.
        fitIfNeeded();
        invalidate();
    }

    void setUserLocation(Location location) {
        userLocation = location;
        invalidate();
    }

    void setParcelTapListener(ParcelTapListener listener) {
        tapListener = listener;
    }

    void zoomIn() {
        // Each step doubles the scale within the offline zoom range; the centre stays put.
        setZoom(zoom + 1);
    }

    void zoomOut() {
        setZoom(zoom - 1);
    }

    boolean centerOnCurrentLocation() {
        // Without a fix nothing moves and false tells the caller; otherwise centring also marks
        // the view positioned.
        if (userLocation == null) return false;
        center(worldX(userLocation.getLongitude()), worldY(userLocation.getLatitude()));
        return true;
    }

    /** Centres on the parcel's centroid (its outline's bounds centre when it has none). */
    void selectParcel(Models.ParcelRecord parcel) {
        selected = parcel;
        // A centroid of exactly 0,0 is taken to mean the record has none.
        if (parcel.centroidLat != 0 || parcel.centroidLng != 0) {
            center(worldX(parcel.centroidLng), worldY(parcel.centroidLat));
            return;
        }
        for (Shape shape : shapes) {
            if (shape.parcel == parcel) {
                center((shape.minX + shape.maxX) / 2, (shape.minY + shape.maxY) / 2);
                return;
            }
        }
        // Reached only when there is neither a centroid nor a shape, so only the highlight
        // changes.
        invalidate();
    }

    ViewState viewState() {
        // Inverts worldX and worldY: longitude = x*360-180 and latitude = atan(sinh(pi*(1-2y))),
        // so y=0.5 gives latitude 0.
        return new ViewState(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY)))), centerX * 360 - 180, zoom);
    }

    void applyViewState(ViewState state) {
        // The zoom is clamped before centring, so a saved zoom outside the offline range is pulled
        // back inside.
        zoom = clampZoom(state.zoom);
        center(worldX(state.centerLng), worldY(state.centerLat));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fitting the zoom needs a width and height, so a fit that was deferred before layout
        // completes here.
        fitIfNeeded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        double scale = scale();
        // Drawn back to front: tiles, other parcels, the selected parcel with a doubled stroke so
        // neighbours never hide it, then the GPS dot.
        drawTiles(canvas, scale);
        float strokeWidth = 2 * density;
        for (Shape shape : shapes) {
            if (shape.parcel != selected) drawShape(canvas, shape, scale, statusColor(shape.parcel), strokeWidth);
        }
        for (Shape shape : shapes) {
            if (shape.parcel == selected) drawShape(canvas, shape, scale, SELECTED, 2 * strokeWidth);
        }
        if (userLocation != null) {
            float x = screenX(worldX(userLocation.getLongitude()), scale);
            float y = screenY(worldY(userLocation.getLatitude()), scale);
            dotPaint.setColor(Color.WHITE);
            // A 9dp white disc under a 6dp blue one leaves a 3dp white ring around the position.
            canvas.drawCircle(x, y, 9 * density, dotPaint);
            dotPaint.setColor(GPS_BLUE);
            canvas.drawCircle(x, y, 6 * density, dotPaint);
        }
    }

    /** A drag pans the map; a touch that ends within the touch slop of where it began is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement counts only after leaving the slop circle; from then on the whole
                // gesture is a drag, even if the finger returns.
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) dragging = true;
                if (dragging) {
                    double scale = scale();
                    // Subtracting the pixel delta divided by the scale makes the content follow
                    // the finger. At zoom 16 (scale 16,777,216), a 100 px drag moves the centre by
                    // about 0.000006 world units.
                    center(centerX - (x - lastX) / scale, centerY - (y - lastY) / scale);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && tapListener != null) {
                    Models.ParcelRecord parcel = parcelAt(x, y);
                    if (parcel != null) tapListener.onParcelTap(parcel);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP arriving at this view.
        return true;
    }

    private void drawTiles(Canvas canvas, double scale) {
        if (store == null) return;
        // Tiles come from the integer level at or below the zoom, so a fractional zoom stretches
        // them: at zoom 16.5, level-16 tiles are drawn about 362 px wide.
        int z = (int) Math.floor(zoom);
        int count = 1 << z;
        double tileScreen = scale / count;
        // The visible world bounds times the tile count give the column and row range, clipped to
        // 0..count-1 because no tiles exist beyond the world's edge.
        int minX = (int) Math.floor((centerX - getWidth() / 2.0 / scale) * count);
        int maxX = (int) Math.floor((centerX + getWidth() / 2.0 / scale) * count);
        int minY = (int) Math.floor((centerY - getHeight() / 2.0 / scale) * count);
        int maxY = (int) Math.floor((centerY + getHeight() / 2.0 / scale) * count);
        for (int tx = Math.max(0, minX); tx <= Math.min(count - 1, maxX); tx++) {
            for (int ty = Math.max(0, minY); ty <= Math.min(count - 1, maxY); ty++) {
                // Only cached tiles are drawn; a gap shows the background until its load
                // completes.
                Bitmap tile = store.getCachedTile(z, tx, ty);
                if (tile == null) {
                    // The callback runs on the loader thread, hence postInvalidate.
                    store.requestTileAsync(z, tx, ty, this::postInvalidate);
                    continue;
                }
                float left = screenX((double) tx / count, scale), top = screenY((double) ty / count, scale);
                rect.set(left, top, (float) (left + tileScreen), (float) (top + tileScreen));
                canvas.drawBitmap(tile, null, rect, tilePaint);
            }
        }
    }

    private void drawShape(Canvas canvas, Shape shape, double scale, int color, float strokeWidth) {
        // Skips parcels whose bounds lie wholly off screen before building a path.
        if (screenX(shape.maxX, scale) < 0 || screenX(shape.minX, scale) > getWidth()
                || screenY(shape.maxY, scale) < 0 || screenY(shape.minY, scale) > getHeight()) return;
        // A single Path is reused across shapes, so it is rewound before each one.
        path.rewind();
        for (double[] ring : shape.rings) {
            for (int k = 0; k < ring.length; k += 2) {
                float x = screenX(ring[k], scale), y = screenY(ring[k + 1], scale);
                if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
        }
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, linePaint);
    }

    private static int statusColor(Models.ParcelRecord parcel) {
        // Completed beats permit and permit beats likely vacant, so a parcel with several flags
        // gets the first matching colour.
        if (parcel.completed) return COMPLETED;
        if (parcel.hasPermit) return PERMIT;
        if (parcel.likelyVacant) return VACANT;
        return OTHER;
    }

    /** Even-odd test over all the parcel's rings; the last drawn (topmost) parcel wins. */
    private Models.ParcelRecord parcelAt(float sx, float sy) {
        double scale = scale();
        // Inverse of screenX and screenY, turning the tap back into world units.
        double wx = centerX + (sx - getWidth() / 2.0) / scale, wy = centerY + (sy - getHeight() / 2.0) / scale;
        // The selected parcel is tested first, so a tap inside it keeps choosing it even where
        // outlines overlap.
        if (selected != null) {
            for (Shape shape : shapes) {
                if (shape.parcel == selected && contains(shape, wx, wy)) return selected;
            }
        }
        // Later shapes are drawn over earlier ones, so scanning backwards finds the topmost.
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (contains(shapes.get(i), wx, wy)) return shapes.get(i).parcel;
        }
        return null;
    }

    private static boolean contains(Shape shape, double x, double y) {
        if (x < shape.minX || x > shape.maxX || y < shape.minY || y > shape.maxY) return false;
        boolean inside = false;
        for (double[] ring : shape.rings) {
            // Each edge from vertex j to vertex i that straddles the tap's y and crosses to its
            // right flips the flag; j starts at the last vertex, which closes the ring. The flag
            // carries across rings, so a point inside an inner ring counts as outside.
            for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
                double xi = ring[i], yi = ring[i + 1], xj = ring[j], yj = ring[j + 1];
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Fits all parcels unless something has already positioned the view. Before layout only the
     * centre moves, so viewState() is sensible; the zoom is fitted once the view has a size.
     */
    private void fitIfNeeded() {
        // Nothing to fit before parcels arrive, and nothing at all once the view has been
        // positioned.
        if (positioned || shapes.isEmpty()) return;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Shape shape : shapes) {
            minX = Math.min(minX, shape.minX);
            minY = Math.min(minY, shape.minY);
            maxX = Math.max(maxX, shape.maxX);
            maxY = Math.max(maxY, shape.maxY);
        }
        centerX = (minX + maxX) / 2;
        centerY = (minY + maxY) / 2;
        // Without a size only the centre is set, and positioned stays false so onSizeChanged runs
        // the fit again.
        if (getWidth() == 0 || getHeight() == 0) return;
        // Pixels per world unit that fit both axes; the 1e-12 floor avoids dividing by zero for a
        // point-sized extent. For example, bounds 0.0001 wide in 1080 px give 10,800,000, which
        // divided by 256 is 42,187.5; log2 of that is about 15.36, floored to zoom 15.
        double fit = Math.min(getWidth() / Math.max(maxX - minX, 1e-12), getHeight() / Math.max(maxY - minY, 1e-12));
        zoom = clampZoom(Math.floor(Math.log(fit / TILE_SIZE) / Math.log(2)));
        // center() marks the view positioned, so this fit happens only once.
        center(centerX, centerY);
    }

    private void setZoom(double value) {
        zoom = clampZoom(value);
        invalidate();
    }

    private void center(double x, double y) {
        centerX = x;
        centerY = y;
        positioned = true;
        invalidate();
    }

    private static double clampZoom(double value) {
        return Math.max(AppConfig.OFFLINE_MIN_ZOOM, Math.min(AppConfig.OFFLINE_MAX_ZOOM, value));
    }

    private double scale() {
        // At zoom 0 the whole world is 256 px wide, and each level doubles that.
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private float screenX(double worldX, double scale) {
        return (float) ((worldX - centerX) * scale + getWidth() / 2.0);
    }

    private float screenY(double worldY, double scale) {
        return (float) ((worldY - centerY) * scale + getHeight() / 2.0);
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    /**
     * Mercator y runs from 0 in the north to 1 in the south, matching screen y that grows
     * downwards; latitude 0 gives 0.5.
     */
    private static double worldY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }
}
