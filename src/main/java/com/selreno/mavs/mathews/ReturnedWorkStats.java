/*
 * Walks a returned-work directory tree and reads the JSON metadata files it finds, chosen by file
 * name, to count submissions awaiting sync, work done and synced on a given day, receipts and
 * errors, and to find a parcel's local submissions. Every query goes through the same recursive
 * scan, which hands each plain file to a callback. Submission counts are sizes of sets keyed by
 * client_uuid, or by the file's path when that is blank, so several files for one submission count
 * once.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Counts the returned work found under a returned-work root.
 *
 * Filtering rules:
 * - Skips .git and archive folders (_archive, archive, returned_work_archive).
 * - Counts a pending sync only when the submission is ready to sync, or pending with worked_at set.
 */
final class ReturnedWorkStats {
    static final class Stats {
        final int pendingSyncCount;
        final int workedTodayCount;
        final int syncedTodayCount;
        final int syncReceiptCount;
        final int syncErrorCount;
        final int submissionFolderCount;

        Stats(int pendingSyncCount,
              int workedTodayCount,
              int syncedTodayCount,
              int syncReceiptCount,
              int syncErrorCount,
              int submissionFolderCount) {
            this.pendingSyncCount = pendingSyncCount;
            this.workedTodayCount = workedTodayCount;
            this.syncedTodayCount = syncedTodayCount;
            this.syncReceiptCount = syncReceiptCount;
            this.syncErrorCount = syncErrorCount;
            this.submissionFolderCount = submissionFolderCount;
        }

        static final Stats EMPTY = new Stats(0, 0, 0, 0, 0, 0);
    }

    private ReturnedWorkStats() {
    }

    static Stats compute(File returnedRoot, LocalDate today) {
        // A null date means today in the device's default time zone, the same zone isOnDate
        // converts into.
        Accumulator accumulator = new Accumulator(today == null ? LocalDate.now(ZoneId.systemDefault()) : today);
        scan(returnedRoot, file -> {
            String name = file.getName();
            if ("submission.json".equals(name)) {
                accumulator.visitActiveSubmission(file);
            } else if ("submission.synced.json".equals(name)) {
                accumulator.visitSyncedSubmission(file);
            } else if ("sync-receipt.json".equals(name)) {
                accumulator.visitSyncReceipt(file);
            } else if ("sync-error.json".equals(name)) {
                // Error files are counted per file without being read.
                accumulator.syncErrorCount += 1;
            }
        });
        // Example: two submission.json files sharing a client_uuid, one pending without worked_at
        // and one ready_to_sync, give submissionFolderCount 1 and pendingSyncCount 1.
        return new Stats(
                accumulator.pendingSyncIds.size(),
                accumulator.workedTodayIds.size(),
                accumulator.syncedTodayIds.size(),
                accumulator.syncReceiptCount,
                accumulator.syncErrorCount,
                accumulator.submissionFolderIds.size()
        );
    }

    /**
     * Returns the parcel IDs that have local returned-work metadata for this project.
     * Archived folders are skipped by the scan.
     */
    static Set<String> localWorkParcelIds(File returnedRoot, String projectId) {
        Set<String> parcelIds = new HashSet<>();
        // A blank project id matches nothing, so the scan is skipped. Any submission.json for the
        // project counts whatever its status, but blank parcel ids are left out.
        if (projectId == null || projectId.trim().isEmpty()) return parcelIds;
        scan(returnedRoot, file -> {
            if (!"submission.json".equals(file.getName())) return;
            JSONObject metadata = readJson(file);
            if (metadata == null) return;
            if (!projectId.equals(metadata.optString("project_id"))) return;
            String parcelId = metadata.optString("parcel_id", "");
            if (!parcelId.trim().isEmpty()) parcelIds.add(parcelId);
        });
        return parcelIds;
    }

    static File newestSubmissionMetadataForParcel(File returnedRoot, String projectId, String parcelId) {
        if (projectId == null || parcelId == null) return null;
        Newest newest = new Newest();
        // The parcel's own folder is searched first, so a walk of the whole root happens only when
        // that folder yields no match.
        File activeFolder = new File(new File(returnedRoot, LocalWorkStore.safe(projectId)), LocalWorkStore.safe(parcelId));
        scanNewestForParcel(activeFolder, projectId, parcelId, newest);
        if (newest.file != null) return newest.file;

        // Nothing in the parcel's own folder: fall back to scanning the whole returned root.
        scanNewestForParcel(returnedRoot, projectId, parcelId, newest);
        return newest.file;
    }

    private static void scanNewestForParcel(File root, String projectId, String parcelId, Newest newest) {
        scan(root, file -> {
            if (!"submission.json".equals(file.getName())) return;
            JSONObject metadata = readJson(file);
            if (metadata == null) return;
            if (!projectId.equals(metadata.optString("project_id"))) return;
            if (!parcelId.equals(metadata.optString("parcel_id"))) return;
            // The latest lastModified wins; on equal times the first one found is kept, and that
            // order follows listFiles, which has no set order.
            if (newest.file == null || file.lastModified() > newest.modified) {
                newest.file = file;
                newest.modified = file.lastModified();
            }
        });
    }

    static boolean hasLocalWorkForParcel(File returnedRoot, String projectId, String parcelId) {
        return newestSubmissionMetadataForParcel(returnedRoot, projectId, parcelId) != null;
    }

    static boolean shouldSkipDirectory(File file) {
        if (file == null) return true;
        String name = file.getName();
        // Only .git is matched case-sensitively; the archive names match in any case, so "Archive"
        // is skipped too.
        return ".git".equals(name)
                || "_archive".equalsIgnoreCase(name)
                || "archive".equalsIgnoreCase(name)
                || "returned_work_archive".equalsIgnoreCase(name);
    }

    private static void scan(File file, FileVisitor visitor) {
        // A null or nonexistent path yields nothing, and the root itself is skipped when its own
        // name is an excluded directory.
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            if (shouldSkipDirectory(file)) return;
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or for an unreadable directory, and that
            // directory is then passed over silently.
            if (children == null) return;
            for (File child : children) scan(child, visitor);
            return;
        }
        visitor.visit(file);
    }

    private static JSONObject readJson(File file) {
        try {
            // The whole file is read as UTF-8 text and parsed as one JSON object.
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Unreadable or corrupt metadata is ignored here.
            return null;
        }
    }

    static boolean isReadyToSync(JSONObject submission) {
        String status = submission == null ? "" : submission.optString("status", "");
        if ("ready_to_sync".equals(status)) return true;
        // A pending submission counts only once worked_at is set.
        return "pending".equals(status) && hasWorkedAt(submission);
    }

    private static boolean hasWorkedAt(JSONObject submission) {
        String workedAt = submission == null ? "" : submission.optString("worked_at", "");
        // The literal text "null", in any case and after trimming, counts as blank just like empty
        // text.
        return workedAt != null && !workedAt.trim().isEmpty() && !"null".equalsIgnoreCase(workedAt.trim());
    }

    private static boolean isOnDate(String value, LocalDate today) {
        // Same blank and "null" rules as hasWorkedAt; anything else must parse as an Instant, or
        // the result is false.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) return false;
        try {
            Instant instant = Instant.parse(value);
            // The instant becomes a local date in the device's zone before comparing, so 23:30 UTC
            // falls on the next local day in a zone two hours ahead.
            return instant.atZone(ZoneId.systemDefault()).toLocalDate().equals(today);
        } catch (Exception ignored) {
            return false;
        }
    }

    private interface FileVisitor {
        void visit(File file);
    }

    private static final class Newest {
        File file;
        /**
         * Starts at the lowest long so any timestamp, including the 0 lastModified gives on error,
         * compares as newer.
         */
        long modified = Long.MIN_VALUE;
    }

    private static final class Accumulator {
        final LocalDate today;
        final Set<String> pendingSyncIds = new HashSet<>();
        final Set<String> workedTodayIds = new HashSet<>();
        final Set<String> syncedTodayIds = new HashSet<>();
        final Set<String> submissionFolderIds = new HashSet<>();
        int syncErrorCount;
        int syncReceiptCount;

        Accumulator(LocalDate today) {
            this.today = today;
        }

        void visitActiveSubmission(File file) {
            JSONObject submission = readJson(file);
            if (submission == null) return;
            String id = stableId(submission, file);
            submissionFolderIds.add(id);
            // Only ready submissions count as worked today here; one not yet ready is ignored even
            // if its worked_at falls today.
            if (isReadyToSync(submission)) {
                pendingSyncIds.add(id);
                String workedAt = submission.optString("worked_at", "");
                if (isOnDate(workedAt, today)) workedTodayIds.add(id);
            }
        }

        void visitSyncedSubmission(File file) {
            JSONObject submission = readJson(file);
            if (submission == null) return;
            String id = stableId(submission, file);
            submissionFolderIds.add(id);
            String workedAt = submission.optString("worked_at", "");
            // Synced submissions count as worked today on worked_at alone, with no status check,
            // and share the id sets with active ones so one submission is not counted twice.
            if (isOnDate(workedAt, today)) workedTodayIds.add(id);
        }

        void visitSyncReceipt(File file) {
            // Counted before parsing, so a corrupt receipt still adds to the total but never to
            // synced today.
            syncReceiptCount += 1;
            JSONObject receipt = readJson(file);
            if (receipt == null) return;
            String id = stableId(receipt, file);
            String syncedAt = receipt.optString("synced_at", "");
            if (isOnDate(syncedAt, today)) syncedTodayIds.add(id);
        }

        private String stableId(JSONObject object, File file) {
            String clientUuid = object.optString("client_uuid", "");
            // A blank uuid falls back to the absolute path, so such files are never merged with
            // any other file, even one for the same submission.
            return clientUuid == null || clientUuid.trim().isEmpty() ? file.getAbsolutePath() : clientUuid;
        }
    }
}
