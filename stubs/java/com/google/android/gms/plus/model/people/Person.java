package com.google.android.gms.plus.model.people;

/** Stand-in for Google Play Services (not served): a profile. */
public class Person {
    private final String mDisplayName;

    public Person(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
