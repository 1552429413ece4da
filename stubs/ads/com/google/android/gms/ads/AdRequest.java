/*
 * Stand-in for the ad service's AdRequest, which no registry here serves: only the members that
 * the app calls. It carries no data; the stand-in AdView shows a placeholder for any request.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        /**
         * Drops deviceId; the real Builder records test devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
