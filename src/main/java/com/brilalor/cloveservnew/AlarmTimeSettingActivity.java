/*
 * Lets the user pick an alarm interval in minutes from GlobalConstant.ALARM_TIMES, shown as a list
 * of checkbox rows. The current value comes from shared preferences and defaults to the second
 * entry. Tapping a different row moves the check mark, stores the new minutes locally at once,
 * then sends them to the server with updateAlarmTime. A stored value that matches no entry is
 * shown on the row whose entry is 0; that row has no click handler.
 */
package com.brilalor.cloveservnew;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.GlobalConstant;

public class AlarmTimeSettingActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Minutes read from preferences at start; used only to choose which row is checked initially.
	 */
	int mTime = 0;
	
	EditText mTxtAlarmTime;
	LinearLayout mLayoutData;
	
	/**
	 * Image of the row whose entry is 0, and below it the image that currently shows the check
	 * mark.
	 */
	ImageView mChkManual = null;
	ImageView mChkSelected = null;
	
	TextView mTxtManual = null;
	
	int mManualTimes = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmtimesetting);

		setTab(5);

		findViewById(R.id.btnPrev).setOnClickListener(this);
		// Choices are stored as soon as a row is tapped, so the save button is hidden.
		findViewById(R.id.btnSave).setVisibility(View.INVISIBLE);

		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", Activity.MODE_PRIVATE);
		mTime = pref.getInt("alarmtime", GlobalConstant.ALARM_TIMES[1]);
		
		mLayoutData = (LinearLayout)findViewById(R.id.layoutData);
		
		showData();
	}

	private void showData(){
		LayoutInflater factory = LayoutInflater.from(this);
		boolean isSetting = false;
		
		for(int i=0; i<GlobalConstant.ALARM_TIMES.length; i++){
			View row_item = factory.inflate(R.layout.row_item_check, null);
			final int times = GlobalConstant.ALARM_TIMES[i];
			
			if (times == 0){		// 수동설정
				((TextView)row_item.findViewById(R.id.txtTime)).setText(R.string.manual_setting);
				mTxtManual = (TextView)row_item.findViewById(R.id.txtTime);
				mChkManual = (ImageView)row_item.findViewById(R.id.chkTime);
			}else{
				((TextView)row_item.findViewById(R.id.txtTime)).setText(GlobalConstant.ALARM_TIMES[i] + getResources().getString(R.string.minute));
				// The tag carries the row's minutes so the click handler can read them back from
				// the view.
				row_item.setTag(GlobalConstant.ALARM_TIMES[i]);
				row_item.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						int times = (Integer)v.getTag();
						ImageView imgCheck = (ImageView)v.findViewById(R.id.chkTime);
						
						// Tapping the row that is already checked does nothing, so no repeated
						// store or request is made.
						if(mChkSelected != imgCheck)
						{
							if(mChkSelected != null)
								mChkSelected.setImageResource(R.drawable.checkbox);
							
							mChkSelected = imgCheck;
							
							mChkSelected.setImageResource(R.drawable.checkbox_checked);
		
			        		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", Activity.MODE_PRIVATE);
			        		SharedPreferences.Editor editor = pref.edit();
			        		// The preference is written before the server call and is kept
			        		// whatever the reply.
			        		editor.putInt("alarmtime", times);
			        		editor.commit();
			        		
			        		updateAlarmTime(times);
						}
					}
				});
			}
			
			// This check runs for every entry, including 0, so a stored 0 checks the manual row
			// directly.
			if(mTime == times){
				((ImageView)row_item.findViewById(R.id.chkTime)).setImageResource(R.drawable.checkbox_checked);
				mChkSelected = (ImageView)row_item.findViewById(R.id.chkTime);
				
				isSetting = true;
			}
			
			mLayoutData.addView(row_item);
		}
		
		// No entry equals the stored minutes. For example, with 45 stored and absent from the
		// list, the manual row gets the check and its label gains 45 and the minute text in
		// parentheses.
		if(isSetting == false){
			mTxtManual.setText(getResources().getString(R.string.manual_setting) + "(" + mTime + getResources().getString(R.string.minute) + ")");
			mChkManual.setImageResource(R.drawable.checkbox_checked);
			mChkSelected = mChkManual;
			
			mManualTimes = mTime;
		}
	}

	public void updateAlarmTime(int time)
	{
		Log.e(TAG, "ansim.updateAlarmTime");
		Object[] oParam = new Object[] { m_oConnector.getUserIdx().intValue(), time};

		m_oConnector.execAsyncMethod("ansim.updateAlarmTime", oParam, new Connector.Callback()
		{
			@Override
			public void callFinished(Object result)
			{
				try
				{
					String strRes = (String)result;
					// Any reply other than "0" passes silently. A null or non-String result is
					// caught and printed. The stored preference stays either way.
					if(strRes.equals("0"))
					{
						Log.e(TAG, "success.updateAlarmTime");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, this, false);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Setting1Activity.class);
		startActivity(intent);
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.btnPrev){
			Intent intent = new Intent(this, Setting1Activity.class);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
        }
	}

}
