/*
 * Hosts the tabbed status screen and connects refresh, usage history, background alerts and ads.
 * onCreate opens the settings, schedules the alert check and adds the tab fragment under the tag
 * fragmentTagMain. On Lollipop and later the check is a JobScheduler job; on KitKat it is a
 * 40-minute exact alarm. Each resume creates sdf, starts EnableAutoRefresh, refreshes once and
 * loads ads. refreshMethod starts GetRouterInfoAsync and counts refreshes toward one interstitial.
 * updateImageTextWithRouterInfo turns a Bundle of router responses into the status views, logs
 * usage through ManageHistory and passes the Bundle to the fragment; formatUsage is static and is
 * also used by NotificationService.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.milatix.hotspotinfoforjio.R;
import com.milatix.hotspotinfoforjio.activities.SampleActivityBase;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class MainActivity extends SampleActivityBase {

    public static final String TAG = "MainActivity";
    /**
     * Private settings store, opened in onCreate; the battery_notif, data_notif and auto_refresh
     * switches read from it all count as on when unset.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;
    private boolean mLogShown;
    /**
     * Only the newest error dialog is kept here, so onPause can dismiss it if it is still showing.
     */
    private AlertDialog routerErrorDialog;
    /**
     * Milliseconds used for both the first auto-refresh post and every repost.
     */
    private static final int autoRefreshDelay = 5000;
    /**
     * Created anew by each enableAutoRefresh call; clearing its queue is what stops the loop.
     */
    private Handler autoRefreshHandler;
    /////////Data Usage///////
    static final String filename = "dataUsageFile";
    /**
     * Built lazily in onResumeFragments with the pattern dd/MM/yyyy h a, so keys go to the hour
     * and a later reading in the same hour replaces the earlier one in history.
     */
    static SimpleDateFormat sdf;
    /**
     * Usage log keyed by hour; ManageHistory and NotificationService each reload it from the
     * data/map file, add one entry and write it back.
     */
    static Map<String,String> history;
    /**
     * The one id every schedule uses, so a new schedule replaces the job already there.
     */
    static int kJobId = 0;
    /////////ad/////////////
    InterstitialAd mInterstitialAd;
    /**
     * Static, so these outlive one activity instance; onCreate and every resume reset both,
     * allowing at most one interstitial per resume.
     */
    private static boolean firstInterstital;
    private static int refreshCount;
    /**
     * At most two decimals and no trailing zeros: 1.5 prints as 1.5 and 1.234 prints as 1.23.
     */
    static final DecimalFormat decimalFromat = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
         // Must be set before enableNotifications, which reads the alert switches from it.
         preferences = getSharedPreferences("jiofi_settings",MODE_PRIVATE);
         edit = preferences.edit();
        // A scheduling failure is swallowed so the screen still opens.
        try{enableNotifications();}catch (Exception e){}


        // Only on a fresh start; after recreation the fragment manager restores the tagged
        // fragment itself.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment();
            fragment.setArguments(new Bundle());
            // The tag is how updateFragmentsAsync finds this fragment later.
            ft.replace(R.id.sample_content_fragment, fragment,"fragmentTagMain");
            ft.commit();

        }
        refreshCount =1;
        firstInterstital = true;
    }

    /**
     * Schedules the background battery and usage check when either alert switch is on. Below
     * KitKat nothing is scheduled.
     */
    private void enableNotifications() {
        if(preferences.getBoolean("battery_notif",true)||preferences.getBoolean("data_notif",true))  {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)   {
                ComponentName mServiceComponent = new ComponentName(this, NotificationServiceApi21.class);
                // The fixed kJobId means scheduling again on each onCreate replaces the existing
                // job instead of adding a second one.
                JobInfo.Builder builder = new JobInfo.Builder(kJobId,mServiceComponent);
                // A persisted job is kept across device reboots.
                builder.setPersisted(true);
                // 1000 ms × 60 × 40 = 2,400,000 ms between runs.
                builder.setPeriodic(1000 * 60 * 40); //every 40 minutes
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setRequiresCharging(false);


                // Schedule job
                JobScheduler jobScheduler = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  {


                // This is a one-shot alarm firing NotificationService 40 minutes from now; that
                // receiver sets the next alarm on these versions, so the chain continues from
                // there.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 40,
                        PendingIntent.getBroadcast(getApplicationContext(), 0,
                               new Intent(getApplicationContext(),NotificationService.class),
                                0));
            }
        }



    }

    /**
     * The only button retries: a manual refresh, a new EnableAutoRefresh and a fresh ad load, with
     * any failure swallowed.
     */
    private void showRouterError() {
        routerErrorDialog = new AlertDialog.Builder(MainActivity.this)
                .setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{refreshMethod(false);
                                new EnableAutoRefresh("http://jiofi.local.html", MainActivity.this);
                                loadAds();}catch (Exception e){}
                    }
                })
                .create();
        routerErrorDialog.setTitle("Error");
        routerErrorDialog.setMessage("Unable to detect a compatible router, please retry.");
        routerErrorDialog.show();
    }

    /**
     * Reads five response strings from the Bundle, respWan, respLan, respLte, respDev and respPer,
     * and pulls single values out of them with HttpCall.getValueByID.
     */
    void updateImageTextWithRouterInfo(Bundle bundle){

        String respWan,respLan,respLte,respDev,respPer;
        String dataUse="";
        respWan = bundle.getString("respWan");
        respLan = bundle.getString("respLan");
        respLte = bundle.getString("respLte");
        respDev = bundle.getString("respDev");
        respPer = bundle.getString("respPer");

        // A missing or blank WAN response is treated as no compatible router; the error dialog is
        // shown and nothing else is updated.
        if(respWan==null||(respWan!=null&&respWan.trim().equals("")))
            showRouterError();
        else {

            String temp; Integer battery = 0;
            // If batt_per is missing or not a number, battery stays 0, which selects the low icon
            // below.
            try {
                temp = HttpCall.getValueByID(respDev, "batt_per").trim();
                battery = Integer.parseInt(temp);
            } catch (Exception e) {
                temp = "NA";
            }

            ImageView batteryImage;
            // Above 75 gives the full icon, 41 to 75 the half icon, and 40 or less the low icon.
            // For example, 80 is full, 75 is half and 40 is low. Each branch looks the view up
            // again, so a layout without it skips all three.
            if ((batteryImage = (ImageView) findViewById(R.id.imgBatteryView)) != null && battery > 75)
                batteryImage.setImageResource(R.drawable.battery_full);
            else if ((batteryImage = (ImageView) findViewById(R.id.imgBatteryView)) != null && battery > 40)
                batteryImage.setImageResource(R.drawable.battery_half);
            else if ((batteryImage = (ImageView) findViewById(R.id.imgBatteryView)) != null)
                batteryImage.setImageResource(R.drawable.battery_low);

            TextView bw;
            // Every view is null-checked, so a layout missing one just skips it. This view shows
            // the raw batt_per text, not the parsed number.
            if ((bw = (TextView) findViewById(R.id.belowBattery)) != null)
                bw.setText(HttpCall.getValueByID(respDev, "batt_per"));

            // dataUse is reused for the history entry below; it stays empty when this view is
            // absent.
            if ((bw = (TextView) findViewById(R.id.belowDownload)) != null) {
                dataUse = formatUsage(HttpCall.getValueByID(respWan, "t_rx"), HttpCall.getValueByID(respWan, "t_tx"));
                bw.setText(dataUse);
            }


            if ((bw = (TextView) findViewById(R.id.belowUsers)) != null)
                bw.setText(HttpCall.getValueByID(respLan, "user_cnt"));

            if ((bw = (TextView) findViewById(R.id.belowConnection)) != null)
                bw.setText(formatTime(HttpCall.getValueByID(respLte, "time")));

            if ((bw = (TextView) findViewById(R.id.belowDownlink)) != null)
                bw.setText(formatSpeed(HttpCall.getValueByID(respPer, "curr_rx")));

            // Hands the hour key and usage text to ManageHistory, which stores them off the main
            // thread. If sdf is still null or anything fails, logging is skipped.
            try {  new ManageHistory(sdf.format(Calendar.getInstance().getTime()), dataUse, getBaseContext()); } catch (Exception e) {}


            // Reached only with a non-empty WAN response.
            updateFragmentsAsync(bundle);
        }

    }

    /**
     * Gives the new Bundle to the tab fragment. An existing fragment gets the Bundle merged into
     * its arguments, then is detached and reattached so its views are rebuilt; otherwise a new
     * fragment is created with it.
     */
    private void updateFragmentsAsync(Bundle bundle) {
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("fragmentTagMain");
        final String check= bundle.getString("respWan");
        if(existingFragment!=null) {
            try{
                // putAll merges, so keys absent from this Bundle keep their earlier values.
                if(existingFragment.getArguments()==null)
                        existingFragment.setArguments(bundle);
                else
                    existingFragment.getArguments().putAll(bundle);

                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.detach(existingFragment);
                ft.attach(existingFragment);
                ft.commit();

            }catch(Exception e) {e.printStackTrace();}

        }else if (check==null || check.trim().equals("")){
            showRouterError();
        }

        else{
            // When there is no fragment yet, one is added with this Bundle as its arguments, under
            // the same tag.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.sample_content_fragment, fragment,"fragmentTagMain");
            ft.commit();

        }
    }
    /////////// Utillity Functions //////////////
    static String formatSpeed(String speed) {
        // Null gives an empty string. Mbps and Kbps are tested before bps because both contain
        // bps. The number is rounded to a whole value and given a short unit: 12.6 Mbps gives 13
        // M/s and 350.2 Kbps gives 350 K/s. Text with no unit comes back unchanged.
        String s = null;
        if(speed==null)return "";
        if(speed.contains("Mbps"))
            s = String.valueOf(Math.round(Double.parseDouble(speed.replace("Mbps","").trim())))+" M/s";
        else if(speed.contains("Kbps"))
            s = String.valueOf(Math.round(Double.parseDouble(speed.replace("Kbps","").trim())))+" K/s";

        else if(speed.contains("bps"))
            s = String.valueOf(Math.round(Double.parseDouble(speed.replace("bps","").trim())))+" b/s";
        else s =  speed.replace("bps","b/s").replace("Kbps","K/s").replace("Mbps","M/s")
            ;
    return s;
    }

    /**
     * Converts both totals to megabytes and sums them. For example, 1.5 GBytes plus 200 MBytes is
     * 1536 + 200 = 1736 MB; that exceeds 999, so 1736/1024 becomes 1.7 GB. By contrast, 300 MBytes
     * plus 50 MBytes gives 350 MB.
     */
    static String formatUsage(String t_rx, String t_tx) {
        String s="";
        try{
        Double dl = null,ul = null,total=0.0;
        // GB, KB and MB are checked before plain bytes because GBytes, KBytes and MBytes all
        // contain bytes. Plain bytes are divided by 1,000,000, not by 1024².
        if(t_rx.contains("GB"))dl = Double.parseDouble(t_rx.replace("GBytes","").trim())*1024;
        else if(t_rx.contains("KB"))dl = Double.parseDouble(t_rx.replace("KBytes","").trim())/1024;
        else if(t_rx.contains("MB"))dl = Double.parseDouble(t_rx.replace("MBytes","").trim());
        else if(t_rx.toLowerCase().contains("bytes"))dl = Double.parseDouble(t_rx.toLowerCase().replace("bytes","").trim())/(1000000);
        else return t_rx;

        // An unknown download unit returns t_rx as it is. An unknown upload unit leaves ul null,
        // so the sum throws and the catch returns NA, as it does for null input or a bad number.
        if(t_tx.contains("GB"))ul = Double.parseDouble(t_tx.replace("GBytes","").trim())*1024;
        else if(t_tx.contains("KB"))ul = Double.parseDouble(t_tx.replace("KBytes","").trim())/1024;
        else if(t_tx.contains("MB"))ul = Double.parseDouble(t_tx.replace("MBytes","").trim());
        else if(t_tx.toLowerCase().contains("bytes"))ul = Double.parseDouble(t_tx.toLowerCase().replace("bytes","").trim())/(1000000);

        total = dl+ul;
        if(total>999)s = decimalFromat.format(total/1024) +" GB";
        else s = Math.round(total) + " MB";
        } catch (Exception e){ return "NA";}
        return s;
    }

    /**
     * Keeps only the largest unit of the connection time: '2 days 03:10:05' gives '2', '05:12:30'
     * gives '05 h', '12:30' gives '12 min' and '45' gives '45 s'. Null gives NA.
     */
    private String formatTime(String time) {
        try{String[] ar = time.split(":");
        if(ar[0].toLowerCase().contains("day"))   time = ar[0].split(" ")[0];
            else if (ar.length == 3) time = ar[0] + " h";
        else if (ar.length == 2) time = ar[0] + " min";
        else if (ar.length == 1) time = ar[0] + " s";}
        catch (Exception e){return "NA";}
        return time;
    }

    /////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Elevation exists only from Lollipop on. The icon is set to a transparent colour so none
        // shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActionBar().setElevation( 0 );
        getActionBar().setIcon(android.R.color.transparent);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings and history open their own activities and refresh runs one manual refresh;
        // these return true, and any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.btn_settings:
                startActivity(new Intent(this,SettingsActivity.class));

                break;

            case R.id.btn_history:
                    startActivity(new Intent(this,HistoryActivity.class));
                break;

            case R.id.btn_refresh:
                try{ refreshMethod(false);} catch(Exception e){}
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * autoRefresh is passed to GetRouterInfoAsync; auto-refresh passes true and the manual paths
     * pass false. The interstitial shows once refreshCount exceeds 7 and an ad is loaded, then
     * counting restarts at 1. Until then every refresh keeps counting.
     */
    public void refreshMethod(boolean autoRefresh) {
        try{

            new GetRouterInfoAsync(MainActivity.this,null,autoRefresh);
            if(refreshCount>7&&firstInterstital) {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    firstInterstital = false;
                    refreshCount = 1;
                    mInterstitialAd.show();
                }
            }
            // This also runs after a show, so the count reads 2 right after an interstitial.
            // firstInterstital stays false until the next resume, so no second interstitial
            // appears before then.
            refreshCount++;

            } catch(Exception e) {}
        }

    @Override
    public void initializeLogging() {
    }


    /**
     * Returns the first line of the usage file plus a newline. The result is empty when the file
     * is missing, empty or unreadable. Because writeUsageToFile appends, this is the earliest line
     * written.
     */
    public String readFileDataUse() {
        StringBuffer data = new StringBuffer("");
        try {
            InputStream inputStream = getApplicationContext().openFileInput(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = reader.readLine(); //only one line
                if (line != null) {

                    data.append(line);
                    data.append('\n');
                }
            reader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return data.toString();
    }
    /**
     * Appends data and a newline to the usage file, creating the file if it is absent. Errors are
     * printed and the stream is closed in finally.
     */
    public void writeUsageToFile(String data) {
        FileOutputStream outputStream = null;
        try {

            outputStream = getApplicationContext().openFileOutput(filename, Context.MODE_APPEND);
            outputStream.write((data+"\n").getBytes());

        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) {}
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Set before the refresh below so the history key formatter exists when router data
        // arrives.
        if(sdf==null)
            sdf = new SimpleDateFormat("dd/MM/yyyy h a");
        new EnableAutoRefresh("http://jiofi.local.html",this);

        try{refreshMethod(false);} catch(Exception e){}
        // The reset comes after the refresh above has already counted, so each resume starts again
        // from 1 and allows one interstitial.
        refreshCount =1;
        firstInterstital = true;
        try{ loadAds();}catch (Exception e){}
    }

    /**
     * Each run posts the next one, giving a refresh every 5 s until onPause removes all callbacks.
     * A loop already running is stopped first, so there is only ever one.
     */
    void enableAutoRefresh() {
        // When auto_refresh is off, no loop is started.
        if(preferences.getBoolean("auto_refresh",true)) {
            if(autoRefreshHandler!=null)
                autoRefreshHandler.removeCallbacksAndMessages(null);
            autoRefreshHandler = new Handler();
            autoRefreshHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshMethod(true);
                    // Reposting the same Runnable keeps the loop going until
                    // removeCallbacksAndMessages(null) clears this handler.
                    autoRefreshHandler.postDelayed(this, autoRefreshDelay);
                }
            }, autoRefreshDelay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop and closes a showing error dialog, so neither stays active while
        // the activity is hidden.
        if(autoRefreshHandler!=null)
            try {autoRefreshHandler.removeCallbacksAndMessages(null);} catch (Exception e){}
        if ( routerErrorDialog != null && routerErrorDialog.isShowing() )
            routerErrorDialog.dismiss();
    }

    /**
     * Loads the banner and a new interstitial. Each call replaces mInterstitialAd, and
     * refreshMethod shows it only after it reports loaded.
     */
    private void loadAds() {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        requestNewInterstitial();

    }
    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

    }
}
