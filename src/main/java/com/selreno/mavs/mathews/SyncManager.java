/*
 * Uploads locally saved field submissions and their files, then inserts one submission record per
 * metadata file through the Supabase client. syncNow walks the store's pending metadata files, and
 * each goes through syncMetadataFile: read and gate the JSON, check and upload the worked PDF,
 * photos, template PDFs and markup JSON, then build and insert the submission. Every upload passes
 * through uploadWithReceipt, which records a receipt in the local store and adds it to a shared
 * array that becomes the submission's file manifest. Outcomes are written back to the local work
 * store and the optional status store.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond its collaborators, so repeated sync calls depend only on what
 * the local store reports as pending.
 */
final class SyncManager {
    /**
     * The four ASCII bytes a PDF file must start with, compared byte by byte in isPdfFile.
     */
    private static final byte[] PDF_HEADER = "%PDF".getBytes(StandardCharsets.US_ASCII);
    private final SupabaseClient supabase;
    private final LocalWorkStore store;
    /**
     * May be null; syncNow skips it in that case.
     */
    private final LocalStatusStore statusStore;

    SyncManager(SupabaseClient supabase, LocalWorkStore store, LocalStatusStore statusStore) {
        this.supabase = supabase;
        this.store = store;
        this.statusStore = statusStore;
    }

    int pendingCount() {
        return store.pendingMetadataFiles().size();
    }

    /**
     * A failing submission does not stop the loop, so one bad draft cannot block the others.
     * Example: three pending, the second throws, giving synced 2 and failed 1, and the thrown
     * message begins "Synced 2, failed 1".
     */
    int syncNow() throws Exception {
        int synced = 0;
        int failed = 0;
        String firstError = "";
        for (File metadataFile : store.pendingMetadataFiles()) {
            try {
                syncMetadataFile(metadataFile);
                // Marked synced only after syncMetadataFile returns normally, so a submission that
                // threw stays pending for the next run.
                if (statusStore != null) statusStore.markSynced(metadataFile);
                store.markSynced(metadataFile);
                synced++;
            } catch (Exception ex) {
                failed++;
                // Keeps only the first failure's text, falling back to the exception's class name
                // when it has no message.
                if (firstError.isEmpty()) firstError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                store.recordSubmissionFailure(metadataFile, ex.getMessage());
            }
        }
        // Failures are recorded in the store before the exception is raised, so callers get both
        // the stored record and the thrown summary.
        if (failed > 0) {
            String message = "Synced " + synced + ", failed " + failed + " failed submission(s). First error: " + firstError;
            store.recordSyncFailure(synced, message);
            throw new IllegalStateException(message);
        }
        store.recordSyncSuccess(synced);
        return synced;
    }

    /**
     * Returns 0 without writing any sync result to the store when offline or when nothing is
     * pending.
     */
    int autoSyncIfOnline(boolean online) throws Exception {
        if (!online || pendingCount() == 0) return 0;
        return syncNow();
    }

    /**
     * Any missing key, invalid file or failed upload throws, and syncNow turns that into a
     * per-submission failure. Uploads already done before a throw keep their receipts in the
     * store.
     */
    private void syncMetadataFile(File metadataFile) throws Exception {
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(metadataFile.toPath())));
        if (!isReadyToSyncMetadata(metadata)) {
            throw new IllegalStateException("Local submission is not ready_to_sync. Open-only drafts are not uploaded.");
        }
        supabase.ensureUserLoaded();
        String projectId = metadata.getString("project_id");
        String parcelRowId = metadata.getString("parcel_row_id");
        String parcelId = metadata.getString("parcel_id");
        String clientUuid = metadata.getString("client_uuid");
        // Every object path for this submission starts here. Example: project "p1" and client uuid
        // "u9" give "p1/parcel/<safe parcel id>/submission/u9".
        String submissionPrefix = projectId + "/parcel/" + LocalWorkStore.safe(parcelId) + "/submission/" + clientUuid;
        String localWorkedAt = metadata.optString("worked_at", "");
        // A blank worked_at, or the literal text "null", falls back to the current instant. The
        // same value is later sent as both submittedAt and worked_at.
        String submittedAt = localWorkedAt == null || localWorkedAt.trim().isEmpty() || "null".equals(localWorkedAt)
                ? Instant.now().toString()
                : localWorkedAt;
        JSONArray userRegionCodes = metadata.optJSONArray("user_region_codes");
        if (userRegionCodes == null) userRegionCodes = new JSONArray();

        JSONArray receipts = new JSONArray();
        JSONArray photoPaths = new JSONArray();
        String workedPdfPath = null;

        // The worked PDF is optional. An unrecorded path skips it, but a recorded path pointing to
        // a missing or empty file throws.
        File workedPdf = requireLocalFile(metadata.optString("worked_pdf", ""), "Worked PDF missing or empty", false);
        if (workedPdf != null) {
            requirePdfFile(workedPdf, "Worked PDF is not a valid PDF");
            String workedPdfObjectPath = submissionPrefix + "/" + LocalWorkStore.safe(parcelId) + "_worked.pdf";
            workedPdfPath = workedPdfObjectPath;
            uploadWithReceipt(metadataFile, receipts, "worked_pdf", "worked", workedPdfObjectPath, workedPdf, "application/pdf");
        }

        JSONArray photos = metadata.optJSONArray("photos");
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                // Photos are required. Each listed entry must resolve to a non-empty file that
                // starts like a JPEG.
                File photo = requireLocalFile(photos.getString(i), "Photo file missing or empty", true);
                requireJpegFile(photo, "Photo file is not a valid JPEG");
                // The object path uses only the file name, so two listed photos with the same name
                // map to the same path.
                String photoPath = submissionPrefix + "/photos/" + photo.getName();
                uploadWithReceipt(metadataFile, receipts, "photo", "photos", photoPath, photo, "image/jpeg");
                photoPaths.put(photoPath);
            }
        }

        File newConstructionPdf = requireLocalFile(metadata.optString("new_construction_pdf", ""), "Template PDF missing or empty", false);
        if (newConstructionPdf != null) {
            requirePdfFile(newConstructionPdf, "Template PDF is not a valid PDF");
            // Template PDFs go under forms/<form type>/ and carry that form type in their receipt.
            uploadWithReceipt(metadataFile, receipts, "project_form_pdf", "worked", submissionPrefix + "/forms/new_construction/" + newConstructionPdf.getName(), newConstructionPdf, "application/pdf", "new_construction");
        }
        File mobileHomePdf = requireLocalFile(metadata.optString("mobile_home_pdf", ""), "Template PDF missing or empty", false);
        if (mobileHomePdf != null) {
            requirePdfFile(mobileHomePdf, "Template PDF is not a valid PDF");
            uploadWithReceipt(metadataFile, receipts, "project_form_pdf", "worked", submissionPrefix + "/forms/mobile_home/" + mobileHomePdf.getName(), mobileHomePdf, "application/pdf", "mobile_home");
        }
        // Markup files are looked up next to the metadata file and silently skipped when absent or
        // empty. The property scope passes an empty form type.
        uploadMarkupIfPresent(metadataFile, receipts, submissionPrefix, parcelId, "property", "");
        uploadMarkupIfPresent(metadataFile, receipts, submissionPrefix, parcelId, "new_construction", "new_construction");
        uploadMarkupIfPresent(metadataFile, receipts, submissionPrefix, parcelId, "mobile_home", "mobile_home");

        // The same receipts array is referenced by both file_manifest and sync_file_receipts, and
        // by the submission's file_manifest.
        JSONObject manifest = new JSONObject();
        manifest.put("version", 1);
        manifest.put("files", receipts);

        JSONObject formData = new JSONObject();
        formData.put("source", "native_android_prince_george");
        formData.put("assignment_mode", "open_county");
        formData.put("notes", metadata.optString("notes"));
        formData.put("submittedAt", submittedAt);
        formData.put("user_region_codes", userRegionCodes);
        formData.put("field_observations", metadata.optJSONObject("field_observations"));
        // With org.json, putting a null value removes the key, so a missing field_observations
        // object is replaced by an empty one.
        if (!formData.has("field_observations")) formData.put("field_observations", new JSONObject());
        formData.put("at_home", metadata.optBoolean("at_home", false));
        formData.put("posted", metadata.optBoolean("posted", false));
        formData.put("source_pdf_status", metadata.optString("source_pdf_status", "unknown"));
        formData.put("source_pdf_message", metadata.optString("source_pdf_message", ""));
        formData.put("file_manifest", manifest);
        formData.put("sync_file_receipts", receipts);

        JSONObject submission = new JSONObject();
        submission.put("client_uuid", clientUuid);
        submission.put("project_id", projectId);
        submission.put("parcel_id", parcelRowId);
        // GPS fields are sent only when gps_has_fix is true; otherwise each is JSON null.
        boolean hasGps = metadata.optBoolean("gps_has_fix", false);
        String submittedBy = supabase.currentUserId();
        // This check runs after all uploads. A missing user id leaves the files uploaded and their
        // receipts recorded, but no submission is inserted.
        if (submittedBy == null || submittedBy.isEmpty()) {
            throw new IllegalStateException("Cannot sync returned work until the signed-in user is identified.");
        }
        submission.put("submitted_by", submittedBy);
        // posted takes precedence over vacant. Example: posted=true and vacant=true yields
        // "posted_no_inspection".
        submission.put("submission_type", metadata.optBoolean("posted", false) ? "posted_no_inspection" : (metadata.optBoolean("vacant") ? "vacant_from_popup" : "full_inspection"));
        submission.put("form_data", formData);
        submission.put("is_vacant", metadata.optBoolean("vacant"));
        submission.put("field_notes", metadata.optString("notes"));
        submission.put("gps_lat", hasGps ? metadata.optDouble("gps_lat") : JSONObject.NULL);
        submission.put("gps_lng", hasGps ? metadata.optDouble("gps_lng") : JSONObject.NULL);
        submission.put("gps_accuracy_m", hasGps ? metadata.optDouble("gps_accuracy") : JSONObject.NULL);
        submission.put("worked_at", submittedAt);
        submission.put("worked_pdf_path", workedPdfPath == null ? JSONObject.NULL : workedPdfPath);
        submission.put("photo_paths", photoPaths);
        submission.put("has_photos", photoPaths.length() > 0);
        submission.put("photo_count", photoPaths.length());
        submission.put("file_manifest", manifest);
        submission.put("assignment_mode", "open_county");
        submission.put("parcel_region_code", metadata.optString("parcel_region_code", null));
        // An empty region list is sent as null here, while form_data keeps the empty array.
        submission.put("user_region_codes", userRegionCodes.length() > 0 ? userRegionCodes : JSONObject.NULL);

        JSONObject inserted = supabase.insertSubmission(submission);
        // The inserted row is saved together with the receipts only after the insert returns.
        store.recordSubmissionReceipt(metadataFile, metadata, receipts, inserted);
    }

    // Ready when explicitly marked, or when still pending but already carrying a worked_at timestamp.
    private boolean isReadyToSyncMetadata(JSONObject metadata) {
        // A null metadata object counts as an empty status and is rejected.
        String status = metadata == null ? "" : metadata.optString("status", "");
        if ("ready_to_sync".equals(status)) return true;
        if (!"pending".equals(status)) return false;
        String workedAt = metadata.optString("worked_at", "");
        if (workedAt == null) return false;
        workedAt = workedAt.trim();
        // Comparison ignores case, so "NULL" and "Null" are also treated as no timestamp.
        return !workedAt.isEmpty() && !"null".equalsIgnoreCase(workedAt);
    }

    /**
     * Returns null only for an unrecorded path when not required. A recorded path must name an
     * existing non-empty regular file or it throws.
     */
    private File requireLocalFile(String path, String message, boolean required) {
        if (path == null || path.trim().isEmpty() || "null".equals(path)) {
            if (required) throw new IllegalStateException(message + ": no local path recorded.");
            return null;
        }
        File file = new File(path);
        if (!file.isFile() || file.length() <= 0) {
            throw new IllegalStateException(message + ": " + file.getAbsolutePath());
        }
        return file;
    }

    private void requirePdfFile(File file, String message) {
        if (!isPdfFile(file)) throw new IllegalStateException(message + ": " + file.getAbsolutePath());
    }

    private void requireJpegFile(File file, String message) {
        if (!isJpegFile(file)) throw new IllegalStateException(message + ": " + file.getAbsolutePath());
    }

    private void uploadMarkupIfPresent(File metadataFile, JSONArray receipts, String submissionPrefix, String parcelId, String scope, String formType) throws Exception {
        File markupFile = markupFile(metadataFile.getParentFile(), parcelId, scope);
        // A missing or zero-length markup file is not an error.
        if (markupFile == null || !markupFile.isFile() || markupFile.length() <= 0) return;
        // Example: scope "mobile_home" stores under "forms/mobile_home"; scope "property" stores
        // under "markup".
        String storagePrefix = "property".equals(scope) ? "markup" : ("forms/" + scope);
        uploadWithReceipt(metadataFile, receipts, "markup_json", "worked", submissionPrefix + "/" + storagePrefix + "/" + markupFile.getName(), markupFile, "application/json", formType == null ? "" : formType);
    }

    static File markupFile(File draftFolder, String parcelId, String scope) {
        String safeParcelId = LocalWorkStore.safe(parcelId);
        if ("property".equals(scope)) return new File(new File(draftFolder, "markup"), safeParcelId + "_property_markup.json");
        return new File(new File(draftFolder, "forms/" + scope), safeParcelId + "_" + scope + "_markup.json");
    }

    private boolean isPdfFile(File file) {
        byte[] header = new byte[PDF_HEADER.length];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // A single read must return all four bytes; a shorter read, including one from a file
            // under four bytes, counts as not a PDF.
            int read = inputStream.read(header);
            if (read != header.length) return false;
            for (int i = 0; i < PDF_HEADER.length; i++) {
                if (header[i] != PDF_HEADER[i]) return false;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private boolean isJpegFile(File file) {
        byte[] header = new byte[3];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            int read = inputStream.read(header);
            if (read != header.length) return false;
            // Checks the JPEG start-of-image marker FF D8 followed by the FF that opens the next
            // marker. Masking with 0xff compares the signed bytes as unsigned values.
            return (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0xd8 && (header[2] & 0xff) == 0xff;
        } catch (IOException ex) {
            return false;
        }
    }

    private void uploadWithReceipt(File metadataFile, JSONArray receipts, String fileCategory, String bucket, String objectPath, File file, String contentType) throws Exception {
        uploadWithReceipt(metadataFile, receipts, fileCategory, bucket, objectPath, file, contentType, "");
    }

    /**
     * The upload happens first, then the file is hashed and the receipt is built with the upload's
     * status. The store records each receipt before the in-memory array gets it.
     */
    private void uploadWithReceipt(File metadataFile, JSONArray receipts, String fileCategory, String bucket, String objectPath, File file, String contentType, String formType) throws Exception {
        SupabaseClient.UploadResult result = supabase.uploadObject(bucket, objectPath, file, contentType);
        Models.SyncReceipt receipt = new Models.SyncReceipt(
                fileCategory,
                bucket,
                objectPath,
                file.getName(),
                file.length(),
                "uploaded",
                formType,
                sha256File(file),
                result.status,
                java.time.Instant.now().toString()
        );
        store.recordFileUploadReceipt(metadataFile, receipt);
        receipts.put(receipt.toJson());
    }

    /**
     * Streams the file in 256 KiB chunks, so large files are hashed without loading them whole.
     */
    static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 256];
            int read;
            // Stops only at end of stream (-1); a zero-length read just adds nothing.
            while ((read = inputStream.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder out = new StringBuilder(hash.length * 2);
        // Each byte becomes two lowercase hex digits, giving a 64-character string for SHA-256.
        for (byte value : hash) {
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }

}
