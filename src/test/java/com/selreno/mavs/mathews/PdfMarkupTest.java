/*
 * Robolectric tests of ink on the parcel screen's PDFs: pen, highlighter, eraser, undo, moving and
 * zooming, drafts, template forms, full screen and sync. Each test opens parcel 0010000 through
 * sign-in, validation and search, and draws with drag commands. Ink is measured by testing
 * screenshot pixels with colour predicates inside the PdfMarkupView's on-screen rectangle. Saved
 * work is checked through the stroke JSON and submission.json in the single draft folder, and by
 * rendering the written PDFs with PDFBox. Sync is checked against SupabaseStandIn's storage and
 * submissions table.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selreno.mavs.stubs.FieldTablet;
import com.selreno.mavs.stubs.SampleData;
import com.selreno.mavs.stubs.SupabaseStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PdfMarkupTest {
    /**
     * PEN matches pixels whose blue exceeds red by more than 60, with red under 150. HIGHLIGHT
     * matches very light red and green with blue under 215. DARK matches dark pixels whose blue
     * and red differ by less than 25, so it never matches PEN pixels.
     */
    private static final IntPredicate PEN = c -> Color.blue(c) - Color.red(c) > 60 && Color.red(c) < 150;
    private static final IntPredicate HIGHLIGHT = c -> Color.red(c) > 235 && Color.green(c) > 225 && Color.blue(c) < 215;
    private static final IntPredicate DARK = c -> Color.red(c) < 160 && Color.green(c) < 160 && Math.abs(Color.blue(c) - Color.red(c)) < 25;
    private static final String ID = "0010000", NC = "new_construction", MH = "mobile_home";

    private static String open(FieldTablet t) {
        t.run("click Search Parcel");
        t.run("type Parcel " + ID);
        t.run("click Search Parcel");
        String s = t.run("click Open parcel");
        // The header uses two spaces around the dash, and the record card must be a single page.
        assertTrue(s, s.contains(ID + "  -  Harris, James") && s.contains("Page 1 of 1"));
        return s;
    }

    private static FieldTablet parcel() {
        FieldTablet t = FieldTablet.prepare().launch();
        t.run("type Email " + SampleData.EMAIL);
        t.run("type Password " + SampleData.PASSWORD);
        t.run("click Sign in");
        t.run("click Validate Field Package");
        t.run("click Open cached field map");
        open(t);
        return t;
    }

    private static File draft(FieldTablet t) {
        File[] dirs = new File(t.packageRoot(), "returned_work/" + SampleData.PROJECT_ID + "/" + ID).listFiles();
        // Exactly one draft folder must exist for the parcel, so every call returns that same
        // folder.
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    /** {x0, y0, x1, y1, count} of matching pixels inside the PdfMarkupView the screen names (count 0: none). */
    private static int[] ink(FieldTablet t, IntPredicate p) throws Exception {
        // The view's position and size are parsed from the screen dump, so only pixels inside the
        // markup view are tested.
        Matcher m = Pattern.compile("PdfMarkupView at (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(t.screen());
        assertTrue(m.find());
        int vx = Integer.parseInt(m.group(1)), vy = Integer.parseInt(m.group(2));
        File f = File.createTempFile("shot", ".png");
        t.run("shot " + f);
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        // The start values 9999 and -1 stay when nothing matches, so callers check index 4, the
        // count, before trusting the box.
        int[] box = {9999, 9999, -1, -1, 0};
        for (int y = vy; y < vy + Integer.parseInt(m.group(4)); y++) {
            for (int x = vx; x < vx + Integer.parseInt(m.group(3)); x++) {
                if (!p.test(b.getPixel(x, y))) continue;
                box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y), box[4] + 1};
            }
        }
        return box;
    }

    private static int column(FieldTablet t, IntPredicate p, int x) throws Exception {
        File f = File.createTempFile("shot", ".png");
        t.run("shot " + f);
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        int n = 0;
        // Counts matching pixels down one column, rows 133 to 1053. Across a horizontal stroke
        // this gives its thickness, which separates the thin pen (at most 5) from the wide
        // highlighter (at least 14).
        for (int y = 133; y < 1054; y++) if (p.test(b.getPixel(x, y))) n++;
        return n;
    }

    private static JSONArray strokes(File markup) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(markup.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("pages").getJSONObject(0).getJSONArray("strokes");
    }

    /** Page 1 of a PDF, as PDFBox renders it at 2 pixels per point, after checking the %PDF header. */
    private static BufferedImage page(File pdf) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            assertEquals(1, doc.getNumberOfPages());
            // Scale 2 gives two image pixels per PDF point, the factor the page coordinate checks
            // multiply by.
            return new PDFRenderer(doc).renderImage(0, 2f);
        }
    }

    /**
     * getRGB returns packed ARGB ints in the same layout as Android colours, so the Color-based
     * predicates work on PDFBox images too.
     */
    private static int count(BufferedImage img, IntPredicate p) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if (p.test(img.getRGB(x, y))) n++;
        return n;
    }

    private static JSONObject meta(FieldTablet t) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(draft(t), "submission.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void propertyCardTakesPenHighlighterEraserUndoAndMovesAndZoomsWithItsInk() throws Exception {
        FieldTablet t = parcel();
        assertEquals(0, ink(t, PEN)[4]);
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        int[] pen = ink(t, PEN);
        // The pen stroke's box must start and end within 3 pixels of the drag's endpoints and
        // cover more than 100 pixels.
        assertTrue(pen[4] > 100 && Math.abs(pen[0] - 100) <= 3 && Math.abs(pen[2] - 300) <= 3 && Math.abs(pen[1] - 400) <= 3);
        assertTrue(column(t, PEN, 200) <= 5);
        t.run("click Highlighter");
        t.run("drag 450 430 650 430");
        int[] hl = ink(t, HIGHLIGHT);
        assertTrue(Math.abs(hl[0] - 450) <= 10 && Math.abs(hl[2] - 650) <= 10);
        assertTrue("wide stroke", column(t, HIGHLIGHT, 550) >= 14);
        t.run("click Eraser");
        // A vertical eraser drag at x 200 crosses the pen stroke but not the highlight. It removes
        // the whole pen stroke and leaves the highlight count unchanged.
        t.run("drag 200 370 200 450");
        assertEquals("pen stroke erased", 0, ink(t, PEN)[4]);
        assertEquals(hl[4], ink(t, HIGHLIGHT)[4]);
        t.run("click Undo");
        // Undo brings back the erased stroke on exactly its former pixels.
        assertArrayEquals(pen, ink(t, PEN));
        // DARK pixels of the card itself act as a reference frame, to check that moves and zooms
        // carry the ink with the page.
        int[] frame = ink(t, DARK);
        t.run("click Move PDF");
        t.run("drag 400 700 460 780");
        int[] movedPen = ink(t, PEN), movedFrame = ink(t, DARK);
        // Dragging with Move PDF from (400,700) to (460,780) shifts the page 60 across and 80
        // down; even box indices are x and odd ones are y.
        for (int i = 0; i < 4; i++) assertEquals(pen[i] + (i % 2 == 0 ? 60 : 80), movedPen[i], 2);
        assertEquals(frame[0] + 60, movedFrame[0], 2);
        assertEquals(frame[1] + 80, movedFrame[1], 2);
        t.run("click Zoom +");
        int[] zPen = ink(t, PEN), zFrame = ink(t, DARK);
        // Zoom + scales by 1.25: the stroke's width and its offset from the card's top-left corner
        // must both grow by that factor, within 4 pixels.
        assertEquals(1.25 * (movedPen[2] - movedPen[0]), zPen[2] - zPen[0], 4);
        assertEquals(1.25 * (movedPen[0] - movedFrame[0]), zPen[0] - zFrame[0], 4);
        assertEquals(1.25 * (movedPen[1] - movedFrame[1]), zPen[1] - zFrame[1], 4);
        t.run("click Zoom -");
        int[] back = ink(t, PEN);
        // Zoom - brings the ink back to its moved position within 2 pixels.
        for (int i = 0; i < 4; i++) assertEquals(movedPen[i], back[i], 2);
    }

    @Test
    public void saveDraftWritesMarkupAndWorkedPdfAndReopeningBringsTheInkBack() throws Exception {
        FieldTablet t = parcel();
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        int[] pen = ink(t, PEN);
        // The toast names the worked PDF written into the draft folder.
        assertTrue(t.run("click Save Draft").contains("Toast: Saved locally: " + ID + "_worked.pdf"));
        File d = draft(t), worked = new File(d, ID + "_worked.pdf");
        JSONArray s = strokes(new File(d, "markup/" + ID + "_property_markup.json"));
        assertEquals(1, s.length());
        assertEquals("WRITE", s.getJSONObject(0).getString("tool"));
        // The stored first point must be near 78 / (756 / 612.0) ≈ 63.1, within 1, so points are
        // saved divided by that ratio rather than in screen pixels.
        assertEquals(78 / (756 / 612.0), s.getJSONObject(0).getJSONArray("points").getDouble(0), 1);
        assertEquals(worked.getPath(), meta(t).getString("worked_pdf"));
        BufferedImage img = page(worked);
        assertTrue("card drawn", count(img, DARK) > 2000);
        // The probe point uses the same conversion, doubled for the render scale: 2 × 178 / 1.2353
        // ≈ 288 and 2 × 277 / 1.2353 ≈ 448. Nine rows around y are searched for pen colour.
        int x = (int) (2 * 178 / (756 / 612.0)), y = (int) (2 * 277 / (756 / 612.0)), near = 0;
        for (int dy = -4; dy <= 4; dy++) if (PEN.test(img.getRGB(x, y + dy))) near++;
        assertTrue("ink on the page where it was drawn", near > 0);
        String map = t.run("back");
        // After a save, back goes straight to the map with no unsaved-work dialog.
        assertTrue(map, map.contains("MapCanvasView") && !map.contains("Unsaved"));
        open(t);
        // Reopening reuses the same draft folder and redraws the saved ink pixel for pixel.
        assertEquals(d, draft(t));
        assertArrayEquals(pen, ink(t, PEN));
    }

    @Test
    public void backWithUnsavedInkAsksSaveDiscardOrCancel() throws Exception {
        FieldTablet t = parcel();
        // The draft folder already exists right after opening, so these paths can be built before
        // any ink is drawn.
        File markup = new File(draft(t), "markup/" + ID + "_property_markup.json"), worked = new File(draft(t), ID + "_worked.pdf");
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        String s = t.run("back");
        assertTrue(s, s.contains("-- Dialog --"));
        String dialog = s.substring(s.indexOf("-- Dialog --"));
        assertTrue(s, dialog.contains("Unsaved parcel work") && dialog.contains("[Save Draft]") && dialog.contains("[Discard Changes]") && dialog.contains("[Cancel]"));
        s = t.run("dialog Cancel");
        // Cancel keeps the parcel screen and its ink.
        assertTrue(s, !s.contains("-- Dialog --") && s.contains("Page 1 of 1") && ink(t, PEN)[4] > 0);
        t.run("back");
        s = t.run("dialog Discard Changes");
        assertTrue(s, s.contains("MapCanvasView") && !s.contains("-- Dialog --"));
        // Discard leaves neither the markup JSON nor the worked PDF on disk, and reopening shows
        // no ink.
        assertFalse(markup.exists() || worked.exists());
        open(t);
        assertEquals(0, ink(t, PEN)[4]);
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        t.run("back");
        s = t.run("dialog Save Draft");
        assertTrue(s, s.contains("MapCanvasView") && s.contains("Saved locally"));
        assertEquals(1, strokes(markup).length());
        // Save Draft from the dialog writes the single stroke and a PDF that PDFBox can load.
        page(worked);
    }

    @Test
    public void deletingAPhotoKeepsTheUnsavedInk() throws Exception {
        FieldTablet t = parcel();
        t.run("click Photo (0)");
        t.run("camera ok");
        t.run("dialog Continue parcel");
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        int[] pen = ink(t, PEN);
        // A photo taken with the camera ok command is deleted, and the ink drawn after it must
        // still be shown.
        t.run("click Delete");
        assertTrue(t.run("dialog Delete").contains("Photos (0)"));
        assertArrayEquals(pen, ink(t, PEN));
    }

    @Test
    public void templatesKeepTheirOwnInkAndPdfsAndFinishAndSyncUploadThem() throws Exception {
        FieldTablet t = parcel();
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        assertTrue(t.run("click New construction form").contains("Toast: New construction form opened."));
        // Switching to the new construction form hides the card's pen ink, because each document
        // keeps its own strokes.
        assertEquals("card ink stays on the card", 0, ink(t, PEN)[4]);
        t.run("click Highlighter");
        t.run("drag 450 430 650 430");
        assertTrue(t.run("click Mobile home form").contains("Toast: Mobile home form opened."));
        assertEquals(0, ink(t, PEN)[4] + ink(t, HIGHLIGHT)[4]);
        t.run("click Pen");
        t.run("drag 100 600 300 600");
        // One Save Draft writes the card and both forms, each with its own markup JSON and PDF.
        t.run("click Save Draft");
        t.run("click New construction form");
        // Back on the new construction form, only its own highlight is drawn.
        assertTrue(ink(t, HIGHLIGHT)[4] > 0);
        assertEquals(0, ink(t, PEN)[4]);
        File d = draft(t), nc = new File(d, "forms/" + NC + "/" + ID + "_" + NC + ".pdf"), mh = new File(d, "forms/" + MH + "/" + ID + "_" + MH + ".pdf");
        assertEquals("WRITE", strokes(new File(d, "markup/" + ID + "_property_markup.json")).getJSONObject(0).getString("tool"));
        assertEquals("HIGHLIGHT", strokes(new File(d, "forms/" + NC + "/" + ID + "_" + NC + "_markup.json")).getJSONObject(0).getString("tool"));
        assertEquals(1, strokes(new File(d, "forms/" + MH + "/" + ID + "_" + MH + "_markup.json")).length());
        // Each rendered form PDF contains the ink drawn on that form.
        assertTrue(count(page(nc), HIGHLIGHT) > 100);
        assertTrue(count(page(mh), PEN) > 100);
        JSONObject meta = meta(t);
        assertEquals(nc.getPath(), meta.getString("new_construction_pdf"));
        assertEquals(mh.getPath(), meta.getString("mobile_home_pdf"));

        assertTrue(t.run("click Finish Parcel").contains("Toast: Parcel saved locally. It is queued for sync."));
        // Finish Parcel marks the submission ready_to_sync and leaves a worked PDF carrying the
        // card's pen ink.
        assertEquals("ready_to_sync", meta(t).getString("status"));
        File worked = new File(d, ID + "_worked.pdf");
        assertTrue(count(page(worked), PEN) > 100);
        assertTrue(t.run("click Sync Pending Work").contains("Toast: Sync complete: 1 submission(s)"));
        // Uploads go under <project>/parcel/<id>/submission/<draft folder name>/ in
        // SupabaseStandIn's worked storage. Each uploaded file must be byte-identical to the local
        // one.
        String prefix = SampleData.PROJECT_ID + "/parcel/" + ID + "/submission/" + d.getName() + "/";
        File up = new File(SupabaseStandIn.shared().storageDir(), "worked/" + prefix);
        assertArrayEquals(Files.readAllBytes(worked.toPath()), Files.readAllBytes(new File(up, ID + "_worked.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(nc.toPath()), Files.readAllBytes(new File(up, "forms/" + NC + "/" + nc.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(mh.toPath()), Files.readAllBytes(new File(up, "forms/" + MH + "/" + mh.getName()).toPath()));
        JSONArray rows = SupabaseStandIn.shared().rows("submissions");
        assertEquals(1, rows.length());
        assertEquals(prefix + ID + "_worked.pdf", rows.getJSONObject(0).getString("worked_pdf_path"));
        JSONArray files = rows.getJSONObject(0).getJSONObject("file_manifest").getJSONArray("files");
        StringBuilder paths = new StringBuilder();
        // Manifest entries are flattened into "kind path" lines, so each expected pair is matched
        // as a whole line.
        for (int i = 0; i < files.length(); i++) paths.append(files.getJSONObject(i).getString("kind")).append(' ').append(files.getJSONObject(i).getString("path")).append('\n');
        for (String path : new String[]{"worked_pdf " + prefix + ID + "_worked.pdf", "project_form_pdf " + prefix + "forms/" + NC + "/" + nc.getName(),
                "project_form_pdf " + prefix + "forms/" + MH + "/" + mh.getName()}) {
            assertTrue(paths.toString(), paths.toString().contains(path + "\n"));
        }
    }

    @Test
    public void fullScreenPdfAndDoneKeepTheInk() throws Exception {
        FieldTablet t = parcel();
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        String s = t.run("click Full screen PDF");
        // Full screen swaps Finish Parcel for Done, and ink drawn before is still shown.
        assertTrue(s, s.contains("[Done]") && !s.contains("[Finish Parcel]"));
        assertTrue(ink(t, PEN)[4] > 100);
        t.run("drag 100 700 300 700");
        s = t.run("click Done");
        assertTrue(s, s.contains("Page 1 of 1") && s.contains("[Finish Parcel]"));
        int[] pen = ink(t, PEN);
        // The top of the ink still comes from the first stroke, at y 400.
        assertEquals(400, pen[1], 3);
        // The full-screen stroke at y 700 maps back onto the card: (700 - 230) / (780/612) ≈
        // 368.8, times 756/612 ≈ 455.5, plus 133 ≈ 588.5, within 4.
        assertEquals(133 + (700 - 230) / (780 / 612.0) * (756 / 612.0), pen[3], 4);
        // Both strokes are already in the markup file after Done, without any Save Draft.
        assertEquals(2, strokes(new File(draft(t), "markup/" + ID + "_property_markup.json")).length());
    }

    @Test
    public void disabledViewTakesNoInkNorUndoAndOneEraserTouchIsOneUndoStep() throws Exception {
        FieldTablet t = parcel();
        PdfMarkupView v = ReflectionHelpers.getField(t.activity(), "activePdfView");
        t.run("click Pen");
        t.run("drag 100 400 300 420");
        t.run("drag 100 450 300 450");
        int[] two = ink(t, PEN);
        // With the view disabled, a new drag and an Undo change nothing.
        v.setEnabled(false);
        t.run("drag 100 600 300 600");
        t.run("click Undo");
        assertArrayEquals("as during a save", two, ink(t, PEN));
        v.setEnabled(true);
        t.run("click Eraser");
        // One eraser drag at x 200 from y 380 to 470 crosses both strokes and removes them, and a
        // single Undo restores both.
        t.run("drag 200 380 200 470");
        assertEquals(0, ink(t, PEN)[4]);
        t.run("click Undo");
        assertArrayEquals(two, ink(t, PEN));
    }
}
