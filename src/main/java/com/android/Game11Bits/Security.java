package com.android.Game11Bits;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the purchases that the Market sends. Each request that asks for purchase information
 * carries a nonce; a response is taken only for a nonce this app made, and a purchase only when
 * its signed data verifies against the app's public key.
 */
public class Security {
	private static final String TAG = "Security";

	/** The app's Market licensing public key (Base64, X.509). */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	/**
	 * Returns the signed purchases of signedData, or null when it cannot be read or its nonce is
	 * unknown. Without a valid signature no purchase is returned.
	 */
	public static synchronized ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null)
			return null;
		boolean verified = !TextUtils.isEmpty(signature) && verify(signedData, signature);
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			if (!sKnownNonces.remove(nonce)) {
				Log.w(TAG, "Nonce not found: " + nonce);
				return null;
			}
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (!verified)
					continue;
				VerifiedPurchase vp = new VerifiedPurchase();
				vp.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				vp.productId = order.getString("productId");
				vp.purchaseTime = order.getLong("purchaseTime");
				vp.orderId = order.optString("orderId", "");
				vp.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				vp.developerPayload = order.optString("developerPayload", null);
				purchases.add(vp);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: ", e);
			return null;
		}
		return purchases;
	}

	private static boolean verify(String signedData, String signature) {
		try {
			byte[] key = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
