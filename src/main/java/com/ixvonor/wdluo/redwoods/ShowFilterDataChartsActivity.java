/*
 * Loads the readings stored for one device between two times and charts them in landscape. The
 * bottom column chart shows one column per block of 60 consecutive readings, each the block's
 * average, and the top line chart shows the individual readings of one block. onResume starts a
 * background LoadDataThread that queries the database and hands the result to the UI thread, which
 * replaces dataArrayList and builds both charts while a handler shows and hides a progress dialog.
 * Selecting a column redraws the line chart for that block, rising from zero, and deselecting
 * returns it to the first block. Each load tags its work with itself, so anything from a load that
 * onPause cancelled is ignored.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.ixvonor.datasaving.RedwoodsDataBase;
import com.ixvonor.wdluo.redwoods.meshble.util.Strings;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class ShowFilterDataChartsActivity extends Activity {
	CustomApplication mApplication ;
	Context context;
    private LineChartView chartTop;
    private ColumnChartView chartBottom;
    private LineChartData lineData;
    private ColumnChartData columnData;
	
    /**
     * Readings in query order: reading k falls in column k / 60 and at point k % 60 of that
     * block's line chart. The list is replaced as a whole on the UI thread and never edited in
     * place.
     */
    ArrayList<RedwoodsDataBase.RedwoodsData> dataArrayList = new ArrayList<RedwoodsDataBase.RedwoodsData>();
    
	/**
	 * The two times arrive as yyyyMMddHHmmss strings and are parsed in onResume; filterDataType is
	 * only printed.
	 */
	String startDateTime;
	String endDateTime;
	String filterDataType;
	
	 /**
	  * These size the Y axes: the largest reading of the shown block and the largest column
	  * average. For example, 1234.6 formats as "1235", so the axis reserves 5 label characters.
	  */
	 double maxValue = 0;
	 double maxAverageValue = 0;
	 ProgressDialog mLoadDataDialog;
	 // The load started by the last onResume; onPause clears it, which cancels that load.
	 LoadDataThread mLoadDataThread;
     /**
      * Codes the handler switches on; obj always carries the LoadDataThread that sent the message.
      */
     final static int MSG_SHOW_DIALOG = 0;  
     final static int MSG_DISMISS_DIALOG = 1; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (CustomApplication) getApplication();
		context = getApplicationContext();
   
        // The framework requires the no-title feature to be requested before setContentView;
        // requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        setContentView(R.layout.activity_charts_fullscreen);

        chartTop = (LineChartView) findViewById(R.id.chart_top);
        chartBottom = (ColumnChartView) findViewById(R.id.chart_bottom);
        
        startDateTime = getIntent().getStringExtra("StartDateTime");
        endDateTime = getIntent().getStringExtra("EndDateTime");
        filterDataType = getIntent().getStringExtra("FilterDataType");
        System.out.println("起始日期："+startDateTime);
        System.out.println("结束日期："+endDateTime);
        System.out.println("FilterDataType："+filterDataType);
    }
	
	public Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            // Messages from a load cancelled in onPause are dropped.
            if (msg.obj != mLoadDataThread) return;
            switch (msg.what) {  

            case MSG_SHOW_DIALOG:  
            	// The dialog is indeterminate because the load reports no progress.
            	mLoadDataDialog = ProgressDialog.show(ShowFilterDataChartsActivity.this, "加载数据",  
            			"正在加载数据，请稍后...", true);  
                break;  
            case MSG_DISMISS_DIALOG:  
            	mLoadDataDialog.dismiss();  
                break;  
  
            }  
        }
    };
	
	private void generateColumnData() {
        int subcolumnNum = 1;
        // Integer division counts only full blocks. For example, 150 readings give 2 full columns
        // (readings 0–59 and 60–119), and the 30 left over become a third column below.
        int columnNum = dataArrayList.size() / 60;
        maxAverageValue = 0;

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<Column> columns = new ArrayList<Column>();
        int i;
        for (i = 0; i < columnNum; ++i) {
            List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            for (int j = 0; j < subcolumnNum; ++j) {
            	double sum = 0;
            	for(int k=0;k<60;k++){
            		sum += dataArrayList.get(i*60+k).value;
            	}
            	// Each column has one subcolumn whose height is the block mean, in a color from
            	// ChartUtils.pickColor.
            	values.add(new SubcolumnValue((float)sum / 60, ChartUtils.pickColor()));
            	if(maxAverageValue < sum / 60)
            		maxAverageValue = sum / 60;
            }

            // A column is labeled with the hour and minute of the first reading in its block.
            axisValues.add(new AxisValue(i).setLabel(DateTime.getDateTimeString(dataArrayList.get(i*60).measureTime,"HH:mm")));

            columns.add(new Column(values).setHasLabelsOnlyForSelected(true));
        }
        
        // After the loop, i equals columnNum, so the partial block starts at i*60 and is averaged
        // over its own size. With 150 readings, readings 120–149 are summed and divided by 30. An
        // empty list yields no columns at all.
        if(dataArrayList.size() % 60 >0){
    	   	int num = dataArrayList.size() % 60;
    	   	List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
	    	for (int j = 0; j < subcolumnNum; ++j) {
	        	double sum = 0;
	        	for(int k=0;k<num;k++){
	        		sum += dataArrayList.get(i*60+k).value;
	        	}
	        	values.add(new SubcolumnValue((float)sum / num, ChartUtils.pickColor()));
	        	if(maxAverageValue < sum / num)
	        		maxAverageValue = sum / num;
	    	}
	    	axisValues.add(new AxisValue(i).setLabel(DateTime.getDateTimeString(dataArrayList.get(i*60).measureTime,"HH:mm")));
	    	columns.add(new Column(values).setHasLabelsOnlyForSelected(true));
    	}

        columnData = new ColumnChartData(columns);

        columnData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
        // The label width is the digit count of the rounded largest average, plus one.
        columnData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars((String.format("%.0f",maxAverageValue)).length()+1));

        chartBottom.setColumnChartData(columnData);

        // Set value touch listener that will trigger changes for chartTop.
        chartBottom.setOnValueTouchListener(new ValueTouchListener());

        // Set selection mode to keep selected column highlighted.
        chartBottom.setValueSelectionEnabled(true);

        chartBottom.setZoomType(ZoomType.HORIZONTAL);

    }
	
	private class ValueTouchListener implements ColumnChartOnValueSelectListener {

        @Override
        public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
            // Column i covers readings i*60 to i*60+59, so its start index goes to the line chart,
            // which is drawn in the column's color.
            generateLineData(value.getColor(), columnIndex*60);
            System.out.println("columnIndex："+columnIndex);
            System.out.println("subcolumnIndex："+subcolumnIndex);
        }

        @Override
        public void onValueDeselected() {
        	// Deselecting shows the first block again, in the default green.
        	generateLineData(ChartUtils.COLOR_GREEN, 0);
        }
    }
	
	
	/**
	 * Rebuilds the block at position with every Y at zero, then sets each point's target to its
	 * reading and animates, so the line rises from zero over 300 ms. cancelDataAnimation first
	 * stops any animation still running from an earlier selection.
	 */
	private void generateLineData(int color, int position) {

        // Modify data targets
        generateInitialLineData(position);

        chartTop.cancelDataAnimation();
        
        Line line = lineData.getLines().get(0);// There is always only one line.
        line.setColor(color);
        List<PointValue> values = line.getValues();
        for (int i = 0; i < values.size(); i++) {
        	// This keeps targets within the list and matches the points that
        	// generateInitialLineData created for the same indices.
        	if(position+i < dataArrayList.size()){
        		values.get(i).setTarget(values.get(i).getX(), (float)dataArrayList.get(position+i).value);
        	}
        }


        // Start new data animation with 300ms duration;
        chartTop.startDataAnimation(300);
    }

    /**
     * Generates initial data for line chart. At the begining all Y values are equals 0. That will change when user
     * will select value on column chart.
     */
    private void generateInitialLineData(int position) {

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();
        maxValue = 0;
        // readingIndex advances in step with position+i, so each X label is the minute and second
        // of that point's own reading.
        int readingIndex = position;
        for (int i = 0; i < 60; ++i) {
         	// A partial last block yields fewer than 60 points; for example, position 120 of 150
         	// readings gives 30 points.
         	if(position+i < dataArrayList.size()){
        		values.add(new PointValue(i, 0));
        		axisValues.add(new AxisValue(i).setLabel(DateTime.getDateTimeString(dataArrayList.get(readingIndex++).measureTime,"mm:ss")));
        		if(maxValue < dataArrayList.get(position+i).value)
        			maxValue = dataArrayList.get(position+i).value;
        	}
        }

        Line line = new Line(values);
        line.setColor(ChartUtils.COLOR_GREEN).setCubic(true);

        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        lineData = new LineChartData(lines);
        lineData.setAxisXBottom(new Axis(axisValues).setHasLines(true));
        lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars((String.format("%.0f",maxValue)).length()+1));
        chartTop.setLineChartData(lineData);

        // For build-up animation you have to disable viewport recalculation.
        chartTop.setViewportCalculationEnabled(false);

        // And set initial max viewport and current viewport- remember to set viewports after data.
        Viewport v = new Viewport(0, (float) (maxValue + maxValue / 10), dataArrayList.size() - position >= 60 ? 60 : dataArrayList.size() - position, 0);
        chartTop.setMaximumViewport(v);
        chartTop.setCurrentViewport(v);

        chartTop.setZoomType(ZoomType.HORIZONTAL);
    }   
    
    
    class LoadDataThread extends Thread{
        /**
         * Query bounds, in milliseconds.
         */
        long statTime;
        long endTime;
    
        LoadDataThread(long statTime,long endTime){
        	this.statTime = statTime;
        	this.endTime = endTime;
        }
        public void run() {
            super.run();
            // Passing this as obj lets the handler drop the message if the load has been
            // cancelled.
            handler.obtainMessage(MSG_SHOW_DIALOG, this).sendToTarget();
           	// Readings are limited to the mesh address of the device at the application's current
           	// device index.
           	Long meshAddr =  mApplication.mBluetoothLeService.GetAntilostDevice(mApplication.deviceIndex).meshAddr;
			
           	// The database query runs on this background thread, off the UI thread.
           	final ArrayList<RedwoodsDataBase.RedwoodsData> readings = mApplication.mRedwoodsDataBase.searchDataWithMeasureTime(statTime, endTime, meshAddr);
           	
           	// The list and the charts change on the UI thread only, and not at all once this load
           	// is cancelled. The top chart is built before the columns, so it shows the first block
           	// of 60 readings before anything is selected.
           	runOnUiThread(new Runnable() {
           		public void run() {
           			if (LoadDataThread.this != mLoadDataThread) return;
           			dataArrayList = readings;
           			generateInitialLineData(0);
           			generateColumnData();
           		}
           	});
            
            Log.d(Strings.TAG(ShowFilterDataChartsActivity.this), "线程正在运行");    
            // The handler was created on the main thread when the activity was built, so this
            // message and the earlier runnable share the main queue. The runnable was queued
            // first, so the charts are built before the dialog closes.
            handler.obtainMessage(MSG_DISMISS_DIALOG, this).sendToTarget();
        }
    }

	@Override
    protected void onResume() {
		// Forces landscape on every resume if another orientation is requested.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		long statTime = DateTime.getDateTimeMillisecond(startDateTime, "yyyyMMddHHmmss");
        long endTime = DateTime.getDateTimeMillisecond(endDateTime, "yyyyMMddHHmmss");
		// Each resume starts a fresh load and makes it the current one, so the handler and the UI
		// runnable ignore any older load still running.
		mLoadDataThread = new LoadDataThread(statTime,endTime);
		mLoadDataThread.start();
        super.onResume();
    }

	@Override
	protected void onPause() {
		// Cancels the load started in onResume and closes its dialog; onResume starts a new one.
		mLoadDataThread = null;
		// The dialog stays null until the handler has processed a show message.
		if (mLoadDataDialog != null) {
			mLoadDataDialog.dismiss();
		}
		super.onPause();
	}
}
