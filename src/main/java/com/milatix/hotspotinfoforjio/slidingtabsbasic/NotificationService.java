/*
 * Broadcast receiver that runs the periodic background check off the main thread. It fetches the
 * WAN status, logs the formatted usage into the shared history file under an hour key, and then,
 * per preference, posts a low-battery alert and a data-usage alert. On KitKat up to but not
 * including Lollipop it also sets the next alarm 40 minutes ahead, continuing the chain
 * MainActivity starts. With both alert switches off, no further alarm is set. goAsync keeps the
 * broadcast open until finish runs in finally.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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

public class NotificationService extends BroadcastReceiver {

    /**
     * Set at the start of onReceive; readHistFromFile and saveHistToFile need it to reach the data
     * directory.
     */
    Context context;

    public static final String ACTION_BAT = "notification_battery";
    public static final String ACTION_DAT = "notification_data";

    public static final String EXTRA_PARAM1 = "com.example.jiofistatus.slidingtabsbasic.extra.PARAM1";
    public static final String EXTRA_PARAM2 = "com.example.jiofistatus.slidingtabsbasic.extra.PARAM2";

    /**
     * Same shape as ManageHistory's: 70 gives capacity 100 and keeps at most 70 hourly readings.
     */
    public static <K,V> Map<K,V> createLRUMap(final int maxEntries) {
        return new LinkedHashMap<K,V>(maxEntries*10/7, 0.7f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                return size() > maxEntries;
            }
        };
    }
    /**
     * Returns batt_per as an int, or 0 when the response has no parsable number.
     */
    private int getBattery() {
        int battery=0;
        String temp = HttpCall.getHttpResponse("http://jiofi.local.html/st_dev.w.xml", 5000, 7000);

        try {
            battery = Integer.parseInt(HttpCall.getValueByID(temp, "batt_per").trim());
        } catch (Exception e) { temp = "NA";}
        return battery;
    }
    /**
     * formatUsage already turns parse failures into NA. The catch here falls back to the raw t_rx
     * text.
     */
    private String getData() {
        String dataUse="";
        String temp = HttpCall.getHttpResponse("http://jiofi.local.html/st_wan.w.xml", 5000, 7000);
        try {
            dataUse = MainActivity.formatUsage(HttpCall.getValueByID(temp, "t_rx"), HttpCall.getValueByID(temp, "t_tx"));
        }catch (Exception e){
            dataUse =  HttpCall.getValueByID(temp, "t_rx");
        }
        return dataUse;
    }


    private void handleActionBattery(Context context, String param1) {
        int battery = getBattery();
        // 0 means the reading failed, so no alert is posted. Only 1 to 35 percent triggers one: 30
        // alerts and 36 does not.
        if(battery==0||battery>35) return;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.battery_low)
                        .setContentTitle("Your HotSport info")
                        .setContentText("Battery running low at " + battery + "%");
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);


        // Tapping the notification opens MainActivity through a task stack built from its parent
        // chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 111 makes each new low-battery alert replace the previous one instead of
        // stacking.
        mNotificationManager.notify(111, mBuilder.build());
    }




    private void handleActionData(Context context, String param2) {
        String dataUse= getData();
        // Any non-empty text triggers the alert, including NA.
        if(dataUse==null||dataUse.equals("")) return;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_compare_arrows_black_48dp)
                        .setContentTitle("Your HotSport info")
                        .setContentText("Data usage alert, consumed: " + dataUse);
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 112 keeps this alert separate from the battery alert while replacing earlier usage
        // alerts.
        mNotificationManager.notify(112, mBuilder.build());
    }

    private void saveHistToFile() {
        File file = new File(context.getDir("data",Context.MODE_PRIVATE), "map");
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
        } catch (IOException e1) {

        }


        try {
            output.writeObject(MainActivity.history);
        } catch (IOException e1) {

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

    /**
     * onReceive may run for either the alarm or any other broadcast aimed at this receiver; the
     * intent's action is not checked.
     */
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        context = ctx;
        // The router is asked off the main thread; goAsync keeps the broadcast open until then.
        final PendingResult result = goAsync();
        new AsyncTask<Object, Void, Void>() {
        @Override
        protected Void doInBackground(Object... params) {
        try {
          //   dataUsage logging
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h a");
            String dateTime = sdf.format(Calendar.getInstance().getTime());
            // This request is separate from getData's, so one broadcast can ask for WAN status
            // twice.
            String temp = HttpCall.getHttpResponse("http://jiofi.local.html/st_wan.w.xml", 5000, 5000);
            String dataUse = MainActivity.formatUsage(HttpCall.getValueByID(temp, "t_rx"), HttpCall.getValueByID(temp, "t_tx"));

            // Reloading before adding keeps entries ManageHistory wrote since the last run.
            MainActivity.history = readHistFromFile();
            if (MainActivity.history == null)
                MainActivity.history = NotificationService.createLRUMap(70);
            if (dataUse != null && !dataUse.trim().equals("")) {
                MainActivity.history.put(dateTime, dataUse);
                saveHistToFile();
            }

            SharedPreferences preferences = ctx.getSharedPreferences("jiofi_settings", Context.MODE_PRIVATE);

            // Each alert has its own switch, and an unset switch counts as on.
            if(preferences.getBoolean("battery_notif", true))
                handleActionBattery(ctx,null);
            if(preferences.getBoolean("data_notif",true))
                handleActionData(ctx,null);
            //-------noti part over-----------

            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, NotificationService.class), 0);

            AlarmManager alarmManager;
            // With both switches off this returns early and no alarm is set; finally still calls
            // finish.
            if(preferences.getBoolean("battery_notif",true)||preferences.getBoolean("data_notif",true))
                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            else return null;

            // Only KitKat up to but not including Lollipop relies on this alarm; later versions
            // use the periodic job scheduled in MainActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 1000 *60*40, pendingIntent);


        }catch (Exception e){}
        finally { result.finish(); }
        return null;
        }
        }.execute();
    }

    /**
     * Returns the deserialized map, or null when the file is missing or unreadable; onReceive then
     * starts a new 70-entry map.
     */
    public Map<String,String> readHistFromFile() {
        final File file = new File(context.getDir("data",Context.MODE_PRIVATE), "map");
        Map<String,String> data =null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ObjectInputStream input = new ObjectInputStream(in);
            data = (Map<String,String>) input.readObject();
            input.close();
        } catch (ClassNotFoundException e1) {

        }catch (IOException e1) {

        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }

        return data;
    }

}
