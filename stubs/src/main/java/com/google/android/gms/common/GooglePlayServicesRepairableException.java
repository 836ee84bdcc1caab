// Stand-in for the Play services class
// com.google.android.gms.common.GooglePlayServicesRepairableException, written for this project:
// the checked exception type that AdvertisingIdClient declares (the stand-in never throws it).
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
