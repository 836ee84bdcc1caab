// Stand-in for the Play services class
// com.google.android.gms.common.GooglePlayServicesNotAvailableException, written for this project:
// the checked exception type that AdvertisingIdClient declares (the stand-in never throws it).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
