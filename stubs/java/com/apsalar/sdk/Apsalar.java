package com.apsalar.sdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;

/** Stand-in for the analytics SDK (not served): each event and its parameters go to the log. */
public final class Apsalar {
    public static void event(String name, Object... args) {
        Log.i("Apsalar", "event " + name + " " + Arrays.toString(args));
    }

    public static void eventJSON(String name, JSONObject json) {
        Log.i("Apsalar", "eventJSON " + name + " " + json);
    }
}
