/*
 * Robolectric tests that drive the app through the FieldTablet text harness. Each test launches a
 * fresh tablet and issues command strings such as "type", "click", "restart" and "network off",
 * then checks the returned screen text, the tokens held by SecureTokenStore and the files the app
 * writes under its logs directory. The helpers build on one another: signIn types and clicks,
 * signedIn also asserts that the readiness screen appeared, and sharedBundle inspects the share
 * intent the app started and the single support-bundle file it points at. A test must trigger the
 * share action before calling sharedBundle, because that helper consumes the started intent.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.selreno.mavs.stubs.FieldTablet;
import com.selreno.mavs.stubs.SampleData;
import com.selreno.mavs.stubs.SupabaseStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Exact toast expected for every rejected sign-in, including the empty-email attempt; the
     * backend's HTTP 400 body is shown verbatim after the status code.
     */
    private static final String BAD_LOGIN = "Toast: Supabase HTTP 400: {\"error\":\"invalid_grant\",\"error_description\":\"Invalid login credentials\"}";

    /**
     * Types both fields, then clicks Sign in and returns the screen after the click, so callers
     * can look for either the readiness screen or the error toast.
     */
    private static String signIn(FieldTablet t, String email, String password) {
        t.run("type Email " + email);
        t.run("type Password " + password);
        return t.run("click Sign in");
    }

    private static FieldTablet signedIn() {
        FieldTablet t = FieldTablet.prepare().launch();
        assertTrue(signIn(t, SampleData.EMAIL, SampleData.PASSWORD).contains("Field readiness"));
        return t;
    }

    /**
     * A new store is built over the application context on each call, so every read reflects what
     * has been persisted rather than an instance held by the test.
     */
    private static SecureTokenStore tokens() {
        return new SecureTokenStore(RuntimeEnvironment.getApplication());
    }

    private static File[] logs(FieldTablet t, String prefix) {
        // listFiles returns null when the logs directory does not exist yet; mapping that to an
        // empty array lets callers assert a length of zero instead of failing on null.
        File[] files = new File(t.packageRoot(), "logs").listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".txt"));
        return files == null ? new File[0] : files;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The chooser's inner ACTION_SEND stream: a FileProvider URI that the recipient can read as the bundle file. */
    private static File sharedBundle(FieldTablet t) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // after a single share finds no chooser.
        Intent chooser = shadowOf(t.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.selreno.mavs.princegeorge.fileprovider", uri.getAuthority());
        // Exactly one bundle may exist, and the URI's last path segment must equal its file name,
        // which ties the shared URI to that file on disk.
        File[] bundles = logs(t, "support-bundle-");
        assertEquals(1, bundles.length);
        assertEquals(bundles[0].getName(), uri.getLastPathSegment());
        // Registers FileProvider with Robolectric so the content resolver can resolve the content
        // URI; without this, openInputStream has no provider to read from.
        Robolectric.setupContentProvider(FileProvider.class);
        try (InputStream in = t.activity().getContentResolver().openInputStream(uri)) {
            assertEquals(read(bundles[0]), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return bundles[0];
    }

    @Test
    public void startAndSignIn() {
        FieldTablet t = FieldTablet.prepare().launch();
        String s = t.run("screen");
        assertTrue(s, s.contains("<Email: >") && s.contains("<Password: >") && s.contains("[Sign in]"));
        assertFalse(s.contains("Field readiness"));
        s = signIn(t, SampleData.EMAIL, "wrong-password");
        assertTrue(s, s.contains(BAD_LOGIN) && s.contains("[Sign in]") && !s.contains("Field readiness"));
        s = signIn(t, "", SampleData.PASSWORD);
        assertTrue(s, s.contains(BAD_LOGIN) && s.contains("[Sign in]") && !s.contains("Field readiness"));
        // Neither failed attempt may store a session, so the access token is still empty.
        assertEquals("", tokens().accessToken());
        s = signIn(t, SampleData.EMAIL, SampleData.PASSWORD);
        assertTrue(s, s.contains("Field readiness") && s.contains("[Logout]") && !s.contains("[Sign in]"));
        assertFalse(tokens().accessToken().isEmpty() || tokens().refreshToken().isEmpty());
        // Restarting with the network off must still land on the readiness screen, so the stored
        // session is honoured offline instead of asking for a new sign-in.
        t.run("network off");
        s = t.run("restart");
        assertTrue(s, s.contains("Status: Offline") && s.contains("Field readiness") && !s.contains("[Sign in]"));
    }

    @Test
    public void logoutClearsTheSession() {
        FieldTablet t = signedIn();
        String s = t.run("click Logout");
        assertTrue(s, s.contains("[Sign in]") && !s.contains("Field readiness"));
        // Logout clears the stored access token, and the restart after it shows the sign-in form,
        // so nothing restores the session at launch.
        assertEquals("", tokens().accessToken());
        s = t.run("restart");
        assertTrue(s, s.contains("[Sign in]") && !s.contains("Field readiness"));
    }

    @Test
    public void sendSupportReport() throws Exception {
        FieldTablet t = signedIn();
        t.run("click Send support report");
        String bundle = read(sharedBundle(t));
        // Each string is a section header or counter line that the bundle must contain; both
        // pending counts are zero because this user has queued no work, and last-crash reads none
        // because nothing has crashed.
        for (String section : new String[]{"support-bundle\n", "pending_sync_count=0", "returned_work_pending_sync=0",
                "\nlast-crash\nnone\n", "\nlast-50-actions\n", "app-create", "\nsync-log\n"}) {
            assertTrue(section + " in " + bundle, bundle.contains(section));
        }
    }

    @Test
    public void uncaughtCrashIsCapturedAndOfferedOnNextLaunch() throws Exception {
        FieldTablet t = signedIn();
        // The thread is never started; it only supplies the name that shows up in the record as
        // source=uncaught-tile-worker.
        Thread worker = new Thread(() -> { }, "tile-worker");
        // Invokes the process-wide default handler directly, so the app's crash capture runs
        // without the test process dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new IllegalStateException("boom in tile loader"));
        String last = read(new File(t.packageRoot(), "logs/last-crash.txt"));
        assertTrue(last, last.contains("source=uncaught-tile-worker") && last.contains("java.lang.IllegalStateException: boom in tile loader")
                && last.contains("at com.selreno.mavs.mathews.SessionTest"));
        // The handler writes one crash- file with the same content as last-crash.txt.
        File[] crashes = logs(t, "crash-");
        assertEquals(1, crashes.length);
        assertEquals(last, read(crashes[0]));
        String s = t.run("restart");
        assertTrue(s, s.contains("Previous app crash detected") && s.contains("[Send support report]") && s.contains("[Later]"));
        // Choosing Later leaves the crash pending, so the next restart offers the dialog again;
        // only sending the report clears it, as the final restart shows.
        t.run("dialog Later");
        s = t.run("restart");
        assertTrue(s, s.contains("Previous app crash detected"));
        t.run("dialog Send support report");
        assertTrue(read(sharedBundle(t)).contains("boom in tile loader"));
        s = t.run("restart");
        assertTrue(s, s.contains("Field readiness") && !s.contains("Previous app crash detected"));
        // Every launch appends a line ending in app-create; the first launch plus three restarts
        // give at least four.
        List<String> actions = Files.readAllLines(new File(t.packageRoot(), "logs/field-actions.log").toPath());
        assertTrue(actions.toString(), actions.stream().filter(l -> l.endsWith(" app-create")).count() >= 4);
    }

    @Test
    public void expiredAccessTokenIsRefreshedForOnlineActions() {
        FieldTablet t = signedIn();
        String refresh = tokens().refreshToken();
        // Keeps the valid refresh token but swaps in an access token the backend rejects, so the
        // app must refresh before the projects request can succeed.
        tokens().save("expired-access-token", refresh);
        String s = t.run("click Select Prince George project");
        assertTrue(s, s.contains("Prince George 2026 Reassessment"));
        List<String> log = SupabaseStandIn.shared().requestLog();
        assertTrue(log.toString(), log.contains("POST /auth/v1/token?grant_type=refresh_token -> 200"));
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("GET /rest/v1/projects?") && l.endsWith("-> 200")));
        // A successful refresh rotates both tokens, so neither may still equal the values saved
        // before the click.
        assertNotEquals("expired-access-token", tokens().accessToken());
        assertNotEquals(refresh, tokens().refreshToken());
    }
}
