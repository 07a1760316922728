/*
 * Launches an external camera app to take a photo for a submission draft, and remembers where that
 * photo and the draft's submission.json should land. The target paths are held in fields and also
 * committed to private shared preferences before the camera starts, so a fresh instance can
 * restore them when the result comes back. Callers read them back through the Context-taking
 * getters. They then clear them either outright or only when the returned photo matches the
 * pending one.
 */
package com.selreno.mavs.mathews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

final class CameraManager {
    static final int REQUEST_CAPTURE_PHOTO = 0x1006;

    private static final String PREFS = "mavs_camera_pending";
    private static final String KEY_PHOTO = "pending_photo_path";
    private static final String KEY_DRAFT = "pending_draft_metadata_path";

    private File pendingPhoto;
    private File pendingDraftMetadata;

    /**
     * Reads only the in-memory field and does not consult preferences, so on a new instance it
     * returns null until a restoring call runs.
     */
    File pendingPhoto() {
        return pendingPhoto;
    }

    File pendingPhoto(Context context) {
        restorePendingCapture(context);
        return pendingPhoto;
    }

    File pendingDraftMetadata(Context context) {
        restorePendingCapture(context);
        return pendingDraftMetadata;
    }

    void clearPendingCapture(Context context) {
        pendingPhoto = null;
        pendingDraftMetadata = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // clear() drops every key in this preference file, and commit() writes synchronously so
        // the reset is on disk before returning.
        sharedPreferences.edit().clear().commit();
    }

    void clearPendingCaptureForPhoto(Context context, File photo) {
        restorePendingCapture(context);
        if (photo == null || pendingPhoto == null) {
            return;
        }
        // Only the matching photo clears state, so a result for an older path does not wipe a
        // newer pending capture.
        if (pendingPhoto.getAbsolutePath().equals(photo.getAbsolutePath())) {
            clearPendingCapture(context);
        }
    }

    void captureRearCamera(Activity activity, Models.SubmissionDraft draft) {
        try {
            File photoDir = new LocalWorkStore().photosDir(draft);
            pendingPhoto = createPhotoFile(photoDir, draft.parcel.parcelId);
            pendingDraftMetadata = new File(draft.folder, "submission.json");
            // Paths are persisted before the camera intent is sent. A failed commit throws here,
            // so the camera never starts without recoverable state.
            persistPendingCapture(activity, pendingPhoto, pendingDraftMetadata);
            Uri uri = FileProvider.getUriForFile(activity, AppConfig.FILE_PROVIDER_AUTHORITY, pendingPhoto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // 0 asks camera apps that honour this extra for the back-facing lens
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to open rear camera: " + exception.getMessage(), exception);
        }
    }

    /**
     * Picks the first unused name of the form segment_NN.jpg, counting from 01; with _01 and _02
     * present it returns _03. Numbers above 99 get three digits. The file is only named here, not
     * created; the camera app writes it.
     */
    private File createPhotoFile(File dir, String parcelId) {
        String parcelSegment = LocalWorkStore.safe(parcelId);
        for (int index = 1; index <= 999; index += 1) {
            String suffix = String.format(java.util.Locale.US, "%02d", index);
            File candidate = new File(dir, parcelSegment + "_" + suffix + ".jpg");
            if (!candidate.exists()) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to reserve a unique photo filename for parcel " + parcelSegment);
    }

    private void persistPendingCapture(Context context, File photo, File metadata) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean committed = sharedPreferences.edit()
                .putString(KEY_PHOTO, photo.getAbsolutePath())
                .putString(KEY_DRAFT, metadata.getAbsolutePath())
                .commit();
        if (!committed) {
            throw new IllegalStateException("Unable to persist pending camera capture context before launching camera.");
        }
    }

    private void restorePendingCapture(Context context) {
        // Stored paths are read only when a field is missing. Each missing field is filled on its
        // own, and a field already set in memory is never replaced.
        if (pendingPhoto != null && pendingDraftMetadata != null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String photoPath = sharedPreferences.getString(KEY_PHOTO, "");
        String metadataPath = sharedPreferences.getString(KEY_DRAFT, "");
        if (pendingPhoto == null && photoPath != null && !photoPath.trim().isEmpty()) {
            pendingPhoto = new File(photoPath);
        }
        if (pendingDraftMetadata == null && metadataPath != null && !metadataPath.trim().isEmpty()) {
            pendingDraftMetadata = new File(metadataPath);
        }
    }
}
