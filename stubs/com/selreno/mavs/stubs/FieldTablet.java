// Host for runs and tests: sets up the Robolectric tablet as a field tablet is, launches MainActivity and drives it
// with typed commands (the start command's engine); not part of the app.
package com.selreno.mavs.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selreno.mavs.mathews.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class FieldTablet {
    private final File packageRoot = new File(Environment.getExternalStorageDirectory(), "MAVS/PrinceGeorge");
    private ActivityController<MainActivity> controller;
    private boolean fileProviderReady;
    private Toast seenToast;

    private FieldTablet() {
    }

    /** Backend first (it sets mavs.supabase.url before AppConfig loads), then package and tablet state; no launch. */
    public static FieldTablet prepare() {
        SupabaseStandIn.shared().reset(SampleData.seed());
        // Android's runtime always has a default crash handler (it ends the app); a bare JVM has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println("App crashed on " + thread.getName() + ": " + e));
        }
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated0");
        // FileProvider keeps its roots per authority for the process; each prepared tablet has new shared storage.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        FieldTablet tablet = new FieldTablet();
        SampleData.installPackage(tablet.packageRoot);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tablet.gps(SampleData.GPS_LAT, SampleData.GPS_LNG);
        tablet.network(true);
        return tablet;
    }

    public FieldTablet launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return this;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public ActivityController<MainActivity> controller() {
        return controller;
    }

    public File packageRoot() {
        return packageRoot;
    }

    /** Online: a connected wifi NetworkInfo; offline: none. Registered network callbacks hear it too. */
    public void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (on) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * A GPS fix now: the last known GPS location, also delivered to registered listeners. The clock first moves on
     * 30 s (the app's GPS update interval), so each fix is a new one the platform delivers, not a too-fast repeat.
     */
    public void gps(double lat, double lng) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Waits (at most 20 s, then returns quietly) until the app's two executors, the map's tile loader and the main
     * looper have had nothing to do for three rounds in a row; each round also lets 20 ms of frames (layout) pass.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            for (ExecutorService executor : executors()) {
                try {
                    executor.submit(() -> { }).get(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    return;
                } catch (Exception ignored) {
                    // shut down: the activity was destroyed
                }
            }
            boolean busy = !main.isIdle();
            main.idle();
            main.idleFor(Duration.ofMillis(20));
            quiet = busy ? 0 : quiet + 1;
            LockSupport.parkNanos(20_000_000L);
        }
    }

    private List<ExecutorService> executors() {
        List<ExecutorService> list = new ArrayList<>();
        if (controller == null) return list;
        list.add(ReflectionHelpers.getField(activity(), "executor"));
        list.add(ReflectionHelpers.getField(activity(), "syncExecutor"));
        Object map = ReflectionHelpers.getField(activity(), "activeMapView");
        Object store = map == null ? null : ReflectionHelpers.getField(map, "store");
        if (store != null) list.add(ReflectionHelpers.getField(store, "tileExecutor"));
        return list;
    }

    /** Runs one typed command, settles and returns the screen. */
    public String run(String line) {
        String verb = line.trim().split("\\s+", 2)[0];
        String arg = line.trim().substring(verb.length()).trim();
        int count = verb.equals("drag") ? 4 : verb.matches("tap|gps") ? 2 : 0;
        String[] words = arg.split("\\s+");
        String choices = verb.equals("camera") ? "ok|cancel" : verb.equals("network") ? "on|off" : "(.*)";
        if (words.length < count || !arg.matches(choices)) throw new IllegalArgumentException(verb + " takes " + (count > 0 ? count + " numbers" : choices));
        double[] n = new double[count];
        for (int i = 0; i < count; i++) n[i] = Double.parseDouble(words[i]);
        switch (verb) {
            case "screen": case "quit": case "": break;
            case "click": click(arg, false); break;
            case "dialog": click(arg, true); break;
            case "type": type(arg); break;
            case "back": if (dialog() != null) dialog().onBackPressed(); else activity().onBackPressed(); break;
            case "tap": touch(n[0], n[1], n[0], n[1], 0); break;
            case "drag": touch(n[0], n[1], n[2], n[3], 10); break;
            case "camera": camera(arg.equals("ok")); break;
            case "restart": restart(); break;
            case "network": network(arg.equals("on")); break;
            case "gps": gps(n[0], n[1]); break;
            case "shot": shot(new File(arg)); break;
            default: throw new IllegalArgumentException("Unknown command: " + verb
                    + " (screen, click, type, dialog, back, tap, drag, camera, restart, network, gps, shot, quit)");
        }
        settle();
        String screen = screen();
        seenToast = ShadowToast.getLatestToast();
        return screen;
    }

    /** A shown button or checkbox (dialog: a button of the open dialog); exact text wins over contains. */
    private void click(String text, boolean dialogButton) {
        if (dialogButton && dialog() == null) throw new AssertionError("No dialog is showing");
        for (int pass = 0; pass < 2; pass++) {
            for (View v : shown()) {
                if (!(v instanceof Button) || dialogButton && v instanceof CheckBox) continue;
                if (pass == 0 ? label(v).equals(text) : label(v).contains(text)) {
                    if (!v.isEnabled()) throw new IllegalStateException("Button \"" + label(v) + "\" is disabled");
                    v.performClick();
                    return;
                }
            }
        }
        throw new AssertionError((dialogButton ? "No dialog button \"" : "No button or checkbox \"") + text + "\" on screen"
                + (dialog() == null ? "" : " (dialog \"" + shadowOf(dialog()).getTitle() + "\" is open)"));
    }

    /** The input whose whole hint starts arg (longest wins), else the first whose hint holds arg's first word. */
    private void type(String arg) {
        EditText best = null;
        int bestScore = 0;
        String first = arg.split("\\s+", 2)[0];
        for (View v : shown()) {
            if (!(v instanceof EditText)) continue;
            String hint = String.valueOf(((EditText) v).getHint());
            int score = arg.equals(hint) || arg.startsWith(hint + " ") ? 1000 + hint.length() : hint.contains(first) ? 1 : 0;
            if (score > bestScore) {
                best = (EditText) v;
                bestScore = score;
            }
        }
        if (best == null) throw new AssertionError("No input with hint \"" + first + "\" on screen");
        best.requestFocus();
        best.setText(arg.substring(bestScore > 1 ? best.getHint().length() : first.length()).trim());
    }

    /** DOWN, steps MOVEs, UP, in decor-view pixels (as in a shot), 16 ms apart. */
    private void touch(double x1, double y1, double x2, double y2, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) touch(down, i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        touch(down, steps + 1, MotionEvent.ACTION_UP, x2, y2);
    }

    private void touch(long down, int step, int action, double x, double y) {
        MotionEvent e = MotionEvent.obtain(down, down + 16L * step, action, (float) x, (float) y, 0);
        activity().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Answers the latest unanswered ACTION_IMAGE_CAPTURE (kept across restart) through the current activity. */
    private void camera(boolean ok) {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        while (request != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            request = shadowOf(activity()).getNextStartedActivityForResult();
        }
        if (request == null) throw new IllegalStateException("No camera request is pending");
        if (ok) {
            Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (!fileProviderReady) Robolectric.setupContentProvider(FileProvider.class);
            fileProviderReady = true;
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(90, 140, 60));
            try (OutputStream out = activity().getContentResolver().openOutputStream(uri)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (Exception e) {
                throw new IllegalStateException("Camera could not write " + uri + ": " + e, e);
            }
        }
        ReflectionHelpers.callInstanceMethod(activity(), "onActivityResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED),
                ClassParameter.from(Intent.class, ok ? new Intent() : null));
    }

    /** As when the system kills the stopped activity and the user comes back: files and preferences stay. */
    private void restart() {
        controller.pause().stop();
        settle();
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Draws once and settles so tiles and pages load, ends drawable animations (checkbox ticks), then draws the
     * screenshot: the activity, and an open dialog centred over it, dimmed.
     */
    private void shot(File file) {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        settle();
        decor.jumpDrawablesToCurrentState();
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog() != null) {
            View top = dialog().getWindow().getDecorView();
            top.jumpDrawablesToCurrentState();
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file + ": " + e, e);
        }
    }

    /** The showing AlertDialog of the current activity, or null. */
    private AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Context c = d == null ? null : d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return d != null && d.isShowing() && c == activity() ? d : null;
    }

    /** What the user can reach: the open dialog's views, else the activity's. */
    private List<View> shown() {
        List<View> views = new ArrayList<>();
        collect((dialog() != null ? dialog().getWindow() : activity().getWindow()).getDecorView(), views);
        return views;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String label(View v) {
        return String.valueOf(((TextView) v).getText());
    }

    /**
     * What a user sees: title, status bar, the activity's views, the open dialog, the latest toast ("Toast (earlier)"
     * when it was already there after the previous command) and the last started intent.
     */
    public String screen() {
        StringBuilder s = new StringBuilder();
        MainActivity a = activity();
        if (a.getActionBar() != null && a.getActionBar().isShowing()) s.append("Title: ").append(a.getTitle()).append('\n');
        TextView status = ReflectionHelpers.getField(a, "statusBar");
        if (status != null && status.isShown()) s.append("Status: ").append(status.getText()).append('\n');
        describe(a.findViewById(android.R.id.content), status, s);
        if (dialog() != null) {
            s.append("-- Dialog --\n");
            describe(dialog().getWindow().getDecorView(), null, s);
            s.append("-- end dialog --\n");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) s.append(toast == seenToast ? "Toast (earlier): " : "Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Intent started = shadowOf(a).peekNextStartedActivity();
        if (started != null) s.append("Started: ").append(describe(started)).append('\n');
        return s.toString();
    }

    private static void describe(View root, View skip, StringBuilder s) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        int[] at = new int[2];
        for (View v : views) {
            String off = v.isEnabled() ? "\n" : " (disabled)\n";
            if (v == skip) continue;
            if (v instanceof EditText) s.append('<').append(((EditText) v).getHint()).append(": ").append(label(v)).append(">\n");
            else if (v instanceof CheckBox) s.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(label(v)).append(off);
            else if (v instanceof Button) s.append('[').append(label(v)).append(']').append(off);
            else if (v instanceof TextView && label(v).length() > 0) s.append(label(v)).append('\n');
            else if (v instanceof ImageView || !(v instanceof ViewGroup) && v.getClass().getName().startsWith("com.selreno")) {
                v.getLocationInWindow(at);
                s.append(String.format("{%s at %d,%d %dx%d}\n", v.getClass().getSimpleName(), at[0], at[1], v.getWidth(), v.getHeight()));
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("action=").append(intent.getAction());
        if (intent.getData() != null) s.append(" data=").append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            s.append(' ').append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
        }
        return s.toString();
    }
}
