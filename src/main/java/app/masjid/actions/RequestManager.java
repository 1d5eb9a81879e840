/*
 * Keeps one lazily created Volley RequestQueue behind a synchronized singleton. Every request
 * queued through it gets a 60-second timeout and no retries before it is added.
 */
package app.masjid.actions;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class RequestManager
{
    private static RequestManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private RequestManager(Context context)
    {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Only the first caller's context is stored; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized RequestManager getInstance(Context context)
    {
        if (instance == null) instance = new RequestManager(context);

        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        request.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return 60 * 1000;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 0;
            }

            // Rethrowing ends the attempt at once, so Volley delivers the error to the request
            // instead of retrying it.
            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });

        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue()
    {
        // The queue is built from the application context rather than the context that was passed
        // in.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());

        return requestQueue;
    }
}
