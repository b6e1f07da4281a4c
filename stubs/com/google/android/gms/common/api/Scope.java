/*
 * Stand-in for com.google.android.gms.common.api.Scope of Google Play services: an OAuth scope a
 * GoogleApiClient is built with (here only Drive.SCOPE_FILE).
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
