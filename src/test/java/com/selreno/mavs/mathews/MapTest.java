/*
 * Robolectric tests of the offline parcel map, driven through FieldTablet text commands. Each test
 * signs in, validates the package and opens the map, then taps, drags, zooms, injects GPS fixes or
 * searches. Assertions read the map's view state by reflection and convert latitude and longitude
 * to screen pixels with Web Mercator maths, so they pass only if the map projects the same way.
 * Drawn features are located by counting pixels of exact colours in screenshots, and the last test
 * also reads the parcel cache JSON written to the package folder.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;

import com.selreno.mavs.stubs.FieldTablet;
import com.selreno.mavs.stubs.SampleData;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * ROW24 is a latitude; with longitude -77.30051 it is the point tapped in
     * finishedParcelIsDrawnCompletedAndCached.
     */
    static final double LAT = SampleData.GPS_LAT, LNG = SampleData.GPS_LNG, ROW24 = 37.200135;
    /**
     * Exact ARGB colours searched for in screenshots: BLUE must sit at the GPS position and GREEN
     * at a finished parcel.
     */
    static final int BLUE = Color.rgb(30, 136, 229), GREEN = Color.rgb(0, 200, 83);

    /**
     * With fix false, the shadow LocationManager's last known GPS location is set to null before
     * launch, so the app starts with no fix. Either way the helper ends on the map and checks its
     * status line for 2304 parcels with aerials loaded.
     */
    private static FieldTablet map(boolean fix) {
        FieldTablet t = FieldTablet.prepare();
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        if (!fix) shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        t.launch();
        t.run("type Email " + SampleData.EMAIL);
        t.run("type Password " + SampleData.PASSWORD);
        t.run("click Sign in");
        t.run("click Validate Field Package");
        assertTrue(t.run("click Open cached field map").contains("2304 parcels - Offline aerials loaded"));
        return t;
    }

    private static MapCanvasView view(FieldTablet t) {
        // Reads the activity's private activeMapView field; the tests treat null as the map not
        // being on screen.
        return ReflectionHelpers.getField(t.activity(), "activeMapView");
    }

    /**
     * Web Mercator y of a latitude, normalised so 0 is the top of the world and 1 the bottom. At
     * latitude 0, tan 0 + 1/cos 0 = 1, its log is 0, and the result is 0.5.
     */
    private static double wy(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    /** Where lat/lng is on screen (decor pixels) in the map's current view. */
    private static double[] px(FieldTablet t, double lat, double lng) {
        MapCanvasView m = view(t);
        MapCanvasView.ViewState s = m.viewState();
        int[] at = new int[2];
        m.getLocationInWindow(at);
        // The whole world is 256·2^zoom pixels wide. At zoom 16 that is 16,777,216, so 0.001
        // degree of longitude lies 16,777,216 × 0.001 / 360 ≈ 46.6 pixels from the centre.
        double scale = 256 * Math.pow(2, s.zoom);
        // The view centre is at width/2, height/2 inside the view, and the getLocationInWindow
        // offset moves it into the decor coordinates that tap and shot use. Screen y grows
        // southward, as wy does.
        return new double[]{at[0] + m.getWidth() / 2.0 + (lng - s.centerLng) / 360 * scale, at[1] + m.getHeight() / 2.0 + (wy(lat) - wy(s.centerLat)) * scale};
    }

    private static void tap(FieldTablet t, double lat, double lng) {
        double[] p = px(t, lat, lng);
        t.run("tap " + p[0] + " " + p[1]);
    }

    private static int[] shot(FieldTablet t) throws Exception {
        File f = File.createTempFile("map", ".png");
        t.run("shot " + f);
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        f.delete();
        // One extra slot at the end carries the bitmap width, so find can turn a flat index back
        // into x and y without the Bitmap.
        int[] px = new int[b.getWidth() * b.getHeight() + 1];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        px[px.length - 1] = b.getWidth();
        return px;
    }

    /** {count, mean x, mean y} of the pixels of exactly this colour below the button overlay (y >= 220). */
    private static double[] find(int[] px, int color) {
        int w = px[px.length - 1];
        double n = 0, x = 0, y = 0;
        for (int i = 220 * w; i < px.length - 1; i++) {
            // Scanning from index 220*w skips rows 0 to 219 whole. OR-ing in 0xff000000 forces
            // full alpha, so only RGB is compared with the target colour.
            if ((px[i] | 0xff000000) != color) continue;
            n++;
            x += i % w;
            y += i / w;
        }
        // Math.max(n, 1) keeps the means at 0 instead of NaN when nothing matched, so callers can
        // still read a count of 0.
        return new double[]{n, x / Math.max(n, 1), y / Math.max(n, 1)};
    }

    private static void assertAt(double[] found, double[] where) {
        // More than 20 matching pixels are required, and both means must lie within 2 pixels of
        // the expected point.
        assertTrue("found " + found[0], found[0] > 20);
        assertEquals(where[0], found[1], 2);
        assertEquals(where[1], found[2], 2);
    }

    private static int count(String screen, String part) {
        // Pattern.quote makes the brackets literal, and limit -1 keeps trailing empty pieces, so k
        // occurrences always give k+1 pieces; "x[a]y[a]" splits into 3 and counts as 2.
        return screen.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void mapShowsTilesOutlinesAndGpsAndZoomsWithin14To18() throws Exception {
        FieldTablet t = map(true);
        int[] px = shot(t);
        // Colour rgb(38, 50, 56) must be absent, each listed colour must cover at least the given
        // pixel count, and the blue dot must sit at the sample GPS point.
        assertEquals(0, find(px, Color.rgb(38, 50, 56))[0], 0);
        assertTrue(find(px, Color.rgb(86, 140, 64))[0] > 100_000);
        assertTrue(find(px, Color.WHITE)[0] > 5000);
        assertTrue(find(px, Color.YELLOW)[0] > 500);
        assertTrue(find(px, Color.rgb(255, 145, 0))[0] > 200);
        assertAt(find(px, BLUE), px(t, LAT, LNG));
        assertEquals(16, view(t).viewState().zoom, 0);
        double[] zooms = new double[8];
        for (int i = 0; i < 8; i++) {
            // Three zoom-ins then five zoom-outs from 16. The second zoom-in and the last zoom-out
            // are clamped, giving 17, 18, 18, then 17 down to 14, 14.
            t.run(i < 3 ? "click Map zoom in" : "click Map zoom out");
            zooms[i] = view(t).viewState().zoom;
        }
        assertEquals("[17.0, 18.0, 18.0, 17.0, 16.0, 15.0, 14.0, 14.0]", java.util.Arrays.toString(zooms));
        assertEquals(0, find(shot(t), Color.rgb(38, 50, 56))[0], 0);
    }

    @Test
    public void zoomToCurrentLocationNeedsAFixAndGpsFixesMoveTheDot() throws Exception {
        FieldTablet t = map(false);
        // With no fix, the zoom command only toasts and no blue dot is drawn. A fix injected with
        // the gps command then draws the dot before any recentring.
        assertTrue(t.run("click Zoom to Current Location").contains("Toast: No GPS fix available yet."));
        assertEquals(0, find(shot(t), BLUE)[0], 0);
        t.run("gps " + LAT + " " + LNG);
        assertAt(find(shot(t), BLUE), px(t, LAT, LNG));
        assertTrue(t.run("click Zoom to Current Location").contains("Toast: Centered on current GPS location."));
        MapCanvasView.ViewState s = view(t).viewState();
        assertEquals(LAT, s.centerLat, 1e-7);
        assertEquals(LNG, s.centerLng, 1e-7);
        double[] centre = px(t, LAT, LNG);
        assertAt(find(shot(t), BLUE), centre);
        // The second fix is north-east of the first. Higher longitude moves the dot right and
        // higher latitude moves it up, by more than 50 pixels each way at this zoom.
        t.run("gps 37.2012 -77.2986");
        double[] moved = px(t, 37.2012, -77.2986);
        assertTrue(moved[0] > centre[0] + 50 && moved[1] < centre[1] - 50);
        assertAt(find(shot(t), BLUE), moved);
    }

    @Test
    public void tapOpensParcelAndBackReturnsToSameViewThenReadiness() {
        FieldTablet t = map(true);
        MapCanvasView.ViewState before = view(t).viewState();
        // Dragging from (400,900) to (300,700) pulls the map left and up, so the centre must move
        // east (larger longitude) and south (smaller latitude).
        t.run("drag 400 900 300 700");
        MapCanvasView.ViewState panned = view(t).viewState();
        assertTrue(panned.centerLng > before.centerLng && panned.centerLat < before.centerLat);
        tap(t, LAT, LNG);
        String work = t.run("screen");
        assertTrue(work, work.contains("0015880  -  Harris, James") && work.contains("[Finish Parcel]"));
        // While the parcel screen is shown the map view field is null. Returning must restore the
        // panned centre and zoom exactly, not the initial view.
        assertNull(view(t));
        assertTrue(t.run("click Back to map").contains("Ready to work - 2304 parcels"));
        MapCanvasView.ViewState back = view(t).viewState();
        assertEquals(panned.centerLat, back.centerLat, 1e-9);
        assertEquals(panned.centerLng, back.centerLng, 1e-9);
        assertEquals(panned.zoom, back.zoom, 0);
        // System back from the map goes to the readiness screen and again leaves no map view.
        String home = t.run("back");
        assertTrue(home, home.contains("Field readiness") && home.contains("READY TO WORK"));
        assertNull(view(t));
    }

    @Test
    public void searchFindsByIdOwnerAddressAndStatusAndOpensZoomsAndDirects() throws Exception {
        FieldTablet t = map(true);
        t.run("click Search Parcel");
        // Each query must yield exactly one result: an ID without its leading zeros, the full ID,
        // an upper-case address, and two status words.
        String[][] cases = {{"15880", "0015880 - 1448 Oak Street - Harris, James"}, {"0015880", "0015880 - "},
                {"1349 CHURCH STREET", "0015640 - 1349 Church Street - Tucker, Mary"}, {"vacant permit", "0016360 - "}};
        for (String[] c : cases) {
            String s = t.run("type Parcel " + c[0]);
            assertEquals(s, 1, count(s, "[Open parcel]"));
            assertTrue(s, s.contains(c[1]));
        }
        // The last query's result, the vacant-permit parcel, is still on screen with its region
        // and status line.
        assertTrue(t.run("screen").contains("Region PG-N - permit - likely vacant"));
        String owner = t.run("type Parcel mary tucker");
        // The owner search lists at most 75 entries and adds a note that only the first 75 are
        // shown.
        assertEquals(75, count(owner, "Tucker, Mary"));
        assertTrue(owner.contains("Showing first 75 matches."));
        // No parcel has been finished in this test, so the word complete matches nothing.
        String none = t.run("type Parcel complete");
        assertTrue(none.contains("No matching parcels found.") && !none.contains("[Open parcel]"));
        t.run("type Parcel vacant permit");
        t.run("click Directions");
        Intent nav = shadowOf(t.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // Directions starts an ACTION_VIEW intent with a google.navigation URI whose coordinates
        // carry seven decimals.
        assertEquals("google.navigation:q=37.2006750,-77.2998300", nav.getDataString());
        assertTrue(t.run("click Zoom to parcel").contains("[Map zoom in]"));
        MapCanvasView.ViewState s = view(t).viewState();
        assertEquals(37.200675, s.centerLat, 1e-7);
        assertEquals(-77.29983, s.centerLng, 1e-7);
        // Zoom to parcel centres the map on the parcel and marks it in cyan at that point.
        assertAt(find(shot(t), Color.CYAN), px(t, 37.200675, -77.29983));
        t.run("click Search Parcel");
        t.run("type Parcel 15880");
        String work = t.run("click Open parcel");
        assertTrue(work, work.contains("0015880  -  Harris, James") && work.contains("[Finish Parcel]"));
    }

    @Test
    public void finishedParcelIsDrawnCompletedAndCached() throws Exception {
        FieldTablet t = map(true);
        double lng = -77.30051;
        assertEquals(0, find(shot(t), GREEN)[0], 0);
        // Tapping this point opens parcel 0015870, the only parcel the cache later lists as
        // completed.
        tap(t, ROW24, lng);
        assertTrue(t.run("click Finish Parcel").contains("Toast: Parcel saved locally. It is queued for sync."));
        t.run("click Back to map");
        // After Back to map the finished parcel is drawn in GREEN, which was absent before.
        assertAt(find(shot(t), GREEN), px(t, ROW24, lng));
        // The parcels cache must hold exactly one completed entry, and that entry must be the
        // tapped parcel.
        JSONArray cached = new JSONObject(new String(Files.readAllBytes(new File(t.packageRoot(), "config/parcels-cache.json").toPath()))).getJSONArray("parcels");
        int completed = 0;
        for (int i = 0; i < cached.length(); i++) {
            if (cached.getJSONObject(i).getBoolean("completed")) {
                completed++;
                assertEquals("0015870", cached.getJSONObject(i).getString("parcel_id"));
            }
        }
        assertEquals(1, completed);
        t.run("click Search Parcel");
        // The same complete search that matched nothing in the search test now finds exactly this
        // parcel.
        String found = t.run("type Parcel complete");
        assertEquals(1, count(found, "[Open parcel]"));
        assertTrue(found.contains("0015870 - "));
        assertFalse(found.contains("No matching"));
    }
}
