package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Reads the router's five status pages off the main thread and hands them to the activity. The
 * constructor starts it.
 */
public class GetRouterInfoAsync extends AsyncTask<Object, Void, Bundle> {

    static final String routerUrl = "http://jiofi.local.html/";

    MainActivity activity;
    Bundle bundle;
    /**
     * True for the automatic refresh, which hands nothing on when the router gave no WAN page, so
     * a lost router doesn't raise a retry dialog every 5 s.
     */
    boolean autoRefresh;

    public GetRouterInfoAsync(MainActivity activity, Bundle bundle, boolean autoRefresh) {
        this.activity = activity;
        this.bundle = bundle;
        this.autoRefresh = autoRefresh;
        execute();
    }

    @Override
    protected Bundle doInBackground(Object... params) {
        if (bundle == null)
            bundle = new Bundle();
        bundle.putString("respWan", HttpCall.getHttpResponse(routerUrl + "st_wan.w.xml", 5000, 7000));
        bundle.putString("respLan", HttpCall.getHttpResponse(routerUrl + "st_lan.w.xml", 5000, 7000));
        bundle.putString("respLte", HttpCall.getHttpResponse(routerUrl + "st_lte.w.xml", 5000, 7000));
        bundle.putString("respDev", HttpCall.getHttpResponse(routerUrl + "st_dev.w.xml", 5000, 7000));
        bundle.putString("respPer", HttpCall.getHttpResponse(routerUrl + "st_per.w.xml", 5000, 7000));
        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (autoRefresh && result.getString("respWan").trim().equals(""))
            return;
        activity.updateImageTextWithRouterInfo(result);
    }
}
