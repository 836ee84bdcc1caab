/*
 * Sends GET and POST string requests through one static Volley RequestQueue and hands each outcome
 * to an optional Callback; a null callback drops the result. The queue comes from init or, if init
 * was not called, from the context of the first send. Both methods attach the same retry policy
 * and report either the response body or the VolleyError.
 */
package com.welvaren.tstore;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvaren.open.entry.WelvarenParameters;

import java.util.Map;

public class VolleyHttp
{
    private static VolleyHttp instance;
    private static RequestQueue requestQueue;

    /**
     * Creates the instance lazily; synchronized, so concurrent first calls get the same object.
     */
    public static synchronized VolleyHttp getInstance()
    {
        if (instance == null)
        {
            instance = new VolleyHttp();
        }
        return instance;
    }

    /**
     * Calling this again replaces the queue; requests already added keep running on the old one.
     */
    public void init(Context context)
    {
        requestQueue = Volley.newRequestQueue(context);
        SdkLog.logDebug("ssjjSdkLog","Volley initialized");
    }

    public void sendGet(final Context context, String url, WelvarenParameters parameters, final Callback callback)
    {
        // Always inserts "?" before the encoded parameters, even if url already has a query; the
        // full URL with every parameter is logged when debug output is on.
        String fullUrl = url + "?" + AppUtil.toQueryString(parameters);
        SdkLog.logInfo("volley get url: " + fullUrl);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fullUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SdkLog.logDebug("ssjjSdkLog","volley response received");
                        if (callback != null)
                        {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                {
                    callback.onFailure(error);
                }
            }
        });

        // Each attempt times out after 10000 ms, with 3 retries, so up to 4 attempts. Each retry
        // adds timeout times the multiplier to the timeout; with the default of 1, that gives 10,
        // 20, 40 and 80 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Fallback when init was not called: the queue is built from this call's context and
        // reused by every later send.
        if (requestQueue != null)
        {
            requestQueue.add(stringRequest);
        }
        else
        {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(stringRequest);
        }
    }

    public void sendPost(final Context context, String url, final WelvarenParameters parameters, final Callback callback)
    {
        SdkLog.logInfo("volley post url: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SdkLog.logDebug("ssjjSdkLog","volley response received");
                        if (callback != null)
                        {
                            callback.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                {
                    callback.onFailure(error);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley reads this on its network thread when it builds the body, after sendPost
                // has returned, so parameters must still be non-null then.
                return parameters.toMap();
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        if (requestQueue != null)
        {
            requestQueue.add(stringRequest);
        }
        else
        {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Volley's default delivery runs these methods on the main thread.
     */
    public interface Callback
    {
        void onSuccess(String response);
        void onFailure(VolleyError volleyError);
    }
}
