/*
 * Central constants and path helpers for the field app's on-device data package. Most identity
 * values come from BuildConfig, while folder and file names are fixed here. packageRoot() builds a
 * list of possible package folders across storage volumes, scores each by the expected files it
 * holds, and picks the highest. Every other path helper is resolved against that choice. Each
 * helper calls packageRoot() again, so each call rescans storage and can pick a different folder
 * if files appear or a volume is mounted between calls.
 */
package com.selreno.mavs.mathews;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AppConfig {
    static final String APP_TITLE = BuildConfig.MAVS_APP_TITLE;
    static final String FIELD_SOURCE = BuildConfig.MAVS_FIELD_SOURCE;
    static final String PACKAGE_ROOT = BuildConfig.MAVS_PACKAGE_ROOT;
    static final String LOG_DIR = "logs";
    static final String CONFIG_DIR = "config";
    static final String ORIGINAL_PDFS_DIR = "original_pdfs";
    static final String TEMPLATE_FORMS_DIR = "templates";
    static final String RETURNED_WORK_DIR = "returned_work";
    static final String MBTILES_FILE_NAME = BuildConfig.MAVS_MBTILES_FILE_NAME;
    static final String MBTILES_MANIFEST_NAME = "manifest.json";
    static final String MBTILES_SHA256_NAME = BuildConfig.MAVS_MBTILES_SHA256_NAME;
    static final String COUNTY_NAME = BuildConfig.MAVS_COUNTY_NAME;
    static final String COUNTY_GEOID = BuildConfig.MAVS_COUNTY_GEOID;
    static final int OFFLINE_MIN_ZOOM = 14;
    static final int OFFLINE_MAX_ZOOM = 18;
    static final String PARCEL_PACKAGE_FILE = "parcels-package.json";
    static final String PARCEL_CACHE_FILE = "parcels-cache.json";
    static final String PACKAGE_STATUS_FILE = "package-status.json";
    static final String PDF_INDEX_FILE = "pdf-index.json";
    static final String MOBILE_HOME_TEMPLATE = "mobile_home.pdf";
    static final String NEW_CONSTRUCTION_TEMPLATE = "new_construction.pdf";
    static final String PROJECT_NAME_HINT = BuildConfig.MAVS_PROJECT_NAME_HINT;
    static final String FILE_PROVIDER_AUTHORITY = "com.selreno.mavs.princegeorge.fileprovider";
    static final String SUPABASE_URL = System.getProperty("mavs.supabase.url", "https://YOUR_PROJECT_REF.supabase.co");
    static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * Two GiB: 2 * 1024 * 1024 * 1024 = 2,147,483,648 bytes, computed in long arithmetic so the
     * product does not overflow int.
     */
    static final long MIN_FREE_BYTES = 2L * 1024L * 1024L * 1024L;
    static final int MIN_ORIGINAL_PDF_COUNT = BuildConfig.MAVS_MIN_ORIGINAL_PDF_COUNT;
    static final int MIN_PARCEL_DATASET_COUNT = BuildConfig.MAVS_MIN_PARCEL_DATASET_COUNT;

    private AppConfig() {
    }

    static File packageRoot() {
        List<File> candidates = packageRootCandidates();
        // The list is never empty because the first candidate is always added, so index 0 is safe.
        // It also wins every tie, since only a strictly higher score replaces it.
        File best = candidates.get(0);
        int bestScore = packageRootScore(best);
        for (File candidate : candidates) {
            int score = packageRootScore(candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Weights favour the imagery file and the PDF folder. Example: a folder holding only the tile
     * file and manifest scores 1+100+30 = 131, while one holding the PDF folder and parcel package
     * scores 1+80+60 = 141 and wins. The maximum is 341.
     */
    private static int packageRootScore(File root) {
        int score = root.exists() ? 1 : 0;
        File offline = new File(root, "offline");
        if (new File(offline, MBTILES_FILE_NAME).isFile()) score += 100;
        if (new File(offline, MBTILES_MANIFEST_NAME).isFile()) score += 30;
        if (new File(offline, MBTILES_SHA256_NAME).isFile()) score += 20;
        if (new File(root, ORIGINAL_PDFS_DIR).isDirectory()) score += 80;
        if (new File(root, CONFIG_DIR + File.separator + PARCEL_PACKAGE_FILE).isFile()) score += 60;
        File templates = new File(root, TEMPLATE_FORMS_DIR);
        if (new File(templates, NEW_CONSTRUCTION_TEMPLATE).isFile()) score += 25;
        if (new File(templates, MOBILE_HOME_TEMPLATE).isFile()) score += 25;
        return score;
    }

    static List<File> packageRootCandidates() {
        List<File> candidates = new ArrayList<>();
        // Order matters: ties go to the earliest entry, so the primary external storage path is
        // preferred over /sdcard and the other volumes.
        addCandidate(candidates, new File(Environment.getExternalStorageDirectory(), PACKAGE_ROOT));
        addCandidate(candidates, new File("/sdcard", PACKAGE_ROOT));
        File storageRoot = new File("/storage");
        // listFiles() returns null when /storage cannot be listed, and then only the two fixed
        // paths remain.
        File[] children = storageRoot.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    continue;
                }
                String name = child.getName();
                // Skips these two entries so only the remaining volume folders under /storage add
                // candidates.
                if ("self".equals(name) || "emulated".equals(name)) {
                    continue;
                }
                addCandidate(candidates, new File(child, PACKAGE_ROOT));
            }
        }
        return candidates;
    }

    private static void addCandidate(List<File> candidates, File candidate) {
        // Duplicates are detected by absolute path text only. Links are not resolved, so two paths
        // reaching the same folder through a link both stay in the list.
        String path = candidate.getAbsolutePath();
        for (File existing : candidates) {
            if (existing.getAbsolutePath().equals(path)) {
                return;
            }
        }
        candidates.add(candidate);
    }

    static File mbtilesFile() {
        return new File(packageRoot(), "offline" + File.separator + MBTILES_FILE_NAME);
    }

    static File packageManifestFile() {
        return new File(packageRoot(), "offline" + File.separator + MBTILES_MANIFEST_NAME);
    }

    static File pdfDirectory() {
        return new File(packageRoot(), ORIGINAL_PDFS_DIR);
    }

    static File templateDirectory() {
        return new File(packageRoot(), TEMPLATE_FORMS_DIR);
    }

    static File configDirectory() {
        return new File(packageRoot(), CONFIG_DIR);
    }

    /**
     * The config files all live under the chosen root's config folder, which may not exist yet;
     * nothing here creates it.
     */
    static File parcelCacheFile() {
        return new File(configDirectory(), PARCEL_CACHE_FILE);
    }

    static File parcelPackageFile() {
        return new File(configDirectory(), PARCEL_PACKAGE_FILE);
    }

    static File packageStatusFile() {
        return new File(configDirectory(), PACKAGE_STATUS_FILE);
    }

    static File pdfIndexFile() {
        return new File(configDirectory(), PDF_INDEX_FILE);
    }

    static File returnedWorkDirectory() {
        return new File(packageRoot(), RETURNED_WORK_DIR);
    }

    static File logDirectory() {
        return new File(packageRoot(), LOG_DIR);
    }
}
