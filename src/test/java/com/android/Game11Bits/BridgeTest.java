package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Build;

import com.landevel.anomalydefenders.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Analytics, HTTP, and the device and app facts, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Copy-on-write because the server's handler thread adds entries while the test thread reads
     * them.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    HttpServer server;
    GameActivity game;

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        // Stores one entry per request in arrival order, so requests.get(0) is the first request.
        // It replies 200 with no body (-1) and closes, so the client's call can finish.
        server.createContext("/report", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static boolean analytics(String text) {
        return Host.logged("Apsalar", text);
    }

    @Test
    public void analyticsEventsSingleWithAParameterAndPreparedJson() {
        GLHelper.AnalyticsEvent("start");
        GLHelper.AnalyticsEvent("level", "3");
        assertTrue(analytics("event start []"));
        assertTrue(analytics("event level [3]"));

        // Added before any event is prepared, so this parameter must not show up in the JSON
        // below.
        GLHelper.AddIntParamToAnalyticsEvent("ignored", 1);
        assertTrue(GLHelper.PrepareAnalyticsEvent("buy"));
        // A second prepare is refused while "buy" is still open, so the parameters that follow go
        // to "buy".
        assertFalse(GLHelper.PrepareAnalyticsEvent("other"));
        GLHelper.AddIntParamToAnalyticsEvent("coins", 5);
        GLHelper.AddFloatParamToAnalyticsEvent("ratio", 0.5f);
        GLHelper.AddStrParamToAnalyticsEvent("item", "gold");
        GLHelper.SubmitAnalyticsEvent();
        // Parameters keep the order in which they were added, and their int, float and string
        // types carry into the JSON.
        assertTrue(analytics("eventJSON buy {\"coins\":5,\"ratio\":0.5,\"item\":\"gold\"}"));

        // A submit with nothing prepared must still leave the state free for a new prepare.
        GLHelper.SubmitAnalyticsEvent();
        assertTrue(GLHelper.PrepareAnalyticsEvent("next"));
    }

    static String md5(String text) throws Exception {
        // Returns uppercase hex padded to 32 digits. BigInteger with signum 1 reads the 16 digest
        // bytes as unsigned, and %032X puts back the leading zeros it would drop.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void httpPostCarriesTheBodyAndItsCheckValueAndARefusedConnectionIsFalse() throws Exception {
        String body = "{\"score\":10}";
        assertTrue(GLHelper.sendHttpRequest(body, "http://localhost:18081/report"));
        // The query holds x, which is the MD5 of the body followed by the fixed suffix, then
        // uue=1. The body is posted unchanged.
        assertEquals("POST x=" + md5(body + "ValidationString") + "&uue=1 " + body, requests.get(0));
        // Nothing listens on 18082, so the refused connection must return false rather than throw.
        assertFalse(GLHelper.sendHttpRequest(body, "http://localhost:18082/report"));
    }

    @Test
    public void userDataIsAddedOnlyInABenchmarkBuildWithASignedInAccount() throws Exception {
        // Both conditions are needed. With neither benchmark flag set, and then with both set but
        // no account signed in, nothing is sent.
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("{}", "http://localhost:18081/report"));
        GLHelper.sIsBenchmarkChecked = true;
        GLHelper.sIsBenchmarkBuild = true;
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("{}", "http://localhost:18081/report"));

        GLHelperGoogle.googleServicesSignIn();
        // Runs queued work so the sign-in's connection callback has run before the next calls.
        Host.idle();
        // After sign-in, a body that already has stringValues and a body that is not JSON are both
        // refused before any request goes out.
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("{\"stringValues\":1}", "http://localhost:18081/report"));
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("not json", "http://localhost:18081/report"));
        assertTrue(requests.isEmpty());
        assertTrue(GLHelperGoogle.sendHttpRequestWithUserData("{\"a\":1}", "http://localhost:18081/report"));
        // The user data is added as a stringValues object after the existing keys, and the body
        // ends with a newline. The check value is taken over exactly this text.
        String body = "{\"a\":1,\"stringValues\":{\"email\":\"" + Host.ACCOUNT + "\",\"name\":\"player.one\"}}\n";
        assertEquals("POST x=" + md5(body + "ValidationString") + "&uue=1 " + body, requests.get(0));

        // Sending fails with no client, and also with a client but no plus reference. Putting the
        // activity's client back on the next line means only the second cause is tested.
        GLHelperGoogle.setGoogleApiClient(null);
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("{}", "http://localhost:18081/report"));
        GLHelperGoogle.setGoogleApiClient(game.getApiClient());
        GLHelperGoogle.setGooglePlus(null);
        assertFalse(GLHelperGoogle.sendHttpRequestWithUserData("{}", "http://localhost:18081/report"));
        assertEquals(1, requests.size());
    }

    @Test
    public void deviceFacts() {
        // RunsOnKindle depends on the model: the first model passes and the second does not, with
        // the same manufacturer.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        assertEquals("Amazon / KFTT", GLHelper.GetDeviceString());
        assertTrue(GLHelper.RunsOnKindle());
        ShadowBuild.setModel("Kindle Fire HD");
        assertFalse(GLHelper.RunsOnKindle());
        assertEquals(Build.VERSION.RELEASE, GLHelper.GetOSVersionString());
        assertEquals("en", GLHelper.GetSystemLanguage());
        assertFalse(GLHelper.IsJoystickPresent());
        assertEquals(game.getResources().getDisplayMetrics().xdpi, GLHelper.GetScreenXDensity(), 0);
        assertEquals(game.getResources().getDisplayMetrics().ydpi, GLHelper.GetScreenYDensity(), 0);
        // maxMemory is compared in megabytes, that is bytes divided by 1024 * 1024.
        assertEquals(Runtime.getRuntime().maxMemory() / (1024f * 1024f), GLHelper.getMaxMemory(), 0.01);
        assertTrue(GLHelper.getFreeMemory() <= GLHelper.getAllocatedMemory());

        // With no settings activity installed, availability follows the manufacturer only. For HTC
        // it is true, and StartHtcSoundEnhancer opens the general settings page.
        assertFalse(GLHelper.IsHtcDevice());
        assertFalse(GLHelper.IsHtcSoundEnhancerAvailable());
        ShadowBuild.setManufacturer("HTC");
        assertTrue(GLHelper.IsHtcDevice());
        assertTrue(GLHelper.IsHtcSoundEnhancerAvailable());
        GLHelper.StartHtcSoundEnhancer();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        // Once the package manager has an activity for the enhancer's action, availability holds
        // for another manufacturer too, and StartHtcSoundEnhancer sends that action instead.
        ComponentName enhancer = new ComponentName("com.htc", "SoundEnhancer");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(enhancer);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(enhancer, new IntentFilter("com.htc.HtcSoundEnhancerSetting.ShowSettingPage"));
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(GLHelper.IsHtcSoundEnhancerAvailable());
        GLHelper.StartHtcSoundEnhancer();
        assertEquals("com.htc.HtcSoundEnhancerSetting.ShowSettingPage", shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void appFactsResourcesAndAssets() throws Exception {
        assertEquals("com.landevel.anomalydefenders", GLHelper.getAppPackageName());
        assertEquals(1, GLHelper.getAppVersionCode());
        assertFalse(GLHelper.isBenchmarkBuild());
        GLHelper.openUrl("http://example.com/help");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/help", browser.getDataString());

        // The one-argument form and the form with type "string" resolve the same name; a missing
        // name gives null.
        assertEquals("Game", GLHelper.getStringResource(game, "product_name"));
        assertEquals("http://localhost:18080/", GLHelper.getStringResource(game, "server_url", "string"));
        assertNull(GLHelper.getStringResource(game, "missing"));
        // getIntResource returns 0 for a missing name, and also for a name that exists only as a
        // string.
        assertEquals(R.drawable.icon, GLHelper.getIntResource(game, "icon", "drawable", true));
        assertEquals(0, GLHelper.getIntResource(game, "missing", "drawable", true));
        assertEquals(0, GLHelper.getIntResource(game, "product_name"));
        assertEquals(0, GLHelper.getIntResource(game, "missing"));

        // A packed asset that exists has a positive offset, and a missing one gives 0.
        assertTrue(GLHelper.GetResourceOffset("Intro.mp4") > 0);
        assertEquals(0, GLHelper.GetResourceOffset("Missing.mp4"));

        game.getApplication().onLowMemory();
        assertTrue(Host.logged("BaseApplication", "BaseApplication::onLowMemory"));
    }
}
