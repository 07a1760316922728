/*
 * Reads and writes the parcel dataset JSON. save writes the offline cache through a temp file.
 * load, summary and usableDatasetParcelCount all read the cache when it exists, else the packaged
 * dataset. The counts come from readStats, which parses the chosen file once and reuses the
 * figures while its path, modification time and size are unchanged. read requires project and
 * parcels and treats user_regions as optional.
 */
package com.selreno.mavs.mathews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The parcel dataset on the tablet: the offline cache written after online loads and parcel
 * updates, or else the packaged dataset shipped in the field package. Both files hold
 * {"project": ..., "parcels": [...], "user_regions": [...]}.
 */
final class LocalParcelCache {
    // The readiness screen asks for the count and summary several times per render; the figures
    // are kept until the dataset file's path, time or size changes.
    private String statsKey;
    /**
     * Meaningful only while statsKey is set; readStats fills all four together.
     */
    private String statsProject = "";
    private int statsParcels;
    private int statsUsable;

    void save(Models.Project project, List<Models.ParcelRecord> parcels, List<String> userRegions) throws Exception {
        JSONObject out = new JSONObject();
        out.put("project", project.toJson());
        JSONArray items = new JSONArray();
        for (Models.ParcelRecord parcel : parcels) items.put(parcel.toJson());
        out.put("parcels", items);
        out.put("user_regions", new JSONArray(userRegions));
        File file = AppConfig.parcelCacheFile();
        File dir = file.getParentFile();
        // If the folder cannot be created, this throws before anything is written, so an existing
        // cache is left untouched.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Unable to create " + dir.getAbsolutePath());
        // Written beside the cache and moved over it, so a reader never sees a half-written file.
        File tmp = new File(dir, file.getName() + ".tmp");
        Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        // REPLACE_EXISTING lets the move overwrite the previous cache; a .tmp left by a failed
        // write is overwritten on the next save.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the cache when there is one (an unreadable cache throws rather than falling back),
     * else the packaged dataset.
     */
    Models.ParcelDataset load() throws Exception {
        File file = datasetFile();
        // Null only when neither file exists; a cache that exists but cannot be read throws from
        // read instead.
        if (file == null) {
            throw new IllegalStateException("No parcel dataset available. Load parcels from Supabase once or add parcels-package.json to the data package.");
        }
        return read(file);
    }

    boolean willLoadPackagedDataset() {
        // True only with no cache at all, matching the precedence in datasetFile.
        return !hasCache() && hasPackageDataset();
    }

    boolean hasCache() {
        return AppConfig.parcelCacheFile().isFile();
    }

    boolean hasPackageDataset() {
        return AppConfig.parcelPackageFile().isFile();
    }

    /** Parcels with a non-blank parcel id in the dataset load() would read; 0 if none or unreadable. */
    int usableDatasetParcelCount() {
        return readStats() ? statsUsable : 0;
    }

    String summary() {
        File file = datasetFile();
        if (file == null) return "None: no offline cache or packaged dataset";
        // Same precedence as datasetFile, so the label names the file that was actually read.
        String source = hasCache() ? "Offline cache" : "Packaged dataset";
        if (!readStats()) return source + " unreadable: " + file.getAbsolutePath();
        return source + ": " + statsProject + " - " + statsParcels + " parcels";
    }

    private File datasetFile() {
        if (hasCache()) return AppConfig.parcelCacheFile();
        return hasPackageDataset() ? AppConfig.parcelPackageFile() : null;
    }

    /**
     * Synchronized so concurrent callers cannot mix figures from two different reads.
     */
    private synchronized boolean readStats() {
        File file = datasetFile();
        if (file == null) return false;
        // A save changes the time or the size, so the key changes and the next call re-reads the
        // file.
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        if (key.equals(statsKey)) return true;
        try {
            Models.ParcelDataset dataset = read(file);
            int usable = 0;
            for (Models.ParcelRecord parcel : dataset.parcels) {
                if (parcel.parcelId != null && !parcel.parcelId.trim().isEmpty()) usable++;
            }
            statsProject = dataset.project.name;
            statsParcels = dataset.parcels.size();
            statsUsable = usable;
            statsKey = key;
            return true;
        } catch (Exception e) {
            // Clearing the key makes the next call retry the parse instead of reusing figures from
            // an older file.
            statsKey = null;
            return false;
        }
    }

    private static Models.ParcelDataset read(File file) throws Exception {
        JSONObject in = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // getJSONObject and getJSONArray throw when project or parcels is missing, so such a file
        // counts as unreadable.
        Models.Project project = Models.Project.fromJson(in.getJSONObject("project"));
        JSONArray items = in.getJSONArray("parcels");
        List<Models.ParcelRecord> parcels = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) parcels.add(Models.ParcelRecord.fromJson(items.getJSONObject(i)));
        List<String> regions = new ArrayList<>();
        JSONArray regionItems = in.optJSONArray("user_regions");
        if (regionItems != null) {
            for (int i = 0; i < regionItems.length(); i++) regions.add(regionItems.optString(i));
        }
        return new Models.ParcelDataset(project, parcels, regions);
    }
}
