package com.seltatro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * The system's part of Android for a program run under Robolectric (LooperMode PAUSED): services
 * are created, started, bound, unbound and destroyed on the main thread in the order the program
 * asks (through {@link Services}, which the test names in its @Config shadows); started activities
 * are built and shown on a back stack, finished ones are destroyed and their results delivered;
 * an APK is installed by the package installer; the main looper runs while the program's own
 * threads run in real time. Every media source plays {@link #MEDIA_MILLIS} long. System.exit from
 * the program's code ends the process of the component whose code called it (its process in the
 * manifest): an engine's process goes, the program's own ends the run.
 */
public final class AndroidSystem {
    /**
     * One per application. Robolectric gives each test a new application, so get() makes a new
     * system then.
     */
    private static AndroidSystem current;
    /** How long every media source plays (a live stream too); its first frame shows at once. */
    public static final int MEDIA_MILLIS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by class name: at most one instance of each service class.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Classes started and not yet stopped. Such a service is not destroyed while it is here or
     * while it is bound.
     */
    private final Set<String> started = new HashSet<String>();
    /**
     * Concurrent, so that end() can remove entries, directly or through unbindService, while it
     * iterates them.
     */
    private final Map<ServiceConnection, Intent> connections = new ConcurrentHashMap<ServiceConnection, Intent>();
    /**
     * One onBind per filter-equal intent, as the platform does. Extras are not part of the
     * comparison.
     */
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<Intent.FilterComparison, IBinder>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Each activity maps to {the activity that started it, requestCode}. A request code of -1
     * means it was not started for a result.
     */
    private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
    private final List<Intent> outside = new ArrayList<Intent>();
    /**
     * Every screen line seen at any step, for saw().
     */
    private final Set<String> seen = new HashSet<String>();
    private final Map<ServiceConnection, Context> clients = new ConcurrentHashMap<ServiceConnection, Context>();
    /**
     * Class name to manifest process name. Superclasses shared by one process only are added
     * below.
     */
    private final Map<String, String> processes = new HashMap<String, String>();
    /**
     * exit() may run on any thread. step() drains this queue on the test's thread.
     */
    private final Queue<String> exited = new ConcurrentLinkedQueue<String>();
    /**
     * Set in step() and read by runUntil() and exited().
     */
    private volatile boolean over;
    /**
     * Counts starts across all services. The first start gets 1.
     */
    private int startId;

    /**
     * While set, the package installer shows and waits for the user: it installs nothing and does
     * not answer its caller (the test answers for it). Unset, it installs and answers RESULT_OK.
     */
    public boolean installerWaits;

    private AndroidSystem() {
        // The first frame shows at 1 ms, so a player reports rendering start almost as soon as it
        // plays.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0);
                info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                return info;
            }
        });
        try {
            PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            for (ActivityInfo a : pkg.activities) {
                processes.put(a.name, a.processName);
            }
            for (ServiceInfo s : pkg.services) {
                processes.put(s.name, s.processName);
            }
            // code that a component inherits runs in its process, unless components of several processes share it
            Map<String, String> inherited = new HashMap<String, String>();
            for (String name : new ArrayList<String>(processes.keySet())) {
                // Walks up to the first android.* superclass. A superclass under components of two
                // processes merges to "".
                for (Class<?> c = Class.forName(name).getSuperclass(); !c.getName().startsWith("android"); c = c.getSuperclass()) {
                    inherited.merge(c.getName(), processes.get(name), (a, b) -> a.equals(b) ? a : "");
                }
            }
            // putIfAbsent keeps a component's own process over an inherited one. The "" entries
            // are dropped, so a shared superclass's frames decide no process.
            for (Map.Entry<String, String> e : inherited.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    processes.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system of the running test (each test has its own application), made at first use. */
    public static synchronized AndroidSystem get() {
        // Compared by identity with the application of the running test.
        if (current == null || current.app != RuntimeEnvironment.getApplication()) {
            current = new AndroidSystem();
        }
        return current;
    }

    /** Starts the package's MAIN/LAUNCHER activity as the home screen does. */
    public Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity. get(0) throws if the package has none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // checkPermission allows all, so only exits are intercepted. checkExit hands them to
        // exit().
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit(status);
            }
        });
        // -1: not started for a result.
        startActivity(intent, -1);
        step();
        return top();
    }

    /** Whether the program's own process has exited, which ends the run. */
    public boolean exited() {
        return over;
    }

    /** Runs the system's part for the given real time (0: until stopped). */
    public void run(long millis) throws Exception {
        runUntil(null, millis);
    }

    /** Runs until the condition holds (true) or the given real time is up (false). */
    public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        // last marks how far the main looper's clock has been moved.
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            step();
            if (condition != null && condition.call()) {
                return true;
            }
            // millis 0 runs until the program's process ends. The condition is tested before the
            // time limit, so a condition met at the last step still counts.
            if (over || millis > 0 && System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // the main looper's clock follows real time, as the program's threads do
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /** Runs what is due on the main thread and what it asked of the system, until nothing is left. */
    public void step() throws Exception {
        boolean again = true;
        // Repeats until a pass finds nothing to do, since each activity started or finished can
        // post more work.
        while (again && !over) {
            again = false;
            try {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    // A start for a result is also in the for-result queue, which gives its
                    // request code. Without one the code is -1.
                    ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
                    startActivity(intent, request != null ? request.requestCode : -1);
                    again = true;
                }
                // A copy, since finish() removes from activities.
                for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
                    if (c.get().isFinishing()) {
                        finish(c, false);
                        again = true;
                    }
                }
            } catch (Exit e) {
                again = true;
            }
            for (Service s : new ArrayList<Service>(services.values())) {
                // started.remove is true only the first time, so a service that stopped itself is
                // checked for destruction once.
                if (shadowOf(s).isStoppedBySelf() && started.remove(s.getClass().getName())) {
                    destroyIfUnused(s.getClass().getName());
                }
            }
            String process;
            // Processes are ended here, on the test's thread, whichever thread called exit.
            while ((process = exited.poll()) != null) {
                end(process);
                again = true;
            }
        }
        StringBuilder shown = new StringBuilder();
        for (View window : windows()) {
            text(window, shown);
        }
        seen.addAll(Arrays.asList(shown.toString().split("\n")));
    }

    /** Whether a screen line at any step so far held the text (a notice may be gone by now). */
    public boolean saw(String text) {
        for (String line : seen) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Ends the program as stopping its task and services does: activities top first, then services. */
    public void stopAll() throws Exception {
        // Top first, with a step after each, so the one below resumes and gets its result before
        // it is finished in turn.
        while (top() != null) {
            top().finish();
            step();
        }
        // Destroyed without unbind callbacks, as when the task and its services are stopped
        // together.
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
        started.clear();
        connections.clear();
        binders.clear();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The activity intents the program sent to other apps (the system's installer, say), oldest first. */
    public List<Intent> outsideIntents() {
        // The live list: later intents show in it.
        return outside;
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls.getName()));
    }

    /** The screen's windows, bottom first: the top activity's, then those added over it. */
    public List<View> windows() {
        List<View> windows = new ArrayList<View>();
        // Every activity's decor view is in the window manager's list. Only the top one belongs on
        // the screen.
        Set<View> decors = new HashSet<View>();
        for (ActivityController<? extends Activity> c : activities) {
            decors.add(c.get().getWindow().getDecorView());
        }
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            // Windows that end() hid are left out.
            if (!decors.contains(v) && v.getVisibility() == View.VISIBLE) {
                windows.add(v);
            }
        }
        return windows;
    }

    /**
     * Presses and releases a key of the TV's remote: the focused window (the topmost focusable one,
     * a dialog over the activity, say) gets it, and a DPAD key that nothing takes moves the focus
     * as the view root does.
     */
    public void key(int code) throws Exception {
        View window = focusedWindow();
        if (window == null) {
            return;
        }
        // Without leaving touch mode, no view holds focus, and DPAD keys would find nothing to
        // move from.
        if (window.isInTouchMode()) {
            // a key leaves touch mode: the windows give focus to their first focusable view
            ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
            for (View w : windows()) {
                w.getViewRootImpl().touchModeChanged(false);
            }
            step();
        }
        long down = SystemClock.uptimeMillis();
        // 0 for keys other than the DPAD: those never move the focus here.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        try {
            // The focus moves only when no view took the DOWN.
            if (!window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0)) && direction != 0) {
                View focused = window.findFocus();
                View next = focused != null ? focused.focusSearch(direction) : null;
                if (next != null) {
                    next.requestFocus(direction);
                } else if (focused == null) {
                    window.requestFocus(direction);
                }
            }
            // The work the DOWN posted runs before the UP arrives.
            step();
            // The UP keeps the DOWN's down time, as one press.
            window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        } catch (Exit e) {
            // the key's code exited its process (step ends it)
        }
        step();
    }

    /**
     * Takes Bluetooth controllers on a loopback TCP port: each connection, once the program listens
     * (through {@link Bluetooth}), is a device connecting to its server socket, bytes both ways;
     * when the connection drops, the controller goes.
     */
    public ServerSocket bluetoothControllers() throws IOException {
        // Port 0 takes any free port. It listens on loopback only.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread("bluetooth controllers") {
            public void run() {
                try {
                    // Each connection gets the next address: n = 1 gives 00:11:22:33:44:01, and n
                    // = 256 wraps to :00.
                    for (int n = 1; ; n++) {
                        Socket tcp = server.accept();
                        BluetoothServerSocket listening;
                        // One connection per listen: the socket is taken and cleared, so the next
                        // connection waits for the program to listen again.
                        while ((listening = Bluetooth.listening) == null) {
                            Thread.sleep(20);
                        }
                        Bluetooth.listening = null;
                        BluetoothSocket socket = shadowOf(listening).deviceConnected(
                                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", n % 256)));
                        controller(tcp, shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
                    }
                } catch (Exception e) {
                    // the port is closed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void controller(final Socket tcp, final OutputStream feeder, final InputStream sink) {
        Thread in = new Thread("bluetooth controller in") {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream from = tcp.getInputStream();
                    int n;
                    // read returns -1 when the TCP side closes.
                    while ((n = from.read(buf)) > 0) {
                        feeder.write(buf, 0, n);
                        feeder.flush();
                    }
                } catch (IOException e) {
                    // dropped
                }
                try {
                    // Closing the feeder ends the program's input stream, so the controller is
                    // seen to go.
                    feeder.close();
                    tcp.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        };
        Thread out = new Thread("bluetooth controller out") {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    OutputStream to = tcp.getOutputStream();
                    // Runs until the in thread closes the socket.
                    while (!tcp.isClosed()) {
                        // a pipe's read fails once its last writer thread has ended, so only what is there is read
                        if (sink.available() > 0) {
                            to.write(buf, 0, sink.read(buf));
                        } else {
                            Thread.sleep(20);
                        }
                    }
                } catch (Exception e) {
                    // dropped
                }
            }
        };
        in.setDaemon(true);
        out.setDaemon(true);
        in.start();
        out.start();
    }

    /** The window that keys go to: the topmost focusable one (the notification overlay is not), or null. */
    private View focusedWindow() {
        View window = null;
        for (View w : windows()) {
            // A view without window layout params counts as focusable. Since windows() is bottom
            // first, the last match is the topmost.
            if (!(w.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                window = w;
            }
        }
        return window;
    }

    /** The text of the visible views on the screen, a line each, and the focused view's id. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            text(window, out);
        }
        View window = focusedWindow();
        View focus = window != null ? window.findFocus() : null;
        // A focused view without an id adds no line.
        if (focus != null && focus.getId() != View.NO_ID) {
            out.append("[focus: ").append(app.getResources().getResourceEntryName(focus.getId())).append("]\n");
        }
        return out.toString();
    }

    /** Draws the screen into a PNG file (real pixels under @GraphicsMode(NATIVE)). */
    public void screenshot(File png) throws Exception {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            Rect frame = new Rect();
            // A window without window params is placed as default params place it.
            WindowManager.LayoutParams lp = window.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) window.getLayoutParams() : new WindowManager.LayoutParams();
            // The window's frame on the display comes from its gravity and its x and y offsets.
            Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    private static void text(View v, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    // Activities: a single back stack, top last.

    private void startActivity(Intent intent, int requestCode) throws Exception {
        PackageManager pm = app.getPackageManager();
        // An explicit component is used as it is. An implicit intent is resolved by the package
        // manager.
        ResolveInfo resolved = intent.getComponent() == null ? pm.resolveActivity(intent, 0) : null;
        ComponentName cn = resolved != null
                ? new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name) : intent.getComponent();
        // An activity of another package is only recorded. An APK's view intent is also installed
        // here, unless installerWaits is set.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("AndroidSystem: no activity of the program for " + intent);
            outside.add(intent);
            if ("application/vnd.android.package-archive".equals(intent.getType()) && !installerWaits) {
                install(intent, requestCode);
            }
            return;
        }
        ActivityInfo info = pm.getActivityInfo(cn, 0);
        Activity caller = top();
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            // single holds when the launch mode is not standard, or when SINGLE_TOP or CLEAR_TOP
            // is set.
            boolean single = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
            // An existing instance is reused when it is the top, or when the mode is singleTask or
            // singleInstance, or when CLEAR_TOP is set. Those above it are finished, and it gets
            // the intent through onNewIntent.
            if (single && c.get().getClass().getName().equals(cn.getClassName())
                    && (c.get() == caller || info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                while (top() != c.get()) {
                    top().finish();
                    finish(activities.get(activities.size() - 1), false);
                }
                c.newIntent(intent);
                return;
            }
        }
        if (caller != null) {
            // The caller is paused before the new activity is created, as the platform does.
            activities.get(activities.size() - 1).pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent.setComponent(cn));
        activities.add(c);
        callers.put(c.get(), new Object[] {caller, requestCode});
        c.setup();
        // The caller, just below the new activity, stops only if it did not finish itself while
        // the new one started.
        if (caller != null && !caller.isFinishing()) {
            activities.get(activities.indexOf(c) - 1).stop();
        }
    }

    /**
     * The package installer: installs the package that the APK names (a stand-in APK's text is its
     * package name; the program's own package, updated, keeps running as it is) and answers its
     * caller RESULT_OK when started for a result.
     */
    private void install(Intent intent, int requestCode) throws Exception {
        // trim drops the file's trailing newline, so "com.seltatro.ruulaitv\n" names the package
        // "com.seltatro.ruulaitv".
        String name = new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath()), StandardCharsets.UTF_8).trim();
        System.out.println("installer: installs " + name + " from " + intent.getData());
        try {
            // An installed package is left as it is, so the running program is not replaced.
            app.getPackageManager().getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        if (requestCode >= 0) {
            // The result goes to the top activity, the one that started the installer.
            ActivityController<? extends Activity> caller = activities.get(activities.size() - 1);
            caller.pause();
            shadowOf(caller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            caller.resume();
        }
    }

    /** Destroys a finished activity; one whose process was ended (killed) gets no callbacks. */
    private void finish(ActivityController<? extends Activity> c, boolean killed) {
        boolean wasTop = c.get() == top();
        activities.remove(c);
        // Removed with the activity, so a finished activity's entry does not linger.
        Object[] request = callers.remove(c.get());
        if (wasTop) {
            if (!killed) {
                // A killed activity gets no callbacks, but the one below still restarts and
                // resumes.
                c.pause();
            }
            if (top() != null) {
                ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
                below.restart();
                // A result is delivered only to the activity that started this one, and only for a
                // request code ≥ 0.
                if (request[0] == below.get() && (Integer) request[1] >= 0) {
                    ShadowActivity result = shadowOf(c.get());
                    shadowOf(below.get()).callOnActivityResult((Integer) request[1], result.getResultCode(), result.getResultIntent());
                }
                below.resume();
            }
        }
        if (!killed) {
            c.stop().destroy();
        }
    }

    // Processes: each component runs in its manifest process; System.exit ends the caller's.

    /**
     * The program's code calls System.exit: the process of the topmost component on the calling
     * stack ends (in step). The caller goes no further: a binder call from another process's
     * component gets DeadObjectException, other code an {@link Exit} that step() stops. An exit
     * that no component of the program calls (the test JVM's own) goes on.
     */
    private void exit(int status) {
        String process = null;
        boolean called = false;
        // The first frame of a known class gives the process. A later frame of another process
        // means the exit was reached through a cross-process call. "Foo$1" counts as "Foo".
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String p = processes.get(frame.getClassName().replaceFirst("\\$.*", ""));
            if (process == null) {
                process = p;
            } else if (p != null && !p.equals(process)) {
                called = true;
                break;
            }
        }
        // No component of the program is on the stack, so returning lets the exit go on.
        if (process == null) {
            return;
        }
        System.out.println("AndroidSystem: process " + process + " exits (" + status + ")");
        exited.add(process);
        if (called) {
            // DeadObjectException is checked, so it is thrown through checkExit, which declares
            // none.
            AndroidSystem.<RuntimeException>raise(new DeadObjectException());
        }
        // A SecurityException: System.exit throws it to its caller instead of returning.
        throw new Exit();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    /** The process's code stops here, as System.exit does not return. */
    private static final class Exit extends SecurityException {
    }

    private String process(Context client) {
        // Context wrappers are unwrapped to the activity or service beneath. Any other context
        // counts as the application's process.
        while (client instanceof ContextWrapper && !(client instanceof Activity || client instanceof Service)) {
            client = ((ContextWrapper) client).getBaseContext();
        }
        String p = client instanceof Activity || client instanceof Service ? processes.get(client.getClass().getName()) : null;
        return p != null ? p : app.getApplicationInfo().processName;
    }

    /**
     * Ends a process as the system does when it dies: its activities leave the back stack and its
     * services and bindings go, without their callbacks; clients elsewhere of its services are
     * disconnected. The program's own process ends the run.
     */
    private void end(String process) {
        // Ending the program's own process only ends the run. step() and runUntil() stop at once.
        if (process.equals(app.getApplicationInfo().processName)) {
            over = true;
            return;
        }
        Set<View> gone = new HashSet<View>();
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
            if (process.equals(processes.get(c.get().getClass().getName()))) {
                gone.add(c.get().getWindow().getDecorView());
                finish(c, true);
            }
        }
        // its windows leave the screen too: its activities' and those its activities and services added
        // (dialogs); they are hidden, not removed, as what it queued before it ended (a dialog's dismiss) still runs here
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View window : new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())) {
            // Windows whose context belongs to the ended process, such as its dialogs, are hidden
            // as well.
            if (gone.contains(window) || process.equals(process(window.getContext()))) {
                window.setVisibility(View.GONE);
            }
        }
        // A binding to a service in the ended process is dropped, and its client is told only if
        // that client still lives. A binding whose client died is unbound, so its service may be
        // destroyed.
        for (Map.Entry<ServiceConnection, Intent> bound : connections.entrySet()) {
            ComponentName cn = bound.getValue().getComponent();
            boolean client = process.equals(process(clients.get(bound.getKey())));
            if (process.equals(processes.get(cn.getClassName()))) {
                connections.remove(bound.getKey());
                clients.remove(bound.getKey());
                binders.remove(new Intent.FilterComparison(bound.getValue()));
                if (!client) {
                    bound.getKey().onServiceDisconnected(cn);
                }
            } else if (client) {
                unbindService(bound.getKey());
            }
        }
        // Removed without onDestroy, as in a killed process.
        for (String name : new ArrayList<String>(services.keySet())) {
            if (process.equals(processes.get(name))) {
                services.remove(name);
                started.remove(name);
            }
        }
    }

    // Services: one instance per class, made on first start or bind.

    private Service service(ComponentName cn) throws Exception {
        Service s = services.get(cn.getClassName());
        if (s == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            s = Robolectric.buildService(cls).create().get();
            services.put(cn.getClassName(), s);
        }
        return s;
    }

    private ComponentName resolve(Intent intent) {
        // From target SDK 21 the platform refuses implicit service intents. This throws the same
        // exception.
        if (intent.getComponent() == null && intent.getPackage() == null && app.getApplicationInfo().targetSdkVersion >= 21) {
            throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
        }
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void destroyIfUnused(String name) {
        // Any binding keeps the service.
        for (Intent bound : connections.values()) {
            if (bound.getComponent().getClassName().equals(name)) {
                return;
            }
        }
        // Being started keeps the service too.
        if (!started.contains(name) && services.containsKey(name)) {
            services.remove(name).onDestroy();
        }
    }

    private ComponentName startService(final Intent intent) {
        final ComponentName cn = resolve(intent);
        if (cn != null) {
            // Posted, so onStartCommand runs on the main thread after the caller returns, as on
            // the platform.
            main.post(new Runnable() {
                public void run() {
                    try {
                        started.add(cn.getClassName());
                        service(cn).onStartCommand(intent, 0, ++startId);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return cn;
    }

    private boolean stopService(Intent intent) {
        final ComponentName cn = resolve(intent);
        if (cn != null) {
            main.post(new Runnable() {
                public void run() {
                    started.remove(cn.getClassName());
                    destroyIfUnused(cn.getClassName());
                }
            });
        }
        return cn != null;
    }

    private boolean bindService(Intent intent, final ServiceConnection connection, final int flags, Context client) {
        final ComponentName cn = resolve(intent);
        if (cn == null) {
            return false;
        }
        final Intent bound = new Intent(intent).setComponent(cn);
        // Recorded at once, so an unbind before the posted bind runs makes the bind stale.
        connections.put(connection, bound);
        clients.put(connection, client);
        main.post(new Runnable() {
            public void run() {
                try {
                    // Stale: the connection was unbound or rebound since. Without
                    // BIND_AUTO_CREATE, no service is created for the bind.
                    if (connections.get(connection) != bound
                            || (!services.containsKey(cn.getClassName()) && (flags & Context.BIND_AUTO_CREATE) == 0)) {
                        return;
                    }
                    Intent.FilterComparison key = new Intent.FilterComparison(bound);
                    // onBind runs only for the first bind of an intent. Later binds reuse its
                    // answer, null included.
                    if (!binders.containsKey(key)) {
                        binders.put(key, service(cn).onBind(bound));
                    }
                    if (binders.get(key) != null) {
                        connection.onServiceConnected(cn, binders.get(key));
                    } else {
                        connection.onNullBinding(cn);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return true;
    }

    private void unbindService(ServiceConnection connection) {
        final Intent bound = connections.remove(connection);
        clients.remove(connection);
        // As Context.unbindService does for a connection it does not know.
        if (bound == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        } else {
            main.post(new Runnable() {
                public void run() {
                    Intent.FilterComparison key = new Intent.FilterComparison(bound);
                    boolean stillBound = false;
                    for (Intent other : connections.values()) {
                        stillBound |= key.equals(new Intent.FilterComparison(other));
                    }
                    // onUnbind follows only when the last binding of that intent goes, and only if
                    // onBind returned a binder.
                    if (!stillBound && binders.remove(key) != null) {
                        services.get(bound.getComponent().getClassName()).onUnbind(bound);
                    }
                    destroyIfUnused(bound.getComponent().getClassName());
                }
            });
        }
    }

    /** Hands the program's service calls to the system of the running test. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Robolectric's own record of started services is kept as well.
            super.startService(service);
            return get().startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            super.stopService(service);
            return get().stopService(service);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // The outer context is the activity or service that bound, whose process end() needs.
            // The ContextImpl is not.
            return get().bindService(service, conn, flags, (Context) ReflectionHelpers.callInstanceMethod(context, "getOuterContext"));
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection conn) {
            get().unbindService(conn);
        }
    }

    /** Robolectric's Bluetooth adapter, keeping the server socket the program listens on. */
    @Implements(BluetoothAdapter.class)
    public static class Bluetooth extends ShadowBluetoothAdapter {
        /**
         * The latest server socket the program listens on. The controllers' accept thread takes
         * it.
         */
        public static volatile BluetoothServerSocket listening;
        /**
         * The service record id of the latest listen.
         */
        public static volatile UUID uuid;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID id) throws IOException {
            uuid = id;
            return listening = super.listenUsingRfcommWithServiceRecord(name, id);
        }
    }

    /** The device's audio output as a TV has one (AudioManager's output sample rate and buffer frames). */
    @Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
    public static class Audio extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            // A rate of 48000 Hz with buffers of 256 frames.
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 256;
        }
    }

    /** The folder a StatFs is made for reports its real sizes. */
    @Implements(StatFs.class)
    public static class Storage extends ShadowStatFs {
        private File folder;

        @Implementation
        @Override
        protected void restat(String path) {
            super.restat(path);
            // Sizes are those of the folder last stat'ed.
            folder = new File(path);
        }

        @Implementation
        @Override
        protected long getTotalBytes() {
            return folder.getTotalSpace();
        }

        @Implementation
        @Override
        protected long getFreeBytes() {
            return folder.getFreeSpace();
        }

        @Implementation
        @Override
        protected long getAvailableBytes() {
            // Usable space: what an application may write, below the free space.
            return folder.getUsableSpace();
        }
    }

    /**
     * The framework's VideoView playing its path through a framework MediaPlayer (whose sources
     * the system gives a length), so that the VideoView's prepared, info, completion and error
     * listeners get the player's events; a seek before it is prepared applies once it is.
     */
    @Implements(VideoView.class)
    public static class Video extends ShadowVideoView {
        private MediaPlayer player;
        private boolean prepared;
        /**
         * 0 means no seek is waiting.
         */
        private int seekWhenPrepared;
        private MediaPlayer.OnInfoListener infoListener;

        @Implementation
        protected void setOnInfoListener(MediaPlayer.OnInfoListener l) {
            infoListener = l;
        }

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            // The old player is released first, so its events no longer reach this view.
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (getOnPreparedListener() != null) {
                        getOnPreparedListener().onPrepared(mp);
                    }
                    // Applies the seek made before preparation ended.
                    if (seekWhenPrepared > 0) {
                        mp.seekTo(seekWhenPrepared);
                    }
                    // start() was called before the player was ready, so playback begins now.
                    if (isPlaying()) {
                        mp.start();
                    }
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Returns false when the program set no info listener.
                    return infoListener != null && infoListener.onInfo(mp, what, extra);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (getOnCompletionListener() != null) {
                        getOnCompletionListener().onCompletion(mp);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Unhandled counts as handled, so the player does not go on to report
                    // completion after an error.
                    return getOnErrorListener() == null || getOnErrorListener().onError(mp, what, extra);
                }
            });
            try {
                player.setDataSource(path);
                player.prepareAsync();
            } catch (Exception e) {
                // A source that cannot be set is reported as MEDIA_ERROR_UNKNOWN.
                if (getOnErrorListener() != null) {
                    getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Before preparation ends, only the shadow records the start. onPrepared starts the
            // player.
            if (prepared) {
                player.start();
            }
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            release();
        }

        @Implementation
        @Override
        protected void seekTo(int msec) {
            super.seekTo(msec);
            if (prepared) {
                player.seekTo(msec);
            }
            // Kept only while unprepared. A prepared player has already sought.
            seekWhenPrepared = prepared ? 0 : msec;
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : super.getCurrentPosition();
        }

        private void release() {
            if (player != null) {
                player.release();
                player = null;
            }
            prepared = false;
            seekWhenPrepared = 0;
        }
    }
}
