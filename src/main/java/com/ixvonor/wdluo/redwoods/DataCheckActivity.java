/*
 * Shows and edits a table of check points, each an original value paired with an expected value,
 * kept as Double keys and values in the application's shared map. The adapter builds its rows from
 * that map between a fixed header row and a trailing "--" row used to add entries. Swiping a row
 * or confirming the edit dialog changes both the row list and the map. On pause, the rows are
 * written back into the map and the "DataCheckList" preferences, read back into the map and a
 * sorted key list, and passed as two parallel arrays to the application's mDataCheck object.
 */
package com.ixvonor.wdluo.redwoods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class DataCheckActivity extends Activity {
	ShowDataCheckAdapter mShowDataCheckAdapter;
	HistoryDataCornerListView mCornerListView;
	/**
	 * Application object holding the shared map, the key list and the mDataCheck object that this
	 * screen reads and writes.
	 */
	CustomApplication mApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (CustomApplication) getApplication();
		setContentView(R.layout.activity_data_check);
		mShowDataCheckAdapter = new ShowDataCheckAdapter();
		mCornerListView = (HistoryDataCornerListView) findViewById(R.id.data_check_list);
		
		// The swipe listener owns swipe detection on the list and hands dismissed positions back
		// to the adapter.
		SwipeDismissListViewTouchListener touchListener =
	                new SwipeDismissListViewTouchListener(
	                		mCornerListView,
	                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
	                            @Override
	                            public boolean canDismiss(int position) {
	                                // Row 0 is the header, so it cannot be swiped; every later row
	                                // can start a swipe, but remove ignores the last row, so
	                                // swiping the add row leaves it in place.
	                                return position>0;
	                            }

	                            @Override
	                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
	                                // Positions arrive highest first, so each removal leaves the
	                                // indexes still to be removed unshifted.
	                                for (int position : reverseSortedPositions) {
	                                	mShowDataCheckAdapter.remove(position);
	                                }
	                                mShowDataCheckAdapter.notifyDataSetChanged();
	                            }
	                        });
		mCornerListView.setOnTouchListener(touchListener);
		// Setting this scroll listener is required to ensure that during ListView scrolling,
		// we don't look for swipes.
		mCornerListView.setOnScrollListener(touchListener.makeScrollListener());
		mCornerListView.setAdapter(mShowDataCheckAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_data_check, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	 private class ShowDataCheckAdapter extends BaseAdapter {  
		 /**
		  * Index 0 is the header, indexes 1 to size-2 are entries, and the last index is the "--"
		  * add row; the constructor, remove and the dialog rebuild all keep this shape.
		  */
		 private List<Map<String, String>> mDataCheckList = null;  
		 private LayoutInflater mInflator;  
		 public ShowDataCheckAdapter() {  
			 mInflator = getLayoutInflater();
			 mDataCheckList = new ArrayList<Map<String, String>>();
			 Map<String, String> item = new HashMap<String, String>();
			 // Header cells take their column titles from string resources rather than from data.
			 item.put("OriginalData",(String) getBaseContext().getResources().getText(R.string.raw_data));
			 item.put("ExpectedData",(String) getBaseContext().getResources().getText(R.string.check_data));
			 mDataCheckList.add(item);
			 if(mApplication.mDataCheckHashMap != null)
			 {
				 Iterator<Entry<Double, Double>> iterator = mApplication.mDataCheckHashMap.entrySet().iterator();  
				 while (iterator.hasNext()) {  
					 Entry<Double, Double> entry = iterator.next();  
					 Map<String, String> addItem = new HashMap<String, String>();
					 // Both values are shown with two decimals, e.g. 1.5 becomes "1.50"; rows
					 // follow the map's iteration order, not sorted order.
					 addItem.put("OriginalData",String.format(Locale.US, "%.2f", entry.getKey()));
					 addItem.put("ExpectedData",String.format(Locale.US, "%.2f", entry.getValue()));
					 mDataCheckList.add(addItem);
				 }
			 }
			 // The add row always comes last, so its index is size-1 even when the map is empty.
			 Map<String, String> addItem = new HashMap<String, String>();
			 addItem.put("OriginalData", "--");
			 addItem.put("ExpectedData", "--");
			 mDataCheckList.add(addItem);
		 }

		 // The first row is the header and the last row is the "add" row; neither can be removed.
		 public void remove(int index)
		 {
			 if(index > 0 && index < mDataCheckList.size()-1)
			 {
				// The key is parsed back from the two-decimal text, the form the map keeps it in.
				Map<String, String> item = (Map<String, String>) mShowDataCheckAdapter.getItem(index);
				mApplication.mDataCheckHashMap.remove(Double.valueOf(item.get("OriginalData")));
				// The map entry is dropped before the row; the caller then calls
				// notifyDataSetChanged to redraw.
				mDataCheckList.remove(index);
			 }
		 }
		 
		@Override  
		 public int getCount() {  
			 if (mDataCheckList != null) {  
				 return mDataCheckList.size();  
			 }  return 0;  
		 }  
		@Override  
		 public Object getItem(int position) {  
			 return mDataCheckList.get(position);  
		 }  
		@Override  
		 public long getItemId(int position) {  
			 return 0;  
		 }  
		@Override  
		 public View getView(final int position, View convertView, ViewGroup parent) {  
			 // General ListView optimization code.
			 final ViewHolder holder;	
			 if (convertView == null) {  
				 // Views are inflated only when none is recycled, and the holder is stored as the
				 // view's tag for reuse.
				 convertView = mInflator.inflate(R.layout.data_check_list_item, null);
				 holder = new ViewHolder();
				 holder.original_data = (TextView) convertView.findViewById(R.id.original_data);
				 holder.expected_data = (TextView) convertView.findViewById(R.id.expected_data);
				 holder.edit_imageview = (ImageView) convertView.findViewById(R.id.edit_check_data);
				 convertView.setTag(holder);
			 }
			 else
			 {
				 holder = (ViewHolder) convertView.getTag();
			 }
			 Map<String, String> item = (Map<String, String>)getItem(position);
			 if(item != null)
			 {
				 // Entry rows always get the edit icon shown, because a recycled view may come
				 // from the header, where it was hidden.
				 if(position > 0 && position < mDataCheckList.size() - 1)
				 {
					 holder.edit_imageview.setVisibility(View.VISIBLE);
					 holder.original_data.setText(item.get("OriginalData"));
					 holder.expected_data.setText(item.get("ExpectedData"));
				 }
				 else
				 {
					 // The header gets no edit icon and the "add" row keeps it. A recycled
					 // header view gets its icon back above when it shows an entry.
					 if(position == 0)
						 holder.edit_imageview.setVisibility(View.INVISIBLE);
					 else
						 holder.edit_imageview.setVisibility(View.VISIBLE);
					 holder.original_data.setText(item.get("OriginalData"));
					 holder.expected_data.setText(item.get("ExpectedData"));
				 }
			 }
			 // A new listener is set on each bind so a click uses this row's current position
			 // rather than the one the recycled view had before.
			 holder.edit_imageview.setOnClickListener(new OnClickListener(){
				 @Override  
		         public void onClick(View v)
				 { 
					 final int i = position;
					 // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象  
					 if(i > 0)
					 {
						 // The dialog body is inflated from its own layout each time the icon is
						 // clicked.
						 View view = getLayoutInflater().inflate(R.layout.edit_check_data_layout, (ViewGroup)findViewById(R.id.edit_check_data_dialog));  
						// 设置自定义的布局文件作为弹出框的Content  
						 final EditText mOriginalData = (EditText) view.findViewById(R.id.OriginalData);
						 final EditText mExpectedData = (EditText) view.findViewById(R.id.ExpectedData); 
						 // Only entry rows prefill the fields with their current values; the add
						 // row leaves them as inflated.
						 if(mExpectedData != null && mOriginalData != null && i < mDataCheckList.size() - 1)
						 {
							 mOriginalData.setText(((Map<String, String>)getItem(i)).get("OriginalData"));
							 mExpectedData.setText(((Map<String, String>)getItem(i)).get("ExpectedData"));
						 }
						 String editTitle = null;
						 // The last index is the add row, so its dialog is titled for adding; any
						 // other row is titled for modifying.
						 if(i == mDataCheckList.size()-1)
						 {
							 editTitle = (String) getBaseContext().getResources().getText(R.string.add_checkpoint);
						 }
						 else
						 {
							 editTitle = (String) getBaseContext().getResources().getText(R.string.modify_checkpoint);
						 }
						 new AlertDialog.Builder(DataCheckActivity.this).setTitle(editTitle).setView(view).setPositiveButton(getBaseContext().getResources().getText(R.string.determine), new DialogInterface.OnClickListener() {  
							 @Override  
							 public void onClick(DialogInterface dialog, int which) {
								 if(mExpectedData != null && mOriginalData != null)
								 {
									 // Both fields must be numbers (as the number keys type them,
									 // e.g. "-1.5"), or the dialog closes with nothing changed.
									 if(mOriginalData.getText().toString().matches("-?(\\d+\\.?\\d*|\\.\\d+)") && mExpectedData.getText().toString().matches("-?(\\d+\\.?\\d*|\\.\\d+)"))
									 {
										 // Both typed values are printed to standard output before
										 // the change is applied.
										 System.out.println("OriginalData = " + mOriginalData.getText().toString());
										 System.out.println("ExpectedData = " + mExpectedData.getText().toString());
										 // For an entry row the old key, parsed from its
										 // two-decimal text, is removed first, so changing the
										 // original value leaves no stale entry; the add row has
										 // no key to remove.
										 if(i < mDataCheckList.size() - 1)
											 mApplication.mDataCheckHashMap.remove(Double.valueOf(mDataCheckList.get(i).get("OriginalData")));
										 // The typed text is written into row i only so it can be
										 // read back as item below; the rebuild then replaces
										 // every row.
										 mDataCheckList.get(i).put("OriginalData", mOriginalData.getText().toString());
										 mDataCheckList.get(i).put("ExpectedData", mExpectedData.getText().toString());
										 Map<String, String> item = (Map<String, String>)mShowDataCheckAdapter.getItem(i);
										 // Adding an original value that already exists replaces
										 // its expected value, so that row stays single. The key
										 // is kept to the two decimals its row shows, so the row
										 // finds it again when it is modified or swiped away.
										 mApplication.mDataCheckHashMap.put(Double.valueOf(String.format(Locale.US, "%.2f", Double.valueOf(item.get("OriginalData")))),Double.valueOf(item.get("ExpectedData")));
										 
										 // The list is rebuilt from the map so it keeps the
										 // header/entries/"add" layout.
										 mDataCheckList.clear();
										 Map<String, String> item1 = new HashMap<String, String>();
										 item1.put("OriginalData",(String) getBaseContext().getResources().getText(R.string.raw_data));
										 item1.put("ExpectedData",(String) getBaseContext().getResources().getText(R.string.check_data));
										 mDataCheckList.add(item1);
										 if(mApplication.mDataCheckHashMap != null)
										 {
											 Iterator<Entry<Double, Double>> iterator = mApplication.mDataCheckHashMap.entrySet().iterator();  
											 while (iterator.hasNext()) {  
												 Entry<Double, Double> entry = iterator.next();  
												 Map<String, String> addItem = new HashMap<String, String>();
												 // Example: typing "3.14159" and "2" stores key 3.14
												 // with value 2.0, and the rebuilt row shows "3.14"
												 // and "2.00".
												 addItem.put("OriginalData",String.format(Locale.US, "%.2f", entry.getKey()));
												 addItem.put("ExpectedData",String.format(Locale.US, "%.2f", entry.getValue()));
											 	mDataCheckList.add(addItem);
											 }
										 }
										 Map<String, String> addItem3 = new HashMap<String, String>();
										 addItem3.put("OriginalData", "--");
										 addItem3.put("ExpectedData", "--");
									 	mDataCheckList.add(addItem3);
										// The redraw runs only after a valid entry; invalid input
										// returns before the list is touched.
										mShowDataCheckAdapter.notifyDataSetChanged();
									 }
								 }
							 }  
						 }).setNegativeButton(getBaseContext().getResources().getText(R.string.cancel), null).show();
					 }
				 }
			});
			return convertView;  
		}
		/**
		 * Caches the three child views of a row so recycled views skip the findViewById lookups.
		 */
		class ViewHolder {
            TextView original_data;
            TextView expected_data;
            ImageView edit_imageview;
        }
	 }
	/**
	 * Order matters: the map is filled from the rows, the preferences from the rows, then the map
	 * and sorted keys from the preferences, and finally the arrays for mDataCheck.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The map is rebuilt from rows 1 to count-2, skipping the header and the add row; row text
		// like "1.50" parses back to 1.5.
		mApplication.mDataCheckHashMap.clear();
		for(int i = 1;i < mShowDataCheckAdapter.getCount() - 1;i++)
		{
			Map<String, String> item = (Map<String, String>)mShowDataCheckAdapter.getItem(i);
			mApplication.mDataCheckHashMap.put(Double.valueOf(item.get("OriginalData")),Double.valueOf(item.get("ExpectedData")));	
		}
		SharedPreferences sharedPreferences2 = getSharedPreferences("DataCheckList", MODE_PRIVATE); 
		Editor editor2 = sharedPreferences2.edit();
		// clear().commit() empties the stored preferences synchronously before a fresh editor
		// writes the current rows.
		editor2.clear().commit();
		editor2 = sharedPreferences2.edit();
		for(int i = 1;i < mShowDataCheckAdapter.getCount() - 1;i++)
		{
			Map<String, String> item = (Map<String, String>)mShowDataCheckAdapter.getItem(i);
			// Each preference key is the row's original-value text; two rows with the same text
			// collapse into one preference.
			editor2.putString(item.get("OriginalData"), item.get("ExpectedData"));
			
		}
		editor2.commit();
		SharedPreferences sharedPreferences = getSharedPreferences("DataCheckList", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			mApplication.mDataCheckHashMap.clear();
			mApplication.mDataCheckKeys.clear();
			Map<String,?> keys = sharedPreferences.getAll();
			if(!(keys.isEmpty()))
			{
				for(Map.Entry<String,?> entry:keys.entrySet())
		        {
					// Values come back as the strings stored above, hence toString before parsing
					// to Double.
					mApplication.mDataCheckHashMap.put(Double.valueOf(entry.getKey()), Double.valueOf(entry.getValue().toString()));
					mApplication.mDataCheckKeys.add(Double.valueOf(entry.getKey()));
					System.out.print(entry.getKey());
		            System.out.print(entry.getValue());
		        }
				// Keys are sorted ascending so the arrays below pair expected values in order of
				// original value.
				Collections.sort(mApplication.mDataCheckKeys,new Comparator<Double>() {
				    public int compare(Double arg0, Double arg1) {
				        if(arg0>arg1)
				        	return 1;
				        else if(arg0==arg1)
				        	return 0;
				        else
				        	return -1;
				    }
				});
			}
			// Leaving this screen (back) returns to the MainTableActivity below it instead of
			// starting another one; a pause that does not finish it (home, a call) keeps it.
			if (isFinishing()) {
				Intent intent = new Intent(DataCheckActivity.this,MainTableActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}
		
		// Example: a map of {2.0→5.0, 1.0→3.0} gives OriginalData [1.0, 2.0] and ExpectedData
		// [3.0, 5.0].
		double[] OriginalData = new double[mApplication.mDataCheckKeys.size()];
		double[] ExpectedData = new double[mApplication.mDataCheckKeys.size()];
		for(int i = 0;i < mApplication.mDataCheckKeys.size();i++)
		{	
			OriginalData[i] = mApplication.mDataCheckKeys.get(i);
			ExpectedData[i] = mApplication.mDataCheckHashMap.get(mApplication.mDataCheckKeys.get(i));
		}
		// The count passed matches the length of both arrays, since all three come from the key
		// list's size.
		mApplication.mDataCheck.setDataCheckList(OriginalData, ExpectedData, mApplication.mDataCheckKeys.size());
	}
	
	
}
