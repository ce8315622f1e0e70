/*
 * Settings screen for the battery alert, data alert and auto-refresh flags in the jiofi_settings
 * preferences, which the background job reads. onCreate ticks each box whose flag is true, and an
 * absent flag counts as true. Every click commits its flag and then reschedules. With both alerts
 * off it cancels all jobs. Otherwise it schedules the periodic job on API 21 and later, or a
 * one-shot exact alarm on API 19 and 20.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;

import com.milatix.hotspotinfoforjio.R;
import com.milatix.hotspotinfoforjio.activities.SampleActivityBase;

import java.util.Calendar;

public class SettingsActivity extends SampleActivityBase {

    /**
     * Both fields are set in onCreate, which runs before any click; the one editor is reused for
     * every commit.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkBox_battery:
                if (checked) {
                    edit.putBoolean("battery_notif", true);
                } else
                    edit.putBoolean("battery_notif", false);
                break;

            case R.id.checkBox_data:
                if (checked)
                    edit.putBoolean("data_notif", true);
                else
                    edit.putBoolean("data_notif", false);
                break;
            case R.id.checkBox_refresh:
                if (checked)
                    edit.putBoolean("auto_refresh", true);
                else
                    edit.putBoolean("auto_refresh", false);
                break;

        }
        // commit writes synchronously, so the reads just below see the new value.
        edit.commit();

        // Every click reaches this point, the auto-refresh box included, so any change reschedules
        // or cancels.
        boolean batt = preferences.getBoolean("battery_notif", true);
        boolean data = preferences.getBoolean("data_notif", true);
        if (!batt && !data) {

            // cancelAll removes every job this app has scheduled, not only the one under
            // MainActivity.kJobId; below API 21 this branch cancels nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                try {
                    ((JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
                } catch (Exception e) {
                }
        } else {

            Calendar current = Calendar.getInstance();

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ComponentName mServiceComponent = new ComponentName(this, NotificationServiceApi21.class);

                    // Always the same ID, so this replaces the job already scheduled.
                    JobInfo.Builder builder = new JobInfo.Builder(MainActivity.kJobId, mServiceComponent);
                    // The job survives reboots. It runs every 1000 * 60 * 40 = 2,400,000 ms, or 40
                    // minutes, and needs some network but no charging.
                    builder.setPersisted(true);
                    builder.setPeriodic(1000 * 60 * 40);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setRequiresCharging(false);

                    JobScheduler jobScheduler = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(builder.build());
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Wakes the device once, 900,000 ms (15 minutes) from now. Request code 0 and
                    // flags 0 give a repeat click the same PendingIntent, so the alarm is
                    // replaced. Below API 19 nothing is scheduled.
                    am.setExact(AlarmManager.RTC_WAKEUP, current.getTimeInMillis() + (1000 * 60 * 15),
                            PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(getApplicationContext(), NotificationService.class), 0));
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        preferences = getSharedPreferences("jiofi_settings", MODE_PRIVATE);
        edit = preferences.edit();
        boolean autoRefresh = preferences.getBoolean("auto_refresh", true);

        // When a flag is false the box keeps whatever state the layout gives it.
        if (autoRefresh) {
            CheckBox ch = (CheckBox) findViewById(R.id.checkBox_refresh);
            ch.setChecked(true);
        }

        boolean batt = preferences.getBoolean("battery_notif", true);

        if (batt) {
            CheckBox ch = (CheckBox) findViewById(R.id.checkBox_battery);
            ch.setChecked(true);
        }

        boolean data = preferences.getBoolean("data_notif", true);
        if (data) {
            CheckBox ch = (CheckBox) findViewById(R.id.checkBox_data);
            ch.setChecked(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.history_clear_menu, menu);
        // setElevation exists only from API 21, hence the guard; the transparent icon is set on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setElevation(0);
        }
        getActionBar().setIcon(android.R.color.transparent);

        return true;
    }
}
