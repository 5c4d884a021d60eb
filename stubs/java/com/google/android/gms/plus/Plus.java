package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/** Stand-in for Google Play Services (not served): the signed-in account and its profile. */
public final class Plus {
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class People {
        /** The profile of the signed-in account, named by the account's local part. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(client.playerId().split("@")[0]) : null;
        }
    }

    public static final class Account {
        /** The signed-in account's name, or null while signed out. */
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? client.playerId() : null;
        }
    }
}
