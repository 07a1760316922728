/*
 * Records crashes and field actions as text files in the package's log folder and bundles them
 * into a shareable support report. install() chains a default uncaught-exception handler that
 * writes a report, then hands the throwable to the handler that was in place before. Each captured
 * throwable produces a timestamped archive, an overwritten last-crash copy and a pending flag. The
 * flag makes maybeShowCrashPrompt offer a report on the next check, and shareSupportReport deletes
 * it once the share chooser opens. All file writes go through writeText, which replaces content
 * and syncs it to storage.
 */
package com.selreno.mavs.mathews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

final class CrashReporter {
    private static final String PENDING_CRASH_FLAG = "pending-crash.flag";
    private static final String LAST_CRASH = "last-crash.txt";
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static byte[] oomReserve = new byte[64 * 1024];

    private CrashReporter() {
    }

    static void install(Context context) {
        // When an earlier handler was saved, later calls return here, so the handler chain is not
        // wrapped twice.
        if (previousHandler != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Dropping this reference lets the 64 KiB reserve be collected, which can leave some
            // heap for building the report after an out-of-memory error.
            oomReserve = null;
            captureThrowable(appContext, "uncaught-" + thread.getName(), throwable);
            // Delegating after the report is written keeps the earlier handler's behaviour, such
            // as ending the process, while the report is already on disk.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    static void logAction(String message) {
        try {
            AppConfig.logDirectory().mkdirs();
            File rollingLog = new File(AppConfig.logDirectory(), "field-actions.log");
            // Opened in append mode, so each call adds one line made of an ISO-8601 instant, a
            // space and the message. The file is never trimmed here.
            try (FileOutputStream output = new FileOutputStream(rollingLog, true)) {
                output.write((Instant.now() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // Logging is best-effort and must never crash the field app.
        }
    }

    static void captureNonFatal(Context context, String scope, Throwable throwable) {
        captureThrowable(context.getApplicationContext(), "nonfatal-" + scope, throwable);
    }

    /**
     * Writes are ordered so the flag comes last. writeText throws on failure, so the flag only
     * appears when both report copies were written.
     */
    private static void captureThrowable(Context context, String source, Throwable throwable) {
        try {
            AppConfig.logDirectory().mkdirs();
            String text = crashText(context, source, throwable);
            File archived = new File(AppConfig.logDirectory(), "crash-" + System.currentTimeMillis() + ".txt");
            writeText(archived, text);
            writeText(lastCrashFile(), text);
            writeText(pendingCrashFlag(), Instant.now().toString());
        } catch (Exception ignored) {
            // Never throw from an exception reporter.
        }
    }

    /**
     * Does nothing unless the flag file exists. Choosing Later leaves the flag in place, so the
     * dialog appears again on the next call.
     */
    static void maybeShowCrashPrompt(Activity activity, int pendingChangeCount) {
        if (!pendingCrashFlag().isFile()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Previous app crash detected")
                .setMessage("The app closed unexpectedly last session. Send a support report before more testing.")
                .setPositiveButton("Send support report", (dialog, which) -> shareSupportReport(activity, pendingChangeCount))
                .setNegativeButton("Later", null)
                .show();
    }

    static void shareSupportReport(Activity activity, int pendingChangeCount) {
        try {
            File bundle = createSupportBundle(activity, pendingChangeCount);
            Uri uri = FileProvider.getUriForFile(activity, AppConfig.FILE_PROVIDER_AUTHORITY, bundle);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "MAVS Prince George Field support report");
            share.putExtra(Intent.EXTRA_TEXT, "MAVS Prince George Field support report attached.");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, "Send support report"));
            // The flag is removed once the chooser has been started, not when a report is actually
            // sent. If bundle creation fails first, the flag stays.
            if (pendingCrashFlag().isFile()) {
                //noinspection ResultOfMethodCallIgnored
                pendingCrashFlag().delete();
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to create support report: " + exception.getMessage(), exception);
        }
    }

    /**
     * Builds key=value header lines, today's returned-work counts in the device's time zone, the
     * last crash text or none, and the last 50 lines of the action and sync logs. It then writes
     * the bundle to a new timestamped file and returns it. Write failures propagate to the caller.
     */
    static File createSupportBundle(Context context, int pendingChangeCount) throws Exception {
        AppConfig.logDirectory().mkdirs();
        StringBuilder bundle = new StringBuilder();
        bundle.append("support-bundle\n")
                .append("generated_at=").append(Instant.now()).append('\n')
                .append("app_version=").append(BuildConfig.VERSION_NAME).append('\n')
                .append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("android_sdk=").append(Build.VERSION.SDK_INT).append('\n')
                .append("package_root=").append(AppConfig.packageRoot().getAbsolutePath()).append('\n')
                .append("pending_sync_count=").append(pendingChangeCount).append('\n')
                .append("free_bytes=").append(AppConfig.packageRoot().getFreeSpace()).append('\n');
        ReturnedWorkStats.Stats returnedWork = ReturnedWorkStats.compute(AppConfig.returnedWorkDirectory(),
                LocalDate.now(ZoneId.systemDefault()));
        bundle.append("returned_work_pending_sync=").append(returnedWork.pendingSyncCount).append('\n')
                .append("returned_work_worked_today=").append(returnedWork.workedTodayCount).append('\n')
                .append("returned_work_synced_today=").append(returnedWork.syncedTodayCount).append('\n')
                .append("returned_work_sync_receipts=").append(returnedWork.syncReceiptCount).append('\n')
                .append("returned_work_sync_errors=").append(returnedWork.syncErrorCount).append('\n')
                .append("returned_work_submission_folders=").append(returnedWork.submissionFolderCount).append('\n');

        bundle.append("\nlast-crash\n");
        bundle.append(readIfPresent(lastCrashFile()));
        bundle.append("\nlast-50-actions\n");
        for (String line : lastLines(new File(AppConfig.logDirectory(), "field-actions.log"), 50)) {
            bundle.append(line).append('\n');
        }
        bundle.append("\nsync-log\n");
        for (String line : lastLines(new File(AppConfig.logDirectory(), "sync-log.jsonl"), 50)) {
            bundle.append(line).append('\n');
        }
        File target = new File(AppConfig.logDirectory(), "support-bundle-" + System.currentTimeMillis() + ".txt");
        writeText(target, bundle.toString());
        return target;
    }

    private static String crashText(Context context, String source, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.println("source=" + source);
        writer.println("captured_at=" + Instant.now());
        writer.println("app_version=" + BuildConfig.VERSION_NAME);
        writer.println("device=" + Build.MANUFACTURER + ' ' + Build.MODEL);
        writer.println("android_sdk=" + Build.VERSION.SDK_INT);
        writer.println("package=" + context.getPackageName());
        // The stack trace, including its cause chain, follows the header lines.
        throwable.printStackTrace(writer);
        writer.flush();
        return stringWriter.toString();
    }

    private static List<String> lastLines(File file, int maxLines) {
        try {
            if (!file.isFile()) {
                return new ArrayList<>();
            }
            List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - maxLines);
            return new ArrayList<>(lines.subList(start, lines.size()));
        } catch (Exception exception) {
            // Read errors become a single descriptive line, so a broken log never stops bundle
            // creation.
            List<String> fallback = new ArrayList<>();
            fallback.add("unable to read " + file.getName() + ": " + exception.getMessage());
            return fallback;
        }
    }

    private static String readIfPresent(File file) {
        try {
            // A missing file gives none and a read error gives an unreadable line, so this bundle
            // section is never empty.
            if (!file.isFile()) {
                return "none\n";
            }
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            return "unreadable: " + exception.getMessage() + "\n";
        }
    }

    private static File lastCrashFile() {
        return new File(AppConfig.logDirectory(), LAST_CRASH);
    }

    private static File pendingCrashFlag() {
        return new File(AppConfig.logDirectory(), PENDING_CRASH_FLAG);
    }

    private static void writeText(File file, String text) throws Exception {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // false truncates any earlier content, and sync() forces the bytes to the storage device
        // before close, so a report survives the process ending right after.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }
}
