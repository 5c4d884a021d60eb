/*
 * Drives the purchase bridge GLHelper, and the Amazon, Samsung and ChinaMobile delegates, against
 * billing that never completes a payment, then checks what reaches the engine's validation queue.
 * setUp brings up a device and a GameActivity and drains the main looper, so the Google Play side
 * has already answered its first requests before a test starts. Tests call the bridge or a
 * delegate. Host.idle runs work posted to the main looper, and Host.runStartedServices runs
 * services the app asked for. The tests then read the engine's recorded calls; queued matches one
 * addItemToInAppValidationQueue call by its exact text.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;

import mm.purchasesdk.OnPurchaseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The purchase bridge and the store delegates. The stores answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Recreated by setUp for every test; buyPageItem reads its shadow's intent-sender requests and
     * started activities.
     */
    GameActivity game;

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game().get();
        Host.idle();
    }

    /**
     * Builds the text the engine records, e.g. queued("gold", "gold", false) looks for
     * "addItemToInAppValidationQueue(gold, gold, false)"; the boolean prints as true or false.
     */
    static boolean queued(String product, String id, boolean purchased) {
        return Host.engine().contains("addItemToInAppValidationQueue(" + product + ", " + id + ", " + purchased + ")");
    }

    /** The last value that a tag logged after the given text. */
    static String loggedAfter(String tag, String text) {
        // found is overwritten on each match, so the latest message wins, and it stays null when
        // no message of the tag contains text; e.g. "Transaction ID:abc" with text "Transaction
        // ID:" gives "abc".
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                found = item.msg.substring(item.msg.indexOf(text) + text.length());
        return found;
    }

    /** The item of the last buy page that the game showed, as the Market's page reads it. */
    String buyPageItem() throws Exception {
        // Fires the buy page PendingIntent that the game last started for a result;
        // MarketBillingService wraps a com.android.vending.billing.PURCHASE intent carrying
        // ITEM_ID, so the next started activity is that intent.
        shadowOf(game).getLastIntentSenderRequest().intentSender.sendIntent(game, 0, null, null, null);
        return shadowOf(game).getNextStartedActivity().getStringExtra("ITEM_ID");
    }

    @Test
    public void googlePlayShowsTheBuyPageAndTheUnpaidAnswerReachesTheEngine() throws Exception {
        // Nothing is called here: the billing-support check and its RESULT_OK answer, which
        // MarketBillingService gives to CHECK_BILLING_SUPPORTED, already happened during setUp.
        assertTrue(Host.logged("GooglePlayPurchaseDelegate", "Billing supported"));
        assertTrue(GLHelper.areInAppPurchasesAvailable());
        assertTrue(GLHelper.isProductInfoReady());
        assertNull(GLHelper.getProductPrice("gold"));
        assertEquals("$", GLHelper.getDefaultCurrency());

        // The request gets a buy page and then a RESULT_USER_CANCELED broadcast for its request
        // id; idle delivers that broadcast to BillingReceiver, and running the started service
        // turns it into an unpaid entry whose id is the product name itself.
        assertTrue(GLHelper.requestPurchase("gold"));
        assertEquals("gold", buyPageItem());
        Host.idle();
        assertTrue(Host.logged("BillingReceiver", "com.android.vending.billing.RESPONSE_CODE"));
        Host.runStartedServices();
        assertTrue(queued("gold", "gold", false));
        // A canceled purchase does not block the next one, which gets its own buy page.
        assertTrue(GLHelper.requestPurchase("gems"));
        assertEquals("gems", buyPageItem());

        // Both go out as ordinary billing requests, which MarketBillingService answers with
        // RESULT_OK; the service logs each answer.
        GLHelper.restoreTransactions();
        GLHelper.confirmPurchase("notification-1");
        assertTrue(Host.logged("BillingService", "restoreTransactions received RESULT_OK"));
        assertTrue(Host.logged("BillingService", "confirmNotifications received RESULT_OK"));
    }

    @Test
    public void aRequestWhileUnboundBindsAndRunsOnceConnected() throws Exception {
        // With mService cleared the service looks unbound: the request is still accepted, but no
        // buy page appears until idle lets the bind finish and the held request run.
        Host.set(BillingService.class, "mService", null);
        assertTrue(GLHelper.requestPurchase("gems"));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        Host.idle();
        assertNotNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void withoutADelegateTheBridgeAnswersNothing() {
        // With no delegate, each bridge call that returns a value gives false or null, and none of
        // the void calls puts anything on the engine's queue.
        GLHelper.setInAppDelegate(null);
        assertFalse(GLHelper.requestPurchase("gold"));
        assertNull(GLHelper.getProductPrice("gold"));
        assertNull(GLHelper.getDefaultCurrency());
        assertFalse(GLHelper.isProductInfoReady());
        assertFalse(GLHelper.areInAppPurchasesAvailable());
        GLHelper.downloadProductInfo(new String[] { "gold" });
        GLHelper.restoreTransactions();
        GLHelper.confirmPurchase("gold");
        assertFalse(Host.engine().stream().anyMatch(c -> c.startsWith("addItemToInAppValidationQueue")));
    }

    @Test
    public void billingServiceCommandsAndTheirRules() throws Exception {
        // Built directly rather than started by the system, so handleCommand is called by hand
        // with start ids 1, 3 and 4.
        BillingService service = new BillingService();
        service.setContext(game);
        // The action has a com.example.subscriptions prefix, yet the log checked next shows
        // confirmNotifications still ran on a service prepared only by setContext.
        service.handleCommand(new Intent("com.example.subscriptions.CONFIRM_NOTIFICATION").putExtra("notification_id", new String[] { "n1" }), 1);
        assertTrue(Host.logged("BillingService", "confirmNotifications received RESULT_OK"));
        ArrayList<Bundle> requests = new ArrayList<Bundle>();
        // The subclass records every request bundle and still returns the normal answers, so the
        // test can read what BillingService sent.
        Host.set(BillingService.class, "mService", new MarketBillingService(game) {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                requests.add(request);
                return super.sendBillingRequest(request);
            }
        });
        // Addressed to the app's own package; idle delivers it to the receiver, which starts
        // BillingService, and the request reaches the recording service only after
        // runStartedServices.
        game.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(game.getPackageName()).putExtra("notification_id", "n2"));
        Host.idle();
        Host.runStartedServices();
        assertEquals("GET_PURCHASE_INFORMATION", requests.get(0).getString("BILLING_REQUEST"));
        assertEquals(Arrays.asList("n2"), Arrays.asList(requests.get(0).getStringArray("NOTIFY_IDS")));

        // The nonce is one that Security issued, but the signature is "forged", which
        // verifyPurchase rejects with null, so the purchased order must not be queued.
        String order = "{\"notificationId\":\"n3\",\"orderId\":\"o3\",\"productId\":\"gold\",\"purchaseTime\":1,\"purchaseState\":0}";
        String signed = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[" + order + "]}";
        service.handleCommand(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signed).putExtra("inapp_signature", "forged"), 3);
        // Request id 999 was never sent by this service, so its response code must not queue
        // anything either.
        service.handleCommand(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 999L).putExtra("response_code", 0), 4);
        assertFalse(Host.engine().stream().anyMatch(c -> c.startsWith("addItemToInAppValidationQueue")));
    }

    @Test
    public void securityTakesOnlySignedPurchasesForItsOwnNonces() {
        // Security remembers the nonces it generates; verifyPurchase judges signed data against
        // them.
        long nonce = Security.generateNonce();
        String signed = "{\"nonce\":" + nonce + ",\"orders\":[{\"productId\":\"gold\",\"purchaseTime\":1,\"purchaseState\":0}]}";
        // A null signature gives an empty list, while a wrong signature gives null.
        assertEquals(0, Security.verifyPurchase(signed, null).size());
        assertNull(Security.verifyPurchase(signed, "forged"));

        // Once removeNonce drops the nonce, the data is rejected with null, and so is null data.
        nonce = Security.generateNonce();
        Security.removeNonce(nonce);
        assertNull(Security.verifyPurchase("{\"nonce\":" + nonce + "}", "forged"));
        assertNull(Security.verifyPurchase(null, "forged"));

        assertEquals(Consts.ResponseCode.RESULT_USER_CANCELED, Consts.ResponseCode.valueOf(1));
        assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(7));
        assertEquals(Consts.PurchaseState.REFUNDED, Consts.PurchaseState.valueOf(2));
        assertEquals(Consts.PurchaseState.CANCELED, Consts.PurchaseState.valueOf(-1));
    }

    @Test
    public void amazonAnswersUnpaidAndOnlyAFedSuccessOfARegisteredRequestQueuesAPurchase() throws Exception {
        // The delegate is built and taken through onStart and onResume by hand. PurchasingManager
        // posts its answers to the main looper: no SKUs and a failed user id. Host.idle runs those
        // answers before availability and readiness are checked.
        AmazonAppstorePurchaseDelegate amazon = new AmazonAppstorePurchaseDelegate(game);
        amazon.onStart();
        amazon.onResume();
        amazon.downloadProductInfo(new String[] { "gold" });
        Host.idle();
        assertTrue(amazon.areInAppPurchasesAvailable());
        assertTrue(amazon.isProductInfoReady());
        assertNull(amazon.getProductPrice("gold"));

        // PurchasingManager answers every purchase FAILED; the observer logs the failed request
        // id, of the form amzn-request-N, and the failure is queued unpaid under that id.
        amazon.requestPurchase("gold");
        Host.idle();
        // split keeps only the first word after the logged prefix, dropping whatever the log line
        // adds after the id.
        String request = loggedAfter("Amazon-IAP Observer", "Failed purchase for request ").split(" ")[0];
        assertTrue(queued("gold", request, false));

        // Reaching into mPurchasingObserver lets the test feed a SUCCESSFUL answer, which
        // PurchasingManager never sends.
        BasePurchasingObserver observer = (BasePurchasingObserver) Host.get(amazon, "mPurchasingObserver");
        observer.onPurchaseResponse(new PurchaseResponse(request, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
        // A success for a request the delegate issued is queued as purchased under the same id.
        assertTrue(queued("gold", request, true));
        // After confirmPurchase, a second success for that id is not queued again, so the count
        // stays at 1.
        amazon.confirmPurchase(request);
        observer.onPurchaseResponse(new PurchaseResponse(request, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
        assertEquals(1, Host.count("addItemToInAppValidationQueue(gold, " + request + ", true)"));
    }

    @Test
    public void samsungMapsTransactionsToGameItemsAndQueuesEachOnce() throws Exception {
        SamsungAppsPurchaseDelegate samsung = new SamsungAppsPurchaseDelegate(game, "group");
        samsung.downloadProductInfo(new String[] { "gold", "gems" });
        Host.idle();
        assertTrue(samsung.isProductInfoReady());
        // Product info reads ready, yet the purchase is refused because no item information has
        // come from the store.
        assertFalse(samsung.requestPurchase("gold"));

        // The item list fed by hand maps each store id to a game product: s-gold to gold and
        // s-gems to gems.
        PlasmaListener listener = (PlasmaListener) Host.get(samsung, "mPlasmaListener");
        listener.onItemInformationListReceived(0, 0, new ArrayList<ItemInformation>(Arrays.asList(
                new ItemInformation("s-gold", "gold", 1.99, "$", true), new ItemInformation("s-gems", "gems", 2.5, "EUR", false))));
        // Prices keep two decimals, so 2.5 shows as 2.50, and end in a NUL character; the boolean
        // puts the currency in front when true ("$1.99") and behind when false ("2.50EUR").
        assertEquals("$1.99\0", samsung.getProductPrice("gold"));
        assertEquals("2.50EUR\0", samsung.getProductPrice("gems"));

        // With items known, the purchase goes out, and its answer queues an unpaid entry with
        // transaction id "1".
        assertTrue(samsung.requestPurchase("gold"));
        Host.idle();
        assertTrue(Host.engine().toString(), queued("gold", "1", false));

        // Transaction 7 starts for s-gems with status 0; finishing it twice still queues gems as
        // purchased only once.
        listener.onPurchaseItemInitialized(7, 0, new PurchaseTicket("s-gems"));
        listener.onPurchaseItemFinished(7, 0, null);
        listener.onPurchaseItemFinished(7, 0, null);
        assertEquals(1, Host.count("addItemToInAppValidationQueue(gems, 7, true)"));
        // Transaction 8 starts with status 3 and is never finished, yet gold is queued unpaid
        // under id 8 at once.
        listener.onPurchaseItemInitialized(8, 3, new PurchaseTicket("s-gold"));
        assertTrue(queued("gold", "8", false));
    }

    @Test
    public void chinaMobileOrdersOnlyProductsWithAPaymentCode() throws Exception {
        ChinaMobilePurchaseDelegate mobile = new ChinaMobilePurchaseDelegate(game, "app", "key");
        Host.idle();
        assertTrue(mobile.areInAppPurchasesAvailable());
        // Purchases count as available, but a product with no registered payment code is refused.
        assertFalse(mobile.requestPurchase("gold"));

        // Once a code is registered the order goes out, and the engine then holds an unpaid entry
        // whose product and id are single spaces.
        mobile.registerProductPurchaseCode("gold", "30000001");
        assertTrue(mobile.requestPurchase("gold"));
        Host.idle();
        assertTrue(queued(" ", " ", false));

        // The delegate logs the trade id; passing it back under TradeID with code 104 through the
        // listener queues gold as purchased under that id.
        String trade = loggedAfter("ChinaMobilePurchaseDelegate", "Transaction ID:");
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("TradeID", trade);
        ((OnPurchaseListener) Host.get(mobile, "mPurchaseListener")).onBillingFinish(104, result);
        assertTrue(queued("gold", trade, true));
    }
}
