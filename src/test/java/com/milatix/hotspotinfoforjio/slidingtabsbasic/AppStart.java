/*
 * Starts a RouterStub server over a pages folder and routes the app's HTTP through it with the JVM
 * proxy settings. It then builds MainActivity and waits until the first refresh shows a battery
 * value or a dialog opens. Last, it prints the main screen's values, clicks each tab in turn and
 * prints every text on that tab's page. Nothing overrides the AsyncTask executor here, so
 * refreshes run on background threads and the main looper is polled for their results.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatix.hotspotinfoforjio.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import router.RouterStub;

/**
 * The start, not a test: runs the app in its host, Robolectric, against the router stand-in
 * serving the pages folder (-Dpages=..., else the stand-in's sample pages), and prints what the
 * main screen and each tab show. README: mvn -q test -Dtest=AppStart [-Dpages=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        HttpServer router = RouterStub.start(0, new File(System.getProperty("pages", "stubs/router/pages")));
        // HttpURLConnection uses these properties, so the router address that GetRouterInfoAsync
        // requests reaches the local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(router.getAddress().getPort()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView battery = (TextView) activity.findViewById(R.id.belowBattery);
        // Waits at most 30 s and then prints whatever is shown.
        long end = System.currentTimeMillis() + 30000;
        while (battery.getText().length() == 0 && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end) {
            // Runs the onPostExecute calls posted so far, and the sleep gives the background
            // requests time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        System.out.println("== Main screen ==");
        Drawable icon = ((ImageView) activity.findViewById(R.id.imgBatteryView)).getDrawable();
        System.out.println("Battery: " + battery.getText() + " (icon " + (icon == null ? "none"
                : activity.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId())) + ")");
        System.out.println("Data used: " + RouterFixture.text(activity, R.id.belowDownload));
        System.out.println("Users: " + RouterFixture.text(activity, R.id.belowUsers));
        System.out.println("Connected: " + RouterFixture.text(activity, R.id.belowConnection));
        System.out.println("Download: " + RouterFixture.text(activity, R.id.belowDownlink));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The first child is the LinearLayout that SlidingTabLayout fills with one TextView per
        // tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // One view known to sit on each tab's page, listed in tab order.
        int[] pageMarks = {R.id.downloadedText, R.id.batteryText, R.id.deviceCountText};
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Tab: " + ((TextView) tabs.getChildAt(i)).getText() + " ==");
            View page = pager.findViewById(pageMarks[i]);
            // Climbs to the pager's direct child, which is the page root, so the whole page is
            // printed and not only the marker.
            while (page.getParent() != pager)
                page = (View) page.getParent();
            print(page);
        }
        router.stop(0);
    }

    /**
     * Prints the text of each TextView under view, depth first in child order, and other views
     * print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView)
            System.out.println("  " + ((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
