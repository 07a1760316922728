/*
 * Robolectric tests for the field-work cycle: opening a parcel, editing and saving a local draft,
 * capturing and deleting photos, finishing a parcel into the sync queue, uploading it to the
 * SupabaseStandIn backend, and merging office-side status back onto the cached map. Each test
 * calls signIn first, which stores the FieldTablet in the field that run and open use. The other
 * helpers read what the app persisted: submission.json under the returned-work directory, the
 * action log and the parcel cache. This lets assertions check disk state as well as screen text.
 * serverInsert writes to the backend over plain HTTP with its own token, imitating changes made by
 * other clients.
 */
package com.selreno.mavs.mathews;

import static com.selreno.mavs.stubs.SampleData.EMAIL;
import static com.selreno.mavs.stubs.SampleData.PASSWORD;
import static com.selreno.mavs.stubs.SampleData.PROJECT_ID;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selreno.mavs.stubs.FieldTablet;
import com.selreno.mavs.stubs.SampleData;
import com.selreno.mavs.stubs.SupabaseStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorkSyncTest {
    /**
     * Only signIn assigns this, so every test must call signIn before run or open, or they fail on
     * a null tablet.
     */
    private FieldTablet t;

    /**
     * Runs the commands in order and returns only the final screen; with no commands it returns
     * the empty string.
     */
    private String run(String... commands) {
        String screen = "";
        for (String c : commands) screen = t.run(c);
        return screen;
    }

    /** Signs in as the sample user, validates the package and opens the cached map. */
    private void signIn() {
        t = FieldTablet.prepare().launch();
        assertTrue(run("type Email " + EMAIL, "type Password " + PASSWORD, "click Sign in", "click Validate Field Package",
                "click Open cached field map").contains("MapCanvasView"));
    }

    private String open(String parcelId) {
        return run("click Search Parcel", "type Parcel " + parcelId, "click Open parcel");
    }

    /**
     * Expects exactly one draft folder under project/parcel. Its name is reused later as the
     * submission's client_uuid and as a storage path segment. If the parcel directory is missing,
     * listFiles returns null and the length check throws.
     */
    private static File draft(String parcelId) {
        File[] dirs = new File(AppConfig.returnedWorkDirectory(), PROJECT_ID + "/" + parcelId).listFiles();
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    private static JSONObject meta(String parcelId) throws Exception {
        return json(new File(draft(parcelId), "submission.json"));
    }

    /** The app's action log (the status bar's summary is replaced by "Status updated" once the counts refresh). */
    private static String actions() throws Exception {
        return new String(Files.readAllBytes(new File(AppConfig.logDirectory(), "field-actions.log").toPath()), UTF_8);
    }

    private static Models.ParcelRecord cached(String parcelId) throws Exception {
        // Reloads the cache from disk on every call and throws an AssertionError carrying the id
        // when the parcel is absent.
        for (Models.ParcelRecord p : new LocalParcelCache().load().parcels) if (p.parcelId.equals(parcelId)) return p;
        throw new AssertionError(parcelId);
    }

    private static void contains(String screen, String... parts) {
        for (String part : parts) assertTrue("missing \"" + part + "\" in:\n" + screen, screen.contains(part));
    }

    /** An office-side row added straight through the stand-in's REST API, as another tablet or the portal would. */
    private static void serverInsert(String table, Object... keysAndValues) throws Exception {
        // Every row starts with the sample project's project_id; a later pair with the same key
        // replaces it, because put overwrites.
        JSONObject row = new JSONObject().put("project_id", PROJECT_ID);
        // Arguments alternate key and value; an odd count would index past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        String url = SupabaseStandIn.shared().url();
        // Signs in with the password grant to get its own access token, independent of the session
        // the app holds.
        String token = new JSONObject(post(url + "/auth/v1/token?grant_type=password", null,
                new JSONObject().put("email", EMAIL).put("password", PASSWORD))).getString("access_token");
        post(url + "/rest/v1/" + table, token, row);
    }

    private static String post(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.toString().getBytes(UTF_8));
        // getResponseCode completes the request with the body written above; any status of 300 or
        // more fails with the URL and code in the message.
        assertTrue(url + " -> " + c.getResponseCode(), c.getResponseCode() < 300);
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private static ImageView image(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        // Depth-first search that returns the first ImageView in the tree, or null when there is
        // none; for a view that is not a group the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void parcelFieldsComeBackAfterSaveDraftAndReopen() throws Exception {
        signIn();
        // A fresh parcel shows the admin note from its cached record and starts with Vacant
        // unchecked.
        contains(open("0010025"), "Admin note: Call owner before visiting: 804-555-0142.", "[ ] Vacant");
        // The Land and Structure dialogs each need dialog Save, otherwise their values never reach
        // the draft; Yes answers the at-home question.
        run("type Notes Gate locked, dog in yard", "click Vacant", "click Yes",
                "click Land +", "click Wet", "type Topography Flat, gravel drive", "dialog Save",
                "click Structure +", "type Overall Fair", "click Sketch change", "dialog Save");
        contains(run("click Save Draft"), "Toast: Saved locally: 0010025_worked.pdf");
        assertTrue(run("click Back to map").contains("MapCanvasView"));
        String s = open("0010025");
        contains(s, "<Notes: Gate locked, dog in yard>", "[x] Vacant", "[ ] Posted", "Admin note: Call owner");
        // The at-home answer has no text form on the rendered screen, so its selected state is
        // read from the activity's view field by reflection.
        assertTrue(((View) ReflectionHelpers.getField(t.activity(), "activeAtHomeYes")).isSelected());
        contains(run("click Land +"), "[x] Wet", "[ ] Poor topo", "<Topography / access summary: Flat, gravel drive>");
        run("dialog Cancel");
        contains(run("click Structure +"), "<Overall condition: Fair>", "[x] Sketch change", "[ ] Exterior change");
        run("dialog Cancel");
        // Save Draft keeps the status at draft. The parcel's server row id is stored beside the
        // displayed number, and checkbox observations are saved as lowercase keys inside arrays.
        JSONObject m = meta("0010025");
        assertEquals("draft", m.getString("status"));
        assertEquals("Gate locked, dog in yard", m.getString("notes"));
        assertTrue(m.getBoolean("vacant") && m.getBoolean("at_home") && !m.getBoolean("posted"));
        assertEquals("pcl-00006", m.getString("parcel_row_id"));
        JSONObject obs = m.getJSONObject("field_observations");
        assertEquals("[\"wet\"]", obs.getJSONObject("land").getJSONArray("land_issue").toString());
        assertEquals("Flat, gravel drive", obs.getJSONObject("land").getString("topography"));
        assertEquals("Fair", obs.getJSONObject("structure").getString("condition"));
        assertEquals("[\"sketch\"]", obs.getJSONObject("structure").getJSONArray("changes").toString());
        assertTrue(new File(draft("0010025"), "0010025_worked.pdf").length() > 0);
    }

    @Test
    public void photosAreCapturedRecoveredViewedAndDeleted() throws Exception {
        signIn();
        assertFalse(open("0010030").contains("Admin note"));
        run("click Photo (0)");
        contains(run("camera ok"), "Toast: Photo saved locally: 0010030_01.jpg", "Photo saved", "[Take another photo]");
        run("dialog Take another photo");
        contains(run("camera ok"), "Toast: Photo saved locally: 0010030_02.jpg");
        run("dialog Continue parcel");
        // _03 is the next sequence number after the two photos already saved, so it is the path
        // the camera will be handed next.
        File photos = new File(draft("0010030"), "photos"), third = new File(photos, "0010030_03.jpg");
        run("click +");
        // Simulates a partial write at the path the camera was given; cancelling must delete it
        // and leave the count at two.
        Files.write(third.toPath(), "half-written".getBytes(UTF_8));
        contains(run("camera cancel"), "Toast: Camera cancelled or photo not saved.", "Photos (2)");
        assertFalse(third.exists());
        assertEquals(2, meta("0010030").getJSONArray("photos").length());
        // Restarting while the camera is open checks that the pending capture survives: the result
        // is still saved as _03 and the parcel screen comes back.
        run("click Photo (2)", "restart");
        contains(run("camera ok"), "Toast: Photo saved locally: 0010030_03.jpg", "Photos (3)", "0010030  -  Walker, Thomas");
        JSONArray saved = meta("0010030").getJSONArray("photos");
        assertEquals(3, saved.length());
        assertEquals(third.getAbsolutePath(), saved.getString(2));
        contains(run("dialog View photo"), "[Close photo]", "[Delete photo]");
        ImageView full = image(t.activity().findViewById(android.R.id.content));
        // The bitmap is the 64-pixel-wide test image, while the view is wider than 600 pixels, so
        // the viewer scales it up instead of drawing it at its natural size.
        assertEquals(64, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        assertTrue(full.getWidth() > 600);
        contains(run("click Delete photo"), "Delete photo?", "0010030_03.jpg");
        // Deleting removes both the file and its entry in the photos array.
        contains(run("dialog Delete"), "Toast: Photo deleted.", "Photos (2)");
        assertFalse(third.exists());
        saved = meta("0010030").getJSONArray("photos");
        assertEquals(2, saved.length());
        assertFalse(saved.toString().contains("_03.jpg"));
    }

    @Test
    public void finishParcelQueuesTheDraftAndMarksTheParcelCompleted() throws Exception {
        signIn();
        open("0010025");
        run("click Photo (0)", "camera ok", "dialog Continue parcel", "type Notes Roof replaced");
        // Before Finish Parcel nothing is pending; saved drafts alone do not enter the queue.
        assertTrue(new LocalWorkStore().pendingMetadataFiles().isEmpty());
        contains(run("click Finish Parcel"), "Toast: Parcel saved locally. It is queued for sync.", "1 pending sync");
        JSONObject m = meta("0010025");
        assertEquals("ready_to_sync", m.getString("status"));
        assertFalse(m.getString("worked_at").isEmpty());
        assertEquals("Roof replaced", m.getString("notes"));
        assertTrue(cached("0010025").completed);
        contains(run("click Sync details"), "Sync manager - 1 pending upload(s)",
                "Parcel 0010025 | Worked PDF: 0010025_worked.pdf | Photos: 1 | Template forms: none | Folder: " + draft("0010025"),
                "No failed sync attempts recorded.", "No sync receipts found yet.");
        // Reopening finished work saves it as a draft again; it must stay queued.
        run("click Back to readiness", "click Open parcel map");
        // Reopening finds the existing folder and asks first; Continue loads the saved notes back
        // into the form.
        contains(open("0010025"), "Local work exists");
        contains(run("dialog Continue"), "<Notes: Roof replaced>");
        // The reopened draft keeps status ready_to_sync and the queue still holds one file, so
        // reopening neither dequeues nor duplicates the work.
        assertEquals("ready_to_sync", meta("0010025").getString("status"));
        assertEquals(1, new LocalWorkStore().pendingMetadataFiles().size());
    }

    @Test
    public void syncUploadsFilesAndInsertsOneSubmissionRow() throws Exception {
        signIn();
        open("0010025");
        run("click Photo (0)", "camera ok", "dialog Continue parcel", "type Notes Roof replaced", "click Finish Parcel");
        File dir = draft("0010025");
        contains(run("click Sync Pending Work"), "Toast: Sync complete: 1 submission(s)");
        SupabaseStandIn backend = SupabaseStandIn.shared();
        // Remote key layout is project/parcel/<number>/submission/<draft folder name>. The photo
        // goes to the photos area with a further photos subfolder, and the PDF goes to the worked
        // area.
        String prefix = PROJECT_ID + "/parcel/0010025/submission/" + dir.getName();
        assertArrayEquals(Files.readAllBytes(new File(dir, "photos/0010025_01.jpg").toPath()),
                Files.readAllBytes(new File(backend.storageDir(), "photos/" + prefix + "/photos/0010025_01.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dir, "0010025_worked.pdf").toPath()),
                Files.readAllBytes(new File(backend.storageDir(), "worked/" + prefix + "/0010025_worked.pdf").toPath()));
        JSONArray rows = backend.rows("submissions");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("pcl-00006", row.getString("parcel_id"));
        assertEquals(dir.getName(), row.getString("client_uuid"));
        assertEquals("Roof replaced", row.getString("field_notes"));
        assertEquals(SampleData.USER_ID, row.getString("submitted_by"));
        // JSONArray.toString escapes slashes as \/, so they are unescaped before comparing with
        // the plain path.
        assertEquals("[\"" + prefix + "/photos/0010025_01.jpg\"]", row.getJSONArray("photo_paths").toString().replace("\\/", "/"));
        // After a successful sync, submission.json is gone and submission.synced.json carries
        // status synced, which takes the draft out of the pending queue.
        assertFalse(new File(dir, "submission.json").exists());
        assertEquals("synced", json(new File(dir, "submission.synced.json")).getString("status"));
        String s = run("click Sync details");
        contains(s, "Today 1 worked - 0 waiting - 1 synced", "Last sync succeeded at", "1 submission(s) uploaded.", "No pending uploads.");
        // The regex requires a single-digit file count of at least two, covering the photo and the
        // worked PDF.
        assertTrue(s, s.matches("(?s).*Parcel 0010025 synced at \\S+: [2-9] file\\(s\\) uploaded.*"));
    }

    @Test
    public void failedSyncStaysQueuedThenSyncsAndARepeatedInsertCountsAsDone() throws Exception {
        signIn();
        open("0010025");
        run("click Photo (0)", "camera ok", "dialog Continue parcel", "click Finish Parcel");
        File dir = draft("0010025"), photo = new File(dir, "photos/0010025_01.jpg");
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // With the photo gone the sync fails before any insert, so no row exists and the draft
        // stays ready_to_sync.
        assertTrue(photo.delete());
        contains(run("click Sync Pending Work"), "Toast: Sync failed: Synced 0, failed 1");
        SupabaseStandIn backend = SupabaseStandIn.shared();
        assertEquals(0, backend.rows("submissions").length());
        assertEquals("ready_to_sync", meta("0010025").getString("status"));
        String s = run("click Sync details");
        contains(s, "Failed sync attempts", "Parcel 0010025 failed at", "Photo file missing or empty: " + photo.getAbsolutePath(),
                "Parcel 0010025 | Worked PDF", "No sync receipts found yet.");
        // Putting the original bytes back lets the retry upload succeed.
        Files.write(photo.toPath(), jpeg);
        contains(run("click Run sync now"), "Toast: Sync complete: 1 submission(s)");
        contains(run("click Refresh sync status"), "No failed sync attempts recorded.", "No pending uploads.", "Parcel 0010025 synced at");
        assertEquals(1, backend.rows("submissions").length());
        // The same submission queued again (same client_uuid): the stand-in answers 409, which counts as done.
        JSONObject again = json(new File(dir, "submission.synced.json")).put("status", "ready_to_sync");
        // Writing the synced metadata back as submission.json queues the same submission again
        // under the same client_uuid.
        Files.write(new File(dir, "submission.json").toPath(), again.toString().getBytes(UTF_8));
        contains(run("click Run sync now"), "Toast: Sync complete: 1 submission(s)");
        List<String> log = backend.requestLog();
        // The last request must be the rejected insert, so the app did try it and treated 409 as
        // success: the row count stays one, the pending file is removed and the receipt records
        // duplicate_client_uuid.
        assertEquals("POST /rest/v1/submissions -> 409", log.get(log.size() - 1));
        assertEquals(1, backend.rows("submissions").length());
        assertFalse(new File(dir, "submission.json").exists());
        assertTrue(json(new File(dir, "sync-receipt.json")).getJSONObject("inserted").getBoolean("duplicate_client_uuid"));
    }

    @Test
    public void refreshProjectStatusAppliesTheOverlayButKeepsLocalWork() throws Exception {
        signIn();
        open("0010025");
        run("type Notes Started", "click Save Draft", "click Back to map");
        // One remote submission targets pcl-00006, the parcel with the local draft; the next one
        // and the permit mark two other parcels, which appear below as 0010005 and 0010000.
        serverInsert("submissions", "client_uuid", "other-tech-1", "parcel_id", "pcl-00006");
        serverInsert("submissions", "client_uuid", "other-tech-2", "parcel_id", "pcl-00002");
        serverInsert("permits", "parcel_id", "pcl-00001", "status", "active");
        run("click Sync details");
        contains(run("click Refresh Project Status"), "Toast: Project status refreshed.");
        // Only one parcel is marked completed, because the remote submission for 0010025 is
        // ignored while that parcel has unsynced local work; the log counts it as protected.
        contains(actions(), "project-status-refresh-success 1 completed on map,", "1 local unsynced parcel(s) protected.");
        assertFalse(cached("0010025").completed);
        assertTrue(cached("0010005").completed && cached("0010000").hasPermit);
        run("click Back to readiness", "click Open cached field map", "click Search Parcel");
        // The search result's region line ends right after the region for an unmarked parcel;
        // completed and permit parcels get a suffix.
        contains(run("type Parcel 0010025"), "Region PG-S\n");
        contains(run("type Parcel 0010005"), "Region PG-S - complete");
        contains(run("type Parcel 0010000"), "Region PG-S - permit");
        assertEquals("draft", meta("0010025").getString("status"));
    }

    @Test
    public void dailyUpdateSyncsFirstThenAppliesTheOverlayKeepingLocalWork() throws Exception {
        signIn();
        open("0010025");
        run("type Notes Started", "click Save Draft", "click Back to map");
        open("0010030");
        run("click Finish Parcel", "click Back to map");
        serverInsert("submissions", "client_uuid", "other-tech-1", "parcel_id", "pcl-00006");
        SupabaseStandIn backend = SupabaseStandIn.shared();
        t.network(false);
        // Offline, Daily Update stops before syncing anything, so only the server-inserted row
        // exists.
        contains(run("click Daily Update"), "Toast: Daily Update needs internet.");
        assertEquals(1, backend.rows("submissions").length());
        t.network(true);
        // Records the log length so that only requests made by this Daily Update are examined.
        int before = backend.requestLog().size();
        contains(run("click Daily Update"), "Toast: Daily Update complete.");
        contains(actions(), "daily-update-success synced=1 1 completed on map,", "1 local unsynced parcel(s) protected.");
        // Row 0 is the server-inserted submission and row 1 is the app's upload of the finished
        // parcel 0010030.
        assertEquals("pcl-00007", backend.rows("submissions").getJSONObject(1).getString("parcel_id"));
        List<String> log = backend.requestLog().subList(before, backend.requestLog().size());
        // The insert must come before the first permits request, so the app uploads its own work
        // before fetching the overlay; if no permits request is found, overlay stays -1 and the
        // check fails.
        int insert = log.indexOf("POST /rest/v1/submissions -> 201"), overlay = -1;
        for (int i = 0; i < log.size() && overlay < 0; i++) if (log.get(i).startsWith("GET /rest/v1/permits")) overlay = i;
        assertTrue(log.toString(), insert >= 0 && insert < overlay);
        // 0010025 still has an unsynced draft, so the other technician's submission does not mark
        // it; 0010030 is completed because it was finished locally.
        assertFalse(cached("0010025").completed);
        assertTrue(cached("0010030").completed);
        contains(run("click Search Parcel", "type Parcel 0010025"), "Region PG-S\n");
    }
}
