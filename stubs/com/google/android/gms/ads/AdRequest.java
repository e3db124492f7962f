package com.google.android.gms.ads;

/**
 * Stand-in for the ads library (not served): a request that no ad ever answers.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
