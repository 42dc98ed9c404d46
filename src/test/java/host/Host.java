package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Android's part, in Robolectric: starts the manifest's launcher as the home screen would, starts
 * each activity that the app asks for, finishes those it finishes, and lets a user type, tap,
 * choose menu items and dialog buttons. Used by the README's start and by the tests.
 */
public final class Host {
    public static final String PACKAGE = "com.dvnet.android.armymcare";
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities started for a result: the activity that asked, and its request code. */
    private final Map<Activity, Object[]> results = new HashMap<>();
    /** An app outside asked for a result (a gallery, a file chooser): the activity that asked, and its request code. */
    private Object[] outside;
    /** The last intent that went to an app outside (a browser, a viewer, a gallery). */
    public Intent outsideIntent;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Toast seenToast, shownToast;
    private int seenToasts;

    /** The activity that the manifest registers for MAIN/LAUNCHER. */
    public static String launcherClass() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("<activity\\s[^>]*android:name=\"([^\"]+)\"[^>]*>(.*?)</activity>", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            if (m.group(2).contains("android.intent.category.LAUNCHER")) {
                return m.group(1).startsWith(".") ? PACKAGE + m.group(1) : m.group(1);
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    /** Whether the launcher's class is compiled yet (README, "Still out of the build"). */
    public static boolean launcherInBuild() throws Exception {
        try {
            Class.forName(launcherClass());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Starts the launcher with the intent that the home screen sends. */
    public Host launch() throws Exception {
        newProcess();
        installLibcrypto();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(PACKAGE, launcherClass()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        return settle();
    }

    private static Object lastApp;
    private static boolean killed;
    private static final Map<Field, Object> initial = new HashMap<>();
    private static final java.util.Set<Class<?>> seen = new java.util.HashSet<>();

    /**
     * Android runs each install in a process of its own, while the tests of a class share one JVM
     * (the native crypto library loads once): the first start of a new install (the next test
     * method's application) puts the app's static fields back to their values after class
     * initialization. Those are taken when the JVM's first install starts, with every app class
     * but the activities initialized then; an activity's when Host first starts it (its static
     * initializer may read what the app sets up first). Lists and maps get their contents back.
     */
    @SuppressWarnings("unchecked")
    private static void newProcess() throws Exception {
        Object app = RuntimeEnvironment.getApplication();
        if (app == lastApp && !killed) {
            return;
        }
        killed = false;
        boolean first = lastApp == null;
        lastApp = app;
        if (first) {
            ClassLoader loader = Host.class.getClassLoader();
            Path root = Paths.get("target/classes");
            List<Path> files;
            try (java.util.stream.Stream<Path> walk = Files.walk(root.resolve("com/ralrador"))) {
                files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path f : files) {
                String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                try {
                    if (!Activity.class.isAssignableFrom(Class.forName(name, false, loader))) {
                        keepInitial(Class.forName(name, true, loader));
                    }
                } catch (Throwable e) {
                    // a class that does not load here: the app can't use it either
                }
            }
            return;
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) {
            Field f = e.getKey();
            Object now = f.get(null), was = e.getValue();
            try {
                if (now instanceof Collection && was instanceof Collection) {
                    ((Collection<Object>) now).clear();
                    ((Collection<Object>) now).addAll((Collection<?>) was);
                } else if (now instanceof Map && was instanceof Map) {
                    ((Map<Object, Object>) now).clear();
                    ((Map<Object, Object>) now).putAll((Map<?, ?>) was);
                } else if (!Modifier.isFinal(f.getModifiers()) && !(was instanceof Collection || was instanceof Map)) {
                    f.set(null, was);
                }
            } catch (UnsupportedOperationException unmodifiable) {
                // a fixed list: as it was
            }
        }
    }

    /**
     * Android ends the app's process (as the app's System.exit does): its activities go, and the
     * next launch() starts a new process of the same install.
     */
    public Host kill() throws Exception {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        services.clear();
        killed = true;
        return this;
    }

    /** The device starts again: a new process of the same install gets BOOT_COMPLETED. */
    public Host boot() throws Exception {
        kill();
        newProcess();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    /** Keeps the static fields of an initialized class as they are now (for newProcess). */
    private static void keepInitial(Class<?> c) throws Exception {
        if (!seen.add(c)) {
            return;
        }
        for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object v = field.get(null);
            if (v instanceof Collection || v instanceof Map) {
                initial.put(field, v instanceof Collection ? new ArrayList<>((Collection<?>) v) : new HashMap<>((Map<?, ?>) v));
            } else if (!Modifier.isFinal(field.getModifiers())) {
                initial.put(field, v);
            }
        }
    }

    /**
     * The installer's part: grants what the manifest asks for (target SDK 19: no runtime
     * permissions) and puts the system's OpenSSL libcrypto where the app looks for its bundled
     * one (MascClientApi.initOpenSSL: dataDir/lib/libcrypto.so).
     */
    public static void installLibcrypto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(PACKAGE, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
        for (String dir : new String[] {"/usr/lib/" + arch + "-linux-gnu", "/lib/" + arch + "-linux-gnu", "/usr/lib64", "/usr/lib"}) {
            File system = new File(dir, "libcrypto.so.3");
            if (system.exists()) {
                File lib = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "lib");
                lib.mkdirs();
                Files.copy(system.toPath(), new File(lib, "libcrypto.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        }
        throw new IllegalStateException("no libcrypto.so.3 (Debian's libssl3)");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        keepInitial(cls);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    // As Android does: a singleTop target gets the intent, a standard one is
                    // finished too and started anew.
                    boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                            || RuntimeEnvironment.getApplication().getPackageManager()
                                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
                    if (singleTop) {
                        ActivityController<? extends Activity> top = stack.get(i);
                        top.newIntent(intent);
                        top.resume();
                        return;
                    }
                    destroy(stack.remove(i));
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        if (stack.size() > 1 && stack.contains(c) && !c.get().isFinishing()) {
            stack.get(stack.size() - 2).stop();
        }
    }

    private void destroy(ActivityController<? extends Activity> c) {
        try {
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity already paused or stopped
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Runs the main looper and waits for the app's own threads until nothing more happens. */
    public Host settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            // Robolectric hands the newest start first: the app's starts are taken in their order.
            List<Object[]> started = new ArrayList<>();
            while ((next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(0, new Object[] {next, requestCode()});
            }
            Activity caller = focused();
            for (Object[] s : started) {
                next = (Intent) s[0];
                if (next.getComponent() == null && (next = resolve(next)) == null) {
                    outsideIntent = (Intent) s[0];
                    if ((Integer) s[1] >= 0) {
                        outside = new Object[] {caller, s[1]}; // answered by pick()
                    }
                    continue; // a browser, a viewer or a gallery outside the app
                }
                start(next);
                if ((Integer) s[1] >= 0 && caller != null) {
                    results.put(current(), new Object[] {caller, s[1]});
                }
                changed = true;
            }
            Application app = RuntimeEnvironment.getApplication();
            reportTask(app);
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (standin.c2dm.C2dm.request(app, next)) {
                    changed = true;
                } else if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) {
                    startService(next);
                    changed = true;
                }
            }
            changed |= standin.c2dm.C2dm.deliver(app);
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    Object[] asked = results.remove(c.get());
                    if (asked != null && !((Activity) asked[0]).isDestroyed()) {
                        ShadowActivity done = shadowOf(c.get());
                        shadowOf((Activity) asked[0]).callOnActivityResult((Integer) asked[1], done.getResultCode(), done.getResultIntent());
                    }
                    destroy(c);
                    changed = true;
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(i - 1).restart().resume();
                    }
                }
            }
            Toast t = ShadowToast.getLatestToast();
            // a toast shown anew, or the same toast shown again (an activity keeps and reshows one)
            if (t != null && (t != seenToast || ShadowToast.shownToastCount() != seenToasts)) {
                seenToast = shownToast = t;
                seenToasts = ShadowToast.shownToastCount();
            }
            if (changed || appBusy()) {
                quiet = 0;
                Thread.sleep(20);
            } else {
                quiet++;
                Thread.sleep(10);
            }
        }
        return this;
    }

    /** The task in front, as ActivityManager tells it: the app's top activity, else the home screen's. */
    private void reportTask(Application app) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = current() != null ? current().getComponentName()
                : new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    /** Creates an app's service on its first start, then hands it each start, as Android does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        ServiceController<? extends Service> c = services.get(intent.getComponent().getClassName());
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            services.put(intent.getComponent().getClassName(), c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * As Android does for an implicit intent: the activity of this app whose manifest filter takes
     * it (the type of content: data from its provider, AndroidParts); null if none does.
     */
    private static Intent resolve(Intent intent) {
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return r == null || !PACKAGE.equals(r.activityInfo.packageName) ? null : new Intent(intent).setClassName(PACKAGE, r.activityInfo.name);
    }

    /** The request code that the intent just taken was started with (logged beside it, in step). */
    private static int requestCode() throws Exception {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        java.lang.reflect.Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
        next.setAccessible(true);
        ShadowActivity.IntentForResult logged = (ShadowActivity.IntentForResult) next.invoke(instrumentation);
        return logged == null ? -1 : logged.requestCode;
    }

    /** The activity that has the user's input: the current one, or the tab shown in it. */
    private Activity focused() {
        Activity a = current();
        return a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : a;
    }

    private static boolean appBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread()) {
                continue;
            }
            // The connection check runs for the whole life of the app: it is not work to wait for.
            if (t.getClass().getName().endsWith(".VaultConnCheckThread")) {
                continue;
            }
            // A waiting thread is idle, unless it waits for Robolectric's SQLite worker thread.
            boolean app = false, database = false;
            for (StackTraceElement f : e.getValue()) {
                app |= f.getClassName().startsWith("com.ralrador.") && !f.getClassName().contains("SchedulerService");
                database |= f.getClassName().contains("SQLite");
            }
            if (app && (t.getState() != Thread.State.WAITING || database)) {
                return true;
            }
        }
        return false;
    }

    /** The replacement servers' test hook: GET /admin/OP?QUERY, answered as text. */
    public static String admin(String opAndQuery) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + (System.getenv("STUB_PORT") != null ? System.getenv("STUB_PORT") : "8765") + "/admin/" + opAndQuery).openConnection();
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /**
     * A new install activated by the user from the launcher: a fresh activation code of the
     * replacement server (counter based, or time based with "totp"), typed in, then the PIN twice;
     * the main menu asks to agree to the licence of the info page (the seed's owner has an older
     * legal version), and the user agrees.
     */
    public Host activate(String codeType, String pin) throws Exception {
        String code = admin("code?type=" + codeType);
        launch().type("enter_password_text", code).click("main_next")
                .type("set_pin_pin1", pin).type("set_pin_pin2", pin).click("set_pin_next");
        if (current() != null && current().getIntent().getBooleanExtra("license agreement", false)) {
            back().menu(current().getString(current().getResources().getIdentifier("AgreeCmd", "string", PACKAGE)));
        }
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", PACKAGE);
        if (id == 0) {
            id = a.getResources().getIdentifier(idName, "id", "android");
        }
        if (id == 0 && idName.matches("\\d+")) {
            id = Integer.parseInt(idName); // an id the app gives a view in code (the create screen's fields: 1, 2, ...)
        }
        View v = id == 0 ? null : a.findViewById(id);
        if (dialog() != null && id != 0 && dialog().findViewById(id) != null) {
            v = dialog().findViewById(id); // a field of the dialog shown over the screen
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /** Types into the field with this id, or into the first field inside the group with this id. */
    public Host type(String idName, String text) throws Exception {
        shownToast = null;
        EditText e = firstField(view(idName));
        e.requestFocus();
        e.setText(text);
        return settle();
    }

    private static EditText firstField(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstField(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    public Host click(String idName) throws Exception {
        shownToast = null;
        view(idName).performClick();
        return settle();
    }

    /** Taps the first list row, button or text that shows this text. */
    public Host tap(String text) throws Exception {
        shownToast = null;
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                android.widget.Button button = ((AlertDialog) d).getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE && text.equals(String.valueOf(button.getText()))) {
                    button.performClick();
                    return settle();
                }
            }
        }
        View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        if (!tapIn(root, text)) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\" on " + describe());
        }
        return settle();
    }

    private static boolean tapIn(View v, String text) {
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    View button = button(list.getChildAt(i), text);
                    if (button != null) {
                        button.performClick(); // a choice within the row
                        return true;
                    }
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                    return true;
                }
            }
            // a row below the screen: the user scrolls to it
            for (int p = 0; v.getVisibility() == View.VISIBLE && list.getAdapter() != null && p < list.getCount(); p++) {
                if (p < list.getFirstVisiblePosition() || p >= list.getFirstVisiblePosition() + list.getChildCount()) {
                    View row = list.getAdapter().getView(p, null, list);
                    if (texts(row).contains(text)) {
                        list.setSelection(p);
                        list.performItemClick(row, p, list.getItemIdAtPosition(p));
                        return true;
                    }
                }
            }
        }
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && !(v instanceof EditText)) {
            View c = v;
            while (c != null && !c.isClickable()) {
                c = c.getParent() instanceof View ? (View) c.getParent() : null;
            }
            (c != null ? c : v).performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (tapIn(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A button or choice that shows the text, in a view tree; null if none. */
    private static View button(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && v.isClickable() && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The user picks a file in the app outside that was asked for one (a gallery): its answer, the file's Uri. */
    public Host pick(File file) throws Exception {
        if (outside == null) {
            throw new IllegalStateException("no app outside was asked for a file\n" + describe());
        }
        Object[] asked = outside;
        outside = null;
        shadowOf((Activity) asked[0]).callOnActivityResult((Integer) asked[1], Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
        return settle();
    }

    /** An exception that none of the app's code catches, thrown in a thread of the app's. */
    public Host crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        return settle();
    }

    /**
     * Taps the posted notification whose title or text holds this text, waiting a while for it
     * (the app's own threads post them).
     */
    public Host notification(String text) throws Exception {
        shownToast = null;
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ((shadowOf(n).getContentTitle() + "\n" + shadowOf(n).getContentText()).contains(text)) {
                    n.contentIntent.send();
                    return settle();
                }
            }
        }
        throw new IllegalArgumentException("no notification shows \"" + text + "\"");
    }

    /** Chooses the options-menu item with this title. */
    public Host menu(String title) throws Exception {
        shownToast = null;
        Activity a = focused();
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // As the window does: onMenuItemSelected, which hands on to onOptionsItemSelected.
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return settle();
            }
        }
        throw new IllegalArgumentException("no menu item " + title + " on " + a.getClass().getSimpleName());
    }

    public Host back() throws Exception {
        shownToast = null;
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** The dialog shown over the current screen, if any. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every text that a view tree shows, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The texts of the toast that the last step showed, or null if it showed none. */
    public List<String> toast() {
        if (shownToast == null) {
            return null;
        }
        if (shownToast.getView() != null) {
            return texts(shownToast.getView());
        }
        List<String> out = new ArrayList<>();
        out.add(ShadowToast.getTextOfLatestToast());
        return out;
    }

    public List<String> screenTexts() {
        Dialog d = dialog();
        List<String> out = new ArrayList<>();
        if (current() != null) {
            out.addAll(texts(current().getWindow().getDecorView()));
        }
        if (d != null) {
            out.add("[dialog]");
            out.addAll(texts(d.getWindow().getDecorView()));
        }
        if (toast() != null) {
            out.add("[toast]");
            out.addAll(toast());
        }
        return out;
    }

    public String describe() {
        Activity a = current();
        return (a == null ? "(no activity)" : a.getClass().getName()) + " " + screenTexts();
    }

    /**
     * Ends running view animations (a list's rows fade in): drawn by hand, outside a frame, they
     * would stay at their first step.
     */
    private static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setLayoutAnimation(null);
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                endAnimations(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Draws the current screen, and the dialog over it, to a PNG file. */
    public void png(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        endAnimations(root);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
