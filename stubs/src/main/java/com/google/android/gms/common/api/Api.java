// Stand-in for the Play services class com.google.android.gms.common.api.Api, written for this
// project: names an API that a stand-in GoogleApiClient is built with, together with its options.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
