/*
 * Plain data types for projects, parcels, per-parcel status overlays, submission drafts, upload
 * receipts and package checks, several with JSON conversion through org.json. Readers use the opt
 * methods, so missing keys become empty strings, zeros or false rather than exceptions, while
 * writers wrap any exception in an IllegalStateException. ParcelRecord and PackageStatus read back
 * what they write with the same keys and null conventions. ParcelDataset and SubmissionDraft only
 * hold references and add no logic.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Models {
    private Models() {
    }

    static final class Project {
        final String id;
        final String name;
        final String county;

        Project(String id, String name, String county) {
            this.id = id;
            this.name = name;
            this.county = county;
        }

        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("id", id);
                out.put("name", name);
                out.put("county", county);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serialize project", e);
            }
        }

        static Project fromJson(JSONObject in) {
            // optString with no fallback gives empty text for a missing key, so a partial object
            // still builds a Project rather than failing.
            return new Project(in.optString("id"), in.optString("name"), in.optString("county"));
        }
    }

    static final class ParcelDataset {
        final Project project;
        final List<ParcelRecord> parcels;
        final List<String> userRegions;

        ParcelDataset(Project project, List<ParcelRecord> parcels, List<String> userRegions) {
            this.project = project;
            this.parcels = parcels;
            this.userRegions = userRegions;
        }
    }

    static final class ProjectStatusOverlay {
        /**
         * Keyed by parcel row id, with a null id stored under the empty string.
         */
        final Map<String, ParcelOverlay> byParcelRowId = new HashMap<>();

        /**
         * Gets or creates: the first call for an id stores a fresh overlay, so callers can set
         * fields on the returned object and later calls see them. null and "" share one entry.
         */
        ParcelOverlay overlayFor(String parcelRowId) {
            String key = parcelRowId == null ? "" : parcelRowId;
            ParcelOverlay overlay = byParcelRowId.get(key);
            if (overlay == null) {
                overlay = new ParcelOverlay(key);
                byParcelRowId.put(key, overlay);
            }
            return overlay;
        }
    }

    static final class ParcelOverlay {
        final String parcelRowId;
        String parcelId = "";
        String address = "";
        String owner = "";
        String adminFieldNote = "";
        boolean likelyVacant;
        boolean hasImprovementValue;
        double improvementValue;
        /**
         * Defaults to null, unlike the text fields above, so an unset region stays distinct from
         * an empty one.
         */
        String regionCode = null;
        boolean completed;
        boolean hasPermit;

        ParcelOverlay(String parcelRowId) {
            this.parcelRowId = parcelRowId == null ? "" : parcelRowId;
        }
    }

    static final class ParcelRecord {
        final String id;
        final String parcelId;
        final String address;
        final String owner;
        final double centroidLat;
        final double centroidLng;
        /**
         * Only the coordinates array is kept; the geometry type given in the input is dropped.
         */
        final JSONArray geometry;
        String regionCode;
        boolean likelyVacant;
        double improvementValue;
        boolean hasImprovementValue;
        boolean completed;
        boolean hasPermit;
        String adminFieldNote = "";

        ParcelRecord(String id, String parcelId, String address, String owner, double centroidLat, double centroidLng, JSONArray geometry) {
            this.id = id;
            this.parcelId = parcelId;
            this.address = address;
            this.owner = owner;
            this.centroidLat = centroidLat;
            this.centroidLng = centroidLng;
            this.geometry = geometry;
        }

        static ParcelRecord fromJson(JSONObject in) {
            // coords stays null when geometry is absent, JSON null or not an object, and toJson
            // then omits the geometry key.
            JSONArray coords = null;
            Object geom = in.opt("geometry");
            if (geom instanceof JSONObject) {
                coords = ((JSONObject) geom).optJSONArray("coordinates");
            }
            ParcelRecord parcel = new ParcelRecord(
                    in.optString("id"),
                    in.optString("parcel_id"),
                    in.optString("address"),
                    in.optString("owner"),
                    in.optDouble("centroid_lat", 0),
                    in.optDouble("centroid_lng", 0),
                    coords);
            // isNull is true for a missing key as well as for JSON null, and checking it first
            // keeps regionCode null in both cases.
            parcel.regionCode = in.isNull("region_code") ? null : in.optString("region_code", null);
            parcel.likelyVacant = in.optBoolean("likely_vacant", false);
            // The flag separates no value from a real zero: {"improvement_value": 0} gives value 0
            // with the flag set, while a missing key or null leaves the flag false and the value
            // 0.
            if (!in.isNull("improvement_value")) {
                parcel.improvementValue = in.optDouble("improvement_value", 0);
                parcel.hasImprovementValue = true;
            }
            parcel.completed = in.optBoolean("completed", false);
            parcel.hasPermit = in.optBoolean("has_permit", false);
            parcel.adminFieldNote = in.optString("admin_field_note", "");
            return parcel;
        }

        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("id", id);
                out.put("parcel_id", parcelId);
                out.put("address", address);
                out.put("owner", owner);
                out.put("centroid_lat", centroidLat);
                out.put("centroid_lng", centroidLng);
                // Geometry is written only when coordinates were read, as a new object whose type
                // is always MultiPolygon.
                if (geometry != null) {
                    JSONObject geom = new JSONObject();
                    geom.put("type", "MultiPolygon");
                    geom.put("coordinates", geometry);
                    out.put("geometry", geom);
                }
                // A null region and an unset improvement value are written as explicit JSON null,
                // which fromJson reads back as null and as no value.
                out.put("region_code", regionCode == null ? JSONObject.NULL : regionCode);
                out.put("likely_vacant", likelyVacant);
                out.put("improvement_value", hasImprovementValue ? improvementValue : JSONObject.NULL);
                out.put("completed", completed);
                out.put("has_permit", hasPermit);
                // A null note is written as empty text, matching the empty default fromJson uses.
                out.put("admin_field_note", adminFieldNote == null ? "" : adminFieldNote);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serialize parcel", e);
            }
        }
    }

    static final class SyncReceipt {
        final String kind;
        final String bucket;
        final String path;
        final String filename;
        final long bytes;
        final String status;
        final String sha256;
        final String templateKey;
        final int serverStatus;
        final String confirmedAt;

        /**
         * The shorter constructors fill the missing trailing fields with empty text and a server
         * status of 0.
         */
        SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status) {
            this(kind, bucket, path, filename, bytes, status, "", "", 0, "");
        }

        SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status, String templateKey) {
            this(kind, bucket, path, filename, bytes, status, templateKey, "", 0, "");
        }

        SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status, String templateKey, String sha256) {
            this(kind, bucket, path, filename, bytes, status, templateKey, sha256, 0, "");
        }

        SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status, String templateKey, String sha256, int serverStatus, String confirmedAt) {
            this.kind = kind;
            this.bucket = bucket;
            this.path = path;
            this.filename = filename;
            this.bytes = bytes;
            this.status = status;
            // Null text for these three fields becomes empty, so toJson can call
            // templateKey.isEmpty() without a null check.
            this.sha256 = sha256 == null ? "" : sha256;
            this.templateKey = templateKey == null ? "" : templateKey;
            this.serverStatus = serverStatus;
            this.confirmedAt = confirmedAt == null ? "" : confirmedAt;
        }

        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("kind", kind);
                out.put("bucket", bucket);
                out.put("path", path);
                out.put("filename", filename);
                out.put("bytes", bytes);
                out.put("status", status);
                out.put("sha256", sha256);
                out.put("server_status", serverStatus);
                out.put("confirmed_at", confirmedAt);
                // The template key is written only when set, while sha256 and confirmed_at are
                // written even when empty.
                if (!templateKey.isEmpty()) {
                    out.put("template_key", templateKey);
                }
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serialize sync receipt", e);
            }
        }
    }

    static final class SubmissionDraft {
        final String clientUuid;
        final Project project;
        final ParcelRecord parcel;
        final File folder;
        /**
         * The lists are final but filled by callers later; each draft starts with its own empty
         * lists and its own JSON object.
         */
        final List<File> photos = new ArrayList<>();
        String notes = "";
        String workedAt = "";
        boolean atHome;
        boolean vacant;
        boolean posted;
        /**
         * The coordinates default to 0, and gpsHasFix is a separate flag, so 0, 0 alone does not
         * show whether a position was taken.
         */
        double gpsLat;
        double gpsLng;
        float gpsAccuracy;
        boolean gpsHasFix;
        File newConstructionPdf;
        File mobileHomePdf;
        File workedPdf;
        /**
         * Starts as "unknown" with an empty message until a caller records a status.
         */
        String sourcePdfStatus = "unknown";
        String sourcePdfMessage = "";
        JSONObject fieldObservations = new JSONObject();
        final List<String> userRegions = new ArrayList<>();
        final List<SyncReceipt> receipts = new ArrayList<>();

        SubmissionDraft(String clientUuid, Project project, ParcelRecord parcel, File folder) {
            this.clientUuid = clientUuid;
            this.project = project;
            this.parcel = parcel;
            this.folder = folder;
        }
    }

    static final class PackageStatus {
        final boolean rootFound;
        final boolean tilesFound;
        final boolean manifestFound;
        final boolean pdfDirectoryFound;
        final int pdfCount;
        final int emptyPdfCount;
        final int missingPdfCount;
        final String missingPdfExamples;
        final boolean newConstructionFound;
        final boolean mobileHomeFound;
        final boolean writeTestPassed;
        final long freeBytes;
        final boolean checksumOk;
        final String message;

        PackageStatus(boolean rootFound, boolean tilesFound, boolean manifestFound, boolean pdfDirectoryFound,
                      int pdfCount, int emptyPdfCount, int missingPdfCount, String missingPdfExamples,
                      boolean newConstructionFound, boolean mobileHomeFound,
                      boolean writeTestPassed, long freeBytes, boolean checksumOk, String message) {
            this.rootFound = rootFound;
            this.tilesFound = tilesFound;
            this.manifestFound = manifestFound;
            this.pdfDirectoryFound = pdfDirectoryFound;
            this.pdfCount = pdfCount;
            this.emptyPdfCount = emptyPdfCount;
            this.missingPdfCount = missingPdfCount;
            // Null examples become empty text; message is stored as given.
            this.missingPdfExamples = missingPdfExamples == null ? "" : missingPdfExamples;
            this.newConstructionFound = newConstructionFound;
            this.mobileHomeFound = mobileHomeFound;
            this.writeTestPassed = writeTestPassed;
            this.freeBytes = freeBytes;
            this.checksumOk = checksumOk;
            this.message = message;
        }

        /**
         * Every check must pass. Free space must be at least AppConfig.MIN_FREE_BYTES (2 GiB).
         */
        boolean ready() {
            // pdfCount > 0 demands at least one PDF even if the configured minimum is 0 or below.
            // The empty and missing PDF counts, the examples and the message do not affect
            // readiness.
            return rootFound && tilesFound && pdfDirectoryFound && pdfCount > 0 && pdfCount >= AppConfig.MIN_ORIGINAL_PDF_COUNT
                    && manifestFound && newConstructionFound && mobileHomeFound
                    && writeTestPassed && checksumOk && freeBytes >= AppConfig.MIN_FREE_BYTES;
        }

        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("root_found", rootFound);
                out.put("tiles_found", tilesFound);
                out.put("manifest_found", manifestFound);
                out.put("pdf_directory_found", pdfDirectoryFound);
                out.put("pdf_count", pdfCount);
                out.put("empty_pdf_count", emptyPdfCount);
                out.put("missing_pdf_count", missingPdfCount);
                out.put("missing_pdf_examples", missingPdfExamples);
                out.put("new_construction_found", newConstructionFound);
                out.put("mobile_home_found", mobileHomeFound);
                out.put("write_test_passed", writeTestPassed);
                out.put("free_bytes", freeBytes);
                out.put("checksum_ok", checksumOk);
                out.put("message", message);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serialize package status", e);
            }
        }

        static PackageStatus fromJson(JSONObject in) {
            // A missing boolean check reads as false and a missing pdf_count as 0, so a record
            // lacking any of them, or an empty object, is never ready. message falls back to the
            // not-validated text.
            return new PackageStatus(
                    in.optBoolean("root_found", false),
                    in.optBoolean("tiles_found", false),
                    in.optBoolean("manifest_found", false),
                    in.optBoolean("pdf_directory_found", false),
                    in.optInt("pdf_count", 0),
                    in.optInt("empty_pdf_count", 0),
                    in.optInt("missing_pdf_count", 0),
                    in.optString("missing_pdf_examples", ""),
                    in.optBoolean("new_construction_found", false),
                    in.optBoolean("mobile_home_found", false),
                    in.optBoolean("write_test_passed", false),
                    in.optLong("free_bytes", 0),
                    in.optBoolean("checksum_ok", false),
                    in.optString("message", "Package not validated yet."));
        }
    }
}
