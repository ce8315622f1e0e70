/*
 * Checks MainActivity against the copied sample pages. It covers what the activity builds at
 * start, the values it shows, the retry dialog when no router answers, the menu refresh, and the 5
 * s auto-refresh and its end on pause. It also covers the hourly history, the usage file, the
 * interstitial count, and the formatting of usage, speed, time and the battery icon.
 * Time-dependent cases advance the paused main looper with idleFor, so a 5 s refresh period passes
 * at once.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.milatix.hotspotinfoforjio.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

public class MainActivityTest extends RouterFixture {

    /**
     * Names the drawable resource the battery ImageView was last given, such as battery_full.
     */
    private static String batteryIcon(MainActivity activity) {
        int id = shadowOf(((ImageView) activity.findViewById(R.id.imgBatteryView)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }

    @Test
    public void startsWithFragmentTabStripBannerAndScheduledAlerts() {
        ActivityController<MainActivity> controller = startMainController();
        MainActivity activity = controller.get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragmentTagMain"));
        // The child at 0 is the tab strip, which holds one view per page, three here.
        assertEquals(3, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildCount());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The alerts are scheduled as a JobScheduler job that NotificationServiceApi21 runs.
        assertEquals(NotificationServiceApi21.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Recreating the screen runs the scheduling again, and the count shows that it replaces
        // the job rather than adding one.
        controller.recreate();
        assertEquals("a recreated screen keeps one job", 1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void mainScreenAndPagesShowTheRouterValues() {
        MainActivity activity = startMain();

        // All values come from the sample pages: the usage is the sum of both counters, and the
        // downlink speed is rounded to its unit.
        assertEquals("82", text(activity, R.id.belowBattery));
        assertEquals("battery_full", batteryIcon(activity));
        assertEquals("2 GB", text(activity, R.id.belowDownload));
        assertEquals("2", text(activity, R.id.belowUsers));
        assertEquals("3", text(activity, R.id.belowConnection));
        assertEquals("13 M/s", text(activity, R.id.belowDownlink));
        assertEquals("1.5 GBytes", text(activity, R.id.downloadedText));
        assertEquals("10.45.112.7", text(activity, R.id.ipText));
    }

    @Test
    public void noRouterShowsRetryDialogWhoseRetryRefreshesAgain() throws Exception {
        // With nothing listening, every request returns "", so the first refresh raises the retry
        // dialog and shows no values.
        router.stop(0);
        MainActivity activity = startMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to detect a compatible router, please retry.", shadowOf(dialog).getMessage().toString());
        assertEquals("", text(activity, R.id.belowBattery));

        // routerUp starts a new server on a new port and points the proxy settings at it.
        routerUp();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("82", text(activity, R.id.belowBattery));
        page("st_dev.w.xml", "<batt_per>50</batt_per>");
        // One 5 s period of the restarted auto-refresh picks up the changed device page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Re-try restarts auto-refresh", "50", text(activity, R.id.belowBattery));
    }

    @Test
    public void retryWhileAutoRefreshRunsLeavesNoLoopAfterPause() throws Exception {
        ActivityController<MainActivity> controller = startMainController();
        MainActivity activity = controller.get();
        router.stop(0);
        // The menu refresh with the router down raises the dialog while the auto-refresh started
        // at resume is still running, and the retry below starts refreshing again. Ten seconds
        // after pause the battery still reads 82, so no loop is left posting.
        shadowOf(activity).clickMenuItem(R.id.btn_refresh);
        idle();
        routerUp();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause();
        page("st_dev.w.xml", "<batt_per>20</batt_per>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals("82", text(activity, R.id.belowBattery));
    }

    @Test
    public void refreshMenuItemRefreshesAtOnce() throws Exception {
        MainActivity activity = startMain();
        page("st_dev.w.xml", "<batt_per>30</batt_per>");

        shadowOf(activity).clickMenuItem(R.id.btn_refresh);
        idle();

        assertEquals("30", text(activity, R.id.belowBattery));
        assertEquals("battery_low", batteryIcon(activity));
    }

    @Test
    public void autoRefreshShowsChangedPagesEvery5sUntilPaused() throws Exception {
        ActivityController<MainActivity> controller = startMainController();
        MainActivity activity = controller.get();
        page("st_dev.w.xml", "<batt_per>60</batt_per>");

        // The first automatic refresh lands at 5 s: at 4 s the old 82 remains, and one more second
        // shows 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("82", text(activity, R.id.belowBattery));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60", text(activity, R.id.belowBattery));

        // After pause, 10 s, which is two periods, change nothing.
        controller.pause();
        page("st_dev.w.xml", "<batt_per>20</batt_per>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("60", text(activity, R.id.belowBattery));
    }

    @Test
    public void autoRefreshOffLeavesTheScreen() throws Exception {
        // With auto_refresh off before start, only the start refresh runs.
        settings().edit().putBoolean("auto_refresh", false).commit();
        MainActivity activity = startMain();
        page("st_dev.w.xml", "<batt_per>60</batt_per>");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals("82", text(activity, R.id.belowBattery));
    }

    @Test
    public void autoRefreshWithoutWanPageRaisesNoDialog() throws Exception {
        MainActivity activity = startMain();
        // Without the WAN page the blank respWan makes GetRouterInfoAsync drop the auto-refresh
        // result, so no dialog opens and the screen keeps its last values.
        new File(pages, "st_wan.w.xml").delete();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("82", text(activity, R.id.belowBattery));
    }

    @Test
    public void refreshRecordsThisHoursDataUsed() {
        startMain();

        // MainActivity.sdf gives the hour key that the history uses.
        String hour = MainActivity.sdf.format(Calendar.getInstance().getTime());
        assertEquals("2 GB", savedHistory().get(hour));
    }

    @Test
    public void interstitialShowsOnceAfterMoreThan7RefreshesInOneResume() {
        MainActivity activity = startMain();
        // After the refresh in startMain plus these seven calls, the ad is still loaded and not
        // yet shown.
        for (int i = 0; i < 7; i++)
            activity.refreshMethod(false);
        assertTrue(activity.mInterstitialAd.isLoaded());

        // The next call shows the ad, which the test reads as isLoaded turning false.
        activity.refreshMethod(false);
        assertFalse(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void usageFileKeepsAppendedLinesAndReadsTheFirst() throws Exception {
        MainActivity activity = startMain();
        SlidingTabsBasicFragment fragment = (SlidingTabsBasicFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentTagMain");

        // The activity and the fragment append to the same dataUsageFile in the app's files
        // folder, and the read returns only the first line with its newline.
        activity.writeUsageToFile("2 GB");
        fragment.writeUsageToFile("3 GB");

        assertEquals("2 GB\n", activity.readFileDataUse());
        assertEquals("2 GB\n3 GB\n", new String(Files.readAllBytes(new File(activity.getFilesDir(), "dataUsageFile").toPath())));
    }

    @Test
    public void batteryIconThresholds() {
        MainActivity activity = startMain();
        // From these cases: above 75 is full, 41 to 75 is half, and 40 or below or a non-numeric
        // value is low.
        String[][] cases = {{"76", "battery_full"}, {"75", "battery_half"}, {"41", "battery_half"},
                {"40", "battery_low"}, {"NA", "battery_low"}};
        for (String[] c : cases) {
            Bundle bundle = new Bundle();
            bundle.putString("respWan", "<t_rx>1 MBytes</t_rx>");
            bundle.putString("respDev", "<batt_per>" + c[0] + "</batt_per>");
            activity.updateImageTextWithRouterInfo(bundle);
            assertEquals(c[0], c[1], batteryIcon(activity));
        }
    }

    @Test
    public void formatUsageSumsBothCountersInMbOrGb() {
        // 1.5 GBytes is 1536 MB, and adding 512 gives 2048 MB, or 2 GB at 1024 MB per GB. 300 + 20
        // MB stays in MB as 320, 1000 KBytes round to 1 MB, and a sum of bytes shows as 0 MB. 1126
        // MB is about 1.0996 GB and shows as 1.1 GB.
        assertEquals("2 GB", MainActivity.formatUsage("1.5 GBytes", "512 MBytes"));
        assertEquals("320 MB", MainActivity.formatUsage("300 MBytes", "20 MBytes"));
        assertEquals("1 MB", MainActivity.formatUsage("300 KBytes", "700 KBytes"));
        assertEquals("0 MB", MainActivity.formatUsage("123 bytes", "456 bytes"));
        assertEquals("1.1 GB", MainActivity.formatUsage("1000 MBytes", "126 MBytes"));
        // An unreadable first counter comes back as given, while an unreadable second counter or a
        // null first gives NA.
        assertEquals("unknown", MainActivity.formatUsage("unknown", "1 MBytes"));
        assertEquals("NA", MainActivity.formatUsage("1 MBytes", "unknown"));
        assertEquals("NA", MainActivity.formatUsage(null, "1 MBytes"));
    }

    @Test
    public void formatSpeedRoundsToItsUnit() {
        // 12.5 rounds up to 13, and Mbps, Kbps and bps become M/s, K/s and b/s. Text without a
        // unit passes through unchanged, and null gives "".
        assertEquals("13 M/s", MainActivity.formatSpeed("12.5 Mbps"));
        assertEquals("300 K/s", MainActivity.formatSpeed("300 Kbps"));
        assertEquals("80 b/s", MainActivity.formatSpeed("80 bps"));
        assertEquals("fast", MainActivity.formatSpeed("fast"));
        assertEquals("", MainActivity.formatSpeed(null));
    }

    @Test
    public void formatTimeGivesDaysHoursMinutesOrSeconds() throws Exception {
        MainActivity activity = startMain();
        // formatTime is private, so it is called by reflection.
        Method formatTime = MainActivity.class.getDeclaredMethod("formatTime", String.class);
        formatTime.setAccessible(true);

        // The result shows the largest unit present: the day count alone, hours from h:m:s,
        // minutes from m:s, seconds from a bare number, and NA for null.
        assertEquals("3", formatTime.invoke(activity, "3 days 04:10:00"));
        assertEquals("04 h", formatTime.invoke(activity, "04:10:00"));
        assertEquals("10 min", formatTime.invoke(activity, "10:00"));
        assertEquals("42 s", formatTime.invoke(activity, "42"));
        assertEquals("NA", formatTime.invoke(activity, (Object) null));
    }
}
