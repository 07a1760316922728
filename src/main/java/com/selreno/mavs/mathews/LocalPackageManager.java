/*
 * Checks the field package on disk and records the result. validatePackage looks at the package
 * root, the MBTiles file and its .sha256 file, the original PDFs folder, both form templates, a
 * write probe and free space, and compares PDF names against the parcel ids that LocalParcelCache
 * loads. It saves the status to the package-status file, and saves a parcel-id-to-file-name map of
 * the PDFs with a valid header to the PDF index file. quickPackageStatus and originalPdfForParcel
 * only read those saved files, so they reflect the last validatePackage run until it runs again.
 */
package com.selreno.mavs.mathews;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks the field package folder, keeps the last check in config/package-status.json and the
 * parcel id to record-card PDF map in config/pdf-index.json.
 */
final class LocalPackageManager {

    /** The last saved validation without scanning; none saved reads as "Package not validated yet.". */
    Models.PackageStatus quickPackageStatus() {
        // readJson gives null for both a missing and an unparsable status file, so either one is
        // handed to fromJson as an empty object.
        JSONObject saved = readJson(AppConfig.packageStatusFile());
        return Models.PackageStatus.fromJson(saved == null ? new JSONObject() : saved);
    }

    /**
     * The full check behind Validate Field Package. Empty/bad and missing parcel PDFs are reported
     * but do not fail ready(); the message names the first check that ready() fails.
     */
    Models.PackageStatus validatePackage() {
        File root = AppConfig.packageRoot();
        boolean rootFound = root.isDirectory();
        File tiles = AppConfig.mbtilesFile();
        boolean tilesFound = tiles.isFile();
        boolean manifestFound = AppConfig.packageManifestFile().isFile();
        // The checksum file is looked for beside the MBTiles file, not at the package root, so
        // wherever the tiles live the .sha256 must sit next to them.
        File shaFile = new File(tiles.getParentFile(), AppConfig.MBTILES_SHA256_NAME);
        // Short-circuit order means the tiles are hashed only when both the tiles and the checksum
        // file exist.
        boolean checksumOk = tilesFound && shaFile.isFile() && checksumMatches(tiles, shaFile);

        File pdfDir = AppConfig.pdfDirectory();
        boolean pdfDirectoryFound = pdfDir.isDirectory();
        int pdfCount = 0;
        int emptyPdfCount = 0;
        Set<String> pdfIds = new HashSet<>();
        Map<String, String> index = new LinkedHashMap<>();
        // listFiles returns null on an I/O error, and that is handled the same as an absent
        // folder.
        File[] files = pdfDirectoryFound ? pdfDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only regular files ending in .pdf, in any letter case, count, and subfolders are
                // not walked.
                if (!file.isFile() || !name.toLowerCase(Locale.US).endsWith(".pdf")) continue;
                // Strips the four-character extension and keeps the name's case, e.g. "0123.PDF"
                // gives parcel id "0123".
                String parcelId = name.substring(0, name.length() - 4);
                // Every PDF name counts as present for the missing-PDF check, valid or not, so an
                // empty file shows in emptyPdfCount rather than missingPdfCount.
                pdfIds.add(parcelId);
                if (startsWithPdfHeader(file)) {
                    pdfCount++;
                    // Only files with a %PDF header enter the index, so originalPdfForParcel falls
                    // back to <id>.pdf for the others.
                    index.put(parcelId, name);
                } else {
                    emptyPdfCount++;
                }
            }
        }

        int missingPdfCount = 0;
        List<String> examples = new ArrayList<>();
        try {
            // Loads the cache, or else the packaged dataset, only to compare ids; if load throws,
            // missingPdfCount stays 0 and examples stays empty.
            for (Models.ParcelRecord parcel : new LocalParcelCache().load().parcels) {
                // Blank ids are skipped, and ids are compared exactly, so a difference in case or
                // spacing between the dataset and a file name counts as missing.
                if (parcel.parcelId == null || parcel.parcelId.trim().isEmpty() || pdfIds.contains(parcel.parcelId)) continue;
                missingPdfCount++;
                // At most five ids are kept as examples; the status gets them joined with ", ".
                if (examples.size() < 5) examples.add(parcel.parcelId);
            }
        } catch (Exception ignored) {
            // No readable local dataset: there is nothing to compare the PDFs against.
        }

        boolean newConstructionFound = templateFile("new_construction").isFile();
        boolean mobileHomeFound = templateFile("mobile_home").isFile();
        // The probe is only tried when the root exists, since it writes into the root.
        boolean writeTestPassed = rootFound && writeTest(root);
        // getUsableSpace returns 0 for a path that names no partition, so a missing root reports
        // zero free bytes.
        long freeBytes = root.getUsableSpace();

        String message;
        // Checks run in a fixed order and only the first failure is named. For example, a package
        // with no PDFs and no manifest reports the PDFs. The checksum and free-space checks come
        // after the write test.
        if (!rootFound) message = "Package folder not found: " + root.getAbsolutePath();
        else if (!tilesFound) message = "MBTiles file missing: " + tiles.getAbsolutePath();
        else if (!pdfDirectoryFound) message = "original_pdfs folder missing: " + pdfDir.getAbsolutePath();
        else if (pdfCount <= 0) message = "No record-card PDFs found in " + pdfDir.getAbsolutePath();
        else if (pdfCount < AppConfig.MIN_ORIGINAL_PDF_COUNT) message = "Only " + pdfCount + " record-card PDFs found, expected at least " + AppConfig.MIN_ORIGINAL_PDF_COUNT + ".";
        else if (!manifestFound) message = "manifest.json missing: " + AppConfig.packageManifestFile().getAbsolutePath();
        else if (!newConstructionFound) message = "New construction template missing: " + templateFile("new_construction").getAbsolutePath();
        else if (!mobileHomeFound) message = "Mobile home template missing: " + templateFile("mobile_home").getAbsolutePath();
        else if (!writeTestPassed) message = "Write test failed in package folder: " + root.getAbsolutePath();
        else if (!shaFile.isFile()) message = "Checksum file missing: " + shaFile.getAbsolutePath();
        else if (!checksumOk) message = "MBTiles checksum mismatch: " + AppConfig.MBTILES_FILE_NAME + " does not match " + AppConfig.MBTILES_SHA256_NAME + ".";
        else if (freeBytes < AppConfig.MIN_FREE_BYTES) message = "Low storage: " + humanBytes(freeBytes) + " free, need at least " + humanBytes(AppConfig.MIN_FREE_BYTES) + ".";
        else message = "Field package ready.";

        Models.PackageStatus status = new Models.PackageStatus(rootFound, tilesFound, manifestFound, pdfDirectoryFound,
                pdfCount, emptyPdfCount, missingPdfCount, String.join(", ", examples),
                newConstructionFound, mobileHomeFound, writeTestPassed, freeBytes, checksumOk, message);
        // A failed save leaves the returned status intact; the write test already reports an
        // unwritable package folder.
        writeJson(AppConfig.packageStatusFile(), status.toJson());
        // Rebuilt from this scan alone on every run, so PDFs removed or emptied since the last run
        // drop out of the index.
        writeJson(AppConfig.pdfIndexFile(), new JSONObject(index));
        return status;
    }

    /** The parcel's record-card PDF through pdf-index.json when it lists the id, else original_pdfs/<id>.pdf. */
    File originalPdfForParcel(String parcelId) {
        // The returned File is not checked for existence here.
        JSONObject index = readJson(AppConfig.pdfIndexFile());
        String name = index == null ? "" : index.optString(parcelId, "");
        return new File(AppConfig.pdfDirectory(), name.isEmpty() ? parcelId + ".pdf" : name);
    }

    File templateFile(String mode) {
        // Any mode other than exactly "mobile_home", null included, selects the new-construction
        // template.
        String name = "mobile_home".equals(mode) ? AppConfig.MOBILE_HOME_TEMPLATE : AppConfig.NEW_CONSTRUCTION_TEMPLATE;
        return new File(AppConfig.templateDirectory(), name);
    }

    /** 1024 steps with one decimal, e.g. "512 B", "1.5 KB", "3.2 MB", "1.5 GB". */
    static String humanBytes(long bytes) {
        // Sizes under 1024 print as whole bytes with no decimal.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Stops at TB, so larger sizes show as thousands of TB. Example: 1610612736 bytes gives
        // 1572864 KB, then 1536 MB, then 1.5 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Reads only the first four bytes, so scanning thousands of PDFs stays quick. */
    private static boolean startsWithPdfHeader(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it loops until four are in; a file
            // shorter than four bytes reaches end of stream and is rejected.
            while (read < 4) {
                int n = in.read(head, read, 4 - read);
                if (n < 0) return false;
                read += n;
            }
            return head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
        } catch (Exception e) {
            // A file that cannot be opened or read counts as empty/bad.
            return false;
        }
    }

    /** The .sha256 file reads "<hex>  <filename>"; its first token is compared case-insensitively. */
    private static boolean checksumMatches(File tiles, File shaFile) {
        try {
            // The file-name token is ignored, so the match rests on the hash alone, and a file
            // holding only the hex works too.
            String[] tokens = new String(Files.readAllBytes(shaFile.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
            return SyncManager.sha256File(tiles).equalsIgnoreCase(tokens[0]);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean writeTest(File root) {
        // Fixed name in the root, so a probe left over from an earlier run is simply overwritten.
        File probe = new File(root, ".mavs-write-test");
        // The content carries the current time, so the read-back compares against this run's write
        // and not a stale file.
        byte[] data = ("write test " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(probe.toPath(), data);
            boolean same = Arrays.equals(data, Files.readAllBytes(probe.toPath()));
            // The test fails if the probe cannot be deleted, even when the read-back matched.
            return Files.deleteIfExists(probe.toPath()) && same;
        } catch (Exception e) {
            // Removes a partly written probe as far as possible.
            probe.delete();
            return false;
        }
    }

    private static JSONObject readJson(File file) {
        try {
            return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            // An unreadable file counts as absent.
            return null;
        }
    }

    private static void writeJson(File file, JSONObject json) {
        try {
            File dir = file.getParentFile();
            // The mkdirs result is not checked; if it fails, Files.write throws and the catch
            // below swallows it.
            if (!dir.isDirectory()) dir.mkdirs();
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // The caller still gets the status it computed.
        }
    }
}
