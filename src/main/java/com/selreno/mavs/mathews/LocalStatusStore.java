/*
 * Caches each parcel's upload state in a SQLite table keyed by parcel id, so statusFor answers
 * without scanning the returned-work folders. markPending and markSynced update one row as work is
 * queued or uploaded. refreshFromWorkStore wipes the table and rebuilds it from the submission
 * files that LocalWorkStore finds. put uses INSERT OR REPLACE, so the last write for a parcel
 * wins.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.time.Instant;

import org.json.JSONObject;

/**
 * Each parcel's upload state ("pending" or "synced") by parcel id, in a small SQLite table in the
 * app's private storage. The returned-work files stay the source of truth; refreshFromWorkStore
 * rebuilds the table from them.
 */
final class LocalStatusStore {
    private final SQLiteOpenHelper helper;

    LocalStatusStore(Context context) {
        // Database version 1; onCreate makes the table the first time the database is opened.
        helper = new SQLiteOpenHelper(context, "parcel-status.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE parcel_status (parcel_id TEXT PRIMARY KEY, status TEXT NOT NULL, client_uuid TEXT, updated_at TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    void markPending(Models.SubmissionDraft draft) {
        put(helper.getWritableDatabase(), draft.parcel.parcelId, "pending", draft.clientUuid);
    }

    void markSynced(File metadataFile) {
        JSONObject metadata = read(metadataFile);
        // Reads the metadata file itself, so the file must still exist under this name when this
        // is called; if it cannot be read, nothing is stored.
        put(helper.getWritableDatabase(), metadata.optString("parcel_id"), "synced", metadata.optString("client_uuid"));
    }

    String statusFor(String parcelId) {
        // A null id is looked up as "", which put never stores, so it reads as no status.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT status FROM parcel_status WHERE parcel_id = ?", new String[]{parcelId == null ? "" : parcelId})) {
            // An empty string means there is no row, i.e. no known local work for the parcel.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Synced metadata is applied first, so a parcel with both an older synced submission and a
     * queued one reads "pending".
     */
    void refreshFromWorkStore(LocalWorkStore workStore) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The delete and the re-inserts share one transaction; without setTransactionSuccessful,
        // endTransaction rolls back to the old rows.
        db.beginTransaction();
        try {
            db.delete("parcel_status", null, null);
            for (File file : workStore.filesNamed(LocalWorkStore.SYNCED_METADATA)) {
                JSONObject metadata = read(file);
                put(db, metadata.optString("parcel_id"), "synced", metadata.optString("client_uuid"));
            }
            for (File file : workStore.pendingMetadataFiles()) {
                JSONObject metadata = read(file);
                put(db, metadata.optString("parcel_id"), "pending", metadata.optString("client_uuid"));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void close() {
        helper.close();
    }

    private static void put(SQLiteDatabase db, String parcelId, String status, String clientUuid) {
        if (parcelId == null || parcelId.isEmpty()) return;
        db.execSQL("INSERT OR REPLACE INTO parcel_status (parcel_id, status, client_uuid, updated_at) VALUES (?, ?, ?, ?)",
                new Object[]{parcelId, status, clientUuid, Instant.now().toString()});
    }

    /**
     * Unreadable metadata gives an empty object, whose missing parcel_id put() skips.
     */
    private static JSONObject read(File file) {
        try {
            return LocalWorkStore.readJson(file);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
