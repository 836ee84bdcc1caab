// Stand-in for the Firebase class com.google.firebase.remoteconfig.FirebaseRemoteConfigValue, written
// for this project: one remote-config value, kept as text.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public boolean asBoolean() {
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on")) {
            return true;
        }
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("n") || v.equals("off") || v.isEmpty()) {
            return false;
        }
        throw new IllegalArgumentException("[" + value + "] is not a boolean");
    }
}
