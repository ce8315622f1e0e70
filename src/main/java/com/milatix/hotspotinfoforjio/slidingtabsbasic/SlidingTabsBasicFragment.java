/*
 * Shows values parsed from several response strings on three swipeable pages, with a tab strip
 * above them that follows the scroll. onCreateView inflates the layout, and onViewCreated then
 * attaches a SamplePagerAdapter to the ViewPager before handing the pager to SlidingTabLayout. The
 * adapter builds each page on demand in instantiateItem by reading the strings stored under
 * respWan, respLan, respLte, respDev and respPer in the fragment arguments and extracting fields
 * with HttpCall helpers. When there are no arguments, or respWan is missing or blank, the pages
 * are built from empty strings instead. writeUsageToFile appends one line to an app-private file.
 */
package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milatix.hotspotinfoforjio.R;
import com.milatix.hotspotinfoforjio.view.SlidingTabLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Uses {@link SlidingTabLayout} to display a custom {@link ViewPager} title strip which gives
 * continuous feedback to the user when scrolling.
 */

public class SlidingTabsBasicFragment extends Fragment {

    /**
     * A custom {@link ViewPager} title strip which looks much like Tabs present in Android v4.0 and
     * above, but is designed to give continuous feedback to the user when scrolling.
     */
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * A {@link ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
     */
    private ViewPager mViewPager;

    /**
     * Inflates the {@link View} which will be displayed by this {@link Fragment}, from the app's
     * resources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing the container still lets the layout's root get matching layout
        // parameters.
        return inflater.inflate(R.layout.fragment_sample, container, false);
    }

    /**
     * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
     * Here we can pick out the {@link View}s we need to configure from the content view.
     *
     * We set the {@link ViewPager}'s adapter to be an instance of {@link SamplePagerAdapter}. The
     * {@link SlidingTabLayout} is then given the {@link ViewPager} so that it can populate itself.
     *
     * @param view View created in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A new adapter is created each time the view is created, so the pages are rebuilt from
        // the current fragment arguments whenever the fragment's view is recreated.
        mViewPager.setAdapter(new SamplePagerAdapter());

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
    }


    /**
     * The {@link android.support.v4.view.PagerAdapter} used to display pages in this fragment.
     * Each page shows values parsed from the responses passed in the fragment arguments. The
     * {@link #getPageTitle(int)} method controls what is displayed in the {@link SlidingTabLayout}.
     */
    class SamplePagerAdapter extends PagerAdapter {


        /**
         * @return the number of pages to display
         */
        @Override
        public int getCount() {
            // The pager asks only for positions 0 to 2, which instantiateItem maps to its cases 1
            // to 3.
            return 3;
        }

        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page View itself as the key object, so a reference
            // comparison is enough to match a child view to its page.
            return o == view;
        }

        /**
         * Return the title of the item at {@code position}. This is important as what this method
         * returns is what is displayed in the {@link SlidingTabLayout}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position without a case leaves this null, and null is what gets returned.
            String tabText = null;
            switch (position){
                case 0:
                    tabText = "Data Usage";
                    break;
                case 1:
                    tabText = "Device Info";
                    break;
                case 2:
                    tabText = "Connected Devices";
                    break;
                case 3:
                    tabText = "LTE Status";
                    break;
            }
            return tabText;
        }

        /**
         * Instantiate the {@link View} which should be displayed at {@code position}. Here we
         * inflate the page layout for the position and fill its text views from the responses
         * passed in the fragment arguments.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each handled position reassigns view below. This fragment root view is returned only
            // when the position matches no case.
            View view = getView();

            // Only respWan is checked for presence and non-blank text. The other four responses
            // are read as stored, and any of them that is absent comes back as null.
            Bundle bundle = getArguments();
            if(bundle != null && bundle.getString("respWan") != null && !bundle.getString("respWan").trim().equals("")){
                String respWan = bundle.getString("respWan");
                String respLan = bundle.getString("respLan");
                String respLte = bundle.getString("respLte");
                String respDev = bundle.getString("respDev");
                String respPer = bundle.getString("respPer");

                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Converts 140 dp to pixels, rounded to the nearest pixel. At density 2.0 this is
                // 140 * 2.0 + 0.5 = 280.5, cast to 280; at 1.5 it is 210.5, cast to 210. This
                // becomes the fixed width of the IP column in each device row.
                int fixedWidth = (int)(140 * metrics.density + 0.5f);

                // Adding one maps pager positions 0, 1 and 2 to cases 1, 2 and 3.
                switch (position+1){
                    case 1:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemfirst, container, false);
                        // Each TextView is looked up and null-checked on its own, so a layout that
                        // lacks one of these ids skips only that field.
                        if(view != null && respWan != null && !respWan.trim().equals("")) {
                            TextView tv = (TextView) view.findViewById(R.id.downloadedText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respWan, "t_rx"));
                            }
                            tv = (TextView) view.findViewById(R.id.uploadedText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respWan, "t_tx"));
                            }
                            tv = (TextView) view.findViewById(R.id.packetLossText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respWan, "plps"));
                            }
                            tv = (TextView) view.findViewById(R.id.ipText);
                            if(tv != null && HttpCall.getValueByID(respWan, "wan_ip") != null && !HttpCall.getValueByID(respWan, "wan_ip").trim().equals("")
                                   && HttpCall.getValueByID(respWan, "wan_ip").contains("wan_ipv6")){
                                tv.setText(HttpCall.getValueByID(respWan, "wan_ip").substring(0,HttpCall.getValueByID(respWan, "wan_ip").indexOf("<wan_ipv6")));
                            }
                            tv = (TextView) view.findViewById(R.id.dnsText);
                            // Same treatment as the IP: the primary DNS value is shown only up to
                            // "<ipv6", and only when that marker is present.
                            if(tv != null && HttpCall.getValueByID(respWan, "pri_dns") != null && !HttpCall.getValueByID(respWan, "pri_dns").trim().equals("")
                                    && HttpCall.getValueByID(respWan, "pri_dns").contains("<ipv6")){
                                tv.setText(HttpCall.getValueByID(respWan, "pri_dns").substring(0,HttpCall.getValueByID(respWan, "pri_dns").indexOf("<ipv6")));
                            }
                            tv = (TextView) view.findViewById(R.id.connectedText);
                            if(tv != null){
                                // An attach value of exactly "1" shows "disconnected". Every other
                                // value shows "connected".
                                if(HttpCall.getValueByID(respLte, "attach").equals("1")){
                                    tv.setText("disconnected");
                                }else{
                                    tv.setText("connected");
                                }
                            }
                            tv = (TextView) view.findViewById(R.id.frequencyText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respLte, "freq_info"));
                            }
                            tv = (TextView) view.findViewById(R.id.dataSinceText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respLte, "time"));
                            }
                            tv = (TextView) view.findViewById(R.id.uplinkText);
                            if(tv != null){
                                // Uplink and downlink come from the curr_tx and curr_rx fields of
                                // respPer, not from the WAN response.
                                tv.setText(HttpCall.getValueByID(respPer, "curr_tx"));
                            }
                            tv = (TextView) view.findViewById(R.id.downlinkText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respPer, "curr_rx"));
                            }
                        }
                        break;
                    case 2:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemsecond, container, false);
                        if(view != null && respWan != null && !respWan.trim().equals("")) {
                            TextView tv = (TextView) view.findViewById(R.id.batteryText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respDev, "batt_per"));
                            }
                            tv = (TextView) view.findViewById(R.id.imeiText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respDev, "imei"));
                            }
                            tv = (TextView) view.findViewById(R.id.macText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respDev, "macaddr"));
                            }
                            tv = (TextView) view.findViewById(R.id.bandsText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respDev, "freq"));
                            }

                            tv = (TextView) view.findViewById(R.id.cpuMaxText);
                            if(tv != null){
                                // The cpu field is comma-separated. Its second piece fills the max
                                // view, and only when there are at least two pieces. For example,
                                // "12,85" puts "85" here and "12" in the min view.
                                int cpuMaxLen = HttpCall.getValueByID(respPer, "cpu").split(",").length;
                                if(cpuMaxLen > 1){
                                    tv.setText(HttpCall.getValueByID(respPer, "cpu").split(",")[1]);
                                }
                            }
                            tv = (TextView) view.findViewById(R.id.cpuMinText);
                            // split drops trailing empty pieces, so a value made only of commas,
                            // such as ",", yields zero pieces. This check then leaves the min view
                            // untouched instead of indexing past the end.
                            if(tv != null && (HttpCall.getValueByID(respPer, "cpu").split(",").length) > 0){
                                tv.setText(HttpCall.getValueByID(respPer, "cpu").split(",")[0]);
                            }
                            // mem is also comma-separated. Each piece is divided by 1024 and
                            // formatted with decimalFromat. For example, "1536,3072" shows 1.5 as
                            // min and 3 as max.
                            String ramStr = HttpCall.getValueByID(respPer, "mem");
                            tv = (TextView) view.findViewById(R.id.ramMaxText);
                            if(tv != null){
                                int ramMaxLen = ramStr.split(",").length;
                                if(ramMaxLen > 1){
                                    try{
                                        // Double.valueOf throws for text that is not a number, and
                                        // the catch shows "NA" in that view instead.
                                        tv.setText(decimalFromat.format(
                                                Double.valueOf(ramStr.split(",")[1])/1024));
                                    }catch (Exception e){
                                        tv.setText("NA");
                                    }
                                }
                            }

                            tv = (TextView) view.findViewById(R.id.ramMinText);
                            if(tv != null && HttpCall.getValueByID(respPer, "mem").split(",").length > 0){
                                try{
                                    tv.setText(decimalFromat.format(
                                            Double.valueOf(ramStr.split(",")[0])/1024));
                                } catch (Exception e){
                                    tv.setText("NA");
                                }
                            }
                        }
                        break;
                    case 3:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemthird, container, false);
                        if(view != null && respWan != null && !respWan.trim().equals("")){
                            TextView tv = (TextView) view.findViewById(R.id.deviceCountText);
                            if(tv != null){
                                tv.setText(HttpCall.getValueByID(respLan, "user_cnt"));
                            }
                            // The value returned for "<user>" is split on each closing "</user>"
                            // tag, so each piece holds one device's inner tags. getXmlTagValue
                            // then reads ip and name from each piece.
                            String[] allDevices = HttpCall.getValueByID(respLan, "<user>").split("\\<\\/user>");
                            LinearLayout devListLayout = (LinearLayout) view.findViewById(R.id.devListLayout);
                            // One row per connected device: IP on the left, name on the right
                            for (String str: allDevices) {
                                // A list with no devices splits into one empty piece, which is no row.
                                if (str.trim().equals("")) continue;
                                // With no parent given, the root attributes of the textvw layout
                                // are not applied, and addView later gives the row default
                                // LinearLayout parameters.
                                LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.textvw, null, false);
                                // The row layout must hold a TextView at child index 0 for the IP
                                // and at index 1 for the name. A row with fewer or different
                                // children would fail at these lookups.
                                TextView tvw = (TextView)ll.getChildAt(0);
                                tvw.setText(HttpCall.getXmlTagValue(str,"ip"));
                                // Only the IP column gets the fixed width, so IPs line up in one
                                // column while names take their natural width.
                                tvw.setWidth(fixedWidth);
                                tvw.setBackgroundResource(R.drawable.border);
                                tvw.setTypeface(null, Typeface.BOLD);
                                tvw = (TextView)ll.getChildAt(1);
                                tvw.setText(HttpCall.getXmlTagValue(str,"name"));
                                tvw.setBackgroundResource(R.drawable.border);
                                tvw.setTypeface(null, Typeface.BOLD);
                                devListLayout.addView(ll);
                            }
                        }
                        break;
                    case 4:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemfourth, container, false);
                        break;
                }
            // The ViewPager contract requires instantiateItem to add the page to the container
            // itself. destroyItem removes it again.
            container.addView(view);

            } else {
                // Empty strings stand in for every response so that the same field extraction runs
                // without data. What each view then shows depends on what HttpCall returns for an
                // empty input.
                String respWan = "";
                String respLan = "";
                String respLte = "";
                String respDev = "";
                String respPer = "";
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                int fixedWidth = (int)(140 * metrics.density + 0.5f);
                // Same position mapping as the branch above: pager positions 0 to 2 become cases 1
                // to 3.
                switch (position+1){
                    case 1:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemfirst, container, false);
                        TextView tv = (TextView) view.findViewById(R.id.downloadedText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respWan, "t_rx"));
                        }
                        tv = (TextView) view.findViewById(R.id.uploadedText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respWan, "t_tx"));
                        }
                        tv = (TextView) view.findViewById(R.id.packetLossText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respWan, "plps"));
                        }
                        tv = (TextView) view.findViewById(R.id.ipText);
                        if (tv != null && HttpCall.getValueByID(respWan, "wan_ip") != null && HttpCall.getValueByID(respWan, "wan_ip").trim().equals("")
                                && HttpCall.getValueByID(respWan, "wan_ip").contains("wan_ipv6")){
                            tv.setText(HttpCall.getValueByID(respWan, "wan_ip").substring(0,HttpCall.getValueByID(respWan, "wan_ip").indexOf("<wan_ipv6")));
                        }
                        tv = (TextView) view.findViewById(R.id.dnsText);
                        if (tv != null && HttpCall.getValueByID(respWan, "pri_dns") != null && HttpCall.getValueByID(respWan, "pri_dns").trim().equals("")
                                && HttpCall.getValueByID(respWan, "pri_dns").contains("<ipv6")){
                            tv.setText(HttpCall.getValueByID(respWan, "pri_dns").substring(0,HttpCall.getValueByID(respWan, "pri_dns").indexOf("<ipv6")));
                        }
                        tv = (TextView) view.findViewById(R.id.connectedText);
                        if (tv != null) {
                            if(HttpCall.getValueByID(respLte, "attach").equals("1")){
                                tv.setText("disconnected");
                            }else{
                                tv.setText("connected");
                            }
                        }
                        tv = (TextView) view.findViewById(R.id.frequencyText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respLte, "freq_info"));
                        }
                        tv = (TextView) view.findViewById(R.id.dataSinceText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respLte, "time"));
                        }
                        tv = (TextView) view.findViewById(R.id.uplinkText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respPer, "curr_tx"));
                        }
                        tv = (TextView) view.findViewById(R.id.downlinkText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respPer, "curr_rx"));
                        }
                        break;
                    case 2:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemsecond, container, false);
                        tv = (TextView) view.findViewById(R.id.batteryText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respDev, "batt_per"));
                        }
                        tv = (TextView) view.findViewById(R.id.imeiText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respDev, "imei"));
                        }
                        tv = (TextView) view.findViewById(R.id.macText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respDev, "macaddr"));
                        }
                        tv = (TextView) view.findViewById(R.id.bandsText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respDev, "freq"));
                        }

                        tv = (TextView) view.findViewById(R.id.cpuMaxText);
                        if (tv != null){
                            // As in the argument branch, the max CPU view is filled only when the
                            // cpu value has at least two comma-separated pieces.
                            int cpuMaxLen = HttpCall.getValueByID(respPer, "cpu").split(",").length;
                            if(cpuMaxLen > 1){
                                tv.setText(HttpCall.getValueByID(respPer, "cpu").split(",")[1]);
                            }
                        }
                        tv = (TextView) view.findViewById(R.id.cpuMinText);
                        if (tv != null && (HttpCall.getValueByID(respPer, "cpu").split(",").length) > 0) {
                            tv.setText(HttpCall.getValueByID(respPer, "cpu").split(",")[0]);
                        }
                        // The mem value is read once here and reused for the max RAM view, divided
                        // by 1024 like in the argument branch.
                        String ramStr = HttpCall.getValueByID(respPer, "mem");
                        tv = (TextView) view.findViewById(R.id.ramMaxText);
                        if (tv != null){
                            int ramMaxLen = ramStr.split(",").length;
                            if(ramMaxLen > 1){
                                tv.setText(decimalFromat.format(
                                                    Double.valueOf(ramStr.split(",")[1])/1024));
                            }
                        }
                        tv = (TextView) view.findViewById(R.id.ramMinText);
                        if (tv != null && HttpCall.getValueByID(respPer, "mem").split(",").length > 0) {
                        }
                        break;
                    case 3:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemthird, container, false);
                        tv = (TextView) view.findViewById(R.id.deviceCountText);
                        if (tv != null) {
                            tv.setText(HttpCall.getValueByID(respLan, "user_cnt"));
                        }
                        // Uses the same "</user>" split as above, here applied to the empty LAN
                        // response.
                        String[] allDevices = HttpCall.getValueByID(respLan, "<user>").split("\\<\\/user>");
                        final LinearLayout devListLayout = (LinearLayout) view.findViewById(R.id.devListLayout);
                        // One row per connected device: IP on the left, name on the right
                        for (String str: allDevices) {
                            // A piece holding only whitespace, such as text after the last closing
                            // tag, produces no row.
                            if (str.trim().equals("")) continue;
                            // Rows are inflated without a parent and are given default parameters
                            // when devListLayout adds them.
                            LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.textvw, null, false);
                            TextView tvw = (TextView)ll.getChildAt(0);
                            tvw.setText(HttpCall.getXmlTagValue(str,"ip"));
                            tvw.setWidth(fixedWidth);
                            tvw.setBackgroundResource(R.drawable.border);
                            tvw.setTypeface(null, Typeface.BOLD);

                            tvw = (TextView)ll.getChildAt(1);
                            tvw.setText(HttpCall.getXmlTagValue(str,"name"));
                            tvw.setBackgroundResource(R.drawable.border);
                            tvw.setTypeface(null, Typeface.BOLD);

                            devListLayout.addView(ll);
                        }
                        break;
                    case 4:
                        view = getActivity().getLayoutInflater().inflate(R.layout.pager_itemfourth, container, false);
                        break;
                }
                // The page must be in the container before it is returned, matching the argument
                // branch.
                container.addView(view);
            }

            // Return the View

            return view;
        }

        /**
         * Destroy the item from the {@link ViewPager}. In our case this is simply removing the
         * {@link View}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is always the View that instantiateItem returned, so the cast holds.
            // Removing it undoes the addView made there.
            container.removeView((View) object);
        }

    }


    /**
     * Shared formatter for the RAM figures: at most two decimals and no trailing zeros. For
     * example, 1.5 prints "1.5", 2.0 prints "2" and 0.123 prints "0.12".
     */
    static final DecimalFormat decimalFromat = new DecimalFormat("#.##");
   /**
    * Name of the app-private file that writeUsageToFile appends to.
    */
   static final String filename = "dataUsageFile";
    private static Context context = null;
    /**
     * Appends str plus a newline to the private file, opened with MODE_APPEND so earlier lines are
     * kept and the file is created if it is absent. The text is encoded with the platform default
     * charset. Any failure, including a null context while the fragment is detached, is caught and
     * printed, so the caller is never told that the write failed.
     */
    public void writeUsageToFile(String str) {
        FileOutputStream fos = null;
        try {
            fos = getContext().openFileOutput(filename, Context.MODE_APPEND);
            final String LINE_BREAKER = "\n";
            fos.write((str + LINE_BREAKER).getBytes());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the stream even after a failed write. An error raised by
            // close itself is ignored.
            try { if (fos != null) fos.close(); } catch (IOException e) {}
        }
    }
}
