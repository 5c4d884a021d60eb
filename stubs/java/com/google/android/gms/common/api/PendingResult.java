package com.google.android.gms.common.api;

/** Stand-in for Google Play Services (not served): the in-process service answers at once. */
public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
