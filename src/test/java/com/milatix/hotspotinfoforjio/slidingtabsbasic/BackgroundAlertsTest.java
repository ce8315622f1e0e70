/*
 * Checks both background paths, the NotificationServiceApi21 job and the NotificationService
 * broadcast receiver. Each one reads the router, records this hour's data used in the history
 * file, and posts a battery alert under id 111 and a data alert under id 112. Further cases cover
 * the battery range that alerts, the settings that switch each alert off, and that the router is
 * asked from AsyncTask work rather than on the main thread.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BackgroundAlertsTest extends RouterFixture {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the text of the notification showing under id, or null when there is none.
     */
    private static String notificationText(int id) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Builds the history key for the current hour in the pattern the writers are expected to use.
     */
    private static String thisHour() {
        return new java.text.SimpleDateFormat("dd/MM/yyyy h a").format(Calendar.getInstance().getTime());
    }

    private static void runJob() {
        // onStartJob returning true means the job goes on running, and because RouterFixture runs
        // AsyncTask work inline, the job must also have reported itself finished by now.
        NotificationServiceApi21 job = Robolectric.setupService(NotificationServiceApi21.class);
        assertTrue(job.onStartJob(null));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private static void receiveAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit intent to the receiver class, which idle() below delivers.
        context.sendBroadcast(new Intent(context, NotificationService.class));
        idle();
    }

    @Test
    public void jobServiceRecordsHistoryAndPostsBothAlerts() throws Exception {
        // Only the device page changes, and the data counters still come from the copied sample
        // pages, which give 2 GB.
        page("st_dev.w.xml", "<batt_per>30</batt_per>");

        runJob();

        assertEquals("2 GB", savedHistory().get(thisHour()));
        assertEquals("Battery running low at 30%", notificationText(111));
        assertEquals("Data usage alert, consumed: 2 GB", notificationText(112));
    }

    @Test
    public void receiverRecordsHistoryAndPostsBothAlerts() throws Exception {
        page("st_dev.w.xml", "<batt_per>35</batt_per>");

        receiveAlarm();

        assertEquals("2 GB", savedHistory().get(thisHour()));
        assertEquals("Battery running low at 35%", notificationText(111));
        assertEquals("Data usage alert, consumed: 2 GB", notificationText(112));
    }

    @Test
    public void jobAndAlarmAskTheRouterOffTheMainThread() {
        List<Runnable> background = new ArrayList<>();
        // Queues each AsyncTask's work instead of running it, so the test can check the state
        // before and after each piece.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        NotificationServiceApi21 job = Robolectric.setupService(NotificationServiceApi21.class);

        assertTrue(job.onStartJob(null));
        receiveAlarm();
        // While both requests wait in the queue, nothing has been written and the job is still
        // unfinished.
        assertNull(savedHistory());
        assertFalse(shadowOf(job).getIsJobFinished());

        // The job queued its work first, so index 0 is the job's task and index 1 is the
        // receiver's.
        background.get(0).run();
        assertEquals("2 GB", savedHistory().get(thisHour()));
        assertTrue(shadowOf(job).getIsJobFinished());
        background.get(1).run();
        assertEquals("Data usage alert, consumed: 2 GB", notificationText(112));
    }

    @Test
    public void batteryAlertOnlyFrom1To35Percent() throws Exception {
        // Each case pairs a battery value with the expected alert text, null meaning no alert.
        // Together with the 35 in the receiver test, this bounds the alert to 1 through 35, with 0
        // and non-numeric values silent.
        String[][] cases = {{"1", "Battery running low at 1%"}, {"0", null}, {"NA", null}, {"36", null}};
        for (String[] c : cases) {
            notifications().cancelAll();
            page("st_dev.w.xml", "<batt_per>" + c[0] + "</batt_per>");
            runJob();
            // The battery value serves as the assertion message, which names the failing case.
            assertEquals(c[0], c[1], notificationText(111));
            notifications().cancelAll();
            receiveAlarm();
            assertEquals(c[0], c[1], notificationText(111));
        }
    }

    @Test
    public void eachAlertOnlyWhileItsSettingIsOn() throws Exception {
        page("st_dev.w.xml", "<batt_per>30</batt_per>");
        // These keys live in the jiofi_settings preferences, and each switch silences only its own
        // alert.
        settings().edit().putBoolean("battery_notif", false).commit();
        runJob();
        assertNull(notificationText(111));
        assertEquals("Data usage alert, consumed: 2 GB", notificationText(112));

        notifications().cancelAll();
        settings().edit().putBoolean("battery_notif", true).putBoolean("data_notif", false).commit();
        receiveAlarm();
        assertEquals("Battery running low at 30%", notificationText(111));
        assertNull(notificationText(112));
    }
}
