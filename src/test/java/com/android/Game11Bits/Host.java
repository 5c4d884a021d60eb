/*
 * Stands in for the device and system around the app under Robolectric. device() resets the app's
 * static state and installs the account, GCM package and billing binding, and game() then starts
 * the activities. Tests observe the Java side through the shadow log, where calls into the engine
 * appear under the tag GameLib. They move time by running the main looper with idle() or await().
 * The other helpers build an OBB zip, serve it over HTTP, drive surface callbacks, read private
 * fields and run services the app started.
 */
package com.android.Game11Bits;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;


import com.android.vending.billing.MarketBillingService;
import com.landevel.anomalydefenders.GCMIntentService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part under Robolectric: the device, the servers on this machine and the system. */
final class Host {
    /**
     * Player one's Google account, added to the device by device().
     */
    static final String ACCOUNT = "player.one@example.com";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with a Google account, GCM's package and the billing service, playing any movie. */
    static void device() throws Exception {
        // Static fields keep their values from one test to the next, so they are reset before the
        // account and services are added.
        freshApp();
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
        // Installs GCM's package so a package-manager lookup for it succeeds.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app().getPackageManager()).installPackage(gsf);
        // Binding the billing intent connects to this in-process MarketBillingService.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app()));
        // Every data source is reported as playable, with a 1000 ms duration and no preparation
        // delay, so a movie ends after 1 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The app's static state as a new process has it. */
    static void freshApp() throws Exception {
        // The fields reset with set() are found by name through reflection, so renaming one breaks
        // this reset only at run time.
        BaseActivity.state = BaseActivityState.None;
        set(BaseActivity.class, "QuitRequest", false);
        for (String flag : new String[] { "surfaceCreated", "initialized", "focus" })
            set(GLMainView.class, flag, false);
        set(BillingService.class, "mService", null);
        GCMIntentService11BitBase.alertPending = false;
        GCMIntentService11BitBase.alertText = "";
        GCMIntentService11BitBase.alertUrl = "";
        GCMIntentService11BitBase.notificationId = -1;
        GLHelper.eventName = null;
        GLHelper.eventInfo = null;
        GLHelper.sIsBenchmarkChecked = false;
    }

    /**
     * Works only on static fields, since the value is set with a null receiver. It throws
     * NoSuchFieldException unless owner itself declares the name.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A field that the object's class or one of its superclasses declares. */
    static Object get(Object owner, String name) throws Exception {
        // Walks from the runtime class upward, so a subclass field hides a superclass field of the
        // same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field field : c.getDeclaredFields())
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field.get(owner);
                }
        throw new NoSuchFieldException(name);
    }

    /** An OBB: a zip whose movies are stored, as MediaPlayer plays them in place. */
    static byte[] obb(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                // Each movie's bytes are the text "placeholder movie " plus its name, e.g. 27
                // bytes for Start.mp4.
                byte[] movie = ("placeholder movie " + name).getBytes();
                ZipEntry entry = new ZipEntry(name);
                // A stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // throws. Each local header is then 30 bytes plus the name, with the data right
                // after, which MoviesTest's offsets rely on.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(movie.length);
                CRC32 crc = new CRC32();
                crc.update(movie);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(movie);
            }
        }
        return bytes.toByteArray();
    }

    /** The download server at server_url (http://localhost:18080/) serving the OBB. */
    static HttpServer downloadServer(byte[] obb) throws Exception {
        // Uses the fixed port 18080 on loopback, so only one server can run at a time; backlog 0
        // takes the system default, and the caller must stop the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // Every path gets the whole OBB with its exact length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, obb.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(obb);
            }
        });
        server.start();
        return server;
    }

    /**
     * Counts exact matches among the engine calls, so "onRoomConnected(true)" never counts
     * "onRoomConnected(false)".
     */
    static int count(String call) {
        int n = 0;
        for (String c : engine())
            if (c.equals(call))
                n++;
        return n;
    }

    static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, with its clock, until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, while each round moves the looper clock 100 ms; the 10 ms
        // sleep gives background threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** What the Java side handed the engine stand-in, one call a line. */
    static List<String> engine() {
        // Builds a new list on each call, in log order.
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameLib"))
            calls.add(item.msg);
        return calls;
    }

    /**
     * True if any message under the tag contains the text.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** Gives a surface its size through its holder's callbacks, as the window does. */
    static void surface(SurfaceView view, int width, int height) {
        SurfaceHolder holder = view.getHolder();
        // The list is copied because a callback may add or remove callbacks while it runs; each
        // callback gets created and then changed before the next one is called.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    static void destroySurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceDestroyed(view.getHolder());
    }

    /** The game as the app reaches it: MainActivity first (it loads the engine), then GameActivity. */
    static org.robolectric.android.controller.ActivityController<GameActivity> game() {
        // MainActivity is built only for its start-up effects and is left running.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The view the activity shows. */
    static View content(Activity activity) {
        // Returns the first child of the content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the services that the app started, as the system does. */
    static void runStartedServices() throws InterruptedException {
        // Drains the queue of started services. An intent without a component is matched by its
        // string, which names neither service, so it is dropped, as is any other service.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
            String name = intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName();
            if (name.equals(GCMIntentService.class.getName()))
                Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
            else if (name.equals(BillingService.class.getName()))
                Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
        }
    }
}
