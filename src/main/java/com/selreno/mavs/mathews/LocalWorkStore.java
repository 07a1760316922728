/*
 * Manages returned work on disk. createDraft makes a folder per draft under a random client UUID,
 * saveDraftMetadata writes its submission.json, and findPendingDraft or loadDraftFromMetadata
 * rebuild a draft from it. During sync, pendingMetadataFiles lists the queued files, receipts are
 * recorded per file and per submission, and markSynced renames the metadata so the draft leaves
 * the queue; a failure leaves sync-error.json instead. The summaries walk the tree with filesNamed
 * and treat unreadable JSON as empty objects.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps returned work on the tablet, one folder per draft:
 * returned_work/<project>/<parcel>/<client uuid>/ holding submission.json (submission.synced.json
 * once synced), photos/, markup/, forms/<mode>/, the worked PDF and the sync records
 * (upload-receipts.jsonl, sync-receipt.json, sync-error.json). The last sync result is kept in
 * logs/sync-status.json and every sync run is appended to logs/sync-log.jsonl.
 */
final class LocalWorkStore {
    static final String METADATA = "submission.json";
    static final String SYNCED_METADATA = "submission.synced.json";
    private static final String RECEIPT = "sync-receipt.json";
    private static final String ERROR = "sync-error.json";

    static String safe(String value) {
        // Keeps letters, digits, dot, underscore and hyphen and turns everything else into "_",
        // e.g. "A 12/3" becomes "A_12_3", so ids can be used as folder and file names.
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    File photosDir(Models.SubmissionDraft draft) {
        // Every folder getter goes through dir, which creates the folder on demand.
        return dir(new File(draft.folder, "photos"));
    }

    File markupFile(Models.SubmissionDraft draft, String mode) {
        File file = SyncManager.markupFile(draft.folder, draft.parcel.parcelId, mode);
        // Only the parent folder is created; writing the markup file is left to the caller.
        dir(file.getParentFile());
        return file;
    }

    File workedPdfFile(Models.SubmissionDraft draft) {
        return new File(dir(draft.folder), safe(draft.parcel.parcelId) + "_worked.pdf");
    }

    File templateWorkedPdfFile(Models.SubmissionDraft draft, String mode) {
        // For example, mode "mobile_home" and parcel "0123" give
        // forms/mobile_home/0123_mobile_home.pdf inside the draft folder.
        return new File(dir(new File(draft.folder, "forms/" + mode)), safe(draft.parcel.parcelId) + "_" + mode + ".pdf");
    }

    Models.SubmissionDraft createDraft(Models.Project project, Models.ParcelRecord parcel) {
        // A fresh UUID per draft, so each visit to a parcel gets its own folder; the same value is
        // the folder name and the stored client_uuid.
        String clientUuid = UUID.randomUUID().toString();
        // project must be non-null here, since project.id is read directly.
        File folder = new File(new File(new File(AppConfig.returnedWorkDirectory(), safe(project.id)), safe(parcel.parcelId)), clientUuid);
        return new Models.SubmissionDraft(clientUuid, project, parcel, dir(folder));
    }

    /**
     * The newest submission.json of this project and parcel; synced work has been renamed, so it
     * is never found. An unreadable file gives null, so a new draft is started.
     */
    Models.SubmissionDraft findPendingDraft(Models.Project project, Models.ParcelRecord parcel) {
        // A null project is passed on as a null project id.
        File metadata = ReturnedWorkStats.newestSubmissionMetadataForParcel(AppConfig.returnedWorkDirectory(), project == null ? null : project.id, parcel.parcelId);
        if (metadata == null) return null;
        try {
            return loadDraftFromMetadata(project, parcel, metadata);
        } catch (Exception e) {
            appendLog("draft-load-failed " + metadata.getAbsolutePath() + " " + e.getMessage());
            return null;
        }
    }

    Models.SubmissionDraft loadDraftFromMetadata(Models.Project project, Models.ParcelRecord parcel, File metadataFile) throws Exception {
        JSONObject in = readJson(metadataFile);
        File folder = metadataFile.getAbsoluteFile().getParentFile();
        // Metadata without client_uuid falls back to the folder name, which createDraft set to the
        // UUID.
        Models.SubmissionDraft draft = new Models.SubmissionDraft(in.optString("client_uuid", folder.getName()), project, parcel, folder);
        draft.notes = in.optString("notes", "");
        draft.workedAt = in.optString("worked_at", "");
        draft.atHome = in.optBoolean("at_home");
        draft.vacant = in.optBoolean("vacant");
        draft.posted = in.optBoolean("posted");
        draft.gpsHasFix = in.optBoolean("gps_has_fix");
        draft.gpsLat = in.optDouble("gps_lat", 0);
        draft.gpsLng = in.optDouble("gps_lng", 0);
        // Missing numbers default to 0 and missing flags to false.
        draft.gpsAccuracy = (float) in.optDouble("gps_accuracy", 0);
        JSONArray photos = in.optJSONArray("photos");
        // Photo paths are taken as stored (saveDraftMetadata writes them absolute); the files are
        // not checked here.
        for (int i = 0; photos != null && i < photos.length(); i++) draft.photos.add(new File(photos.getString(i)));
        draft.workedPdf = fileOrNull(in.optString("worked_pdf", ""));
        draft.newConstructionPdf = fileOrNull(in.optString("new_construction_pdf", ""));
        draft.mobileHomePdf = fileOrNull(in.optString("mobile_home_pdf", ""));
        // "unknown" when the field is absent.
        draft.sourcePdfStatus = in.optString("source_pdf_status", "unknown");
        draft.sourcePdfMessage = in.optString("source_pdf_message", "");
        JSONObject observations = in.optJSONObject("field_observations");
        draft.fieldObservations = observations == null ? new JSONObject() : observations;
        JSONArray regions = in.optJSONArray("user_region_codes");
        for (int i = 0; regions != null && i < regions.length(); i++) draft.userRegions.add(regions.getString(i));
        return draft;
    }

    /**
     * Writes submission.json; IO failures are rethrown unchecked. A draft already queued on disk
     * stays ready_to_sync when it is saved again as "draft" (reopened, paused or edited after
     * Finish Parcel), so finished work never drops out of the sync queue.
     */
    void saveDraftMetadata(Models.SubmissionDraft draft, String status) {
        try {
            File file = new File(dir(draft.folder), METADATA);
            // Reads the existing file to keep a queued status: saving a reopened finished parcel
            // as "draft" writes "ready_to_sync" again. Any other requested status is written as
            // given.
            if ("draft".equals(status) && file.isFile() && "ready_to_sync".equals(readJson(file).optString("status"))) status = "ready_to_sync";
            JSONObject out = new JSONObject();
            out.put("status", status);
            out.put("client_uuid", draft.clientUuid);
            out.put("project_id", draft.project.id);
            out.put("parcel_row_id", draft.parcel.id);
            out.put("parcel_id", draft.parcel.parcelId);
            out.put("parcel_region_code", draft.parcel.regionCode);
            // Null time and notes are stored as "" so both keys are present in the file.
            out.put("worked_at", draft.workedAt == null ? "" : draft.workedAt);
            out.put("notes", draft.notes == null ? "" : draft.notes);
            out.put("at_home", draft.atHome);
            out.put("vacant", draft.vacant);
            out.put("posted", draft.posted);
            out.put("gps_has_fix", draft.gpsHasFix);
            out.put("gps_lat", draft.gpsLat);
            out.put("gps_lng", draft.gpsLng);
            // Widened to double for JSON; loadDraftFromMetadata narrows it back to float.
            out.put("gps_accuracy", (double) draft.gpsAccuracy);
            JSONArray photos = new JSONArray();
            for (File photo : draft.photos) photos.put(photo.getAbsolutePath());
            out.put("photos", photos);
            // A missing PDF is stored as "", which fileOrNull reads back as null.
            out.put("worked_pdf", path(draft.workedPdf));
            out.put("new_construction_pdf", path(draft.newConstructionPdf));
            out.put("mobile_home_pdf", path(draft.mobileHomePdf));
            out.put("source_pdf_status", draft.sourcePdfStatus);
            out.put("source_pdf_message", draft.sourcePdfMessage);
            out.put("field_observations", draft.fieldObservations == null ? new JSONObject() : draft.fieldObservations);
            out.put("user_region_codes", new JSONArray(draft.userRegions));
            write(file, out.toString(2));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save draft metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Queued submissions: ready_to_sync, or pending with worked_at (the rule SyncManager and
     * ReturnedWorkStats share). Drafts that were only opened are left out.
     */
    List<File> pendingMetadataFiles() {
        List<File> pending = new ArrayList<>();
        for (File file : filesNamed(METADATA)) {
            // An unreadable file is passed on as an empty object rather than failing the scan.
            if (ReturnedWorkStats.isReadyToSync(readJsonOrEmpty(file))) pending.add(file);
        }
        return pending;
    }

    void recordFileUploadReceipt(File metadataFile, Models.SyncReceipt receipt) throws Exception {
        // Appends one JSON line per uploaded file, creating the file on first use; lines from
        // earlier attempts stay.
        Files.write(new File(metadataFile.getParentFile(), "upload-receipts.jsonl").toPath(), (receipt.toJson() + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    void recordSubmissionReceipt(File metadataFile, JSONObject metadata, JSONArray receipts, JSONObject inserted) throws Exception {
        JSONObject out = new JSONObject();
        out.put("client_uuid", metadata.optString("client_uuid"));
        out.put("project_id", metadata.optString("project_id"));
        out.put("parcel_id", metadata.optString("parcel_id"));
        out.put("synced_at", Instant.now().toString());
        out.put("files", receipts);
        // JSONObject.NULL keeps the "inserted" key present as null instead of dropping it.
        out.put("inserted", inserted == null ? JSONObject.NULL : inserted);
        write(new File(metadataFile.getParentFile(), RECEIPT), out.toString(2));
        // Clears an error left by an earlier failed attempt, so failedSyncSummaries stops listing
        // this draft.
        Files.deleteIfExists(new File(metadataFile.getParentFile(), ERROR).toPath());
    }

    void markSynced(File metadataFile) throws Exception {
        JSONObject metadata = readJson(metadataFile);
        metadata.put("status", "synced");
        // The synced copy is written before submission.json is deleted, so the metadata is on disk
        // at every step. After the delete, pendingMetadataFiles and findPendingDraft no longer see
        // this draft.
        write(new File(metadataFile.getParentFile(), SYNCED_METADATA), metadata.toString(2));
        Files.delete(metadataFile.toPath());
    }

    void recordSubmissionFailure(File metadataFile, String message) {
        // Read tolerantly, so a failure can still be recorded for unreadable metadata, with empty
        // ids.
        JSONObject metadata = readJsonOrEmpty(metadataFile);
        try {
            JSONObject out = new JSONObject();
            out.put("client_uuid", metadata.optString("client_uuid"));
            out.put("parcel_id", metadata.optString("parcel_id"));
            out.put("failed_at", Instant.now().toString());
            out.put("message", message == null ? "" : message);
            write(new File(metadataFile.getParentFile(), ERROR), out.toString(2));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to record sync failure: " + e.getMessage(), e);
        }
    }

    void recordSyncSuccess(int count) {
        recordSyncResult("success", count, "");
    }

    void recordSyncFailure(int count, String message) {
        recordSyncResult("failure", count, message);
    }

    /**
     * Keeps the last result (and the last success) in logs/sync-status.json and appends the run
     * to logs/sync-log.jsonl.
     */
    private void recordSyncResult(String result, int count, String message) {
        try {
            String now = Instant.now().toString();
            File statusFile = syncStatusFile();
            // Starts from the previous status, so last_success_at survives a failed run.
            JSONObject status = readJsonOrEmpty(statusFile);
            status.put("result", result);
            status.put("at", now);
            status.put("synced_count", count);
            status.put("message", message == null ? "" : message);
            if ("success".equals(result)) status.put("last_success_at", now);
            // Creates the logs folder, which the later append to sync-log.jsonl also writes into.
            dir(statusFile.getParentFile());
            write(statusFile, status.toString(2));
            JSONObject line = new JSONObject();
            line.put("at", now);
            line.put("result", result);
            line.put("synced_count", count);
            line.put("message", message == null ? "" : message);
            Files.write(new File(AppConfig.logDirectory(), "sync-log.jsonl").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to record sync result: " + e.getMessage(), e);
        }
    }

    String syncStatusSummary() {
        JSONObject status = readJsonOrEmpty(syncStatusFile());
        String lastSuccess = status.optString("last_success_at");
        // After a success this reads e.g. "Last sync succeeded at <time>: 3 submission(s)
        // uploaded."; after a failure the last success, if any, comes first and the failure is
        // appended.
        if ("success".equals(status.optString("result"))) {
            return "Last sync succeeded at " + status.optString("at") + ": " + status.optInt("synced_count") + " submission(s) uploaded.";
        }
        String failure = "failure".equals(status.optString("result"))
                ? " Last sync failed at " + status.optString("at") + ": " + status.optString("message")
                : "";
        return (lastSuccess.isEmpty() ? "No successful sync yet." : "Last successful sync: " + lastSuccess + ".") + failure;
    }

    /**
     * One line per queued submission, e.g. "Parcel 0123 | Worked PDF: 0123_worked.pdf |
     * photo_count 2 | Template forms: none | Folder: /.../returned_work/p/0123/uuid".
     */
    List<String> pendingSummaries() {
        List<String> lines = new ArrayList<>();
        for (File file : pendingMetadataFiles()) {
            JSONObject metadata = readJsonOrEmpty(file);
            JSONArray photos = metadata.optJSONArray("photos");
            List<String> forms = new ArrayList<>();
            // Only template PDFs with a stored path are listed, by file name.
            for (String key : new String[]{"new_construction_pdf", "mobile_home_pdf"}) {
                String path = metadata.optString(key);
                if (!path.isEmpty()) forms.add(new File(path).getName());
            }
            String worked = metadata.optString("worked_pdf");
            lines.add("Parcel " + metadata.optString("parcel_id")
                    + " | Worked PDF: " + (worked.isEmpty() ? "none" : new File(worked).getName())
                    + " | photo_count " + (photos == null ? 0 : photos.length())
                    + " | Template forms: " + (forms.isEmpty() ? "none" : String.join(", ", forms))
                    + " | Folder: " + file.getParentFile().getAbsolutePath());
        }
        return lines;
    }

    /**
     * Newest first, e.g. "Parcel 0123 failed at 2025-01-01T10:00:00Z: Photo file missing or
     * empty: /...jpg".
     */
    List<String> failedSyncSummaries() {
        List<String> lines = new ArrayList<>();
        // Sorted by modification time, so the order follows when each error was written, not the
        // path order from filesNamed.
        for (File file : newestFirst(filesNamed(ERROR))) {
            JSONObject error = readJsonOrEmpty(file);
            lines.add("Parcel " + error.optString("parcel_id") + " failed at " + error.optString("failed_at") + ": " + error.optString("message"));
        }
        return lines;
    }

    /**
     * Newest first, e.g. "Parcel 0123 synced at 2025-01-01T10:00:00Z: 4 file(s) uploaded".
     */
    List<String> syncedReceiptSummaries() {
        List<String> lines = new ArrayList<>();
        for (File file : newestFirst(filesNamed(RECEIPT))) {
            JSONObject receipt = readJsonOrEmpty(file);
            JSONArray files = receipt.optJSONArray("files");
            // The count is the length of the files array written by recordSubmissionReceipt, or 0
            // when it is absent.
            lines.add("Parcel " + receipt.optString("parcel_id") + " synced at " + receipt.optString("synced_at") + ": " + (files == null ? 0 : files.length()) + " file(s) uploaded");
        }
        return lines;
    }

    ReturnedWorkStats.Stats returnedWorkStats() {
        // Walks the returned-work folder on every call, so todayWorkedCount and syncedTodayCount
        // each run a full compute.
        return ReturnedWorkStats.compute(AppConfig.returnedWorkDirectory(), null);
    }

    int todayWorkedCount() {
        return returnedWorkStats().workedTodayCount;
    }

    int syncedTodayCount() {
        return returnedWorkStats().syncedTodayCount;
    }

    Set<String> localWorkParcelIds(String projectId) {
        return ReturnedWorkStats.localWorkParcelIds(AppConfig.returnedWorkDirectory(), projectId);
    }

    boolean hasLocalWorkForParcel(String projectId, String parcelId) {
        return ReturnedWorkStats.hasLocalWorkForParcel(AppConfig.returnedWorkDirectory(), projectId, parcelId);
    }

    void appendLog(String message) {
        CrashReporter.logAction(message);
    }

    /**
     * Every file with this name under the returned-work folder, skipping the folders
     * ReturnedWorkStats skips, in path order.
     */
    List<File> filesNamed(String name) {
        List<File> found = new ArrayList<>();
        collect(AppConfig.returnedWorkDirectory(), name, found);
        // Sorted by path so the result does not depend on listFiles order, which is unspecified.
        found.sort(Comparator.comparing(File::getPath));
        return found;
    }

    private static void collect(File folder, String name, List<File> found) {
        File[] children = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which then adds nothing.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                if (!ReturnedWorkStats.shouldSkipDirectory(child)) collect(child, name, found);
            } else if (name.equals(child.getName())) {
                found.add(child);
            }
        }
    }

    private static List<File> newestFirst(List<File> files) {
        // Sorts the given list in place and returns that same list.
        files.sort(Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    private static File syncStatusFile() {
        return new File(AppConfig.logDirectory(), "sync-status.json");
    }

    private static File dir(File folder) {
        // The mkdirs result is not checked; a failure shows up later, when a file inside the
        // folder is written.
        folder.mkdirs();
        return folder;
    }

    private static String path(File file) {
        return file == null ? "" : file.getAbsolutePath();
    }

    private static File fileOrNull(String path) {
        // Blank text and the literal "null" both read as no file.
        return path.trim().isEmpty() || "null".equals(path) ? null : new File(path);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject readJson(File file) throws Exception {
        // Throws on a missing file or invalid JSON. Callers that need tolerance catch the
        // exception or use readJsonOrEmpty, as LocalStatusStore does through its own read.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject readJsonOrEmpty(File file) {
        try {
            return readJson(file);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
