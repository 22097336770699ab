/*
 * Stand-in for a Play services OAuth scope (not the real library).
 */
package com.google.android.gms.common.api;

public class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
