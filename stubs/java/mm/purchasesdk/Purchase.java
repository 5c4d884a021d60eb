package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for the China Mobile purchase SDK and its billing server (not served), which answers
 * unpaid: init succeeds, and every order returns a trade id and then fails with that TradeID.
 */
public class Purchase {
    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int ORDER_OK_ALREADY = 104;
    public static final int BILL_FAILED = 401;

    private static final Purchase sInstance = new Purchase();
    private int mNextTradeId;

    public static Purchase getInstance() {
        return sInstance;
    }

    /**
     * Ignores the app id and key here; the real SDK uses them to identify the app.
     */
    public void setAppInfo(String appId, String appKey) {
    }

    /**
     * Never checks context or credentials; always reports INIT_OK, unlike the real SDK.
     */
    public void init(Context context, final OnPurchaseListener listener) {
        deliver(new Runnable() {
            public void run() {
                listener.onInitFinish(INIT_OK);
            }
        });
    }

    public String order(Context context, String payCode, final OnPurchaseListener listener) {
        final String tradeId = "trade-" + ++mNextTradeId;
        final HashMap<String, String> result = new HashMap<String, String>();
        result.put("TradeID", tradeId);
        result.put("Paycode", payCode);
        deliver(new Runnable() {
            public void run() {
                listener.onBillingFinish(BILL_FAILED, result);
            }
        });
        return tradeId;
    }

    public static String getReason(int code) {
        switch (code) {
        case INIT_OK: return "initialised";
        case ORDER_OK: return "ordered";
        case ORDER_OK_ALREADY: return "already ordered";
        default: return "billing failed (" + code + ")";
        }
    }

    public static String getDescription(int code) {
        return code + ": " + getReason(code);
    }

    private static void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
