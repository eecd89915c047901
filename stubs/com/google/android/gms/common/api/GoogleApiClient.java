// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the Play
// services host app can't run here. connect() reports, on the main thread, onConnected when every
// added API is available on the device, otherwise onConnectionFailed(API_UNAVAILABLE), unless
// disconnect() came first.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even with no API added, and such a client then connects, unlike Play services,
         * which rejects an empty API list when building.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = new ArrayList<>(builder.apis);
        this.callbacks = new ArrayList<>(builder.callbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected || !connecting)
                    return;
                // Checks only the added APIs, never whether Play services itself is installed,
                // which the real client reports as a connection failure.
                for (Api api : apis) {
                    if (!api.isAvailable(context)) {
                        ConnectionResult result = new ConnectionResult(ConnectionResult.API_UNAVAILABLE);
                        for (OnConnectionFailedListener listener : failedListeners)
                            listener.onConnectionFailed(result);
                        return;
                    }
                }
                connected = true;
                // No onConnectionSuspended is ever called in this stub, unlike the real client
                // when its service connection drops.
                for (ConnectionCallbacks callback : callbacks)
                    callback.onConnected(null);
            }
        });
    }

    /** Ends the connection, or the connect still pending. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
