// The Robolectric host that stands in for an Android device: it starts DataVault from its
// manifest, plays the activity manager (activity stack, results, lifecycle), runs text steps as a
// person's taps and typing, and prints each screen as text.
package com.talravio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.talravio.DataVault.DataController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class Host {
    static final String PKG = "com.talravio.DataVault";
    static final int RESUMED = 0, PAUSED = 1, STOPPED = 2, CREATED = 3;

    /** One activity on the stack, with who started it and how. */
    static class Rec {
        ActivityController<? extends Activity> c;
        Rec caller;
        Intent intent;
        int requestCode;
        int state;
    }

    final Application app;
    final List<Rec> stack = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    int toasts;
    // AsyncTasks run one at a time (as AsyncTask.execute does) on a thread whose work is counted.
    final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });
    final AtomicInteger pending = new AtomicInteger();
    Menu fallbackMenu;
    Activity fallbackOwner;

    public static Host start() {
        return new Host();
    }

    public Host() {
        app = RuntimeEnvironment.getApplication();
        DataController.setInstance(null); // a new process: the app's singleton starts empty
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
        // The device clock shows the real time (the app's own clock calls follow this one).
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        AndroidKeyStoreStandIn.install(); // the device's key store
        grantPermissions();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sdcard = System.getProperty("sdcard", "").trim(); // -Dsdcard=DIR: the external storage
        if (!sdcard.isEmpty()) {
            java.io.File dir = new java.io.File(sdcard).getAbsoluteFile();
            dir.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        String q = System.getProperty("qualifiers", "").trim();
        if (!q.isEmpty()) RuntimeEnvironment.setQualifiers("+" + q);
        launch(launcher(), null, -1);
        settle();
    }

    Intent launcher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(PKG);
        if (launch == null) throw new IllegalStateException("the manifest has no launcher activity");
        return launch;
    }

    /** Thrown by System.exit while the host runs the app's main thread: the app's process ends. */
    static class AppExit extends Error {
        AppExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission p) {}

        @Override
        public void checkExit(int status) {
            throw new AppExit(status);
        }
    }

    /** The process is gone: its activities with it. A person opens the app again from its launcher. */
    void reopen(AppExit e) {
        notes.add("the app exited (" + e.getMessage() + "); opened again from the launcher");
        stack.clear();
        DataController.setInstance(null);
        launch(launcher(), null, -1);
    }

    void grantPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(PKG, PackageManager.GET_PERMISSIONS);
            // Every permission the manifest requests is granted before the first activity starts,
            // whereas Android 6.0 and later leave dangerous permissions denied until the person
            // grants them at run time, so the app's permission prompts and refusal paths never
            // come up here.
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- public API ----

    public Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity: the app has closed");
        return stack.get(stack.size() - 1).c.get();
    }

    /** Intents the app started that no activity of the app handles (browser, phone, mail...). */
    public List<String> started() {
        return started;
    }

    public void run(List<String> lines) {
        run(lines, null);
    }

    /** Runs the steps; with out, prints "--- step" and the screen after each one. */
    public void run(List<String> lines, PrintStream out) {
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (out != null) out.println("--- " + line);
            try {
                step(line);
            } catch (RuntimeException | AssertionError e) {
                if (out != null) out.print(screenOrError());
                throw new AssertionError("line " + n + " '" + line + "': " + e.getMessage(), e);
            }
            if (out != null) out.print(screen());
        }
    }

    public void step(String line) {
        line = line.trim();
        String[] p = line.split("\\s+", 2);
        String cmd = p[0], arg = p.length > 1 ? p[1] : "";
        notes.clear();
        switch (cmd) {
            case "type": {
                String[] q = arg.split(" ", 2);
                type(q[0], q.length > 1 ? q[1] : "");
                break;
            }
            case "tap": tap(need(arg, line)); break;
            case "row": row(Integer.parseInt(need(arg, line))); break;
            case "menu": menu(need(arg, line)); break;
            case "dialog": dialog(need(arg, line)); break;
            case "back": back(); break;
            case "away": away(Double.parseDouble(need(arg, line))); break;
            case "wait": waitIdle(); break;
            case "idle": idleFor(Double.parseDouble(need(arg, line))); break;
            case "dropbox-token": dropboxToken(need(arg, line)); break;
            case "finger": finger(need(arg, line)); break;
            default: throw new IllegalStateException("unknown step: " + line);
        }
    }

    static String need(String arg, String line) {
        if (arg.isEmpty()) throw new IllegalStateException("missing argument: " + line);
        return arg;
    }

    /** Stands in for a finished Dropbox sign-in: stores the token where DropboxClientFactory keeps it. */
    public void dropboxToken(String token) {
        app.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().putString("access-token", token).commit();
    }

    public void type(String id, String text) {
        Activity a = top();
        a.onUserInteraction();
        if (id.equals("search")) {
            SearchView sv = searchView(a);
            if (sv != null) {
                sv.setQuery(text, true);
                settle();
                return;
            }
        }
        View v = null;
        Dialog d = openDialog();
        // The app's password prompts are dialogs whose one text field has no id.
        if (id.equals("dialog") && d != null) v = firstField(d.getWindow().getDecorView());
        for (View root : roots()) if (v == null) v = findId(root, id);
        if (v == null) throw new AssertionError("no field with id " + id + " on " + a.getClass().getSimpleName());
        if (!(v instanceof EditText)) throw new AssertionError(id + " is not a text field");
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
    }

    public void tap(String what) {
        top().onUserInteraction();
        for (View root : roots()) {
            View v = findId(root, what);
            if (v == null) v = findIdInRows(root, what);
            if (v != null) {
                click(v);
                settle();
                return;
            }
        }
        for (View root : roots()) {
            if (clickText(root, what)) {
                settle();
                return;
            }
        }
        throw new AssertionError("nothing showing \"" + what + "\" on " + top().getClass().getSimpleName());
    }

    public void row(int n) {
        top().onUserInteraction();
        for (View root : roots()) {
            AbsListView lv = firstList(root);
            if (lv == null) continue;
            int count = lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
            if (n < 0 || n >= count) throw new AssertionError("no row " + n + ": the list has " + count + " rows");
            clickRow(lv, n);
            settle();
            return;
        }
        throw new AssertionError("no list on " + top().getClass().getSimpleName());
    }

    public void menu(String title) {
        Activity a = top();
        a.onUserInteraction();
        Menu m = shadowOf(a).getOptionsMenu();
        MenuItem item = m == null ? null : findItem(m, title);
        if (item != null) {
            if (!item.isEnabled()) throw new AssertionError("menu item disabled: " + title);
            // The window's own menu: this is what the action bar or the overflow does on a tap.
            m.performIdentifierAction(item.getItemId(), 0);
        } else {
            m = freshMenu(a);
            item = findItem(m, title);
            if (item == null) throw new AssertionError("no menu item \"" + title + "\"; menu: " + titles(m));
            if (!item.isEnabled()) throw new AssertionError("menu item disabled: " + title);
            if (item.getActionView() != null) item.expandActionView();
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        settle();
    }

    public void dialog(String text) {
        Dialog d = openDialog();
        if (d == null) throw new AssertionError("no dialog open");
        if (!clickText(d.getWindow().getDecorView(), text))
            throw new AssertionError("the dialog shows nothing \"" + text + "\"");
        settle();
    }

    public void back() {
        View decor = roots().get(0);
        long t = SystemClock.uptimeMillis();
        decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        decor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        settle();
    }

    /** Leaves the app (pause, stop) and comes back after that many seconds (restart, resume). */
    public void away(double seconds) {
        Rec r = stack.get(stack.size() - 1);
        if (r.state == RESUMED) r.c.pause();
        r.c.saveInstanceState(new Bundle()).stop();
        r.state = STOPPED;
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        // The same activity instance always comes back, and the saved Bundle is thrown away. On a
        // device the system may destroy a stopped activity while the app is away and recreate it
        // from that saved state, which never happens here.
        r.c.restart().resume().topActivityResumed(true);
        r.state = RESUMED;
        settle();
    }

    /** That much device time passes with the app in front and untouched; the app's idle thread,
     *  which looks every 2 s, gets 3 s to act on it. */
    public void idleFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        Activity before = top();
        for (long end = System.nanoTime() + 3_000_000_000L; System.nanoTime() < end && top() == before; sleep(50)) settle();
    }

    /** Lets a second pass and waits (up to 10 s) until background work has delivered. */
    public void waitIdle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String last = null;
        int same = 0;
        for (int i = 0; same < 5 && i < 200; i++) { // up to about 10 s
            boolean busy = appThreadBusy(); // what it posts before it ends, settle delivers
            settle();
            String now = screen();
            same = now.equals(last) && !busy && !(openDialog() instanceof ProgressDialog) ? same + 1 : 0;
            last = now;
            sleep(50);
        }
    }

    /** The fingerprint sensor: "enrol" (hardware present, one finger enrolled), "good" or "bad" (a
     *  recognised or unrecognised touch on the pending authentication). */
    public void finger(String what) {
        ShadowFingerprintManager s = Shadow.extract((FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE));
        switch (what) {
            case "enrol": s.setIsHardwareDetected(true); s.setDefaultFingerprints(1); break;
            case "good": s.authenticationSucceeds(); break;
            case "bad": s.authenticationFails(); break;
            default: throw new IllegalStateException("unknown finger step: " + what);
        }
        settle();
    }

    /** True while a thread the app started itself (new Thread(...).start()) is still at work. */
    static boolean appThreadBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getClass().getName().startsWith(PKG)) continue;
            for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith(PKG + ".")) return true;
        }
        return false;
    }

    // ---- activity manager ----

    /** Runs the main looper and starts/finishes activities until nothing changes. */
    void settle() {
        for (int pass = 0, waits = 0; ; pass++) {
            if (pass > 200) throw new IllegalStateException("activities keep starting or finishing");
            System.setSecurityManager(new ExitTrap());
            try {
                idle();
            } catch (AppExit e) {
                reopen(e);
                continue;
            } finally {
                System.setSecurityManager(null);
            }
            if (launchStarted() | reapFinished()) continue;
            if (backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle()) break;
            if (++waits > 500) break; // background work still running after about 10 s
            sleep(20);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            notes.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean backgroundIdle() {
        return pending.get() == 0;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean launchStarted() {
        List<ShadowActivity.IntentForResult> list = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) list.add(r);
        Rec caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ShadowActivity.IntentForResult f : list) launch(f.intent, caller, f.requestCode);
        return !list.isEmpty();
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, Rec caller, int requestCode) {
        Class<? extends Activity> cls = null;
        // Only an explicit component is resolved, by loading its class. Android would also match
        // an implicit intent against the manifest's intent filters, including the app's own
        // activities, and here such an intent is only recorded. Launch flags and launch modes are
        // not read, so every launch pushes a new record: there is no CLEAR_TOP and no singleTop
        // reuse.
        if (intent.getComponent() != null) {
            try {
                Class<?> c = Class.forName(intent.getComponent().getClassName());
                if (Activity.class.isAssignableFrom(c)) cls = (Class<? extends Activity>) c;
            } catch (ClassNotFoundException e) {
                // not one of the app's activities
            }
        }
        // An intent that no activity of the app handles is only written down, and the caller stays
        // resumed. On a device another app's activity would come to the front and pause and stop
        // the caller, or startActivity would throw ActivityNotFoundException if nothing handled
        // it. No result ever comes back for its request code.
        if (cls == null) {
            String s = "started: " + describe(intent);
            started.add(s);
            notes.add(s);
            return;
        }
        Rec below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.state == RESUMED) {
            below.c.pause();
            below.state = PAUSED;
        }
        Rec r = new Rec();
        r.c = Robolectric.buildActivity(cls, intent);
        r.caller = caller;
        r.intent = intent;
        r.requestCode = requestCode;
        r.state = CREATED;
        stack.add(r);
        r.c.create();
        if (r.c.get().isFinishing()) return; // finished in onCreate: reapFinished removes it
        r.c.start().postCreate(null).resume().visible().topActivityResumed(true);
        r.state = RESUMED;
        if (below != null && below.state == PAUSED) {
            below.c.saveInstanceState(new Bundle()).stop();
            below.state = STOPPED;
        }
    }

    boolean reapFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Rec r = stack.get(i);
            if (!r.c.get().isFinishing()) continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            if (r.state == RESUMED) r.c.pause();
            stack.remove(i);
            Activity done = r.c.get();
            Rec next = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (wasTop && next != null && next.state == STOPPED) next.c.restart();
            if (r.requestCode >= 0 && r.caller != null && stack.contains(r.caller)) {
                ShadowActivity sa = shadowOf(done);
                shadowOf(r.caller.c.get()).receiveResult(r.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (wasTop && next != null && next.state != RESUMED && !next.c.get().isFinishing()) {
                next.c.resume().topActivityResumed(true);
                next.state = RESUMED;
            }
            if (r.state == RESUMED || r.state == PAUSED) r.c.stop();
            r.c.destroy();
            i = stack.size(); // start over: results may have finished others
        }
        return changed;
    }

    static String describe(Intent i) {
        StringBuilder b = new StringBuilder();
        if (i.getAction() != null) b.append(i.getAction());
        if (i.getData() != null) b.append(' ').append(i.getData());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getComponent() != null) b.append(' ').append(i.getComponent().getClassName());
        Bundle x = i.getExtras();
        if (x != null) {
            for (String k : new java.util.TreeSet<>(x.keySet())) {
                Object v = x.get(k);
                b.append(' ').append(k).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}" : v);
            }
        }
        return b.toString().trim();
    }

    // ---- finding things on screen ----

    /** The windows a tap can reach, the open popup or dialog first. */
    static EditText firstField(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstField(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        View p = openPopup();
        if (p != null) roots.add(p);
        Dialog d = openDialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The newest showing dialog of the top activity (or of no activity). */
    Dialog openDialog() {
        if (stack.isEmpty()) return null;
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Activity owner = activityOf(d.getContext());
            if (d.isShowing() && (owner == null || owner == top())) return d;
        }
        return null;
    }

    /** The window of the showing popup (such as a quick-action bar) of the top activity. */
    View openPopup() {
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        if (stack.isEmpty() || w == null || !w.isShowing() || w.getContentView() == null) return null;
        Activity owner = activityOf(w.getContentView().getContext());
        return owner == null || owner == top() ? w.getContentView().getRootView() : null;
    }

    static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The view with that id name, or with the id "#5" or "#name" as the screen prints it. */
    View findId(View root, String name) {
        if (name.matches("#\\d+")) return findId(root, Integer.parseInt(name.substring(1)));
        if (name.startsWith("#")) name = name.substring(1);
        int id = app.getResources().getIdentifier(name, "id", PKG);
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        return id == 0 ? null : findId(root, id);
    }

    static View findId(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findId(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A view with that id in a shown row of the first list (such as a row's toggle). */
    View findIdInRows(View root, String name) {
        AbsListView lv = firstList(root);
        for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
            View v = findId(lv.getChildAt(i), name);
            if (v != null) return v;
        }
        return null;
    }

    static AbsListView firstList(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AbsListView f = firstList(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    SearchView searchView(Activity a) {
        SearchView sv = firstOf(a.getWindow().getDecorView(), SearchView.class);
        if (sv != null) return sv;
        for (Menu menu : new Menu[] {shadowOf(a).getOptionsMenu(), fallbackOwner == a ? fallbackMenu : null}) {
            if (menu == null) continue;
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getActionView() instanceof SearchView) return (SearchView) menu.getItem(i).getActionView();
        }
        return null;
    }

    static <T> T firstOf(View v, Class<T> cls) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = firstOf(g.getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the first view (or list row) showing text under root; false if there is none. */
    static boolean clickText(View root, String text) {
        List<View> hits = new ArrayList<>();
        List<AbsListView> lists = new ArrayList<>();
        collect(root, text, hits, lists);
        for (View v : hits) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable() && c.isEnabled()) {
                    c.performClick();
                    return true;
                }
                if (c == root) break;
            }
        }
        for (AbsListView lv : lists) {
            Adapter ad = lv.getAdapter();
            for (int pos = 0; ad != null && pos < ad.getCount(); pos++) {
                View row = ad.getView(pos, null, lv);
                List<String> texts = new ArrayList<>();
                texts(row, texts, true);
                for (String t : texts) {
                    if (matches(t, text)) {
                        clickRow(lv, pos);
                        return true;
                    }
                }
            }
        }
        if (!hits.isEmpty()) {
            touch(hits.get(0));
            return true;
        }
        return false;
    }

    static void collect(View v, String text, List<View> hits, List<AbsListView> lists) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView) {
            lists.add((AbsListView) v);
            return;
        }
        if ((v instanceof TextView && matches(((TextView) v).getText(), text)) || matches(v.getContentDescription(), text)) hits.add(v);
        else if (v instanceof TextView && ((TextView) v).length() == 0 && matches(((TextView) v).getHint(), text)) hits.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text, hits, lists);
        }
    }

    static boolean matches(CharSequence shown, String text) {
        return shown != null && shown.toString().trim().equalsIgnoreCase(text.trim());
    }

    /** A tap: performClick on a clickable view, else a touch (down, up) for touch listeners. */
    static void click(View v) {
        if (v.isClickable()) v.performClick();
        else touch(v);
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    static void clickRow(AbsListView lv, int pos) {
        int child = pos - lv.getFirstVisiblePosition();
        View row = child >= 0 && child < lv.getChildCount() ? lv.getChildAt(child) : lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
    }

    static MenuItem findItem(Menu m, String title) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible() && matches(it.getTitle(), title)) return it;
            if (it.hasSubMenu()) {
                MenuItem s = findItem(it.getSubMenu(), title);
                if (s != null) return s;
            }
        }
        return null;
    }

    static String titles(Menu m) {
        List<String> t = new ArrayList<>();
        for (int i = 0; m != null && i < m.size(); i++) if (m.getItem(i).isVisible()) t.add(String.valueOf(m.getItem(i).getTitle()));
        return String.join(", ", t);
    }

    /** A menu built the way the window builds one, for activities whose window has none. */
    Menu freshMenu(Activity a) {
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        fallbackMenu = m;
        fallbackOwner = a;
        return m;
    }

    // ---- the screen as text ----

    String screenOrError() {
        try {
            return screen();
        } catch (RuntimeException e) {
            return "(screen unavailable: " + e + ")\n";
        }
    }

    public String screen() {
        StringBuilder b = new StringBuilder();
        for (String n : notes) b.append(n).append('\n');
        if (stack.isEmpty()) return b.append("(no activity: the app has closed)\n").toString();
        Activity a = top();
        b.append(a.getClass().getSimpleName());
        if (a.getActionBar() != null && a.getActionBar().isShowing() && !one(a.getTitle()).isEmpty())
            b.append(" \"").append(one(a.getTitle())).append('"');
        b.append('\n');
        Menu m = shadowOf(a).getOptionsMenu();
        if (m != null && m.size() > 0) b.append("  menu: ").append(titles(m)).append('\n');
        List<String> lines = new ArrayList<>();
        dump(a.findViewById(android.R.id.content), lines);
        for (String l : lines) b.append("  ").append(l).append('\n');
        Dialog d = openDialog();
        if (d != null) {
            b.append("  dialog:\n");
            lines.clear();
            dump(d.getWindow().getDecorView(), lines);
            for (String l : lines) b.append("    ").append(l).append('\n');
        }
        View p = openPopup();
        if (p != null) {
            lines.clear();
            dump(p, lines);
            b.append("  popup: ").append(String.join(" | ", lines)).append('\n');
        }
        return b.toString();
    }

    /** One line per visible text, field, button or list row. */
    static void dump(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView) {
            AbsListView lv = (AbsListView) v;
            Adapter ad = lv.getAdapter();
            int n = ad == null ? 0 : ad.getCount();
            List<String> rows = new ArrayList<>();
            boolean any = false;
            for (int pos = 0; pos < n; pos++) {
                List<String> t = new ArrayList<>();
                boolean choice = lv.getChoiceMode() != AbsListView.CHOICE_MODE_NONE;
                texts(ad.getView(pos, null, lv), t, choice);
                any |= !t.isEmpty();
                String mark = !choice ? "" : lv.isItemChecked(pos) ? "[x] " : "[ ] ";
                rows.add("  " + pos + ": " + mark + String.join(" | ", t));
            }
            out.add("list:" + (n == 0 ? " (empty)" : any ? "" : " " + n + " rows without text"));
            if (any) out.addAll(rows);
            return;
        }
        if (v instanceof WebView) {
            out.add("web: " + ((WebView) v).getUrl());
            return;
        }
        String s = text(v);
        if (s == null && v.isClickable() && v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            String name = idName(v);
            s = "<#" + (name.isEmpty() ? String.valueOf(v.getId()) : name) + ">"; // tap #id
        }
        // Such views side by side (an icon grid) share a line.
        if (s != null && s.startsWith("<#") && !out.isEmpty() && out.get(out.size() - 1).startsWith("<#"))
            out.set(out.size() - 1, out.get(out.size() - 1) + " " + s);
        else if (s != null) out.add(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }

    /** The texts of a list row, in order. */
    static void texts(View v, List<String> out, boolean choice) {
        if (v.getVisibility() != View.VISIBLE) return;
        // In a choice list the list's own checked state counts, not the unbound row's.
        String s = choice && v instanceof Checkable && v instanceof TextView ? shown((TextView) v) : text(v);
        if (s != null && !s.isEmpty()) out.add(s);
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out, choice);
        }
    }

    /** How one view reads on screen, or null if it shows no text. */
    static String text(View v) {
        if (v instanceof EditText) {
            TextView t = (TextView) v;
            String s = shown(t);
            String hint = t.getHint() == null ? "" : one(t.getHint());
            return "{" + idName(v) + "} " + s + (hint.isEmpty() ? "" : " [" + hint + "]");
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = shown(t);
            if (v instanceof Checkable) return ((((Checkable) v).isChecked() ? "[x] " : "[ ] ") + s).trim();
            if (v instanceof Button) return s.isEmpty() ? null : "<" + s + ">";
            if (!s.isEmpty()) return s;
            return t.getHint() == null || one(t.getHint()).isEmpty() ? null : "[" + one(t.getHint()) + "]";
        }
        if (v instanceof ImageView && v.isClickable() && v.getContentDescription() != null)
            return "<" + one(v.getContentDescription()) + ">";
        return null;
    }

    static String shown(TextView t) {
        String s = one(t.getText());
        if (t.getTransformationMethod() instanceof PasswordTransformationMethod) s = s.replaceAll(".", "*");
        return s;
    }

    static String one(CharSequence c) {
        return c == null ? "" : c.toString().trim().replace("\n", "\\n");
    }

    static String idName(View v) {
        try {
            // Ids the app sets itself (such as a field's index) name no resource.
            return v.getId() == View.NO_ID || v.getId() >>> 24 == 0 ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
