/*
 * Builds a drill-down list of time windows for the device chosen in the application, and opens the
 * next screen when a row is tapped. onCreate reads a window type and an end time in yyyyMMddHHmmss
 * form from the intent. It parses the time into startDateTime, and only then creates
 * FilterDataAdapter, whose constructor reads both to build rows counting backwards from that time.
 * When a type is given, row 0 is the all-data row and the later rows are sub-windows.
 * adapterOnClickListener sends a row either to a finer FilterDataActivity (DAY to HOUR, WEEK or
 * MONTH to DAY) or to a list or chart screen, chosen by the device's HistoryDisplayType, with a
 * start and end time.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDataActivity extends Activity {

    String filterDataType;
    String filterDataStartDateAndTime;
    CustomApplication mApplication;
    private HistoryDataCornerListView mCornerListView = null;
    private FilterDataAdapter mFilterDataAdapter = null;
    /**
     * The parsed end of the whole span; every window and every child request is measured backwards
     * from its milliseconds value.
     */
    DateTime startDateTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (CustomApplication) getApplication();
        setContentView(R.layout.activity_filter_data);

        filterDataType = getIntent().getStringExtra("FilterDataType");
        filterDataStartDateAndTime = getIntent().getStringExtra("DateAndTime");
        mCornerListView = (HistoryDataCornerListView) findViewById(R.id.filter_data_list);
        startDateTime = new DateTime(filterDataStartDateAndTime);
        mFilterDataAdapter = new FilterDataAdapter();
        mCornerListView.setAdapter(mFilterDataAdapter);
        // Taps on the row body come here, and the arrow in each row calls the same method from
        // getView, so both paths behave alike.
        mCornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                adapterOnClickListener(position);
            }
        });
        Log.d(Strings.TAG(this), "起始日期：" + filterDataStartDateAndTime);
    }
    /**
     * Handles a tap on a row for the current type. The four type checks are separate ifs, but a
     * type can match only one, so at most one screen starts; any other type, such as YEAR, starts
     * nothing. Row 0 leads to the list or chart screen and needs deviceIndex of zero or more to
     * read the display setting; without one the tap is ignored. Rows above 0 in DAY, WEEK and
     * MONTH do not check it.
     */
    void adapterOnClickListener(int position) {
        if(filterDataType.equals("DAY")) {//按小时筛选
            if (position > 0) {
                Intent i=new Intent(FilterDataActivity.this,FilterDataActivity.class);
                i.putExtra("FilterDataType","HOUR");
                // Only hours holding readings are rows, so the row keeps its own end time. The
                // child HOUR screen lists the 60 minutes before that.
                i.putExtra("DateAndTime", DateTime.getDateTimeString(Long.parseLong(((Map<String, String>) mFilterDataAdapter.getItem(position)).get("endTime")), "yyyyMMddHHmmss"));
                startActivity(i);
            } else if (mApplication.deviceIndex >= 0) {
                Intent i;
                if (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType.equals("ListDisplay")) {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataActivity.class);
                } else {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataChartsActivity.class);
                }
                i.putExtra("FilterDataType", "MINUTE");
                i.putExtra("StartDateTime", DateTime.getDateTimeString(startDateTime.milliseconds - 24 * 60 * 60 * 1000, "yyyyMMddHHmmss"));
                i.putExtra("EndDateTime", DateTime.getDateTimeString(startDateTime.milliseconds, "yyyyMMddHHmmss"));
                startActivity(i);
            }
        }
        // Every HOUR row, row 0 included, goes straight to the minute-level list or chart, since
        // there is no finer drill-down screen.
        if(filterDataType.equals("HOUR")&&mApplication.deviceIndex>=0){//分钟显示切换
            Intent i;
            if (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType.equals("ListDisplay")) {
                i = new Intent(FilterDataActivity.this, ShowFilterDataActivity.class);
            } else {
                i = new Intent(FilterDataActivity.this, ShowFilterDataChartsActivity.class);
            }
            i.putExtra("FilterDataType","MINUTE");
            if(position >0) {
                // One-minute window ending at the row's own end time (only minutes holding readings
                // are rows).
                long rowEndTime = Long.parseLong(((Map<String, String>) mFilterDataAdapter.getItem(position)).get("endTime"));
                i.putExtra("StartDateTime", DateTime.getDateTimeString(rowEndTime - 60 * 1000, "yyyyMMddHHmmss"));
                i.putExtra("EndDateTime", DateTime.getDateTimeString(rowEndTime, "yyyyMMddHHmmss"));
            }else{
                // The all-data row covers the whole hour ending at startDateTime, the same span as
                // the 60 one-minute windows the adapter scans.
                i.putExtra("StartDateTime", DateTime.getDateTimeString(startDateTime.milliseconds - 60 * 60 * 1000, "yyyyMMddHHmmss"));
                i.putExtra("EndDateTime", DateTime.getDateTimeString(startDateTime.milliseconds, "yyyyMMddHHmmss"));
            }
            startActivity(i);
        }
        if(filterDataType.equals("WEEK")) {//按天筛选
            if (position > 0) {
                Intent i=new Intent(FilterDataActivity.this,FilterDataActivity.class);
                i.putExtra("FilterDataType","DAY");//所切换的日界面
                // Every day is a row here, so the end time comes from the position: row 1 ends at
                // startDateTime, and row 3 ends at startDateTime minus (3 - 1) × 86,400,000 ms.
                // With at most 7 rows the int product peaks at 518,400,000.
                i.putExtra("DateAndTime",DateTime.getDateTimeString(startDateTime.milliseconds-(position-1)*24*60*60*1000,"yyyyMMddHHmmss"));
                startActivity(i);
            } else if (mApplication.deviceIndex >= 0) {
                Intent i;
                if (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType.equals("ListDisplay")) {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataActivity.class);
                } else {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataChartsActivity.class);
                }
                i.putExtra("FilterDataType", "DAY");
                // The all-data row covers the 7 days before startDateTime, the same span as the
                // seven day rows.
                i.putExtra("StartDateTime", DateTime.getDateTimeString(startDateTime.milliseconds - 7 * 24 * 60 * 60 * 1000, "yyyyMMddHHmmss"));
                i.putExtra("EndDateTime", DateTime.getDateTimeString(startDateTime.milliseconds, "yyyyMMddHHmmss"));
                startActivity(i);
            }
        }
        if(filterDataType.equals("MONTH")) {//按天筛选
            if (position > 0) {
                Intent i=new Intent(FilterDataActivity.this,FilterDataActivity.class);
                i.putExtra("FilterDataType","DAY");//所切换的日界面
                // Uses the same position rule as WEEK over 30 rows. The 24L makes the product
                // long, since 29 days in milliseconds (2,505,600,000) is beyond the int range.
                i.putExtra("DateAndTime",DateTime.getDateTimeString(startDateTime.milliseconds-(position-1)*24L*60*60*1000,"yyyyMMddHHmmss"));
                startActivity(i);
            } else if (mApplication.deviceIndex >= 0) {
                Intent i;
                if (mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).mRedwoodsSetting.HistoryDisplayType.equals("ListDisplay")) {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataActivity.class);
                } else {
                    i = new Intent(FilterDataActivity.this, ShowFilterDataChartsActivity.class);
                }
                i.putExtra("FilterDataType", "DAY");
                // The 30l keeps this 30-day span, 2,592,000,000 ms, in long arithmetic.
                i.putExtra("StartDateTime", DateTime.getDateTimeString(startDateTime.milliseconds - 30l * 24 * 60 * 60 * 1000, "yyyyMMddHHmmss"));
                i.putExtra("EndDateTime", DateTime.getDateTimeString(startDateTime.milliseconds, "yyyyMMddHHmmss"));
                startActivity(i);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Holds the rows for the current type as maps. "title" is the shown text, and for DAY and HOUR
     * data rows "endTime" is the window end in milliseconds as a decimal string, which
     * adapterOnClickListener parses back. Row 0 has only a title.
     */
    private class FilterDataAdapter extends BaseAdapter{
        private List<Map<String, String>> mRowList = null;
        private LayoutInflater mInflator = null;
        public FilterDataAdapter(){
            super();
            mRowList = new ArrayList<>();
            mInflator = FilterDataActivity.this.getLayoutInflater();
            // A null or empty type leaves the list with no rows at all.
            if(FilterDataActivity.this.filterDataType!=null && FilterDataActivity.this.filterDataType.length()>0) {
                Map<String, String> item = new HashMap<>();
                item.put("title", (String) FilterDataActivity.this.getBaseContext().getResources().getText(R.string.all_data));
                mRowList.add(item);
                // Looks up the selected device by deviceIndex to get the mesh address that filters
                // database readings in the DAY and HOUR scans.
                Long selectedDeviceMeshAddr = FilterDataActivity.this.mApplication.mBluetoothLeService.GetAntilostDevice(FilterDataActivity.this.mApplication.deviceIndex).meshAddr;
                long endTime;
                long startTime;
                // DAY builds 24 one-hour windows stepping back from startDateTime. If that is
                // 12:00, the first is 11:00 ~ 12:00 and the next 10:00 ~ 11:00. Each window costs
                // one database query and empty hours are dropped, so row positions do not map to
                // fixed hours.
                if (FilterDataActivity.this.filterDataType.equals("DAY")) {
                    endTime =FilterDataActivity.this.startDateTime.milliseconds;
                    for (int j = 0; j < 24; j++) {
                        startTime=endTime-60*60*1000;//开始时间保存
                        // 只列出有数据的时间段
                        if(FilterDataActivity.this.mApplication.mRedwoodsDataBase.searchDataWithMeasureTime(startTime, endTime, selectedDeviceMeshAddr).size()>0) {
                            item = new HashMap<>();
                            item.put("title", FilterDataActivity.this.startDateTime.getDateTimeString(startTime, "yy-MM-dd HH:mm") + " ~ " + FilterDataActivity.this.startDateTime.getDateTimeString(endTime, "yy-MM-dd HH:mm"));
                            item.put("endTime", String.valueOf(endTime));
                            mRowList.add(item);
                        }
                        endTime=startTime;//结束时间保存
                    }
                }else if (FilterDataActivity.this.filterDataType.equals("HOUR")) {
                    // HOUR uses the same scheme with 60 one-minute windows, titled to the second.
                    endTime = FilterDataActivity.this.startDateTime.milliseconds;
                    for (int j = 0; j < 60; j++) {
                        startTime=endTime-60*1000;//开始时间保存
                        // 只列出有数据的时间段
                        if(FilterDataActivity.this.mApplication.mRedwoodsDataBase.searchDataWithMeasureTime(startTime, endTime, selectedDeviceMeshAddr).size()>0) {
                            item = new HashMap<>();
                            item.put("title", FilterDataActivity.this.startDateTime.getDateTimeString(startTime, "yy-MM-dd HH:mm:ss") + " ~ " + FilterDataActivity.this.startDateTime.getDateTimeString(endTime, "yy-MM-dd HH:mm:ss"));
                            item.put("endTime", String.valueOf(endTime));
                            mRowList.add(item);
                        }
                        endTime=startTime;//结束时间保存
                    }
                }else if (FilterDataActivity.this.filterDataType.equals("WEEK")) {
                    // WEEK lists all 7 days without querying the database, each a 24-hour window
                    // one day earlier than the last. MONTH below does the same for 30 days.
                    endTime =FilterDataActivity.this.startDateTime.milliseconds;
                    for (int j = 0; j < 7; j++) {
                        item = new HashMap<>();
                        item.put("title", FilterDataActivity.this.startDateTime.getDateTimeString(endTime - 24 * 60 * 60 * 1000, "yyyy-MM-dd") + " ~ " + FilterDataActivity.this.startDateTime.getDateTimeString(endTime, "yyyy-MM-dd"));
                        mRowList.add(item);
                        endTime=endTime-24*60*60*1000;
                    }
                }else if (FilterDataActivity.this.filterDataType.equals("MONTH")) {
                    endTime =FilterDataActivity.this.startDateTime.milliseconds;
                    for (int j = 0; j < 30; j++) {
                        item = new HashMap<>();
                        item.put("title", FilterDataActivity.this.startDateTime.getDateTimeString(endTime - 24 * 60 * 60 * 1000, "yyyy-MM-dd") + " ~ " + FilterDataActivity.this.startDateTime.getDateTimeString(endTime, "yyyy-MM-dd"));
                        mRowList.add(item);
                        endTime=endTime-24*60*60*1000;
                    }
                }else if (FilterDataActivity.this.filterDataType.equals("YEAR")) {
                    // YEAR lists 12 month pairs walking back from startDateTime's month. Only the
                    // year and month fields are used, so titles carry no days and rows hold no
                    // endTime.
                    endTime =FilterDataActivity.this.startDateTime.milliseconds;
                    String endTimeString=FilterDataActivity.this.startDateTime.getDateTimeString(endTime,"yyyyMMddHHmmss");
                    // The time is reformatted and parsed into a separate DateTime, so its month
                    // and year can change in the loop without touching startDateTime.
                    DateTime dateTime = new DateTime(endTimeString);
                    for(int j = 0; j<12;j++){
                        item = new HashMap<>();
                        int endMonth=dateTime.month;
                        int endYear=dateTime.year;
                        dateTime.month=dateTime.month-1;
                        int startMonth=dateTime.month;
                        int startYear=dateTime.year;
                        // Month 0 wraps to 12 of the previous year. With a start in February of
                        // year Y, the first row pairs January and February of Y, and the second
                        // pairs December of Y-1 with January of Y.
                        if(startMonth<=0){
                            startMonth=12;
                            dateTime.month=startMonth;
                            dateTime.year=dateTime.year-1;
                            startYear=startYear-1;
                        }
                        item.put("title",String.format("%d-%02d ~ %d-%02d",startYear,startMonth,endYear,endMonth));
                        mRowList.add(item);
                    }
                }
            }
        }
        @Override
        public int getCount() {
            return mRowList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRowList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        /**
         * Reuses a recycled row view through its ViewHolder when one is passed in, and inflates
         * latest_data_list_item only otherwise.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.latest_data_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.get_data_arrow =  (ImageView)view.findViewById(R.id.get_data_arrow);
                viewHolder.data_list_title = (TextView)view.findViewById(R.id.latest_data_list_title);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Map<String, String> item = (Map<String, String>) getItem(i);
            if (item != null) {
                viewHolder.data_list_title.setText(item.get("title"));
            }
            // The arrow listener is set again on every call, because a recycled view may now show
            // a different position; it captures the current i.
            viewHolder.get_data_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//箭头点击事件
                    adapterOnClickListener(i);
                }
            });
            return view;
        }
        class ViewHolder {
            TextView data_list_title;
            ImageView get_data_arrow;
        }
    }
}
