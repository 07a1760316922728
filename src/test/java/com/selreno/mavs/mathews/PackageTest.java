/*
 * Robolectric tests of field readiness and parcel dataset loading. Each test prepares a
 * FieldTablet with a package folder, signs in, and drives Validate Field Package, project
 * selection, the map and parcel screens through text commands. Assertions match rendered screen
 * text and read the JSON files the app writes under the package's config and returned_work
 * folders. They also inspect SupabaseStandIn's request log and seeded tables. Between steps, tests
 * remove or alter package files, permissions, GPS hardware or network to see which check fails and
 * what gets written.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.selreno.mavs.stubs.FieldTablet;
import com.selreno.mavs.stubs.SampleData;
import com.selreno.mavs.stubs.SupabaseStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    /**
     * READY is the verdict after a passing validation; MAP is the status line the map shows for
     * the full packaged or cached dataset.
     */
    private static final String READY = "READY TO WORK - package and tablet checks passed", MAP = "Ready to work - 2304 parcels - Offline aerials loaded";

    private static String signIn(FieldTablet tablet) {
        tablet.run("type Email " + SampleData.EMAIL);
        tablet.run("type Password " + SampleData.PASSWORD);
        // Returns the screen after Sign in, so the first test can check the readiness screen shown
        // straight away.
        return tablet.run("click Sign in");
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void has(String screen, String... parts) {
        // The failure message quotes the whole screen, so a mismatch shows what was actually
        // rendered.
        for (String part : parts) assertTrue("missing \"" + part + "\" in:\n" + screen, screen.contains(part));
    }

    @Test
    public void fieldReadinessNamesTheFirstProblem() {
        FieldTablet tablet = FieldTablet.prepare();
        tablet.launch();
        String s = signIn(tablet);
        // Before validation the verdict names the unvalidated package even though camera and GPS
        // pass, and both map buttons are disabled.
        has(s, "Field readiness", "NOT READY FOR FIELD - Package not validated yet.", "Record-card PDFs: 0", "Checksum: no",
                "Camera permission: yes", "GPS hardware: yes", "[Open cached field map] (disabled)", "[Open parcel map] (disabled)");
        // Each step breaks one condition and restores the previous one, so exactly one problem is
        // present at a time and the verdict must name it. A passing checksum alone does not unlock
        // the map.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        s = tablet.run("click Validate Field Package");
        has(s, "Checksum: yes", "Camera permission: no", "NOT READY FOR FIELD - grant camera permission.", "[Open cached field map] (disabled)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        s = tablet.run("click Validate Field Package");
        has(s, "GPS hardware: no", "NOT READY FOR FIELD - tablet has no GPS hardware available for offline field location.");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Deleting the parcel package file leaves no dataset, since nothing has been loaded from
        // Supabase in this test.
        assertTrue(AppConfig.parcelPackageFile().delete());
        s = tablet.run("click Validate Field Package");
        has(s, "Parcel dataset: No parcel dataset available yet.",
                "NOT READY FOR FIELD - Load parcels from Supabase once or add parcels-package.json to the data package.");
        assertFalse(s.contains("READY TO WORK"));
    }

    @Test
    public void validateFieldPackageShowsTheRealCountsAndSavesStatusAndIndex() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        tablet.launch();
        signIn(tablet);
        File config = new File(tablet.packageRoot(), "config");
        // The status file is written only once validation runs.
        assertFalse(new File(config, "package-status.json").exists());
        String s = tablet.run("click Validate Field Package");
        // Trailing newlines pin each value as a whole line, so a count such as 0 cannot also match
        // a longer number.
        has(s, READY, "Tiles: yes", "Manifest: yes", "Record-card PDFs: 2304\n", "Empty/bad PDFs: 0\n", "Missing parcel PDFs: 0\n",
                "New construction form: yes", "Mobile home form: yes", "Write test: yes", "Checksum: yes", "READY TO WORK\n", "[Open cached field map]\n");
        // Free storage must print as a decimal in GB or TB; (?s) lets .* cross the newlines of the
        // multi-line screen.
        assertTrue(s.matches("(?s).*Free storage: [0-9.]+ (GB|TB)\n.*"));
        JSONObject status = json(new File(config, "package-status.json"));
        assertEquals(2304, status.getInt("pdf_count"));
        assertTrue(status.getBoolean("checksum_ok") && status.getBoolean("write_test_passed") && status.getLong("free_bytes") > 0);
        assertEquals("Field package ready.", status.getString("message"));
        // The PDF index maps each parcel ID to its file name, one entry per usable PDF.
        JSONObject index = json(new File(config, "pdf-index.json"));
        assertEquals(2304, index.length());
        assertEquals("0010000.pdf", index.getString("0010000"));
        // The write test must remove its probe file afterwards.
        assertFalse(new File(tablet.packageRoot(), ".mavs-write-test").exists());
    }

    @Test
    public void validationCountsBadAndMissingPdfsAndNamesFailedChecks() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        tablet.launch();
        signIn(tablet);
        has(tablet.run("click Validate Field Package"), READY);
        File pdfs = new File(tablet.packageRoot(), "original_pdfs");
        // An empty file and an HTML file under a .pdf name count as bad, and a deleted file counts
        // as missing. The package stays READY, so these only change the counts.
        Files.write(new File(pdfs, "0010005.pdf").toPath(), new byte[0]);
        Files.write(new File(pdfs, "0010010.pdf").toPath(), "<html>not a pdf</html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(pdfs, "0011000.pdf").delete());
        String s = tablet.run("click Validate Field Package");
        has(s, READY, "Record-card PDFs: 2301\n", "Empty/bad PDFs: 2\n", "Missing parcel PDFs: 1 - 0011000\n");
        JSONObject index = json(new File(tablet.packageRoot(), "config/pdf-index.json"));
        // The index drops bad and missing files alike: 2304 - 2 - 1 = 2301.
        assertEquals(2301, index.length());
        assertFalse(index.has("0010005") || index.has("0011000"));

        File template = new File(tablet.packageRoot(), "templates/mobile_home.pdf");
        byte[] form = Files.readAllBytes(template.toPath());
        // A missing template fails readiness and the message gives its absolute path. The bytes
        // are written back so the next check starts with the form present.
        assertTrue(template.delete());
        s = tablet.run("click Validate Field Package");
        has(s, "Mobile home form: no", "NOT READY FOR FIELD - Mobile home template missing: " + template.getAbsolutePath(), "[Open cached field map] (disabled)");
        Files.write(template.toPath(), form);

        File sha = new File(tablet.packageRoot(), "offline/" + BuildConfig.MAVS_MBTILES_SHA256_NAME);
        String line = new String(Files.readAllBytes(sha.toPath()), StandardCharsets.UTF_8);
        // Swapping the first character of the checksum file between '0' and '1' changes the
        // expected digest but keeps its length, so only the comparison fails.
        Files.write(sha.toPath(), ((line.charAt(0) == '0' ? "1" : "0") + line.substring(1)).getBytes(StandardCharsets.UTF_8));
        s = tablet.run("click Validate Field Package");
        has(s, "Mobile home form: yes", "Checksum: no", "NOT READY FOR FIELD - MBTiles checksum mismatch: " + BuildConfig.MAVS_MBTILES_FILE_NAME
                + " does not match " + BuildConfig.MAVS_MBTILES_SHA256_NAME + ".", "[Open cached field map] (disabled)");
        // The failed checksum is also recorded in package-status.json.
        assertFalse(json(new File(tablet.packageRoot(), "config/package-status.json")).getBoolean("checksum_ok"));
    }

    @Test
    public void openCachedFieldMapLoadsThePackagedDataset() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        File dataset = new File(tablet.packageRoot(), "config/parcels-package.json");
        JSONObject data = json(dataset);
        // A null region_code is written into the first packaged parcel before launch, to check how
        // a missing region is shown.
        data.getJSONArray("parcels").getJSONObject(0).put("region_code", JSONObject.NULL);
        Files.write(dataset.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        tablet.launch();
        signIn(tablet);
        has(tablet.run("click Validate Field Package"), "Parcel dataset: Packaged dataset: Prince George 2026 Reassessment - 2304 parcels");
        String s = tablet.run("click Open cached field map");
        has(s, MAP, "{MapCanvasView at ", "[Search Parcel]");
        // Opening from the packaged dataset writes no parcels cache and sends no parcels request
        // to SupabaseStandIn.
        assertFalse(new File(tablet.packageRoot(), "config/parcels-cache.json").exists());
        assertTrue(SupabaseStandIn.shared().requestLog().stream().noneMatch(r -> r.contains("/rest/v1/parcels")));
        tablet.run("click Search Parcel");
        // A null region is shown as (blank) rather than breaking the load.
        has(tablet.run("type Parcel 0010000"), "Region (blank)\n");
    }

    @Test
    public void selectProjectLoadsSavesTheCacheAndTheCacheOpensOfflineAfterRestart() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        tablet.launch();
        signIn(tablet);
        tablet.run("click Validate Field Package");
        String s = tablet.run("click Select Prince George project");
        has(s, "Select Prince George project - 2 available", "[Prince George 2026 Reassessment - Prince George]",
                "[Prince George Supplemental - Prince George]", "[Use local parcel cache offline]");
        s = tablet.run("click Prince George 2026 Reassessment - Prince George");
        has(s, MAP, "{MapCanvasView at ");
        List<String> log = SupabaseStandIn.shared().requestLog();
        // Each of the six tables must have been fetched with a project_id filter for the selected
        // project and answered 200.
        for (String table : new String[]{"parcels", "parcel_regions", "parcel_classifications", "permits", "submissions", "project_member_regions"}) {
            assertTrue(table + " not queried: " + log, log.stream().anyMatch(r -> r.startsWith("GET /rest/v1/" + table + "?project_id=eq." + SampleData.PROJECT_ID) && r.endsWith("200")));
        }
        JSONObject cache = json(new File(tablet.packageRoot(), "config/parcels-cache.json"));
        assertEquals(SampleData.PROJECT_ID, cache.getJSONObject("project").getString("id"));
        JSONArray parcels = cache.getJSONArray("parcels");
        assertEquals(2304, parcels.length());
        assertEquals("PG-N", cache.getJSONArray("user_regions").getString(0));
        // The sixth cached parcel keeps its admin_field_note, a column the fallback test shows can
        // be missing on the server.
        assertEquals("Call owner before visiting: 804-555-0142.", parcels.getJSONObject(5).optString("admin_field_note"));

        // Back on readiness, the cache is now reported as the dataset source.
        has(tablet.run("back"), "Parcel dataset: Offline cache: Prince George 2026 Reassessment - 2304 parcels");
        // Overwriting the packaged dataset with {} leaves the cache as the only source of 2304
        // parcels before going offline and restarting.
        Files.write(AppConfig.parcelPackageFile().toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        tablet.run("network off");
        s = tablet.run("restart");
        has(s, "Offline - ", READY, "Local parcel cache: Offline cache: Prince George 2026 Reassessment - 2304 parcels");
        // The request count taken before opening the map must not change, so the cached map opens
        // with no network call.
        int requests = SupabaseStandIn.shared().requestLog().size();
        s = tablet.run("click Open cached field map");
        has(s, "Offline - ", MAP, "{MapCanvasView at ");
        assertEquals(requests, SupabaseStandIn.shared().requestLog().size());
    }

    @Test
    public void selectProjectFallsBackWhenParcelsHaveNoAdminNoteColumn() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        JSONObject seed = SampleData.seed();
        JSONObject table = seed.getJSONObject("tables").getJSONObject("parcels");
        JSONArray columns = table.getJSONArray("columns");
        // The column is removed walking backwards, so each removal leaves the indices still to
        // visit unchanged.
        for (int i = columns.length() - 1; i >= 0; i--) if (columns.getString(i).equals("admin_field_note")) columns.remove(i);
        SupabaseStandIn.shared().reset(seed);
        tablet.launch();
        signIn(tablet);
        tablet.run("click Validate Field Package");
        tablet.run("click Select Prince George project");
        String s = tablet.run("click Prince George 2026 Reassessment - Prince George");
        has(s, MAP);
        List<String> log = SupabaseStandIn.shared().requestLog();
        // The first parcels query, which asks for admin_field_note, gets a 400. A second query
        // without that column gets a 200, and both appear in the log.
        assertTrue(log.toString(), log.stream().anyMatch(r -> r.startsWith("GET /rest/v1/parcels?") && r.contains("admin_field_note") && r.endsWith("400")));
        assertTrue(log.toString(), log.stream().anyMatch(r -> r.startsWith("GET /rest/v1/parcels?") && !r.contains("admin_field_note") && r.endsWith("200")));
        // The retried query still fills the cache with all 2304 parcels.
        assertEquals(2304, json(new File(tablet.packageRoot(), "config/parcels-cache.json")).getJSONArray("parcels").length());
    }

    @Test
    public void parcelWithoutItsPdfOpensWithTheMissingWarning() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        File pdf = new File(tablet.packageRoot(), "original_pdfs/0010000.pdf");
        assertTrue(pdf.delete());
        tablet.launch();
        signIn(tablet);
        // A missing record-card PDF is listed by ID but does not block READY.
        has(tablet.run("click Validate Field Package"), READY, "Missing parcel PDFs: 1 - 0010000\n");
        tablet.run("click Open cached field map");
        tablet.run("click Search Parcel");
        has(tablet.run("type Parcel 0010000"), "0010000 - ");
        String s = tablet.run("click Open parcel");
        // The parcel opens with the missing-PDF warning and the expected path, and opening it does
        // not create the file.
        has(s, "0010000", "SOURCE PDF MISSING - Source PDF is unavailable", pdf.getAbsolutePath());
        assertFalse(pdf.exists());
        tablet.run("type Notes Gate locked");
        // Typing a note leaves unsaved work, so back raises the unsaved-work dialog.
        has(tablet.run("back"), "Unsaved parcel work");
        has(tablet.run("dialog Save Draft"), "Toast: Saved parcel fields locally.", "{MapCanvasView at ");
        // Save Draft writes the note into submission.json in a draft folder under
        // returned_work/<project>/<parcel>; the test reads the first folder listed.
        File[] drafts = new File(tablet.packageRoot(), "returned_work/" + SampleData.PROJECT_ID + "/0010000").listFiles();
        assertEquals("Gate locked", json(new File(drafts[0], "submission.json")).getString("notes"));
    }
}
