/*
 * Stand-in for the ad service's AdRequest (no ad SDK is run here): the stand-in views need
 * nothing from it, so it carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
