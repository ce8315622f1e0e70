/*
 * Robolectric tests that drive the main screen, history and settings through their views and
 * menus, and check what they show against the router's served values. Each test starts
 * MainActivity with the inherited helpers, clicks a tab or menu item, runs idle() where the screen
 * must update, then reads text views, list rows, stored settings or pending jobs. Screens opened
 * from a menu are rebuilt from the captured Intent, so each test checks both the target class and
 * the opened screen.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milatix.hotspotinfoforjio.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends RouterFixture {

    /**
     * The sliding-tab widget's first child is the strip holding one view per tab, so child i of
     * that strip is the tab for page i.
     */
    private static ViewGroup tabs(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    @Test
    public void tappingATabShowsItsPageWithTheRouterValues() {
        MainActivity activity = startMain();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        String[] titles = {"Data Usage", "Device Info", "Connected Devices"};
        // pageTexts[i] and values[i] line up by index: on page 1, imeiText must read
        // "356938035643809" and ramMinText "1.5".
        int[][] pageTexts = {{R.id.uploadedText, R.id.connectedText}, {R.id.imeiText, R.id.ramMinText}, {R.id.deviceCountText}};
        String[][] values = {{"512 MBytes", "connected"}, {"356938035643809", "1.5"}, {"2"}};

        // Tabs are walked from last to first, so the final click moves the pager back to page 0
        // after it has shown the other pages.
        for (int i = 2; i >= 0; i--) {
            TextView tab = (TextView) tabs(activity).getChildAt(i);
            assertEquals(titles[i], tab.getText().toString());
            tab.performClick();
            idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(tab.isSelected());
            for (int j = 0; j < pageTexts[i].length; j++)
                assertEquals(values[i][j], text(activity, pageTexts[i][j]));
        }
    }

    @Test
    public void connectedDevicesHasOneRowPerDevice() {
        MainActivity activity = startMain();
        tabs(activity).getChildAt(2).performClick();
        idle();

        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.devListLayout);
        // One row per connected device is expected, two here; in row 1 the first child holds the
        // address and the second the name.
        assertEquals(2, rows.getChildCount());
        LinearLayout second = (LinearLayout) rows.getChildAt(1);
        assertEquals("192.168.225.34", ((TextView) second.getChildAt(0)).getText().toString());
        assertEquals("phone", ((TextView) second.getChildAt(1)).getText().toString());
    }

    @Test
    public void pagesOpenEmptyWithoutRouter() {
        // The router is stopped before the activity starts, so page 1's texts are expected to stay
        // empty.
        router.stop(0);
        MainActivity activity = startMain();
        tabs(activity).getChildAt(1).performClick();
        idle();

        assertEquals("", text(activity, R.id.downloadedText));
        assertEquals("", text(activity, R.id.batteryText));
    }

    private static ListView historyList(HistoryActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void historyListsTheRecordedEntries() {
        // A HistoryActivity built before the main screen runs lists no entries; the later one
        // lists the single entry recorded since then.
        assertEquals(0, historyList(Robolectric.buildActivity(HistoryActivity.class).setup().get()).getCount());

        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.btn_history);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), opened.getComponent().getClassName());

        ListView list = historyList(Robolectric.buildActivity(HistoryActivity.class, opened).setup().get());
        assertEquals(1, list.getCount());
        // The entry is today's date formatted by MainActivity.sdf, then four spaces, then "2 GB".
        assertEquals(MainActivity.sdf.format(new java.util.Date()) + "    2 GB", list.getItemAtPosition(0));
    }

    @Test
    public void settingsShowStoreAndSchedule() {
        // auto_refresh is stored false before the screens open, so its box must open unchecked,
        // while the battery box opens checked.
        settings().edit().putBoolean("auto_refresh", false).commit();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.btn_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        CheckBox battery = (CheckBox) activity.findViewById(R.id.checkBox_battery);
        CheckBox data = (CheckBox) activity.findViewById(R.id.checkBox_data);
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        assertTrue(battery.isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox_refresh)).isChecked());
        // Unchecking battery stores false and leaves one pending job; unchecking data leaves none,
        // and checking it again stores data_notif true and restores one job.
        battery.performClick();
        assertFalse(settings().getBoolean("battery_notif", true));
        assertEquals("the tap replaces the job", 1, jobs.getAllPendingJobs().size());
        data.performClick();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        data.performClick();
        assertTrue(settings().getBoolean("data_notif", false));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }
}
