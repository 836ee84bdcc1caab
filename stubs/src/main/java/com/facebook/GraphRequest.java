// Stand-in for the Facebook SDK class com.facebook.GraphRequest, written for this project. Instead of
// calling the Graph API it answers locally, on the main thread: "/{userId}/invitable_friends" of the
// current user gives an empty friends list ({"data":[]}); any other path, or no access token, gives
// a response carrying an error. Nothing reaches a network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        if (!("/" + accessToken.getUserId() + "/invitable_friends").equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError("Unsupported path: " + graphPath));
        }
        try {
            return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
