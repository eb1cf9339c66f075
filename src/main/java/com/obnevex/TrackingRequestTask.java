/*
 * Sends one tracking URL as an HTTP GET on an AsyncTask background thread and logs whether the
 * server answered 200; the response body is never read and the task returns nothing.
 */
package com.obnevex;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class TrackingRequestTask extends AsyncTask<URL, Void, Void>
{
    private static final String LOG_TAG = "Sgg";
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIME_OUT_MS = 5 * 1000;

    @Override
    protected Void doInBackground(URL... params) {

        // Exactly one URL is expected, and SggTracking passes one per task.
        if (params.length != 1)
        {
            Log.e(LOG_TAG, MessageFormat.format("Invalid args for TrackingRequestTask, length: {0}", params.length));
            return null;
        }

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection)params[0].openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIME_OUT_MS);

            // Calling getResponseCode sends the request; a connect stall over 10 s or a read stall
            // over 5 s throws into the catch.
            int response = connection.getResponseCode();
            // Only 200 counts as success, so a 204, for example, is logged as a failure.
            if (response != HttpURLConnection.HTTP_OK)
            {
                Log.e(LOG_TAG, MessageFormat.format("Tracking request failed, code: {0}", response));
            }
            else
            {
                Log.d(LOG_TAG, "Tracking request succeeded");
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, MessageFormat.format("Exception doing tracking request: {0}", ex));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return null;
    }
}
