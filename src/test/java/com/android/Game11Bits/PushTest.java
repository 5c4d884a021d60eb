package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.landevel.anomalydefenders.GCMIntentService;
import com.landevel.anomalydefenders.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push registration, the token sent to the push server, messages and the alert. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The HTTP server's thread writes to the list while the test thread reads it, hence a
     * thread-safe list; tests wait on it with Host.await.
     */
    final List<String> tokens = new CopyOnWriteArrayList<String>();
    HttpServer pushServer;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // The code's push server name resolves to this machine (src/test/resources/hosts).
        pushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Only the query string is kept, e.g. "token1=...&token2=...&x=3&gtag=ad&gver=0", which
        // the tests compare with expectedQuery.
        pushServer.createContext("/xray/DeviceHandlerServlet", exchange -> {
            tokens.add(exchange.getRequestURI().getQuery());
            // A length of -1 sends the 200 answer with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        pushServer.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        pushServer.stop(0);
    }

    /**
     * token2 is the MD5 of the upper-cased id plus "YOUR_TOKEN_SALT". BigInteger(1, ...) reads the
     * digest as a positive number, and %032X prints it as 32 upper-case hex digits with leading
     * zeros kept, so a digest starting with byte 0x0A still gives 32 digits.
     */
    static String expectedQuery(String id) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((id.toUpperCase() + "YOUR_TOKEN_SALT").getBytes());
        return "token1=" + id + "&token2=" + String.format("%032X", new BigInteger(1, md5)) + "&x=3&gtag=ad&gver=0";
    }

    @Test
    public void mainRegistersAndTheNewIdReachesThePushServer() throws Exception {
        // Setup leaves a REGISTRATION service start behind. Running it stores a new random id, and
        // the token then reaches the server off the test thread, hence the wait.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.runStartedServices();
        Host.await(() -> !tokens.isEmpty());
        String id = GCMRegistrar.getRegistrationId(Host.app());
        assertFalse(id.isEmpty());
        assertEquals(expectedQuery(id), tokens.get(0));
    }

    @Test
    public void aStoredIdIsSentAtOnce() throws Exception {
        // With regId already stored, the app sends it without registering, so no service start is
        // left.
        Host.app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "stored-id").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> !tokens.isEmpty());
        assertEquals(expectedQuery("stored-id"), tokens.get(0));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void withoutGcmsPackageGcmIsOffAndTheAppStillStarts() throws Exception {
        // Without com.google.android.gsf, GCMRegistrar.checkDevice throws; the app still starts no
        // service and goes on to LoaderActivity.
        shadowOf(Host.app().getPackageManager()).removePackage("com.google.android.gsf");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(LoaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs a pushed message through the app's GCMIntentService; returns its notification or null. */
    static Notification push(String... extras) {
        // Only create runs, so onMessage is called directly, with the service as its own context.
        GCMIntentService11BitBase service = Robolectric.buildService(GCMIntentService.class).create().get();
        Bundle data = new Bundle();
        // Extras come as name, value pairs: push("text", "Hello") puts text=Hello; an odd count
        // runs past the array at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2)
            data.putString(extras[i], extras[i + 1]);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means posted holds only what this message produced, and the first of
        // those is returned.
        manager.cancelAll();
        service.onMessage(service, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    static Intent opens(Notification notification) {
        // The test takes the last saved intent of the notification's PendingIntent as the one a
        // tap opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void messagesMakeNotificationsOrPendingAlerts() {
        // A message without text posts nothing and leaves no alert pending.
        assertNull(push("market", "x"));
        assertFalse(GCMIntentService11BitBase.alertPending);

        // Plain text gives a notification titled "Game" with the app icon, opening MainActivity.
        Notification plain = push("text", "Hello");
        assertEquals("Game", shadowOf(plain).getContentTitle());
        assertEquals("Hello", shadowOf(plain).getContentText());
        assertEquals(R.drawable.icon, plain.icon);
        assertEquals(MainActivity.class.getName(), opens(plain).getComponent().getClassName());

        assertEquals("market://details?id=x", opens(push("text", "New", "market", "details?id=x")).getDataString());
        assertEquals("http://example.com/news", opens(push("text", "News", "url", "example.com/news")).getDataString());

        assertNull(push("text", "Alert", "alert", "1", "url", "https://example.com"));
        assertTrue(GCMIntentService11BitBase.alertPending);
        assertEquals("Alert", GCMIntentService11BitBase.alertText);
        assertEquals("https://example.com", GCMIntentService11BitBase.alertUrl);

        // With bar=1 as well, the message both posts a notification and stays pending as an alert,
        // and with no url alertUrl is the empty string.
        assertEquals("Both", shadowOf(push("text", "Both", "alert", "1", "bar", "1")).getContentText());
        assertTrue(GCMIntentService11BitBase.alertPending);
        assertEquals("", GCMIntentService11BitBase.alertUrl);
    }

    @Test
    public void theAlertShowsOnResumeAndOkOpensItsUrlWhileCancelGoesOn() throws Exception {
        // The alert is pending before MainActivity starts; after setup the dialog shows its text,
        // and the notification that bar=1 posted has been cleared.
        push("text", "Visit", "alert", "1", "bar", "1", "url", "example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Visit", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("http://example.com", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(GCMIntentService11BitBase.alertPending);

        // A later alert with no url: Cancel lets MainActivity go on to LoaderActivity as on a
        // normal start.
        push("text", "Later", "alert", "1");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(LoaderActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
