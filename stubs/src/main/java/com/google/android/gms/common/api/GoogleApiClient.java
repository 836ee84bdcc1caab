// Stand-in for the Play services class com.google.android.gms.common.api.GoogleApiClient, written for
// this project. There is no Play services process to bind to: connect() connects at once and calls
// the connection callbacks; the client keeps the options of each API it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private final Map<Api<?>, Api.ApiOptions> options;
    private volatile boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, Map<Api<?>, Api.ApiOptions> options) {
        this.callbacks = callbacks;
        this.options = options;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    /** The options this client was built with for the given API, or null. */
    public Api.ApiOptions getOptions(Api<?> api) {
        return options.get(api);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final Map<Api<?>, Api.ApiOptions> options = new HashMap<Api<?>, Api.ApiOptions>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(callbacks),
                    new HashMap<Api<?>, Api.ApiOptions>(options));
        }
    }
}
