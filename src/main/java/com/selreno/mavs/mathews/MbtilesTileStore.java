/*
 * Serves map tiles from an MBTiles SQLite file opened read-only, keeping decoded bitmaps in a
 * memory cache keyed by zoom, column and row. open must succeed before requestTileAsync does
 * anything. Callers read getCachedTile on their own thread and hand misses to requestTileAsync,
 * which loads them on one background thread, fills the cache and then runs the caller's callback.
 * close releases the database, the cache and the thread; a later open followed by a request starts
 * a new thread.
 */
package com.selreno.mavs.mathews;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MbtilesTileStore implements AutoCloseable {
    /**
     * Budget in the kilobyte units that sizeOf returns, so 48 * 1024 KB is 48 MiB. A 256 by 256
     * ARGB_8888 tile is 256 KB, so about 192 such tiles fit.
     */
    private static final int TILE_CACHE_KB = 48 * 1024;
    private SQLiteDatabase db;
    private String lastError = "";

    private ExecutorService tileExecutor = Executors.newSingleThreadExecutor();
    private final Set<String> loadingTiles = Collections.synchronizedSet(new HashSet<>());
    private final LruCache<String, Bitmap> tileCache = new LruCache<String, Bitmap>(TILE_CACHE_KB) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (bitmap == null) return 1;
            // Rounds down to whole kilobytes but never below 1, so even tiny bitmaps count against
            // the budget.
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    boolean open(File file) {
        // Closing first drops the old database and its cached tiles, so tiles from a previously
        // opened file are not served after switching.
        closeDatabaseAndCache();
        lastError = "";
        if (file == null || !file.isFile()) {
            lastError = "MBTiles file missing.";
            return false;
        }
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (Exception e) {
            lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            db = null;
            return false;
        }
    }

    Bitmap getCachedTile(int zoom, int x, int y) {
        String key = key(zoom, x, y);
        synchronized (tileCache) {
            Bitmap bitmap = tileCache.get(key);
            // A recycled bitmap can no longer be drawn, so it is reported as a miss and
            // requestTileAsync will load it again.
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }
    }

    void requestTileAsync(int zoom, int x, int y, Runnable onLoaded) {
        if (db == null) return;
        // close shuts the executor down, so a request after a reopen needs a fresh single thread.
        if (tileExecutor.isShutdown() || tileExecutor.isTerminated()) {
            tileExecutor = Executors.newSingleThreadExecutor();
        }
        String key = key(zoom, x, y);
        if (getCachedTile(zoom, x, y) != null) return;
        // Duplicate requests are already covered by the shared loadingTiles set.
        if (!loadingTiles.add(key)) return;
        tileExecutor.submit(() -> {
            try {
                Bitmap bitmap = loadTileNow(zoom, x, y);
                // The callback runs on the background thread, only when a tile was decoded, and is
                // not told which tile arrived.
                if (bitmap != null && onLoaded != null) onLoaded.run();
            } finally {
                // Removing the key in finally lets a missing or failed tile be requested again
                // later.
                loadingTiles.remove(key);
            }
        });
    }

    private Bitmap loadTileNow(int zoom, int x, int y) {
        // One local reference means the query and the later identity check use the same database
        // even if open or close replaces the field meanwhile.
        SQLiteDatabase source = db;
        if (source == null) return null;
        String key = key(zoom, x, y);
        Bitmap cached = getCachedTile(zoom, x, y);
        if (cached != null) return cached;
        try (Cursor cursor = source.rawQuery(
                "select tile_data from tiles where zoom_level=? and tile_column=? and tile_row=?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf((1 << zoom) - 1 - y)})) {
            // No row means the tile is absent from the file; this returns null without setting
            // lastError.
            if (!cursor.moveToFirst()) return null;
            byte[] data = cursor.getBlob(0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A tile read from a database that was closed or replaced meanwhile is not cached.
            if (bitmap != null) synchronized (tileCache) { if (source == db) tileCache.put(key, bitmap); }
            return bitmap;
        } catch (Exception e) {
            lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return null;
        }
    }

    private String key(int zoom, int x, int y) {
        return zoom + "/" + x + "/" + y;
    }

    String lastError() {
        return lastError;
    }

    @Override
    public void close() {
        closeDatabaseAndCache();
        tileExecutor.shutdownNow();
    }

    private void closeDatabaseAndCache() {
        if (db != null) db.close();
        db = null;
        loadingTiles.clear();
        synchronized (tileCache) {
            tileCache.evictAll();
        }
    }
}
