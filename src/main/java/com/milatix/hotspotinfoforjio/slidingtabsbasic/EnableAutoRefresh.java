package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.os.AsyncTask;

/**
 * Asks the router at url off the main thread and, when it answers, lets the activity start its
 * auto-refresh. The constructor starts it.
 */
public class EnableAutoRefresh extends AsyncTask<Object, Void, Boolean> {

    String url;
    MainActivity activity;

    public EnableAutoRefresh(String url, MainActivity activity) {
        this.url = url;
        this.activity = activity;
        execute();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return !HttpCall.getHttpResponse(url, 5000, 7000).equals("");
    }

    @Override
    protected void onPostExecute(Boolean routerAnswered) {
        if (routerAnswered)
            activity.enableAutoRefresh();
    }
}
