package com.android.Game11Bits;

/**
 * Constants of the Market billing protocol that BillingService speaks. The enums are in the
 * protocol's order, so a code on the wire is an ordinal.
 */
public class Consts {
	/** The request id of a request that has none. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** A code out of range is RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** A state out of range is CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}
}
