/*
 * Runs as a periodic background job that polls the hotspot over HTTP, records data usage in an
 * hourly history and posts alerts. onStartJob hands the work to an AsyncTask, which fetches usage,
 * reloads the history file into the shared static MainActivity.history, adds an entry, writes the
 * map back, and then runs the battery and data checks that the jiofi_settings preferences enable.
 * Each check makes its own HTTP request and posts under a fixed notification ID, so a later alert
 * replaces the earlier one.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.milatix.hotspotinfoforjio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class NotificationServiceApi21 extends JobService {

    /**
     * Builds a LinkedHashMap in access order whose removeEldestEntry drops the least recently used
     * entry once size exceeds maxEntries. The capacity maxEntries * 10 / 7 pairs with the 0.7 load
     * factor: for 70 it asks for 100, and 100 * 0.7 = 70.
     */
    public static <K, V> Map<K, V> createLRUMap(final int maxEntries) {
        return new LinkedHashMap<K, V>(maxEntries * 10 / 7, 0.7f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // In access order, a get or a put on an existing key moves that entry to the end,
                // so putting a 71st key into a 70-entry map removes the entry touched longest ago
                // and leaves 70.
                return size() > maxEntries;
            }
        };
    }

    /**
     * Returns 0 when the request, the batt_per lookup or the parse fails, so 0 means unknown
     * rather than empty.
     */
    private int getBattery() {
        int bat;

        String result = HttpCall.getHttpResponse("http://jiofi.local.html/st_dev.w.xml",
                5000, 7000);
        try {
            result = HttpCall.getValueByID(result, "batt_per");
            // Integer.parseInt rejects surrounding whitespace, so " 42 " would throw without this
            // trim and give 0.
            result = result.trim();
            bat = Integer.parseInt(result);
        } catch (Exception e) {
            bat = 0;
        }

        return bat;
    }

    /**
     * If formatUsage throws, falls back to the raw t_rx value; that fallback lookup is outside the
     * try, so its own exception reaches onStartJob's catch.
     */
    private String getData() {

        String result = HttpCall.getHttpResponse("http://jiofi.local.html/st_wan.w.xml",
                5000, 7000);

        String data;
        try {
            String down = HttpCall.getValueByID(result, "t_rx");
            String up = HttpCall.getValueByID(result, "t_tx");
            data = MainActivity.formatUsage(down, up);

        } catch (Exception e) {
            data = HttpCall.getValueByID(result, "t_rx");
        }

        return data;
    }

    private void handleActionBattery(Context context, String param1) {
        int bat = getBattery();
        // Zero is skipped because getBattery returns it on failure; the limit is inclusive, so 35
        // alerts and 36 does not.
        if (bat != 0 && bat <= 35) {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.battery_low)
                            .setContentTitle("Your HotSport info")
                            .setContentText("Battery running low at " + bat + "%");
            // Creates an Intent for the Activity
            Intent notifyIntent =
                    new Intent(context, MainActivity.class);

            // Creates the PendingIntent with the activity's parent stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notifyIntent);
            // Both handlers use request code 0 for the same intent, so they share one
            // PendingIntent, which FLAG_UPDATE_CURRENT keeps and refreshes.
            PendingIntent notifyPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // Puts the PendingIntent into the notification builder
            mBuilder.setContentIntent(notifyPendingIntent);
            // Because the ID remains unchanged, the existing notification is
            // updated.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);


            // ID 111 differs from the data alert's 112, so both notifications can show at once.
            mNotificationManager.notify(111, mBuilder.build());

        }

    }

    private void handleActionData(Context context, String param1) {

        String dat = getData();
        if (dat != null && !dat.equals("")) {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_compare_arrows_black_48dp)
                            .setContentTitle("Your HotSport info")
                            .setContentText("Data usage alert, consumed: " + dat);
            // Creates an Intent for the Activity
            Intent notifyIntent =
                    new Intent(context, MainActivity.class);

            // Creates the PendingIntent with the activity's parent stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notifyIntent);
            PendingIntent notifyPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // Puts the PendingIntent into the notification builder
            mBuilder.setContentIntent(notifyPendingIntent);
            // Because the ID remains unchanged, the existing notification is
            // updated.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);


            mNotificationManager.notify(
                    112,
                    mBuilder.build());
        }
    }

    /**
     * Serializes MainActivity.history to the file map in the private data directory, the file
     * readHistFromFile reads. Each step has its own catch, so a failed writeObject still lets
     * flush and close run.
     */
    private void saveHistToFile() {
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(new File(getApplicationContext().getDir("data", MODE_PRIVATE), "map")));
        } catch (IOException e) {
        }
        try {
            output.writeObject(MainActivity.history);
        } catch (IOException e) {

        }

        try {
            output.flush();
        } catch (IOException e) {
        }
        try {
            output.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        // The work runs off the main thread, so this returns true and the run ends with
        // jobFinished. An exception in the steps below ends the run early.
        new AsyncTask<Object, Void, Void>() {
        @Override
        protected Void doInBackground(Object... params) {
        try {
        // Keys have hour resolution: with the 40-minute period, two runs in the same hour share a
        // key and the later value replaces the earlier.
        SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy h a");

        String format = s.format(Calendar.getInstance().getTime());

        String result = HttpCall.getHttpResponse("http://jiofi.local.html/st_wan.w.xml",
                5000, 5000);

        String down = HttpCall.getValueByID(result, "t_rx");

        String up = HttpCall.getValueByID(result, "t_tx");

        String data = MainActivity.formatUsage(down, up);
            // Rereading the file each run replaces whatever MainActivity.history held in memory;
            // null from a missing or unreadable file becomes a new 70-entry map.
            MainActivity.history = readHistFromFile();

            if (MainActivity.history == null)
                MainActivity.history = createLRUMap(70);

            // Blank usage adds no entry and does not rewrite the file.
            if (data != null && !data.trim().equals("")) {
                MainActivity.history.put(format, data);
                saveHistToFile();
            }

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("jiofi_settings", MODE_PRIVATE);

        // A missing preference counts as enabled, matching the defaults the settings screen shows.
        if (preferences.getBoolean("battery_notif", true)) {
            handleActionBattery(getApplicationContext(), null);
        }

        if (preferences.getBoolean("data_notif", true)) {
            handleActionData(getApplicationContext(), null);
        }
        } catch (Exception e) {
        }
        // Placed after the try so it runs on both the normal and the exception path; false tells
        // the scheduler not to retry this run.
        jobFinished(jobParameters, false);
        return null;
        }
        }.execute();
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks JobScheduler to reschedule the job when the system stops it before
        // jobFinished.
        return true;
    }


    public Map<String, String> readHistFromFile() {

        final File file = new File(getApplicationContext().getDir("data", MODE_PRIVATE), "map");

        Map<String, String> hist = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ObjectInputStream input = new ObjectInputStream(in);
            hist = (Map<String, String>) input.readObject();

            input.close();
        } catch ( ClassNotFoundException ex) {

        } catch (IOException ex) {
        } finally {
            // input.close() is skipped if readObject throws, so this closes the underlying stream
            // on every path.
            try { if (in != null) in.close(); } catch (IOException e) {}
        }

        return hist;
    }
}
